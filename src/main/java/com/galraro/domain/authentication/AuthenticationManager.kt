/*
 * Contract for obtaining and holding the user's authentication token. Three login routes each
 * yield a token as a Single, and getValidToken may answer with an empty Optional. getToken is
 * synchronous and nullable; ApplicationModule's HTTP interceptor calls it on every authenticated
 * request.
 */
package com.galraro.domain.authentication

import com.galraro.common.Optional
import com.galraro.data.authentication.model.AuthenticationToken
import io.reactivex.Single

interface AuthenticationManager {
    fun loginWithUniqueId(uniqueId: String, username: String, password: String): Single<AuthenticationToken>
    fun loginWithSocial(type: String, token: String, uniqueId: String, secret: String): Single<AuthenticationToken>
    fun loginWithMsisdn(msisdn: String, uniqueId: String, skipDecryption: Boolean): Single<AuthenticationToken>
    fun getValidToken(refreshUserToken: Boolean): Single<Optional<AuthenticationToken>>
    fun getToken(): AuthenticationToken?
    fun saveToken(token: AuthenticationToken): Single<AuthenticationToken>
}
