package com.galraro.application.config

import android.content.Context
import com.galraro.android.nada.R

/**
 * What this build of the app is: its application id at the server, its market and the parts it
 * has, read from the app's resources (values/app_config.xml). isRegistered tells whether this
 * device's number has been registered (kept in the application's preferences).
 */
class AppConfig(private val context: Context) {

    private val resources = context.resources
    /**
     * The market is read once, at construction. The isX checks compare it exactly and
     * case-sensitively against two-letter codes.
     */
    private val market: String = resources.getString(R.string.config_market)

    val applicationId: Int = resources.getInteger(R.integer.config_application_id)
    val isNadaKita: Boolean = resources.getBoolean(R.bool.config_nada_kita)

    /**
     * These read the resources on every call, unlike the vals above, which are fixed at
     * construction.
     */
    fun requiresAdMob() = resources.getBoolean(R.bool.config_requires_admob)
    fun requiresTwitter() = resources.getBoolean(R.bool.config_requires_twitter)
    fun hasBrandSplash() = resources.getBoolean(R.bool.config_brand_splash)
    fun isMultiLanguage() = resources.getBoolean(R.bool.config_multi_language)
    fun isPlaylistsEnabled() = resources.getBoolean(R.bool.config_playlists_enabled)
    fun isPlaybackSettingsEnabled() = resources.getBoolean(R.bool.config_playback_settings_enabled)

    fun isIndonesia() = market == "id"
    fun isFrance() = market == "fr"
    fun isMyanmar() = market == "mm"
    fun isNepal() = market == "np"
    /**
     * These are the same market checks under other names.
     */
    fun isBurmeseMarket() = isMyanmar()
    fun isFrenchMarket() = isFrance()
    fun isNepaliMarket() = isNepal()

    /**
     * Only the key's presence counts, not its stored value. The file is the package name plus
     * "_application".
     */
    fun isRegistered() = context.getSharedPreferences(context.packageName + "_application", Context.MODE_PRIVATE)
            .contains(KEY_REGISTERED)

    companion object {
        const val KEY_REGISTERED = "registered"
    }
}
