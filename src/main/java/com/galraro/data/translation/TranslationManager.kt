package com.galraro.data.translation

import android.content.Context
import com.google.gson.Gson
import com.galraro.domain.repository.TranslationLoader
import com.galraro.data.PreferenceStore
import com.galraro.data.translation.model.Translation
import com.galraro.presentation.common.util.DialogHelper
import io.reactivex.Single
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Serves translations from an in-memory and preference-backed cache, refreshing from the backend
 * once the cache is over 24 hours old.
 */
class TranslationManager(context: Context, servicesRetrofit: Retrofit) : TranslationLoader {

    private val preferences: PreferenceStore =
        PreferenceStore(context, "${context.packageName}_translation_preferences")

    /**
     * Cached JSON that no longer parses is removed, so the next load fetches from the backend
     * instead of failing again.
     */
    private var translations: List<Translation>? = preferences.getString(TRANSLATIONS)?.let {
        try {
            Gson().fromJson<List<Translation>>(it, TranslationListType().type)
        } catch (e: Exception) {
            preferences.remove(TRANSLATIONS)
            null
        }
    }

    private val servicesApi: TranslationsServicesApi =
        servicesRetrofit.create(TranslationsServicesApi::class.java)

    override fun loadTranslations(category: String, language: String?): Single<List<Translation>> {

        // A missing timestamp counts as 0, which always reads as stale and forces a fetch.
        val lastUpdated: Long = preferences.getString(TRANSLATIONS_LAST_UPDATED)
            ?.toLong() ?: 0

        // Copied to a local so the null check and the returned value see the same list.
        val cached = translations

        return when {
            // We have cached translations, and they were updated within the last 24 hours
            System.currentTimeMillis() - lastUpdated < TWENTY_FOUR_HOURS_IN_MILLIS && cached != null -> Single.just(
                cached
            )
            // We either have no cached translations, or they are out of date - get fresh ones from the backend
            else -> servicesApi.translations("app", null)
                .doOnSuccess {
                    // The timestamp is stored before the list, so if writing the list fails, a
                    // fresh timestamp can sit beside missing or old cached data.
                    translations = it
                    preferences.putString(TRANSLATIONS_LAST_UPDATED, System.currentTimeMillis().toString())
                    preferences.putString(TRANSLATIONS, Gson().toJson(translations))
                }
        }
    }

    /**
     * The value of a key in the shown language (else the first one), from the loaded translations;
     * before any are loaded, the app's string resource of that name; null when neither has it.
     */
    fun translate(context: Context, key: String): String? {
        val language = context.resources.configuration.locale.language
        val values = translations?.firstOrNull { it.key == key }?.values
        return values?.let { v -> (v.firstOrNull { it.language.equals(language, true) } ?: v.firstOrNull())?.value }
                ?: DialogHelper.stringByName(context, key)
    }

    /** translate, or an empty text. */
    fun getString(context: Context, key: String): String = translate(context, key) ?: ""

    private interface TranslationsServicesApi {

        @GET("application/translations")
        fun translations(@Query("category") category: String, @Query("language") language: String?): Single<List<Translation>>
    }

    companion object {
        const val TRANSLATIONS_LAST_UPDATED = "translations_last_updated"
        const val TRANSLATIONS = "translations"
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000 ms.
         */
        const val TWENTY_FOUR_HOURS_IN_MILLIS: Long = 24 * 60 * 60 * 1000
    }
}
