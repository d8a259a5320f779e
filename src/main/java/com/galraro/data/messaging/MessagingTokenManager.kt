/*
 * Keeps a messaging token in a preference file named after the package and in an in-memory copy,
 * and uploads it when a device id is given. saveToken writes both copies before any request, so
 * they change even if the upload fails.
 */
package com.galraro.data.messaging

import android.content.Context

import com.galraro.domain.repository.MessagingTokenRepository
import com.galraro.common.Optional
import com.galraro.data.PreferenceStore

import io.reactivex.Single

import retrofit2.Retrofit
import retrofit2.http.PUT
import retrofit2.http.Query

class MessagingTokenManager(context: Context,
                            retrofit: Retrofit) : MessagingTokenRepository {

    private val preferences = PreferenceStore(context, "${context.packageName}_token_preferences")
    private val messagingApi: MessagingApi = retrofit.create(MessagingApi::class.java)

    private var cachedToken: String? = preferences.getString(KEY_MESSAGING_TOKEN)

    override fun saveToken(deviceId: Int?, token: String): Single<String> {
        preferences.putString(KEY_MESSAGING_TOKEN, token)
        cachedToken = token

        // A null device id skips the request and emits the token at once; otherwise the server's
        // Boolean reply is mapped back to the token.
        return deviceId?.let { messagingApi
                .setMessageToken(deviceId, token)
                .map { token }
        }?: Single.just(token)
    }

    override fun getCachedToken(): Single<Optional<String>> = Single.just(Optional.of(cachedToken))

    private interface MessagingApi {
        @PUT("users/setdevicemessagetoken")
        fun setMessageToken(@Query("deviceId") deviceId: Int,
                            @Query("token") token: String): Single<Boolean>
    }

    companion object {
        private const val KEY_MESSAGING_TOKEN = "token"
    }
}
