/*
 * Turns incoming Firebase data messages into notifications. Data that CleverTap recognises as its
 * own is handed to CleverTap to display; anything else becomes a local notification built from its
 * title, message and action fields. Ids come from a counter kept in a store named after the
 * package and advance with each notification shown.
 */
package com.galraro.service.messaging

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.clevertap.android.sdk.CleverTapAPI
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galraro.android.nada.R
import com.galraro.common.AnalyticsTracker
import com.galraro.data.ObfuscatedKeyValueStore
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.main.view.LandingActivity

class MessagingService : FirebaseMessagingService() {

    /**
     * Lazy because packageName needs the service's context, which is not yet attached when
     * property initializers run.
     */
    private val sharedPreferences: ObfuscatedKeyValueStore by lazy {
        ObfuscatedKeyValueStore(this, "${packageName}_notifications")
    }
    lateinit var analytics: AnalyticsTracker

    override fun onCreate() {
        analytics = AnalyticsTracker(this)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        if (message != null) {
            val result = message.data
            // Only data payloads are handled; an empty data map shows nothing.
            if (!result.isEmpty()) {
                // CleverTap reads its fields from a Bundle, so each data entry is copied in as a
                // string.
                val bundle = Bundle()
                for ((key, value) in result) {
                    bundle.putString(key, value)
                }
                val clevertapNotification = CleverTapAPI.getNotificationInfo(bundle)
                if (clevertapNotification.fromCleverTap) {
                    CleverTapAPI.createNotification(applicationContext, bundle)
                } else {
                    showNotification(result)
                }
            }
        }
    }

    // Opens the landing screen if the app already has a running task, otherwise the launch intent
    private fun getLandingIntent(): Intent {
        var intent: Intent? = null
        // Looks through up to 32 running tasks for one whose base activity belongs to this
        // package.
        val taskInfoList = (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getRunningTasks(32)
        if (taskInfoList.isNotEmpty())
            for (task in taskInfoList) {
                val baseActivity = task.baseActivity
                if (baseActivity?.packageName == packageName) {
                    intent = Intent(this, LandingActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    break
                }
            }
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(packageName)
        }
        return intent!!
    }

    private fun showNotification(payload: Map<String, String>) {
        val action = payload["action"]
        val message = payload["message"]
        val title = payload["title"]
        // Without a message nothing is tracked or shown; a missing title falls back to the app
        // name.
        message?.also {
            analytics.trackAction(action)
            // With no action there is no content intent; otherwise the action string becomes the
            // data URI the landing screen receives.
            val pendingIntent = action?.let {
                PendingIntent.getActivity(
                        this, 0, getLandingIntent().setData(Uri.parse(action)), 0
                )
            }
            val notification = DialogHelper.buildNotification(this) {
                setContentTitle(title ?: getString(R.string.app_name))
                setContentText(message)
                setSmallIcon(R.mipmap.ic_notification)
                setPriority(Notification.PRIORITY_HIGH)
                setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                setContentIntent(pendingIntent)
                setAutoCancel(true)
            }
            // The stored value is the next id to use, starting at 10 when nothing is stored.
            val notificationId = sharedPreferences.get<Int>("notification_id") ?: 10
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(notificationId, notification)

            val nextId = notificationId + 1
            // Wraps back to 10 so Int.MAX_VALUE is never used: after id 2147483646, the next
            // stored id is 10.
            sharedPreferences.put("notification_id", if (nextId == Int.MAX_VALUE) 10 else nextId)

        }
    }

    companion object
}
