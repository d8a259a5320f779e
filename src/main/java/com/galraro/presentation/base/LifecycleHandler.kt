package com.galraro.presentation.base

/** Something that follows a BaseActivity's lifecycle (see BaseActivity.lifecycleHandlers). */
interface LifecycleHandler {
    /**
     * Every step defaults to nothing, so a handler overrides only what it needs.
     */
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}
}
