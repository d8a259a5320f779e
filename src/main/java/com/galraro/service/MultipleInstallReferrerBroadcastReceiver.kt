/*
 * Fans one install referrer broadcast out to the other receivers in this package that the package
 * manager lists for that action, creating each by reflection and handing it the same context and
 * intent.
 */
package com.galraro.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galraro.common.AppLogger

class MultipleInstallReferrerBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val receivers = context.packageManager.queryBroadcastReceivers(
                Intent("com.android.vending.INSTALL_REFERRER"), 0)
        for (resolveInfo in receivers) {
            // Skipping this class by name keeps it from creating and calling itself in an endless
            // loop.
            if (resolveInfo.activityInfo.packageName == context.packageName && resolveInfo.activityInfo.name != javaClass.name) {
                AppLogger.info(resolveInfo.activityInfo.name)
                try {
                    val broadcastReceiver = Class.forName(resolveInfo.activityInfo.name).newInstance() as BroadcastReceiver
                    broadcastReceiver.onReceive(context, intent)
                } catch (e: Throwable) {
                    AppLogger.error(e)
                }

            }
        }
    }
}
