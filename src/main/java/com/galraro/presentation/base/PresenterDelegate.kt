package com.galraro.presentation.base

import com.galraro.presentation.BasePresenter

/** Hands the screen's lifecycle to its presenter. */
open class PresenterDelegate(private val presenter: BasePresenter) : LifecycleHandler {
    /**
     * Resume and pause are not passed on; the presenter sees start, stop and destroy only.
     */
    override fun onStart() = presenter.onStart()
    override fun onStop() = presenter.onStop()
    override fun onDestroy() = presenter.onDestroy()
}

/** The same hand-over under the names the screens use. */
typealias ActionItem = PresenterDelegate
typealias PresenterAwareHandler = PresenterDelegate
