package com.galraro.service.messaging

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.clevertap.android.sdk.d_2
import com.clevertap.android.sdk.e_2
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galraro.android.nada.R
import com.galraro.common.AnalyticsTracker
import com.galraro.data.ObfuscatedKeyValueStore
import com.galraro.presentation.common.util.DialogHelper
import com.galraro.presentation.main.view.LandingActivity
import org.a.a.k

class MessagingService : FirebaseMessagingService() {

    private val sharedPreferences: ObfuscatedKeyValueStore by lazy {
        ObfuscatedKeyValueStore(this, "${packageName}_notifications")
    }
    lateinit var analytics: AnalyticsTracker

    override fun onCreate() {
        analytics = AnalyticsTracker(this)
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        if (message != null) {
            // Payloads with no data entries are ignored.
            val result = message.a()
            if (!result.isEmpty()) {
                val bundle = Bundle()
                for ((key, value) in result) {
                    bundle.putString(key, value)
                }
                val clevertapNotification = d_2.a(bundle)
                // Data messages recognised by the CleverTap SDK are handed to it. Everything else
                // is shown as a plain notification.
                if (clevertapNotification.a) {
                    e_2.a.a(applicationContext, bundle)
                } else {
                    showNotification(result)
                }
            }
        }
    }

    // Opens the landing screen if the app already has a running task, otherwise the launch intent
    private fun getLandingIntent(): Intent {
        var intent: Intent? = null
        // Only the first 32 running tasks are checked for one rooted in this package.
        val taskInfoList = k.a(this).getRunningTasks(32)
        if (taskInfoList.isNotEmpty())
            for (task in taskInfoList) {
                val baseActivity = task.baseActivity
                if (baseActivity.packageName == packageName) {
                    intent = Intent(this, LandingActivity::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    break
                }
            }
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(packageName)
        }
        // Throws if the package has no launch intent and no task matched.
        return intent!!
    }

    private fun showNotification(payload: Map<String, String>) {
        val action = payload["action"]
        val message = payload["message"]
        val title = payload["title"]
        // Without a "message" entry nothing is tracked or shown.
        message?.also {
            analytics.trackAction(action)
            // With no action the notification has no tap intent.
            val pendingIntent = action?.let {
                PendingIntent.getActivity(
                        this, 0, getLandingIntent().setData(Uri.parse(action)), 0
                )
            }
            val notification = DialogHelper.buildNotification(this) {
                a(title ?: getString(com.wang.avi.R.string.app_name))
                b(message)
                a(R.mipmap.ic_notification)
                f(Notification.PRIORITY_HIGH)
                c(3)
                a(pendingIntent)
                b(true)
            }
            // Ids start at 10 and grow by one per notification, so earlier ones stay visible
            // instead of being replaced.
            val notificationId = sharedPreferences.get<Int>("notification_id") ?: 10
            k.e(this)
                    .notify(notificationId, notification)

            val nextId = notificationId + 1
            // Wrapping back to 10 before Int.MAX_VALUE keeps the next increment from overflowing.
            sharedPreferences.put("notification_id", if (nextId == Int.MAX_VALUE) 10 else nextId)

        }
    }

    companion object
}
