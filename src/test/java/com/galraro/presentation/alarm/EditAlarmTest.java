/*
 * Exercises the alarm editing screen in a fresh AppProcess. Before each test, a splash opened from
 * a stations link is run until it starts its next activity; after each test, pending work is
 * settled. The first test puts two songs in the user's server-side tracks, picks one, saves a 7:15
 * alarm and fires it through AlarmReceiver. The second empties the tracks, opens an existing alarm
 * and backs out. Outcomes are read from the activity's result code and intent, the notification
 * manager and the files written.
 */
package com.galraro.presentation.alarm;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TimePicker;

import com.galraro.android.host.ProfileEndpoints;
import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.data.alarm.model.Alarm;
import com.galraro.presentation.alarm.view.EditAlarmActivity;
import com.galraro.presentation.initialisation.view.SplashActivity;
import com.galraro.service.alarm.AlarmReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.sql.Time;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An alarm's screen: its time, and the ringtone or one of the user's songs it rings with. */
@RunWith(RobolectricTestRunner.class)
public class EditAlarmTest {

    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        // The splash must start its next screen before the alarm screen is built on the same
        // process.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://nada.example/stations/7"))).setup();
        AppProcess.runUntil(() -> shadowOf(app).getNextStartedActivity() != null);
    }

    @After
    public void settle() throws InterruptedException {
        AppProcess.settle();
    }

    @Test
    public void anAlarmSetWithASongRingsWithItsAudio() throws Exception {
        // Songs 1 and 3 go into the user's track collection; together with the ringtone entry, the
        // list shows three rows.
        AppProcess.server.part(ProfileEndpoints.class).collection(AppProcess.userId(), "tracks").addAll(Arrays.asList(1, 3));
        EditAlarmActivity screen = Robolectric.buildActivity(EditAlarmActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerViewNewAlarm);
        AppProcess.runUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        // Row 2 is the second song, track 3, whose audio the screen then downloads to
        // alarms/track_3.mp3.
        list.getChildAt(2).performClick();
        File audio = new File(app.getFilesDir(), "alarms/track_3.mp3");
        AppProcess.runUntil(audio::exists);
        ((TimePicker) screen.findViewById(R.id.alarmTimePicker)).setHour(7);
        ((TimePicker) screen.findViewById(R.id.alarmTimePicker)).setMinute(15);
        // Lets pending work finish after the picker changes, before the save reads them.
        AppProcess.settle();
        screen.findViewById(R.id.buttonSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Alarm alarm = shadowOf(screen).getResultIntent().getParcelableExtra("alarm_key");
        // 26,100,000 ms is 7 h 15 min (7 × 3,600,000 + 15 × 60,000), the time set on the picker.
        assertEquals(26_100_000L, alarm.getRingTime().getTime());
        assertEquals("Midnight Drive", alarm.getRingToneName());
        // The receiver gets the saved sample file as its ringtone extra, as a fired alarm would.
        new AlarmReceiver().onReceive(app, new Intent().putExtra("ringtone_key", alarm.getSampleFile()));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Ringing copies the song's audio to external storage at its full length.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "track_3.mp3").length() == audio.length());
    }

    @Test
    public void withoutSongsOnlyTheRingtoneIsOfferedAndBackKeepsTheAlarmAsItWas() throws Exception {
        AppProcess.server.part(ProfileEndpoints.class).collection(AppProcess.userId(), "tracks").clear();   // songs other tests added
        // 30,600,000 ms is 8 h 30 min, hence hour 8 on the picker below.
        Alarm existing = new Alarm(5, new Time(30_600_000L), "Ring Ring - Default Ringtone", "", "Default_Ringtone", true);
        EditAlarmActivity screen = Robolectric.buildActivity(EditAlarmActivity.class, new Intent(app, EditAlarmActivity.class)
                .putExtra("existing_alarm_key", true).putExtra("alarm_key", existing)).setup().get();
        AppProcess.runUntil(() -> {
            // Advances the looper clock 100 ms per poll, so delayed posts run until the track
            // error layout shows.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return screen.findViewById(R.id.layoutNewAlarmTrackError).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNewAlarmTrackEmpty).getVisibility());
        assertEquals(8, (int) ((TimePicker) screen.findViewById(R.id.alarmTimePicker)).getHour());
        // Inside the error layout, the empty-list text shows and the error text stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.textViewNewAlarmTrackError).getVisibility());
        // Back must give RESULT_CANCELED and finish the screen, so the caller keeps the alarm
        // unchanged.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
