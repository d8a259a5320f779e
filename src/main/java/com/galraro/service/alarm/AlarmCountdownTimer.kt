/*
 * Ends an alarm when its countdown runs out: it cancels the alarm's notification, then deletes the
 * ringtone copy named by fileName from external storage, but only when that path resolves inside
 * the storage root. Ticks do nothing.
 */
package com.galraro.service.alarm

import android.app.NotificationManager
import android.os.CountDownTimer
import android.os.Environment
import java.io.File

class AlarmCountdownTimer(
        private val manager: NotificationManager,
        private val notificationId: Int,
        private val fileName: String?,
        private val duration: Long,
        millisInFuture: Long,
        countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        manager.cancel(notificationId)
        val externalDir = Environment.getExternalStorageDirectory()
        val destinationFile = File(externalDir.toString() + "/" + fileName)
        // Canonical paths resolve '..' and links, so a name that climbs out of the storage root is
        // never deleted.
        if (isInsideDirectory(externalDir, destinationFile) && destinationFile.exists())
            destinationFile.delete()
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        val directoryPath = directory.canonicalPath
        // Adding the separator stops a sibling such as /sdcard2 from matching /sdcard as a prefix.
        val prefix = if (directoryPath.endsWith(File.separator)) directoryPath else directoryPath + File.separator
        return file.canonicalPath.startsWith(prefix)
    }
}
