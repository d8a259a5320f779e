package com.galraro.service.music;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's part of media sessions, which Robolectric leaves out: what a session publishes (its
 * metadata and queue title) reaches the controllers made for its token and their callbacks.
 */
public final class SystemMediaSessions {

    /**
     * Static, so it outlives a test; reset() must clear it when the process ends.
     */
    private static final List<MediaController> controllers = new ArrayList<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession real;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Only the controllers made for this session's token.
            for (MediaController controller : of(real)) {
                ShadowMediaController side = Shadow.extract(controller);
                // Set before the callback fires, so a callback that reads getMetadata() sees the
                // new value.
                side.setMetadata(metadata);
                side.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setQueueTitle(CharSequence title) {
            for (MediaController controller : of(real)) {
                ((Controller) Shadow.extract(controller)).queueTitle = title;
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController real;
        private CharSequence queueTitle;

        @Override
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Every controller registers itself, whatever its session.
            controllers.add(real);
        }

        @Implementation
        protected CharSequence getQueueTitle() {
            return queueTitle;
        }
    }

    private static List<MediaController> of(MediaSession session) {
        List<MediaController> of = new ArrayList<>();
        for (MediaController controller : controllers) {
            if (controller.getSessionToken().equals(session.getSessionToken())) {
                of.add(controller);
            }
        }
        return of;
    }

    /**
     * A new process whose Kotlin splash signed the device's user in (opened by a link); the system creates the music
     * service and hands its binder to whoever binds it (the app's other services are left unbound).
     */
    public static MusicPlayerServiceImpl bindMusicService() throws Exception {
        android.app.Application app = com.galraro.android.nada.AppProcess.start();
        // The link-opened Kotlin splash signs the user in; its next activity starting marks the
        // end of that.
        org.robolectric.Robolectric.buildActivity(com.galraro.presentation.initialisation.view.SplashActivity.class,
                new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://nada.example/stations/7"))).setup();
        com.galraro.android.nada.AppProcess.runUntil(() -> org.robolectric.Shadows.shadowOf(app).getNextStartedActivity() != null);
        android.content.Intent intent = new android.content.Intent(app, MusicPlayerServiceImpl.class);
        // Created, not started; onStartCommand is left to the tests.
        MusicPlayerServiceImpl service = org.robolectric.Robolectric.buildService(MusicPlayerServiceImpl.class, intent).create().get();
        // Any bindService with this intent receives this service's binder.
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new android.content.ComponentName(app, MusicPlayerServiceImpl.class), service.onBind(intent));
        return service;
    }

    /** Forgets the controllers of the process that ends. */
    public static void reset() {
        controllers.clear();
    }
}
