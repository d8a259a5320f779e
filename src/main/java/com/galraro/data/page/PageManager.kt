/*
 * Fetches page and content data over HTTP through a private Retrofit interface. Public items and
 * the language carousel pass straight through, while content arrives in a container whose value is
 * itself a JSON string. getContent parses that string with Gson into a Content and stamps it with
 * the key it was requested by.
 */
package com.galraro.data.page

import com.google.gson.Gson
import com.galraro.domain.repository.EditPlaylistPresenter
import com.galraro.data.page.model.Content
import com.galraro.data.page.model.ContentContainer
import com.galraro.data.page.model.Page

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

internal class PageManager(retrofit: Retrofit, val gson: Gson) : EditPlaylistPresenter {

    private val pageApi = retrofit.create(PageApi::class.java)

    override fun getContent(key: String): Single<Content> {
        return pageApi.getContents(key)
                .map {
                    toContent(it, key)
                }
    }

    // The container holds the content as a raw JSON string
    private fun toContent(it: ContentContainer, key: String): Content {
        val content = gson.fromJson(it.value, Content::class.java)
        // Set after parsing, so the Content records the key it was fetched by, whatever the JSON
        // holds.
        content.contentKey = key
        return content
    }

    /**
     * All four arguments go into the request unchanged: the page name as a path segment, the rest
     * as query parameters.
     */
    override fun getPublicItems(page: String, userId: Int, deviceId: Int, tzOffset: Double): Single<List<Page>> {
        return pageApi.getPublicItems(page, userId, deviceId, tzOffset)
    }

    override fun getCarouselByLanguage(count: Int): Single<List<Page>> {
        return pageApi.getCarouselByLanguage(count)
    }

    //region Page Service Api
    private interface PageApi {

        @GET("contents/{key}")
        fun getContents(@Path("key") key: String): Single<ContentContainer>


        @GET("pages/{name}/publicitems")
        fun getPublicItems(@Path("name") page: String, @Query("userId") userId: Int, @Query("deviceId") deviceId: Int, @Query("tzOffset") tzOffset: Double): Single<List<Page>>


        /**
         * count is only sent as a query parameter; how many pages come back depends on the
         * response.
         */
        @GET("pages/carouselbylanguage")
        fun getCarouselByLanguage(@Query("count") count: Int): Single<List<Page>>
    }
    //endregion

}
