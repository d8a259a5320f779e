/*
 * Records analytics events by formatting each one as a message and logging it at info level
 * through AppLogger, tagged with the current user's id, so events appear only when AppLogger has a
 * logger set. setUser holds the user for every later event; before it is called, or after it is
 * given null, the tag reads null.
 */
package com.galraro.common

import android.content.Context
import com.galraro.data.page.model.Content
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

    fun trackUserDetails(user: User, details: UserDetails) = event("user ${user.userId} details updated")
    fun trackContent(content: Content) = event("content ${content.contentKey}")
    fun trackSearchOpened() = event("search opened")
    fun trackHomeTab() = event("home tab")
    fun trackMyMusicTab() = event("my music tab")
    fun trackConnectTab() = event("connect tab")
    fun trackAlbumsTab() = event("albums tab")
    fun trackMixesTab() = event("mixes tab")
    fun trackPlaylistsTab() = event("playlists tab")
    fun trackPlayerCollapsed() = event("player collapsed")
    fun trackPlayerExpanded() = event("player expanded")
    fun trackToken(token: String) = event("messaging token $token")
    fun trackAction(action: String?) = event("push action $action")

    private fun event(name: String) = AppLogger.info("analytics: $name (user ${user?.userId})")
}
