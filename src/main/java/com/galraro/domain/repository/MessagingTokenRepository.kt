/*
 * Saves a messaging token for a nullable device id, and reads the cached one back as an Optional.
 */
package com.galraro.domain.repository

import com.galraro.common.Optional
import io.reactivex.Single

interface MessagingTokenRepository {
    fun saveToken(deviceId: Int?, token: String): Single<String>
    fun getCachedToken(): Single<Optional<String>>
}
