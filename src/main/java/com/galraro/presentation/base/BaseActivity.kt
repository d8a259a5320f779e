/*
 * Passes each lifecycle step of the screen to every handler in lifecycleHandlers, in the order
 * they were added.
 */
package com.galraro.presentation.base

import android.support.v7.app.AppCompatActivity

/**
 * The Kotlin screens' base: what is added to lifecycleHandlers follows the screen's lifecycle.
 */
abstract class BaseActivity : AppCompatActivity() {

    val lifecycleHandlers: MutableList<LifecycleHandler> = mutableListOf()

    override fun onStart() {
        super.onStart()
        lifecycleHandlers.forEach { it.onStart() }
    }

    override fun onResume() {
        super.onResume()
        lifecycleHandlers.forEach { it.onResume() }
    }

    /**
     * Handlers run before super on the way down and after super on the way up, so they always see
     * the screen still running.
     */
    override fun onPause() {
        lifecycleHandlers.forEach { it.onPause() }
        super.onPause()
    }

    override fun onStop() {
        lifecycleHandlers.forEach { it.onStop() }
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleHandlers.forEach { it.onDestroy() }
        super.onDestroy()
    }
}
