/*
 * Gson type token for List<Translation>, keeping the element type that erasure drops.
 */
package com.galraro.data.translation

import com.google.gson.reflect.TypeToken
import com.galraro.data.translation.model.Translation

internal class TranslationListType : TypeToken<List<Translation>>()
