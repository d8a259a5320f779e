/*
 * Implements ProfileRepository over two Retrofit instances. Profile lookups go to one service, and
 * follow, unfollow and follow-state checks go to the other. Each method returns the Retrofit
 * Single as it is, so no request runs until a caller subscribes.
 */
package com.galraro.data.profile

import com.galraro.domain.repository.ProfileRepository
import com.galraro.data.profile.model.Profile
import com.galraro.data.profile.model.response.ProfileContext
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

class ProfileManager(metadataRetrofit: Retrofit, servicesRetrofit: Retrofit) : ProfileRepository {

    private val metadataApi = metadataRetrofit.create(MetadataApi::class.java)
    private val servicesApi = servicesRetrofit.create(ServicesApi::class.java)

    /**
     * The numeric id is sent as a string into the same path segment that getProfileByUsername
     * fills with a username, so one endpoint serves both lookups.
     */
    override fun getProfileById(id: Int): Single<Profile> = metadataApi.getProfile(id.toString())

    override fun getProfileByUsername(username: String): Single<Profile> = metadataApi.getProfile(username)

    override fun unfollowProfile(id: Int) = servicesApi.unfollowProfile(id)

    override fun followProfile(id: Int) = servicesApi.followProfile(id)

    /**
     * Only the isFollowing flag of the fetched context is kept.
     */
    override fun isFollowing(id: Int): Single<Boolean> = servicesApi.userContext(id).map { it.isFollowing }

    private interface MetadataApi {

        @GET("users/{id}/profile")
        fun getProfile(@Path("id") id: String): Single<Profile>
    }

    private interface ServicesApi {

        @PUT("users/me/following/{id}")
        fun followProfile(@Path("id") id: Int): Single<Any>

        @DELETE("users/me/following/{id}")
        fun unfollowProfile(@Path("id") id: Int): Single<Any>

        @GET("users/{id}")
        fun userContext(@Path("id") id: Int): Single<ProfileContext>
    }
}
