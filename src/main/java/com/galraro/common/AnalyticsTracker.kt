package com.galraro.common

import android.content.Context
import com.galraro.data.user.model.User
import com.galraro.data.user.model.request.UserDetails
import javax.inject.Inject

/**
 * The app's analytics: it keeps the signed-in user and writes each event to the app's log.
 */
class AnalyticsTracker @Inject constructor(private val context: Context) {

    var user: User? = null
        private set

    fun setUser(user: User?) {
        this.user = user
    }

    fun trackUserDetails(user: User, details: UserDetails) {
        AppLogger.info("analytics: user ${user.userId} details updated")
    }
}
