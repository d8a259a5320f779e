/*
 * Loads translations for a category and a nullable language; ApplicationModule binds it to
 * TranslationManager.
 */
package com.galraro.domain.repository

import com.galraro.data.translation.model.Translation
import io.reactivex.Single

interface TranslationLoader {
    fun loadTranslations(category: String, language: String?): Single<List<Translation>>
}
