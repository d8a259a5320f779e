/*
 * Bound to PageManager in ApplicationModule. Each call returns a Single, and getPublicItems needs
 * the user, the device and the timezone offset.
 */
package com.galraro.domain.repository

import com.galraro.data.page.model.Content
import com.galraro.data.page.model.Page
import io.reactivex.Single

/** The content pages and carousels (PageManager). */
interface EditPlaylistPresenter {
    fun getContent(key: String): Single<Content>
    fun getPublicItems(page: String, userId: Int, deviceId: Int, tzOffset: Double): Single<List<Page>>
    fun getCarouselByLanguage(count: Int): Single<List<Page>>
}
