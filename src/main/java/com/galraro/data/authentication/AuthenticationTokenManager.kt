/*
 * Obtains, stores and refreshes authentication tokens for the domain-level AuthenticationManager.
 * Every login and refresh goes through performAuthorisation, which first resolves a cached grant
 * URL, then calls a token endpoint with it and turns the returned AccessToken into an
 * AuthenticationToken with an absolute expiry time. The current token and unique id live in memory
 * and are mirrored as preferences, so they survive restarts. getValidToken hands out the stored
 * token while it is unexpired and otherwise shares one in-flight refresh request among all
 * callers.
 */
package com.galraro.data.authentication

import android.content.Context
import com.galraro.domain.authentication.AuthenticationManager
import com.galraro.application.config.AppConfig
import com.galraro.common.AppLogger
import com.galraro.common.Optional
import com.galraro.data.PreferenceStore
import com.galraro.data.authentication.model.AuthenticationToken
import com.galraro.data.authentication.model.response.AccessToken
import com.galraro.data.authentication.model.response.GrantUrl
import io.reactivex.Single
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

class AuthenticationTokenManager(
    context: Context,
    retrofit: Retrofit,
    val config: AppConfig
) : AuthenticationManager {

    /**
     * The preference file name is derived from the package name, so each application installation
     * gets its own token store.
     */
    private val storage = PreferenceStore(context, "${context.packageName}_authentication_token")
    private val api: AuthenticationTokenApi = retrofit.create(AuthenticationTokenApi::class.java)
    private var grantUrlSingle: Single<String>? = null

    /**
     * Loaded eagerly at construction from the JSON saved by saveToken; stays null when nothing was
     * saved.
     */
    private var token: AuthenticationToken? = storage.getString(PREF_ACCESS)?.
        let { storage.jsonConverter().fromJson(it, AuthenticationToken::class.java) }
    /**
     * Needed by the refresh request as the UniqueId header; set by each successful login.
     */
    private var uniqueId: String? = storage.getString(PREF_UNIQUE_ID)
    /**
     * Holds the in-flight refresh so that concurrent getValidToken calls subscribe to the same
     * request instead of issuing several.
     */
    private var refreshSingle: Single<Optional<AuthenticationToken>>? = null

    // Grant URL request is created once and its result cached
    private val apiUrl: Single<String>
        get() {
            if (grantUrlSingle == null) {
                // A failed grant URL fetch clears the cached request, so the next login or refresh
                // fetches it again.
                grantUrlSingle = api.getGrantUrl().map(GrantUrlMapper::getGrantUrlString)
                    .doOnError { grantUrlSingle = null }
                    .cache()
            }
            return grantUrlSingle!!
        }

    /**
     * Sends a password grant to the grant URL; only on success are the token and the unique id
     * persisted, so a failed login leaves the previous state untouched.
     */
    override fun loginWithUniqueId(uniqueId: String, username: String, password: String):
            Single<AuthenticationToken> {
        return performAuthorisation {
            api.getTokenByLogin(it, "password", username, password, uniqueId, config.applicationId)
        }
            .doOnSuccess {
                saveToken(it)
                this.uniqueId = uniqueId
                storage.putString(PREF_UNIQUE_ID, this.uniqueId)
            }
    }

    override fun loginWithSocial(type: String, token: String, uniqueId: String, secret: String): Single<AuthenticationToken> {
        return performAuthorisation {
            // This block ignores the grant URL it receives, but the grant URL is still fetched
            // first because every call goes through performAuthorisation.
            api.socialLogin(type, token, uniqueId, config.applicationId, secret)
        }
            .doOnSuccess {
                saveToken(it)
                this.uniqueId = uniqueId
                storage.putString(PREF_UNIQUE_ID, this.uniqueId)
            }
    }

    override fun loginWithMsisdn(msisdn: String, uniqueId: String, skipDecryption: Boolean): Single<AuthenticationToken> {
        return performAuthorisation {
            api.getTokenByMSISDN(it, "msisdn", skipDecryption, msisdn, uniqueId, config.applicationId)
        }
            .doOnSuccess {
                saveToken(it)
                this.uniqueId = uniqueId
                storage.putString(PREF_UNIQUE_ID, this.uniqueId)
            }
    }

    /**
     * Returns empty when no token is held, the current token when it is still usable, and
     * otherwise the shared refresh result.
     */
    override fun getValidToken(refreshUserToken: Boolean): Single<Optional<AuthenticationToken>> = when {
        token != null -> {
            val cur = token!!
            when {
                // A missing access token, an expiry time already reached, or an explicit request
                // from the caller all force a refresh.
                cur.accessToken == null || System.currentTimeMillis() >= cur.expiration || refreshUserToken -> {
                    // A single refresh request is shared by all callers until it terminates
                    if (refreshSingle == null) {
                        refreshSingle = performAuthorisation {
                            // Uses the refresh token of the token held when the refresh is
                            // created.
                            api.refreshToken(it, "refresh_token", token!!.refreshToken, uniqueId!!, config.applicationId)
                        }
                            .doOnSuccess {
                                saveToken(it)
                            }
                            .doOnError { error ->
                                if (error is HttpException && error.code() == BAD_REQUEST) {
                                    token = null
                                    storage.remove(PREF_ACCESS)
                                    AccessToken("", "", -1L, "")
                                }
                            }
                            .map(ExpirationCheck::toValidToken)
                            .cache()
                            .doFinally { refreshSingle = null }
                    }
                    refreshSingle!!
                }
                else -> Single.just(Optional.of(cur))
            }
        }
        else -> Single.just(Optional.empty())
    }

    /**
     * Falls back to reading preferences when the in-memory token is null and caches whatever it
     * reads.
     */
    override fun getToken() = token ?: storage.getString(PREF_ACCESS)?.
        let { storage.jsonConverter().fromJson(it, AuthenticationToken::class.java) }
            .also { token = it }

    /**
     * Writes memory before preferences, so the in-memory token is updated even if the write to
     * preferences fails.
     */
    override fun saveToken(token: AuthenticationToken): Single<AuthenticationToken> {
        this.token = token
        storage.putString(PREF_ACCESS, storage.jsonConverter().toJson(token))
        return Single.just(token)
    }

    /**
     * The grant URL is resolved first and passed to the block as the target of the token request;
     * the response is then mapped to a token with an absolute expiry.
     */
    private fun performAuthorisation(block: (String) -> Single<AccessToken>): Single<AuthenticationToken> {
        return apiUrl
            .flatMap(AuthorisationCall(block)::invoke)
            .map(AccessTokenMapper::toAuthenticationToken)
    }

    private interface AuthenticationTokenApi {

        /**
         * A relative path, resolved against the base URL of the Retrofit instance given to the
         * constructor.
         */
        @GET("application/grantURL")
        fun getGrantUrl(): Single<GrantUrl>

        @FormUrlEncoded
        @POST
        fun getTokenByMSISDN(
            @Url apiUri: String,
            @Field("grant_type") grantType: String,
            @Field("skip_decryption") decryptionNotRequired: Boolean,
            @Field("msisdn") msisdn: String,
            @Header("UniqueId") uniqueId: String,
            @Header("ApplicationId") appId: Int
        ): Single<AccessToken>

        @FormUrlEncoded
        @POST
        fun getTokenByLogin(
            @Url apiUri: String,
            @Field("grant_type") grantType: String,
            @Field("username") username: String,
            @Field("password") password: String,
            @Header("UniqueId") uniqueId: String,
            @Header("ApplicationId") appId: Int
        ): Single<AccessToken>

        @FormUrlEncoded
        @POST
        fun refreshToken(
            @Url apiUri: String,
            @Field("grant_type") grantType: String,
            @Field("refresh_token") refreshToken: String,
            @Header("UniqueId") uniqueId: String,
            @Header("ApplicationId") appId: Int
        ): Single<AccessToken>

        @PUT("users/sociallogin")
        fun socialLogin(
            @Query("type") type: String,
            @Query("token") token: String,
            @Query("uniqueId") uniqueId: String,
            @Query("applicationId") appId: Int,
            @Query("secret") secret: String
        ): Single<AccessToken>
    }

    /**
     * Wraps a token-request block so that it can be passed to flatMap as a method reference.
     */
    private class AuthorisationCall(private val block: (String) -> Single<AccessToken>) {
        operator fun invoke(grantUrl: String) = block(grantUrl)
    }

    private object ExpirationCheck {
        fun toValidToken(token: AuthenticationToken): Optional<AuthenticationToken> = when {
            // The comparison is strict, so a token whose expiry equals the current millisecond
            // counts as expired.
            token.expiration > System.currentTimeMillis() -> Optional.of(token)
            else -> {
                AppLogger.w("Updated access token is already expired")
                Optional.empty()
            }
        }
    }

    private object GrantUrlMapper {
        fun getGrantUrlString(grantUrl: GrantUrl) = grantUrl.grantURL
    }

    private object AccessTokenMapper {
        /**
         * expiresIn is taken as seconds and converted to milliseconds: for example, 3600 gives the
         * current time plus 3,600,000 ms.
         */
        fun toAuthenticationToken(accessToken: AccessToken) = AuthenticationToken(
            accessToken.refreshToken,
            System.currentTimeMillis() + accessToken.expiresIn * 1000,
            accessToken.accessToken
        )
    }

    companion object {

        /**
         * The HTTP status that causes a failed refresh to discard the stored token.
         */
        private const val BAD_REQUEST = 400

        /**
         * Preference keys for the JSON-encoded token and for the unique id.
         */
        private const val PREF_ACCESS = "authentication_token"
        private const val PREF_UNIQUE_ID = "unique_id"
    }
}
