package com.galraro.presentation.common

import com.galraro.data.page.model.Content

/** Told when a content view has its page. */
interface ContentLoadedListener {
    /**
     * Called with the page's content once it has been loaded.
     */
    fun onContentLoaded(content: Content)
}
