/*
 * Raises an alarm notification when the alarm broadcast arrives, taking its sound from the
 * ringtone_key extra. A stored ringtone is copied from the app's alarms folder to external storage
 * and played from there; otherwise the default ringtone is used. A toast announces the alarm, and
 * an AlarmCountdownTimer cancels the notification after 30 seconds and deletes the external copy.
 */
package com.galraro.service.alarm

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.support.v4.app.NotificationCompat
import android.widget.Toast
import com.galraro.android.nada.R
import com.galraro.presentation.alarm.presenter.EditAlarmPresenter
import com.galraro.presentation.common.util.DialogHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit

class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Android O and later take a channel id, here "Alarm"; older versions build without one.
        val builder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) NotificationCompat.Builder(context, "Alarm") else NotificationCompat.Builder(context))
        builder.setContentTitle(context.getString(R.string.alarm_notification_title))
        builder.setContentText(context.getString(R.string.alarm_notification_description))
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setNumber(0)
        builder.setPriority(Notification.PRIORITY_HIGH)
        builder.setDefaults(Notification.DEFAULT_VIBRATE)

        // A missing extra is not DEFAULT_KEY, so it takes the copy branch, where the path
        // checks decide the sound.
        val ringtoneKey = intent.getStringExtra("ringtone_key")
        if (EditAlarmPresenter.DEFAULT_KEY == ringtoneKey)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        else {
            // Copy the stored ringtone to external storage and use the copy as the sound
            val alarmsDir = File(context.filesDir.toString() + "/alarms")
            val externalDir = Environment.getExternalStorageDirectory()
            val originalRingtone = File(context.filesDir.toString() + "/alarms/" + ringtoneKey)
            val ringtone = File(externalDir.toString() + "/" + ringtoneKey)
            // Both canonical paths must stay inside their folders, so a key containing '..' cannot
            // read or write elsewhere; a failed check falls back to the default ringtone.
            if (isInsideDirectory(alarmsDir, originalRingtone) && isInsideDirectory(externalDir, ringtone)) {
                try {
                    copyFile(originalRingtone, ringtone)
                    builder.setSound(Uri.parse(ringtone.path))
                } catch (e: IOException) {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                }
            } else {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
            }
        }

        // The time is truncated to Int to form the id, and the same id goes to the timer so it can
        // cancel this notification.
        val notificationId = System.currentTimeMillis().toInt()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = builder.build()
        // Insistent repeats the sound until the notification is cancelled, which the timer does.
        notification.flags = Notification.FLAG_INSISTENT
        manager.notify(notificationId, notification)

        val timeToPlay = TimeUnit.SECONDS.toMillis(30)
        val message = context.getString(R.string.alarm_rang)
        DialogHelper.showToast(context, message, Toast.LENGTH_SHORT)

        // Thirty seconds is both the total and the tick interval, so onFinish runs about 30
        // seconds after start.
        AlarmCountdownTimer(manager, notificationId, ringtoneKey, timeToPlay, timeToPlay, timeToPlay).start()
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val directoryPath = directory.canonicalPath
        val prefix = if (directoryPath.endsWith(File.separator)) directoryPath else directoryPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }

    private fun copyFile(sourceFile: File, destinationFile: File) {

        val source = FileInputStream(sourceFile).channel
        val destination = FileOutputStream(destinationFile).channel
        try {

            // Copies the whole source in one channel transfer, overwriting any existing
            // destination; an IOException reaches the caller, which then picks the default sound.
            source.transferTo(0, source.size(), destination)
        } finally {
            source?.close()
            destination?.close()
        }
    }
}
