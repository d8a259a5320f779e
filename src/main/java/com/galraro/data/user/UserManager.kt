/*
 * Implements the user repository by combining three Retrofit-backed APIs with a preferences store
 * and an in-memory user cache. Network results for the current user pass through saveUser, which
 * writes the stored copy, updates the cached field and informs analytics, so later calls to get
 * without the network see the newest user. Settings and content languages are likewise written to
 * preferences after fetching, and getSettings only reads that stored copy, so refreshSettings must
 * have run first. Device registration either reuses a stored user or registers a new one, and most
 * other calls assume a current user is already loaded.
 */
package com.galraro.data.user

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.galraro.android.nada.R
import com.galraro.application.config.AppConfig
import com.galraro.common.AnalyticsTracker
import com.galraro.common.ThreadUtils
import com.galraro.data.PreferenceStore
import com.galraro.data.device.model.Device
import com.galraro.data.otp.model.MSISDN
import com.galraro.data.profile.model.Profile
import com.galraro.data.user.model.ContentLanguage
import com.galraro.data.user.model.Gender
import com.galraro.data.user.model.LoginType
import com.galraro.data.user.model.PromoCode
import com.galraro.data.user.model.Settings
import com.galraro.data.user.model.User
import com.galraro.data.user.model.UserImageType
import com.galraro.data.user.model.request.AuthDevice
import com.galraro.data.user.model.request.RegisterByDevice
import com.galraro.data.user.model.request.UpdatePassword
import com.galraro.data.user.model.request.UserDetails
import com.galraro.data.user.model.request.UsernamePasswordType
import com.galraro.data.util.ApiResponse
import com.galraro.data.util.LocalisedString
import com.galraro.domain.repository.UserRepository
import io.reactivex.Single
import java.util.Calendar
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Each Retrofit instance is turned into one of the private API interfaces declared below, so which
 * client a request uses depends only on the interface its method lives in.
 */
internal class UserManager(
        val context: Context,
        basicRetrofit: Retrofit,
        authenticatedRetrofit: Retrofit,
        metadataRetrofit: Retrofit,
        private val config: AppConfig,
        val analytics: AnalyticsTracker
) : UserRepository {

    /**
     * Stored user, settings and content languages live in a preferences file named after the app
     * package plus a fixed suffix, e.g. com.example_user_preferences.
     */
    private val preferences = PreferenceStore(context, context.packageName + "_user_preferences")
    /**
     * In-memory copy of the user; it starts null and is filled lazily by get or registerDevice, or
     * set by saveUser, and methods that read it with !! throw if none of these has run.
     */
    private var currentUser: User? = null
    private val basicUserApi = basicRetrofit.create(BasicUserApi::class.java)
    private val authenticatedUserApi = authenticatedRetrofit.create(AuthenticatedUserApi::class.java)
    private val metadataGroupApi = metadataRetrofit.create(MetadataGroupApi::class.java)

    /**
     * With fromNetwork true the user is refetched by the cached userId, saved, and has its
     * settings refreshed before being emitted; otherwise the cached user is emitted as is.
     */
    override fun get(fromNetwork: Boolean): Single<User> {
        // The first call loads the stored user and hands it to analytics; if nothing is stored the
        // field stays null and the network path throws on the !!.
        if (currentUser == null) {
            currentUser = preferences.get<User>(KEY_CURRENT_USER)
            analytics.setUser(currentUser)
        }

        return if (fromNetwork) {
            authenticatedUserApi.getUser(userId = currentUser!!.userId)
                    .flatMap { user -> saveUser(user) }
                    .flatMap { user -> refreshSettings(user) }
        } else {
            Single.just(currentUser)
        }
    }

    /**
     * Fetches any user by id without saving it, but refreshSettings still writes that user's
     * settings under the current-settings key.
     */
    override fun fetchUserById(id: Int): Single<User> = authenticatedUserApi.getUser(userId = id).flatMap { user -> refreshSettings(user) }

    override fun hasStoredUser() = preferences.contains(KEY_CURRENT_USER)

    /**
     * Returns the same user wrapped in a Single so it can be chained inside flatMap, as get,
     * registerDevice, socialConnect and uploadImage do.
     */
    override fun saveUser(user: User): Single<User> {
        preferences.put(KEY_CURRENT_USER, user)
        currentUser = user
        analytics.setUser(currentUser)
        return Single.just(user)
    }

    override fun registerDevice(device: Device, type: LoginType): Single<User> {
        // A stored user means this device registered before, so only the profile is refreshed and
        // the device authorised again; otherwise a new user is registered.
        return if (hasStoredUser()) {
            try {
                currentUser = preferences.get(KEY_CURRENT_USER)
            } catch (e: JsonSyntaxException) {
                // Fall back to parsing the raw stored value with a default Gson instance
                val data: String? = preferences.get(KEY_CURRENT_USER)
                currentUser = Gson().fromJson(data, User::class.java)
            }

            // Refetch, save, then authorise the device while keeping the user as the result; any
            // failure along this chain falls back to emitting the user loaded from preferences.
            authenticatedUserApi.getUser(userId = currentUser!!.userId)
                    .flatMap { user -> saveUser(user) }
                    .flatMap { user -> authDevice(device).map { user } }
                    .onErrorResumeNext { Single.just(currentUser) }
        } else {
            // The referrer, when present, is appended to the brand with each literal
            // backslash-ampersand turned into a comma and space, e.g. brand Acme and referrer
            // a=1\&b=2 give Acme, a=1, b=2.
            var brand = device.brand
            device.referrer?.let {
                brand += ", ${it.replace("\\&", ", ")}"
            }

            basicUserApi.registerByDevice(RegisterByDevice(device.type, device.displayName,
                    device.id, device.operatingSystem, device.operatingSystemVersion,
                    device.appVersion, device.token, device.country, device.language,
                    device.manufacturer, config.applicationId, device.timezoneOffset,
                    device.carrier, brand, type.value))
                    // The stored copy leaves out the token; the caller still gets the full user
                    .flatMap { user -> saveUser(user.copy(token = null)).map { user } }
        }
    }

    override fun redeemPromoCode(code: String) = authenticatedUserApi.redeemPromoCode(code).map { promo -> promo.action }

    override fun updateUserDetails(displayName: String?, firstName: String?, lastName: String?, email: String?, gender: Gender?, birthYear: String?, tags: List<String>?, audioQuality: String?, language: String?): Single<User> {
        // Starts from the cached user's details, so each field passed as null or blank keeps its
        // current value and is still sent; this needs a loaded current user.
        val details = UserDetails(currentUser!!)

        if (displayName.isNullOrBlank().not())
            details.displayName = displayName

        if (firstName.isNullOrBlank().not())
            details.firstName = firstName

        if (lastName.isNullOrBlank().not())
            details.lastName = lastName

        if (email.isNullOrBlank().not())
            details.email = email

        if (gender != null)
            details.gender = gender.type

        if (birthYear.isNullOrBlank().not()) {
            val currentYear = Calendar.getInstance().get(Calendar.YEAR)
            val userBirthYear = birthYear!!.toInt()

            val age = currentYear - userBirthYear
            details.birthYear = age
        }

        // Tags are sent as one comma-joined string, e.g. rock and jazz become rock,jazz; a null or
        // empty list leaves the existing tags.
        if (tags != null && !tags.isEmpty())
            details.tags = tags.joinToString(",")

        if (audioQuality.isNullOrBlank().not()) {
            details.audioQuality = audioQuality
        }

        if (language.isNullOrBlank().not()) {
            details.language = language
        }

        // When the server reports success, analytics gets the cached user and the new details and
        // the user is reloaded from the network, which also refreshes settings; otherwise the
        // cached user is returned unchanged.
        return authenticatedUserApi.updateMyUserDetails(details).flatMap { r ->
            if (r.value) {
                analytics.trackUserDetails(currentUser!!, details)

                get(true)
            } else {
                get()
            }
        }
    }

    /**
     * The reset response body is ignored; callers only learn whether the request succeeded.
     */
    override fun requestPasswordReset(username: String): Single<Any> = basicUserApi.forgotPassword(username).map { Any() }
    override fun updatePassword(oldPassword: String, newPassword: String) = authenticatedUserApi.updatePassword(UpdatePassword(oldPassword, newPassword)).map { response -> response.value }
    override fun addLogin(username: String, password: String, type: LoginType): Single<Boolean> = authenticatedUserApi.addLogin(UsernamePasswordType(username, password, type.value))
    /**
     * The connected user returned by the server replaces the stored current user.
     */
    override fun socialConnect(type: String, token: String, secret: String) = authenticatedUserApi.socialConnect(type, token, secret).flatMap { user -> saveUser(user) }
    override fun checkUsernameAvailable(username: String) = basicUserApi.checkUsername(username).map { response -> response.value }
    override fun uploadImage(image: ByteArray, fileName: String, type: UserImageType): Single<LocalisedString> {
        val requestBody = MultipartBody.Part.createFormData("upload", fileName, RequestBody.create(MediaType.parse("image/*"), image))

        // On success the returned image value is written to the cached user's profile or
        // background image and saved; with no cached user the value is just passed through.
        return authenticatedUserApi.editMyImage(requestBody, type.type).flatMap { imageString ->
            currentUser?.let { user ->
                when (type) {
                    UserImageType.PROFILE -> user.image = imageString.value
                    UserImageType.BACKGROUND  -> user.backgroundImage = imageString.value
                }

                saveUser(user).map { imageString }
            } ?: Single.just(imageString)
        }

    }

    /**
     * Built from the cached user, e.g. user 42 gives the route_host string followed by /ref/42.
     */
    override fun getReferralLink() = get().map { user ->
       context.getString(R.string.route_host) + "/ref/${user.userId}"
    }

    override fun getSuggestedUsers() = authenticatedUserApi.getSuggestedUsers()

    /**
     * Fetches the user's settings for this application id, adjusts some values locally, stores
     * them, and emits the original user so it can sit in a flatMap chain.
     */
    override fun refreshSettings(user: User): Single<User> =
            authenticatedUserApi.getSettings(user.userId, config.applicationId).map { settings ->
                ThreadUtils.run {
                    settings.allowAlbumNavigation = true
                }
                // Replaces whatever the server sent with the fixed product 1000 * 60 * 60 * 24,
                // which is 86,400,000.
                settings.offlineMaximumDuration = (1000 * 60 * 60 * 24).toLong()
                // getSettings reads this stored copy and asserts it is non-null, so it must be
                // written before any caller asks for settings.
                preferences.put(KEY_CURRENT_USER_SETTINGS, settings)
                user
            }

    /**
     * Throws if refreshSettings has never stored settings, since the stored value is asserted
     * non-null.
     */
    override fun getSettings(): Settings = preferences.get<Settings>(KEY_CURRENT_USER_SETTINGS)!!

    /**
     * Sends the device description with a fixed version string and this application's id, and
     * emits the server's boolean result.
     */
    override fun authDevice(device: Device): Single<Boolean> = authenticatedUserApi.authDevice(AuthDevice(device.type, device.displayName, device.id,
            device.operatingSystem, device.operatingSystemVersion, "3.2.0", device.manufacturer,
            config.applicationId, device.carrier)).map { response -> response.value }

    override fun getMsisdn(url: String): Single<String> = basicUserApi.getMSISDN(url).map { msisdn -> msisdn.msisdn }
    override fun requestOtp(msisdn: String): Single<Any> = basicUserApi.requestOTP(msisdn)
    override fun validateOtp(msisdn: String, otp: Int): Single<Any> = basicUserApi.validateOTP(msisdn, otp)
    override fun updateContentLanguages(languages: List<String>): Single<Any> = authenticatedUserApi.updateContentLanguages(languages)
    override fun getContentLanguages(): Single<List<ContentLanguage>> {
        // Once stored, the languages are served from preferences, read back as JSON text and
        // parsed with Gson into a list, without any network call.
        return if (preferences.contains(KEY_CONTENT_LANGUAGES)) {
            val data = preferences.get<String>(KEY_CONTENT_LANGUAGES)

            val type = object : TypeToken<List<ContentLanguage>>() {}.type
            Single.just<List<ContentLanguage>>(Gson().fromJson(data, type))
        } else {
            // On first use the list is fetched from the metadata API and cached when the call
            // succeeds.
            metadataGroupApi.getContentLanguages().doOnSuccess { list ->
                preferences.put(KEY_CONTENT_LANGUAGES, list)
            }.onErrorResumeNext { t ->
                if (t is HttpException && t.code() == 404) {
                    // A 404 is treated as having no content languages and the empty list is
                    // cached, so later calls stop asking the server; every other error is rethrown
                    // to the subscriber.
                    preferences.put(KEY_CONTENT_LANGUAGES, emptyList<ContentLanguage>())
                    Single.just(emptyList())
                } else {
                    throw t
                }
            }
        }
    }

    /**
     * Metadata endpoint used only for content languages.
     */
    private interface MetadataGroupApi {
        @GET("groups/contentlanguages")
        fun getContentLanguages(): Single<List<ContentLanguage>>
    }

    /**
     * Endpoints built on the authenticated Retrofit instance; each returns an RxJava Single.
     */
    private interface AuthenticatedUserApi {

        @GET("users/{id}/profile")
        fun getUser(@Path("id") userId: Int): Single<User>

        @PUT("users/socialconnect")
        fun socialConnect(@Query("type") type: String, @Query("token") token: String, @Query("secret") secret: String): Single<User>

        @PATCH("users/me/details")
        fun updateMyUserDetails(@Body details: UserDetails): Single<ApiResponse<Boolean>>

        @POST("users/me/password")
        fun updatePassword(@Body password: UpdatePassword): Single<ApiResponse<Boolean>>

        @Multipart
        @PUT("users/me/image")
        fun editMyImage(@Part image: MultipartBody.Part, @Query("type") type: String): Single<LocalisedString>

        @POST("users/redeemvoucher")
        fun redeemPromoCode(@Query("code") code: String): Single<PromoCode>

        @GET("users/me/suggest/users")
        fun getSuggestedUsers(): Single<List<Profile>>

        @GET("users/{id}/settings")
        fun getSettings(@Path("id") userId: Int, @Query("applicationId") applicationId: Int): Single<Settings>

        @POST("users/login")
        fun addLogin(@Body usernamePasswordType: UsernamePasswordType): Single<Boolean>

        @POST("users/me/device")
        fun authDevice(@Body authDevice: AuthDevice): Single<ApiResponse<Boolean>>

        @PUT("users/updatecontentlanguages")
        fun updateContentLanguages(@Body ids: List<String>): Single<Any>
    }

    /**
     * Endpoints built on the basic Retrofit instance, used for registration, username checks,
     * password reset, OTP and MSISDN lookup.
     */
    private interface BasicUserApi {

        @GET("users/usernames/{username}")
        fun checkUsername(@Path("username") username: String): Single<ApiResponse<Boolean>>

        @PUT("users/registerbydevice")
        fun registerByDevice(@Body registerByDevice: RegisterByDevice): Single<User>

        @GET("users/forgotpassword")
        fun forgotPassword(@Query("username") email: String): Single<ResponseBody>

        @GET("users/requestotp")
        fun requestOTP(@Query("msisdn") msisdn: String): Single<Any>

        @GET("users/validateotp")
        fun validateOTP(@Query("msisdn") msisdn: String, @Query("otp")otp: Int): Single<Any>

        @GET
        fun getMSISDN(@Url url: String): Single<MSISDN>
    }

    /**
     * Preference keys; each names one stored value, so renaming one leaves data already saved
     * under the old key unread.
     */
    companion object {
        private const val KEY_CURRENT_USER = "current_user"
        private const val KEY_CURRENT_USER_SETTINGS = "current_user_settings"
        private const val KEY_CONTENT_LANGUAGES = "content_languages"
    }
}
