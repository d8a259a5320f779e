/*
 * Tests PlayerWidget by building a media session in each test, handing its controller to the app's
 * controller provider and creating one widget instance through ShadowAppWidgetManager. A test sets
 * the session's playback state and the controller's metadata, asks the widget to refresh and reads
 * the view the widget manager holds. Buttons are checked by the service intent each click starts:
 * its target must be MusicPlayerServiceImpl and its action names the command.
 */
package com.galraro.presentation.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.galraro.android.nada.AppProcess;
import com.galraro.android.nada.R;
import com.galraro.application.TunedApplication;
import com.galraro.service.music.MusicPlayerServiceImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player widget, refreshed as the app asks, reading the music service's media session. */
@RunWith(RobolectricTestRunner.class)
public class PlayerWidgetTest {

    /**
     * The started application, used to request refreshes and read started services.
     */
    private Application app;
    /**
     * The session whose playback state the widget shows.
     */
    private MediaSessionCompat session;
    /**
     * The platform controller's shadow, used to set the metadata the widget shows.
     */
    private ShadowMediaController controllerSide;
    /**
     * The shadowed widget manager that holds the widget's rendered view.
     */
    private ShadowAppWidgetManager widgets;
    /**
     * The id of the one widget instance each test creates.
     */
    private int widgetId;

    @Before
    public void newProcess() throws Exception {
        app = AppProcess.start();
        // The music service's session; its controller reads the state from it and the metadata
        // from the platform's controller, which Robolectric's shadow holds.
        session = new MediaSessionCompat(app, "music");
        MediaControllerCompat controller = session.getController();
        // Robolectric's shadow lets the test set the platform controller's metadata directly.
        controllerSide = shadowOf((MediaController) controller.getMediaController());
        ((TunedApplication) app).applicationComponent.mediaControllerProvider().setController(controller);
        // Drains the services the app's start queued, so click() afterwards sees only the intent
        // its own click started.
        while (shadowOf(app).getNextStartedService() != null) { }
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creates one widget instance laid out with widget_player and returns its id.
        widgetId = widgets.createWidget(PlayerWidget.class, R.layout.widget_player);
    }

    private void state(int state, long actions) {
        // Position 0 at speed 1; the actions bitmask decides which buttons send a command.
        session.setPlaybackState(new PlaybackStateCompat.Builder().setState(state, 0, 1).setActions(actions).build());
    }

    private View refreshed() {
        // The refresh is requested as the app asks for it, then the main looper is idled so the
        // update runs before the view is read.
        PlayerWidget.Refresher.requestUpdate(app);
        shadowOf(Looper.getMainLooper()).idle();
        return widgets.getViewFor(widgetId);
    }

    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private String click(View widget, int button) {
        widget.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If the click started no service this is null and the test fails on the next line.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MusicPlayerServiceImpl.class.getName(), command.getComponent().getClassName());
        return command.getAction();
    }

    @Test
    public void theWidgetShowsThePlayingTrackAndItsButtonsDriveTheMusicService() {
        // Metadata goes through the platform controller's shadow, so the compat metadata is
        // unwrapped into a platform MediaMetadata.
        controllerSide.setMetadata((MediaMetadata) new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Senja")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Fajar")
                .putRating(MediaMetadataCompat.METADATA_KEY_USER_RATING, RatingCompat.newThumbRating(true))
                .build().getMediaMetadata());
        // Playing with skip-to-next allowed: play sends pause, skip sends next.
        state(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        View widget = refreshed();
        assertEquals("Senja", text(widget, R.id.widgetTitle));
        assertTrue(text(widget, R.id.widgetSubtitle).startsWith("Fajar"));
        assertEquals("action_pause", click(widget, R.id.playButton));
        assertEquals("action_next", click(widget, R.id.skipButton));
        // The track is already liked, so like sends remove-rating.
        assertEquals("action_remove_rating", click(widget, R.id.likeButton));

        // Paused with no actions set: play sends play and skip starts nothing.
        state(PlaybackStateCompat.STATE_PAUSED, 0);
        widget = refreshed();
        assertEquals("action_play", click(widget, R.id.playButton));
        widget.findViewById(R.id.skipButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stoppedOrWithoutATrackTheWidgetShowsTheAppAndPlayDoesNothing() {
        // Stopped, and this test never sets metadata, so there is no track.
        state(PlaybackStateCompat.STATE_STOPPED, 0);
        View widget = refreshed();
        // With no track the title shows the app's name.
        assertEquals("Nada", text(widget, R.id.widgetTitle));
        widget.findViewById(R.id.playButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
