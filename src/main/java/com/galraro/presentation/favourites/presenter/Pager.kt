package com.galraro.presentation.favourites.presenter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The user's collection, loaded page by page for the favourites screens: the next page is asked
 * only while the last one came full and none is loading; a failed page is asked again on retry.
 */
class Pager<T>(private val load: (page: Int, pageSize: Int) -> Single<List<T>>) {

    interface Listener<T> {
        fun onLoading()
        /** [page] was added to [all]; [first] when it is the first page. */
        fun onPage(page: List<T>, all: MutableList<T>, first: Boolean, hasMore: Boolean)
        fun onEmpty()
        fun onError()
    }

    /**
     * Set before the first loadNext.
     */
    var pageSize = 1
    val items = mutableListOf<T>()
    /**
     * A page index, not an item offset. The first request is page 0.
     */
    private var next = 0
    private var hasMore = true
    private var loading = false

    fun loadNext(listener: Listener<T>): Disposable? {
        // No callback is made here, and null means nothing started.
        if (!hasMore || loading) return null
        loading = true
        listener.onLoading()
        return load(next, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ page ->
                    loading = false
                    // Advanced only on success, so a retry asks for the failed page again.
                    next++
                    items += page
                    // A short page ends the list. With pageSize 20 and 40 items, page 2 comes back
                    // empty and gives onPage(empty, 40 items, false, false).
                    hasMore = page.size >= pageSize
                    // onEmpty only when nothing has loaded at all. first is true only after page
                    // 0.
                    if (items.isEmpty()) listener.onEmpty() else listener.onPage(page, items, next == 1, hasMore)
                }, {
                    // hasMore stays true so a retry can ask again.
                    loading = false
                    listener.onError()
                })
    }
}
