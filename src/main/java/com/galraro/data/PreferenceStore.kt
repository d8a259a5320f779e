package com.galraro.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A named preference file whose values are kept as text: strings as they are, anything else as
 * its Gson JSON. get<String> gives the stored text itself.
 */
open class PreferenceStore(context: Context, name: String) {

    /**
     * PublishedApi lets the inline get reach these fields from call sites in other modules.
     */
    @PublishedApi internal val preferences: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    @PublishedApi internal val gson = Gson()

    fun jsonConverter(): Gson = gson

    fun getString(key: String): String? = preferences.getString(key, null)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun contains(key: String) = preferences.contains(key)

    /** Throws JsonSyntaxException when the stored text is not a T. */
    inline fun <reified T> get(key: String): T? {
        val stored = getString(key) ?: return null
        // Strings are stored as raw text, not JSON, so they bypass Gson here.
        if (T::class == String::class) return stored as T
        // TypeToken keeps T's type arguments, such as List<Artist>, which T::class would lose.
        return gson.fromJson<T>(stored, object : TypeToken<T>() {}.type)
    }

    /**
     * A String is stored as it is and anything else as JSON, so get<String> on a non-string value
     * returns the JSON text.
     */
    fun put(key: String, value: Any) = putString(key, value as? String ?: gson.toJson(value))
}
