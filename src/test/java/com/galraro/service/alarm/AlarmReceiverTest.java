/*
 * Sends the alarm broadcast to AlarmReceiver with a ringtone key and checks what it does: one
 * notification, a copy of the stored ringtone in external storage and a toast. After thirty
 * seconds of main-looper time the notification and the copy are gone. The other tests check that a
 * key naming no file still rings and that a key with ".." copies nothing outside the alarms
 * folder.
 */
package com.galraro.service.alarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galraro.android.nada.AppProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An alarm going off: AlarmReceiver as the alarm's broadcast reaches it through the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    /**
     * The started application, used to send broadcasts and find its files folder.
     */
    private Application app;
    /**
     * Read through its shadow to count and fetch the notifications shown.
     */
    private NotificationManager notifications;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    private Notification ring(String ringtoneKey) {
        // An explicit intent, so the broadcast reaches AlarmReceiver as the manifest declares it.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("ringtone_key", ringtoneKey));
        // Idling the main looper runs the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification after each ring.
        assertEquals(1, shadowOf(notifications).size());
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void theStoredRingtoneSoundsForThirtySecondsThenTheNotificationAndItsCopyGo() throws Exception {
        // Stored ringtones live under the app's files folder in "alarms", named by the key.
        File stored = new File(app.getFilesDir(), "alarms/morning.mp3");
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[]{1, 2, 3});
        // The copy is expected at the root of external storage under the same name.
        File copy = new File(Environment.getExternalStorageDirectory(), "morning.mp3");

        Notification notification = ring("morning.mp3");
        assertEquals("Alarm", shadowOf(notification).getContentTitle());
        assertEquals("Your alarm is ringing", shadowOf(notification).getContentText());
        // The insistent flag makes the notification's sound repeat until it is handled.
        assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);
        // Three bytes, the same as the stored file.
        assertEquals(3, copy.length());
        assertEquals("Alarm rang", ShadowToast.getTextOfLatestToast());

        // At 29 seconds the notification is still up; one more second reaches 30 and it goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(1, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(notifications).size());
        // The copy is deleted along with the notification.
        assertFalse(copy.exists());
    }

    @Test
    public void aSongWhoseFileIsGoneStillRings() throws Exception {
        // No "track_999.mp3" was stored; ring still requires exactly one notification.
        ring("track_999.mp3");
    }

    @Test
    public void aKeyOutsideTheAlarmsFolderCopiesNothing() throws Exception {
        // A file one level above the alarms folder, which "../escape.mp3" would name from inside
        // it.
        File outside = new File(app.getFilesDir(), "escape.mp3");
        Files.write(outside.toPath(), new byte[]{1});
        ring("../escape.mp3");
        // Checks the directory above external storage, where a ".." in the key would land if taken
        // from the external root.
        assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escape.mp3").exists());
    }
}
