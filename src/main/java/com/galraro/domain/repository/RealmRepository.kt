package com.galraro.domain.repository

import android.content.Context

/** The app's local object store. */
interface RealmRepository {
    fun init(context: Context)
}
