/*
 * Contract for profiles by id or username and for following them. Follow and unfollow return
 * Single<Any>, so only success or failure reaches callers.
 */
package com.galraro.domain.repository

import com.galraro.data.profile.model.Profile
import io.reactivex.Single

interface ProfileRepository {
    fun getProfileById(id: Int): Single<Profile>
    fun getProfileByUsername(username: String): Single<Profile>
    fun unfollowProfile(id: Int): Single<Any>
    fun followProfile(id: Int): Single<Any>
    fun isFollowing(id: Int): Single<Boolean>
}
