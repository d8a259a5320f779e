/*
 * Contract for the user's account, bound to UserManager, which ApplicationModule builds with the
 * basic, authenticated and metadata Retrofits. It covers reading and saving the user, device
 * registration and authorisation, profile edits, passwords and logins, images, settings, content
 * languages, and the mobile number and OTP steps. hasStoredUser and getSettings answer at once;
 * every other call returns a Single.
 */
package com.galraro.domain.repository

import com.galraro.data.device.model.Device
import com.galraro.data.profile.model.Profile
import com.galraro.data.user.model.ContentLanguage
import com.galraro.data.user.model.Gender
import com.galraro.data.user.model.LoginType
import com.galraro.data.user.model.Settings
import com.galraro.data.user.model.User
import com.galraro.data.user.model.UserImageType
import com.galraro.data.util.LocalisedString
import io.reactivex.Single

interface UserRepository {
    /**
     * fromNetwork defaults to false, so get() with no argument takes that path.
     */
    fun get(fromNetwork: Boolean = false): Single<User>
    fun fetchUserById(id: Int): Single<User>
    fun hasStoredUser(): Boolean
    fun saveUser(user: User): Single<User>
    fun registerDevice(device: Device, type: LoginType): Single<User>
    fun redeemPromoCode(code: String): Single<String?>
    /**
     * Every argument is nullable. birthYear arrives as a String and tags as a list, while
     * UserDetails holds them as Int? and as one String.
     */
    fun updateUserDetails(displayName: String?, firstName: String?, lastName: String?, email: String?, gender: Gender?,
                          birthYear: String?, tags: List<String>?, audioQuality: String?, language: String?): Single<User>
    fun requestPasswordReset(username: String): Single<Any>
    fun updatePassword(oldPassword: String, newPassword: String): Single<Boolean>
    fun addLogin(username: String, password: String, type: LoginType): Single<Boolean>
    fun socialConnect(type: String, token: String, secret: String): Single<User>
    fun checkUsernameAvailable(username: String): Single<Boolean>
    /**
     * Sends raw image bytes under fileName; type chooses profile or background.
     */
    fun uploadImage(image: ByteArray, fileName: String, type: UserImageType): Single<LocalisedString>
    fun getReferralLink(): Single<String>
    fun getSuggestedUsers(): Single<List<Profile>>
    fun refreshSettings(user: User): Single<User>
    fun getSettings(): Settings
    fun authDevice(device: Device): Single<Boolean>
    fun getMsisdn(url: String): Single<String>
    fun requestOtp(msisdn: String): Single<Any>
    fun validateOtp(msisdn: String, otp: Int): Single<Any>
    fun updateContentLanguages(languages: List<String>): Single<Any>
    fun getContentLanguages(): Single<List<ContentLanguage>>
}
