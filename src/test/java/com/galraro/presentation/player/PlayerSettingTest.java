/*
 * Robolectric tests of the player settings screen, each starting a fresh app process. The first
 * test toggles the three switches and sets the crossfade, finishes the screen, and checks that a
 * new screen reads the same values back. The second test sets the sleep timer through its list
 * dialog, checks the alarm the timer schedules for the music service and the countdown the screen
 * shows, and then turns the timer off.
 */
package com.galraro.presentation.player;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.presentation.player.view.PlayerSettingActivity;
import com.galraro.service.music.MusicPlayerServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player's settings screen, as the full player's settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSettingTest {

    private Application app;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
    }

    private PlayerSettingActivity open() {
        return Robolectric.buildActivity(PlayerSettingActivity.class, new Intent(app, PlayerSettingActivity.class))
                .setup().get();
    }

    @Test
    public void eachChoiceIsSavedAndReadBackWhenTheScreenOpensAgain() {
        PlayerSettingActivity screen = open();
        SwitchCompat mobileData = screen.findViewById(R.id.swAllowMobileData);
        SwitchCompat similar = screen.findViewById(R.id.swAutoplaySimilar);
        SwitchCompat quality = screen.findViewById(R.id.swHighQualityAudio);
        // Defaults in a fresh process: mobile data and similar autoplay on, high-quality audio
        // off.
        assertTrue(mobileData.isChecked());
        assertTrue(similar.isChecked());
        assertFalse(quality.isChecked());
        mobileData.performClick();
        similar.performClick();
        quality.performClick();
        SeekBar crossfade = screen.findViewById(R.id.seekBarCrossfade);
        // The listener is called directly with fromUser true, as a drag to 7 would call it.
        shadowOf(crossfade).getOnSeekBarChangeListener().onProgressChanged(crossfade, 7, true);
        screen.finish();

        PlayerSettingActivity again = open();
        assertFalse(((SwitchCompat) again.findViewById(R.id.swAllowMobileData)).isChecked());
        assertFalse(((SwitchCompat) again.findViewById(R.id.swAutoplaySimilar)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.swHighQualityAudio)).isChecked());
        assertEquals(7, ((SeekBar) again.findViewById(R.id.seekBarCrossfade)).getProgress());
    }

    @Test
    public void theSleepTimerPausesTheMusicServiceAtItsTimeTheScreenShowsWhatIsLeftAndOffCancelsIt() {
        PlayerSettingActivity screen = open();
        TextView status = screen.findViewById(R.id.textViewSleepStatus);
        assertEquals("Off", status.getText().toString());
        screen.findViewById(R.id.llRowSleepAfter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the third item and confirming sets a 30-minute timer, shown as 30:00 once the
        // main loop has run.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30:00", status.getText().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
        // The timer is an alarm whose pending intent starts the music service with action_pause;
        // it runs on the elapsed-realtime clock, with a wakeup.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent pause = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MusicPlayerServiceImpl.class.getName(), pause.getComponent().getClassName());
        assertEquals("action_pause", pause.getAction());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);

        screen.finish();
        PlayerSettingActivity again = open();
        TextView left = again.findViewById(R.id.textViewSleepStatus);
        // The reopened screen computes what is left, and a few seconds may already have passed, so
        // 30:00 or 29:50 to 29:59 are accepted.
        assertTrue(left.getText().toString(), left.getText().toString().matches("30:00|29:5\\d"));

        again.findViewById(R.id.llRowSleepAfter).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // Off, the first choice
        // Three seconds on the main loop let the status refresh to Off; the alarm is cancelled as
        // well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Off", left.getText().toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
