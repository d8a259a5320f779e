/*
 * Handles a tapped push notification by recording the click with CleverTap, choosing an activity
 * to open from the notification extras, copying every extra onto that intent and starting it.
 * onReceive picks one of three intents. Without "wzrk_dl" it uses the app's launch intent. When
 * that value contains a slash, it uses buildLaunchIntent with the value as data. Otherwise it uses
 * an ACTION_VIEW intent for the value. CleverTap metadata and permission exceptions end handling
 * silently, and any other throwable is logged.
 */
package com.clevertap.android.sdk

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.clevertap.android.sdk.exceptions.CleverTapMetaDataNotFoundException
import com.clevertap.android.sdk.exceptions.CleverTapPermissionsNotSatisfied
import com.galraro.presentation.main.view.LandingActivity

class ClevertapFcmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            //create CleverTap instance
            val cleverTap = CleverTapAPI.getInstance(context)
            //make sure have an extras to process
            val extras = intent.extras ?: return

            val notificationTapUrl: String? = if (extras.containsKey("wzrk_dl")) {
                extras.getString("wzrk_dl")
            } else {
                null
            }
            val launchIntent = if (notificationTapUrl == null) {
                // If this package has no launchable activity, handling ends here and the click is
                // never recorded.
                context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            } else {
                // Example: a value "a/b" opens the app's own activity with Uri "a/b" as its data,
                // while "x" has no slash and becomes a plain ACTION_VIEW intent for the system to
                // resolve.
                if (notificationTapUrl.contains("/")) {
                    buildLaunchIntent(context).apply { data = Uri.parse(notificationTapUrl) }
                } else {
                    Intent(Intent.ACTION_VIEW, Uri.parse(notificationTapUrl)).apply {
                        // NEW_TASK is needed because a receiver's context is not an activity;
                        // SINGLE_TOP with CLEAR_TOP brings an existing instance of the target
                        // forward instead of stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                }
            }

            //pass the notification extras on to CleverTap
            cleverTap.pushNotificationClickedEvent(extras)
            //add extras from this notification to intent and start activity
            launchIntent.putExtras(extras)
            // putExtras runs first, so this value replaces any "wzrk_from" carried in the
            // notification extras.
            launchIntent.putExtra("wzrk_from", "CTPushNotificationReceiver")
            context.startActivity(launchIntent)

            Logger.v("CTPushNotificationReceiver: handled notification: " + extras.toString())

        } catch (e: CleverTapMetaDataNotFoundException) {
            //intentionally blank
        } catch (e: CleverTapPermissionsNotSatisfied) {
            //intentionally blank
        } catch (e: Throwable) {
            Logger.v("CTPushNotificationReceiver: error handling notification", e)
        }
    }

    /**
     * Returns a LandingActivity intent when any of up to 32 running tasks has a base activity from
     * this package, and otherwise the package's launch intent. If neither exists it throws
     * NullPointerException, which onReceive's Throwable catch logs.
     */
    private fun buildLaunchIntent(context: Context): Intent {
        val launchPackage = context.packageName

        var launchIntent: Intent? = null

        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val runningTaskInfo = manager.getRunningTasks(32)

        if (!runningTaskInfo.isEmpty()) {
            for (task in runningTaskInfo) {
                val rootActivity = task.baseActivity
                if (rootActivity!!.packageName == launchPackage) {
                    // NEW_TASK, as a receiver context is not an activity.
                    launchIntent = Intent(context, LandingActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    break

                }
            }
        }

        if (launchIntent == null) {
            launchIntent = context.packageManager.getLaunchIntentForPackage(launchPackage)
        }

        if (launchIntent == null) {
            throw NullPointerException()
        }

        return launchIntent
    }

    companion object
}
