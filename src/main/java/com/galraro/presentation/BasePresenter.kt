package com.galraro.presentation

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A presenter that follows its screen's lifecycle; its work in progress is dropped when the screen
 * is destroyed.
 */
abstract class BasePresenter {

    private val disposables = CompositeDisposable()

    protected fun Disposable.keep() = disposables.add(this)

    open fun onStart() {}

    open fun onStop() {}

    open fun onDestroy() {
        // Unlike dispose, clear still lets later keep() calls add new work.
        disposables.clear()
    }
}
