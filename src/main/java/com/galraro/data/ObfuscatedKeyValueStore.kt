package com.galraro.data

import android.content.Context

/** A key-value store under its own name; it keeps values as PreferenceStore does. */
class ObfuscatedKeyValueStore(context: Context, name: String) : PreferenceStore(context, name)
