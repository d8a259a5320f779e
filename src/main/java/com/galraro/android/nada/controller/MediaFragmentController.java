package com.galraro.android.nada.controller;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.crashlytics.android.Crashlytics;
import com.facebook.login.LoginManager;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.constants.AppsFlyerConstants;
import com.galraro.android.data.TunedTheme;
import com.galraro.android.data.UserAccountType;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.interfaces.AudioCallbackListener;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.Login;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.model.TrackModel;
import com.galraro.android.model.URLShortenedModel;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.NadaSplashActivity;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.nada.RadioUIContext;
import com.galraro.android.nada.activity.TunedFragment;
import com.galraro.android.nada.fragments.AuthenticationFragmentHost;
import com.galraro.android.nada.fragments.landing.CreateFragment;
import com.galraro.android.nada.widget.ConnectivityDialog;
import com.galraro.android.nada.widget.ExpandableDrawer;
import com.galraro.android.service.IAudioPlayerService;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.OAuthUtil;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.TunedRouter;
import com.galraro.android.util.TunedUtils;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.ConfirmationDialog;
import com.galraro.android.widget.TransparentProgressDialog;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Owns the chrome of the radio home screen around its fragments: the action bar (navigation icon,
 * title and subtitle), the progress dialog, the player drawer at the bottom (galleryDrawer: its
 * handle shows the playing track with play/pause and skip, its content the station), and the
 * station actions the fragments ask for (open a station's screen, play it, create one from an
 * artist, share it). It listens to the audio service through AudioDelegate, moves on to the next
 * track when one ends and reports the listening milestones to AppsFlyer.
 */
public class MediaFragmentController implements AudioCallbackListener {

    private static final String TAG = "MediaFragmentController";

    /**
     * How many tracks are asked for when a station starts; the service asks for more as the list
     * runs out.
     */
    private static final int STATION_TRACK_COUNT = 5;

    /**
     * Guests may create this many stations before they are asked to create an account.
     */
    private static final int GUEST_STATION_LIMIT = 5;

    /**
     * THIRTY_SECONDS is compared to seconds; the two below are milliseconds: 20 × 60 × 1000 =
     * 1,200,000 and 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final int THIRTY_SECONDS = 30;
    private static final long TWENTY_MINUTES_MS = 20 * 60 * 1000L;
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * Bundle keys for saveInstanceState and restoreInstanceState; renaming one loses what was
     * saved under the old key.
     */
    private static final String STATE_TITLE_ICON = "TITLE_ICON";
    private static final String STATE_TITLE = "TITLE";
    private static final String STATE_SUBTITLE = "SUBTITLE";
    private static final String STATE_PLAYER_SHOWN = "PLAYER_SHOWN";
    private static final String STATE_PENDING_STATION = "PENDING_STATION";

    /**
     * The player drawer of activity_home_radio. Its handle (handleLayout) is collapsed until a
     * station plays.
     */
    public ExpandableDrawer galleryDrawer;

    /**
     * True when the station screen last opened shows a station that was just made (or the app is
     * reloading after a language change).
     */
    public static boolean isNewStation = false;

    private RadioHomeActivity activity;
    private int activityId;

    // Action bar
    private View actionBar;
    private TextView navIcon;
    private TextView actionBarTitle;
    private TextView actionBarSubtitle;
    private String titleIcon = null;
    private String title = null;
    private String subtitle = null;
    /**
     * True until a screen says otherwise, so the drawer may show before any title is set.
     */
    private boolean playerShown = true;

    // Player drawer
    private ImageView playerArt;
    private TextView playerTitle;
    private TextView playerArtist;
    private TextView playerPlayControl;
    private TextView playerSkipControl;
    private ImageView playerCover;
    private TextView playerStation;

    private TransparentProgressDialog progressDialog = null;
    private ConnectivityDialog connectivityDialog = null;

    /**
     * A station waiting for the location permission answer; playStation(null) plays it.
     */
    private StationModel pendingStation = null;

    /**
     * paused stops drawer redraws between pauseActivity and resumeActivity; destroyed stops all UI
     * work after onDestroy, including audio callbacks still arriving.
     */
    private boolean paused = false;
    private boolean destroyed = false;

    // Ads: these only keep the state the screens set; no ad is requested or shown.
    private boolean disableAd = false;
    private boolean adsPaused = false;
    private boolean fullscreenAdSet = false;
    private String stakkarId = null;

    public MediaFragmentController() {
    }

    /**
     * Sets the activity's layout and wires the action bar and the player drawer.
     *
     * @param layout     layout of the activity (activity_home_radio)
     * @param activityId id the activity is known by
     */
    public void initialise(RadioHomeActivity activity, int layout, int activityId) {
        this.activity = activity;
        this.activityId = activityId;

        // The layout has to be set before the lookups below, or every findViewById returns null.
        activity.setContentView(layout);

        Typeface iconFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");

        actionBar = activity.findViewById(R.id.actionBar);
        navIcon = (TextView) activity.findViewById(R.id.navIcon);
        actionBarTitle = (TextView) activity.findViewById(R.id.actionBarTitle);
        actionBarSubtitle = (TextView) activity.findViewById(R.id.actionBarSubtitle);
        navIcon.setTypeface(iconFont);
        navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaFragmentController.this.activity.navIconClicked();
            }
        });

        galleryDrawer = (ExpandableDrawer) activity.findViewById(R.id.galleryDrawer);
        playerArt = (ImageView) activity.findViewById(R.id.playerArt);
        playerTitle = (TextView) activity.findViewById(R.id.playerTitle);
        playerArtist = (TextView) activity.findViewById(R.id.playerArtist);
        playerPlayControl = (TextView) activity.findViewById(R.id.playerPlayControl);
        playerSkipControl = (TextView) activity.findViewById(R.id.playerSkipControl);
        playerCover = (ImageView) activity.findViewById(R.id.playerCover);
        playerStation = (TextView) activity.findViewById(R.id.playerStation);

        playerPlayControl.setTypeface(iconFont);
        playerSkipControl.setTypeface(iconFont);
        playerPlayControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
        playerSkipControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipTrack();
            }
        });
        playerStation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on tap rather than when wired, so it opens whatever station is current at
                // that moment.
                StationModel station = PlayerCache.getCurrentStation(MediaFragmentController.this.activity);
                if (station != null) {
                    closeGalleryDrawer();
                    stationInformationClicked(station, false);
                }
            }
        });

        applyTheme();

        // Registered so audio callbacks can update the drawer; updatePlayer then shows a station
        // that was already playing.
        AudioDelegate.registerAudioCallbackListener(this);
        updatePlayer();
    }

    private void applyTheme() {
        TunedTheme theme = TunedTheme.getInstance(activity);
        actionBar.setBackgroundColor(theme.getColourNavigationBackground());
        navIcon.setTextColor(theme.getColourTopMenuText());
        actionBarTitle.setTextColor(theme.getColourTopMenuText());
        actionBarSubtitle.setTextColor(theme.getColourTopMenuText());
        playerPlayControl.setTextColor(theme.getColourBrandPrimary());
    }

    // ACTION BAR

    /**
     * Title only, with the menu icon and the player shown.
     */
    public void setActivityTitle(String title) {
        setActivityTitle(null, title, null, null, true);
    }

    /**
     * @param icon       glyph of the navigation icon (e.g. the back arrow); null shows the menu icon
     * @param title      title, or null for none
     * @param subtitle   subtitle, or null for none
     * @param logo       drawable shown before the title, or null
     * @param showPlayer whether the player drawer may show on this screen
     */
    public void setActivityTitle(String icon, String title, String subtitle, Drawable logo, boolean showPlayer) {
        this.titleIcon = icon;
        this.title = title;
        this.subtitle = subtitle;
        this.playerShown = showPlayer;

        actionBar.setVisibility(View.VISIBLE);
        // Without an icon the button shows the menu glyph and is described as the menu; with one
        // it is described as back.
        navIcon.setText(icon != null ? icon : activity.getString(R.string.ic_menu));
        navIcon.setContentDescription(activity.getString(icon != null ? R.string.label_back : R.string.label_menu));

        actionBarTitle.setText(title);
        actionBarTitle.setVisibility(Utils.isNull(title) ? View.GONE : View.VISIBLE);
        actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
        actionBarSubtitle.setText(subtitle);
        actionBarSubtitle.setVisibility(Utils.isNull(subtitle) ? View.GONE : View.VISIBLE);

        // Redrawn because showPlayer may have changed whether the handle shows.
        updatePlayer();
    }

    /**
     * Hides the action bar; the next setActivityTitle shows it again.
     */
    public void hideActionBar() {
        actionBar.setVisibility(View.GONE);
    }

    /**
     * Makes the navigation icon usable.
     */
    public void enableActionbarHome() {
        navIcon.setVisibility(View.VISIBLE);
        navIcon.setEnabled(true);
    }

    // PROGRESS DIALOG

    /**
     * Shows the spinner over the screen until hideProgressDialog; a second call while it shows
     * does nothing.
     *
     * @param cancelable whether back closes it
     */
    public void showProgressDialog(boolean cancelable) {
        // A dialog over a finishing or destroyed activity would leak its window.
        if (activity.isFinishing() || destroyed) {
            return;
        }
        // A new dialog only when none shows, so at most one spinner is up and hideProgressDialog
        // dismisses the one on screen.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = TransparentProgressDialog.show(activity, 0, cancelable);
        }
    }

    public void hideProgressDialog() {
        if (progressDialog != null) {
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                // The window may already be gone with the activity.
                Crashlytics.logException(e);
            }
            // Cleared even when dismissing failed, so the next show makes a fresh dialog.
            progressDialog = null;
        }
    }

    // PLAYER DRAWER

    public void closeGalleryDrawer() {
        if (galleryDrawer.isOpened()) {
            galleryDrawer.animateClose();
        }
    }

    /**
     * Shows the playing track in the drawer, and shows the drawer's handle only while a station
     * and track are loaded and the screen allows the player.
     */
    private void updatePlayer() {
        // Audio callbacks may arrive before initialise or after onDestroy; both are ignored.
        if (activity == null || destroyed || paused) {
            return;
        }
        // Callbacks come on the audio service's threads, so views are touched only on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again here, as the activity may be destroyed between posting and
                // running.
                if (destroyed) {
                    return;
                }
                StationModel station = PlayerCache.getCurrentStation(activity);
                StationTracksModel track = PlayerCache.getCurrentTrack(activity);

                if (playerShown && station != null && track != null) {
                    // Layout is asked for only when the call returns true, so repeated updates
                    // with the handle already shown cost no layout pass.
                    if (galleryDrawer.showHandle()) {
                        galleryDrawer.requestLayout();
                    }
                    populatePlayer(station, track);
                } else {
                    // Closed without animation before the handle hides.
                    if (galleryDrawer.isOpened()) {
                        galleryDrawer.close();
                    }
                    if (galleryDrawer.hideHandle()) {
                        galleryDrawer.requestLayout();
                    }
                }
                // Runs in both branches so the control matches the service even with the handle
                // hidden.
                showPlayState();
            }
        });
    }

    private void populatePlayer(StationModel station, StationTracksModel track) {
        TrackModel trackModel = track.getTrack();
        // Without a track model the previous track's text and art stay; the station part is still
        // updated.
        if (trackModel != null) {
            playerTitle.setText(trackModel.getName());
            playerArtist.setText(trackModel.getArtists() != null ? ArtistModel.getArtistNames(trackModel.getArtists()).replace(",", ", ") : null);
            if (!Utils.isNull(trackModel.getImage())) {
                TunedUtils.setImageViewAsync(playerArt, trackModel.getImage(), R.drawable.stub, null);
            } else {
                playerArt.setImageResource(R.drawable.stub);
            }
        }

        playerStation.setText(getValue(station.getName()));
        String cover = getValue(station.getCoverImage());
        if (!Utils.isNull(cover)) {
            TunedUtils.setImageViewAsync(playerCover, cover, R.drawable.stub, null);
        } else {
            playerCover.setImageResource(R.drawable.stub);
        }
    }

    /**
     * The control shows the action a tap takes: pause while playing, play otherwise.
     */
    private void showPlayState() {
        boolean playing = isPlaying();
        playerPlayControl.setText(activity.getString(playing ? R.string.ic_pause : R.string.ic_play));
        playerPlayControl.setContentDescription(activity.getString(playing ? R.string.label_player_pause : R.string.label_player_play));
    }

    private String getValue(List<LanguageValueModel> values) {
        return values != null ? LanguageValueModel.getValueForSystemLanguage(values, activity) : null;
    }

    // PLAYBACK

    /**
     * True while the audio service is playing (not paused or stopped).
     */
    public boolean isPlaying() {
        IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
        if (service != null) {
            try {
                // A failing call to the service counts as not playing.
                return service.playing();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stops playback, if the audio service is bound.
     */
    public void stop() {
        IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
        if (service != null) {
            try {
                service.stop();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Plays a station from its first tracks. The first time, the location permission is asked
     * for (the service logs plays with the position); the activity calls playStation(null) with
     * the answer, which plays the station that was waiting.
     */
    public void playStation(StationModel station) {
        // A null station means "play the one that was waiting"; a non-null one replaces any
        // waiting station.
        if (station != null) {
            pendingStation = station;
        }
        if (pendingStation == null) {
            return;
        }

        // The permission is asked for once per install; after that the station plays whatever the
        // answer was.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && !PreferenceUtils.getHasRequestedLocation(activity)) {
            // Flagged before asking, so the answer's playStation(null) goes on to play instead of
            // asking again.
            PreferenceUtils.setHasRequestedLocation(activity);
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, RadioHomeActivity.ACCESS_FINE_LOCATION_CODE);
            return;
        }

        // Cleared before the network check, so an offline attempt drops the station rather than
        // keeping it waiting.
        final StationModel stationToPlay = pendingStation;
        pendingStation = null;

        if (!NetworkConnectivity.getInstance(activity).canStream()) {
            showConnectivityDialog();
            return;
        }

        // Cancelable: going back hides the spinner, but the answer still plays the station.
        showProgressDialog(true);
        ServicesAPI.getInstance().getStationTracks(activity, stationToPlay.getStationId(), STATION_TRACK_COUNT, GlobalCache.trackhash, new Callback<List<StationTracksModel>>() {
            @Override
            public void onResponse(Call<List<StationTracksModel>> call, Response<List<StationTracksModel>> response) {
                hideProgressDialog();
                List<StationTracksModel> tracks = response.body();
                IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
                // No body (an error answer), an empty list and an unbound service all end in the
                // same toast.
                if (tracks == null || tracks.isEmpty() || service == null) {
                    showToast(R.string.station_error);
                    return;
                }

                try {
                    // The service drops the players of the old station before the new one is set.
                    service.newStationPlay(String.valueOf(stationToPlay.getStationId()));

                    PlayerCache.setCurrentStation(stationToPlay, activity);
                    PlayerCache.setCurrentTracks(tracks, activity);
                    // Kept in the database so a new process (the widget, a reboot) finds them.
                    DbModel.saveAllStations(Collections.singletonList(stationToPlay));
                    for (StationTracksModel track : tracks) {
                        DbModel.saveTracks(track);
                    }

                    service.playRadio(GlobalCache.trackhash);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }

                // Sent whenever tracks came back, whether or not the service calls above
                // succeeded.
                Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("station").setAction("play").setLabel(getValue(stationToPlay.getName())).build());
                activity.adjustCampaignLayout();
                updatePlayer();
            }

            @Override
            public void onFailure(Call<List<StationTracksModel>> call, Throwable t) {
                hideProgressDialog();
                // "invalid_grant" is the OAuth error for a grant no longer accepted, so the user
                // is sent to log in instead of shown an error.
                if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                    activity.authorizeLogin(t);
                } else {
                    showToast(R.string.station_error);
                }
            }
        });
    }

    /**
     * Play/pause of the drawer: pauses while playing, resumes a paused track, and otherwise starts
     * the current track.
     */
    private void togglePlayback() {
        IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
        // The controls do nothing while an ad has not completed or is repeating.
        if (service == null || !PlayerCache.isAdComplete || PlayerCache.isAdRepeat) {
            return;
        }
        try {
            // started() is consulted only when not playing, where it decides between resuming and
            // a fresh play().
            if (service.playing()) {
                service.pause();
            } else if (service.started()) {
                service.resume();
            } else if (NetworkConnectivity.getInstance(activity).canStream()) {
                service.play();
            } else {
                showConnectivityDialog();
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        // Redrawn even after an exception, so the control shows the service's real state.
        updatePlayer();
    }

    /**
     * Leaves the current track and plays the next one.
     */
    private void skipTrack() {
        IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
        // Same ad gate as togglePlayback.
        if (service == null || !PlayerCache.isAdComplete || PlayerCache.isAdRepeat) {
            return;
        }
        // Checked before next(), so offline the current track is not let go of.
        if (!NetworkConnectivity.getInstance(activity).canStream()) {
            showConnectivityDialog();
            return;
        }
        try {
            // next() lets go of the current track; playNextAfterAds moves the index on and plays.
            service.next(true, false);
            service.playNextAfterAds(true);
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
    }

    /**
     * Called after the streaming preference changed: without a connection that may stream,
     * playback pauses and the connectivity dialog shows; once streaming is allowed again the
     * dialog goes.
     */
    public void setNetworkStatus() {
        if (NetworkConnectivity.getInstance(activity).canStream()) {
            if (connectivityDialog != null) {
                connectivityDialog.dismiss();
            }
        } else {
            IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
            if (service != null) {
                try {
                    if (service.playing()) {
                        service.pause();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
            showConnectivityDialog();
        }
    }

    /**
     * The dialog shows only while streaming is impossible. When it goes and streaming works again,
     * playback carries on where the loss left it.
     */
    private void showConnectivityDialog() {
        // At most one dialog at a time, and none while streaming works.
        if (connectivityDialog != null || destroyed || activity.isFinishing() || NetworkConnectivity.getInstance(activity).canStream()) {
            return;
        }
        connectivityDialog = new ConnectivityDialog(activity) {
            @Override
            public void dismissed(boolean playbackComplete) {
                // Cleared first so a later loss of network can open a new dialog, even if resuming
                // below throws.
                connectivityDialog = null;
                if (destroyed || !NetworkConnectivity.getInstance(activity).canStream()) {
                    return;
                }
                IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
                if (service == null) {
                    return;
                }
                try {
                    // The track ended while offline, so the next one plays instead of resuming.
                    if (playbackComplete) {
                        service.playNextAfterAds(true);
                    } else if (service.started()) {
                        if (!service.playing()) {
                            service.resume();
                        }
                    } else if (PlayerCache.getCurrentTrack(activity) != null) {
                        // Nothing started yet: the current track plays, if there is one.
                        service.play();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The current track's vote was removed on the station screen: the track shows no vote any
     * more, here and on the widget.
     */
    public void setCurrentTrackLikeDislikeState() {
        StationTracksModel track = PlayerCache.getCurrentTrack(activity);
        if (track != null) {
            // Storing a null vote for the current track clears its like or dislike.
            DbModel.saveCurrentTrackVote(activity, track.getTrackId(), null);
        }
        IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
        if (service != null) {
            try {
                service.widgetUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updatePlayer();
    }

    // STATIONS

    public void stationInformationClicked(StationModel station, boolean play) {
        stationInformationClicked(station, play, false);
    }

    /**
     * Opens the station's screen (replacing the one on show, if any) and, if asked, plays it.
     *
     * @param newStation the station has just been created
     */
    public void stationInformationClicked(StationModel station, boolean play, boolean newStation) {
        // Already on the station screen: it is restarted instead of a second one being opened.
        if (activity.getCurrentContext() == RadioUIContext.STATION_INFO) {
            stationInformationReload(station, play, newStation);
            return;
        }

        isNewStation = newStation;
        hideProgressDialog();
        closeGalleryDrawer();
        activity.initialiseStationInfo(getStationParams(station), 0);
        if (play) {
            // Played after the screen opens, so a permission request shows over the station
            // screen.
            playStation(station);
        }
    }

    /**
     * Replaces the station screen on show by one for this station.
     */
    public void stationInformationReload(StationModel station, boolean play, boolean newStation) {
        isNewStation = newStation;
        hideProgressDialog();
        closeGalleryDrawer();
        if (activity.getCurrentContext() == RadioUIContext.STATION_INFO) {
            activity.restartStationInfo(getStationParams(station), 0);
        } else {
            activity.initialiseStationInfo(getStationParams(station), 0);
        }
        if (play) {
            playStation(station);
        }
    }

    private Map<String, Object> getStationParams(StationModel station) {
        Map<String, Object> params = new HashMap<>();
        params.put("StationModel", station);
        return params;
    }

    /**
     * Makes a station seeded by the artist and opens it. Users with a username, Facebook or
     * Twitter login may make any number; guests may while their count is at most five, after that
     * they are offered to create an account.
     *
     * @param play whether the new station starts playing
     */
    public void createStation(final ArtistModel artist, final Context context, final CreateFragment fragment, final boolean play) {
        // Not cancelable, so a second creation cannot start while this one runs.
        showProgressDialog(false);

        boolean isLoggedIn = false;
        List<Login> logins = GlobalCache.getCurrentUser() != null ? GlobalCache.getCurrentUser().getLogins() : null;
        if (logins != null) {
            for (Login login : logins) {
                // Any one of these logins makes the user a member and resets the guest count to 0.
                if (login.getType().equals(UserAccountType.ACCOUNT_USERNAME.getDescription())
                        || login.getType().equals(UserAccountType.ACCOUNT_FACEBOOK.getDescription())
                        || login.getType().equals(UserAccountType.ACCOUNT_TWITTER.getDescription())) {
                    isLoggedIn = true;
                    PreferenceUtils.setCreatedStationsCount(context, 0);
                }
            }
        }

        // Strictly greater, on the count before this station: a guest creates at counts 0 to 5,
        // six stations in all, and is stopped at 6.
        if (!isLoggedIn && PreferenceUtils.getCreatedStationsCount(context) > GUEST_STATION_LIMIT) {
            hideProgressDialog();
            showCreateAccDialog(fragment);
            return;
        }

        hideKeyboard();

        ServicesAPI.getInstance().postAddBySeed(context, artist.getArtistId(), "Artist", new Callback<StationModel>() {
            @Override
            public void onResponse(Call<StationModel> call, Response<StationModel> response) {
                try {
                    // A 404 means no station could be made from this artist and gets its own
                    // message.
                    if (response.code() == 404) {
                        trackCreated(artist, false);
                        showToast(R.string.station_not_created);
                        hideProgressDialog();
                    } else if (response.body() != null) {
                        trackCreated(artist, true);
                        // The progress dialog stays until the station screen opens.
                        loadUserCover(response.body(), context, play);
                    } else {
                        trackCreated(artist, false);
                        showToast(R.string.station_error);
                        hideProgressDialog();
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<StationModel> call, Throwable t) {
                hideProgressDialog();
                if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                    activity.authorizeLogin(t);
                } else {
                    trackCreated(artist, false);
                    showToast(R.string.station_error_creating);
                }
            }
        });
    }

    /**
     * Event value 1 for a created station, 0 for every failure.
     */
    private void trackCreated(ArtistModel artist, boolean created) {
        Nada.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("station")
                .setAction("create")
                .setLabel(artist.getName())
                .setValue(created ? 1 : 0)
                .build());
    }

    /**
     * A new station's cover is the user's; a missing cover still opens the station.
     */
    private void loadUserCover(final StationModel station, final Context context, final boolean play) {
        // The station opens whatever this call returns, except on "invalid_grant", which sends the
        // user to log in.
        ServicesAPI.getInstance().getUserCover(context, station.getStationId(), new Callback<LanguageValueModel>() {
            @Override
            public void onResponse(Call<LanguageValueModel> call, Response<LanguageValueModel> response) {
                if (response.body() != null) {
                    List<LanguageValueModel> cover = new ArrayList<>();
                    cover.add(response.body());
                    // The single answered cover replaces any list the station came with.
                    station.setCoverImage(cover);
                }
                openCreatedStation(station, context, play);
            }

            @Override
            public void onFailure(Call<LanguageValueModel> call, Throwable t) {
                if (t != null && t.getLocalizedMessage() != null && t.getLocalizedMessage().contains("invalid_grant")) {
                    hideProgressDialog();
                    activity.authorizeLogin(t);
                } else {
                    openCreatedStation(station, context, play);
                }
            }
        });
    }

    private void openCreatedStation(StationModel station, Context context, boolean play) {
        // Every station opened here counts towards the guest limit checked in createStation.
        PreferenceUtils.setCreatedStationsCount(context, PreferenceUtils.getCreatedStationsCount(context) + 1);
        stationInformationClicked(station, play, true);
    }

    /**
     * Offers a guest who has made the most stations allowed to create an account; yes opens the
     * account creation screen.
     */
    public void showCreateAccDialog(TunedFragment fragment) {
        // A fragment that is given but no longer attached gets no dialog; a null fragment still
        // does.
        if (fragment != null && !fragment.isAdded()) {
            return;
        }
        String[] buttons = { activity.getString(R.string.label_create_account_button), activity.getString(R.string.label_not_now) };
        new ConfirmationDialog(activity, activity.getString(R.string.title_create_account), activity.getString(R.string.message_create_account), buttons) {
            @Override
            public void cancelled() {
            }

            @Override
            public void confirmed() {
                activity.initialiseAuthentication(null, AuthenticationFragmentHost.REGISTER_INDEX);
            }
        };
    }

    /**
     * Shares a link to the station, shortened when the shortener answers.
     */
    public void shareClicked(StationModel station) {
        if (station == null) {
            return;
        }
        final String name = getValue(station.getName());
        final String link = "nadakita://stations/" + station.getStationId();

        Nada.tracker.send(new HitBuilders.EventBuilder().setCategory("station").setAction("share").setLabel(name).build());

        MetadataAPI.getInstance().getShortenedURL(link, new Callback<URLShortenedModel>() {
            @Override
            public void onResponse(Call<URLShortenedModel> call, Response<URLShortenedModel> response) {
                URLShortenedModel shortened = response.body();
                // A missing or empty short URL falls back to the full link, as a failed call does.
                share(name, shortened != null && !Utils.isNull(shortened.getShorturl()) ? shortened.getShorturl() : link);
            }

            @Override
            public void onFailure(Call<URLShortenedModel> call, Throwable t) {
                share(name, link);
            }
        });
    }

    private void share(String name, String link) {
        // The shortener answers asynchronously, so the activity may be gone by now.
        if (destroyed) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, name);
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_station_text, name, link));
        try {
            // Always through a chooser, so no default share target is used without asking.
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.label_share_station)));
        } catch (ActivityNotFoundException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reloads the recently played stations (after a login they are another user's) and hands them
     * to the landing screen; the stations tab reloads its own list.
     */
    public void updateRecentlyPlayedStation() {
        ServicesAPI.getInstance().getLastPlayed(activity, new Callback<List<StationModel>>() {
            @Override
            public void onResponse(Call<List<StationModel>> call, Response<List<StationModel>> response) {
                // A null body clears the recent stations just as a failure does.
                activity.setRecent(response.body());
                activity.populateRecentlyPlayed(response.body());
            }

            @Override
            public void onFailure(Call<List<StationModel>> call, Throwable t) {
                activity.setRecent(null);
                activity.populateRecentlyPlayed(null);
            }
        });
        // Sent at once, without waiting for the answer above.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("REFRESH_RECENTLY_PLAYED"));
    }

    // LINKS

    /**
     * Opens a link inside the app: a route the app knows, otherwise the page in a browser tab.
     */
    public void navigateToURL(String url) {
        // A URL the router handles is not also opened in a browser tab.
        if (Utils.isNull(url) || TunedRouter.routeURL(url)) {
            return;
        }
        try {
            CustomTabsIntent customTab = new CustomTabsIntent.Builder()
                    .setToolbarColor(TunedTheme.getInstance(activity).getColourBrandPrimary())
                    .build();
            customTab.launchUrl(activity, Uri.parse(url));
        } catch (ActivityNotFoundException e) {
            showToast(R.string.home_no_browser);
        }
    }

    /**
     * Opens a link in whatever app handles it (a browser, the store).
     */
    public void navigateToURLExternal(String url) {
        if (Utils.isNull(url)) {
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            showToast(R.string.home_no_browser);
        }
    }

    // USER

    /**
     * Logs out: playback stops, the stored user, token and data go, and the app starts again from
     * the splash screen, which signs this device in afresh.
     */
    public void changeUser() {
        // Stopped first so nothing keeps playing for the user being logged out.
        stop();
        try {
            // A failure in the Facebook logout does not stop the rest of the logout.
            GlobalCache.initialiseFacebook(activity);
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        DbModel.deleteAllTables();
        GlobalCache.setCurrentUser(null);
        OAuthUtil.setAccessTokenModel(null);
        activity.setRecent(null);

        activity.finishApp();
        Intent splashIntent = new Intent(activity, NadaSplashActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a splash screen already in the task and drops those
        // above it, instead of stacking a new one.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(splashIntent);
    }

    // ANALYTICS

    /**
     * Sends an in-app event to AppsFlyer, with the value under the event's name.
     */
    public void updateAppsFlyer(String eventName, int value) {
        Map<String, Object> eventValues = new HashMap<>();
        // The value sits under the event's own name, e.g. an event named "x" with 30 sends {x:
        // 30}.
        eventValues.put(eventName, value);
        try {
            AppsFlyerLib.getInstance().trackEvent(activity.getApplicationContext(), eventName, eventValues);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    // ADS (only the state is kept; no ad is requested or shown)

    public void setDisableAd(boolean disableAd) {
        this.disableAd = disableAd;
    }

    /**
     * Called when the ad rules have been stored: a fullscreen ad is due only with an interval.
     */
    public void setFullscreenAd() {
        // An interval of zero or less means no fullscreen ad is due.
        fullscreenAdSet = PreferenceUtils.getAdIntervalMinutes(activity) > 0;
    }

    public void showFullscreenAd() {
        if (fullscreenAdSet && !disableAd && !adsPaused) {
            Log.d(TAG, "A fullscreen ad is due; none is shown.");
        }
    }

    public void pauseAds() {
        adsPaused = true;
    }

    public void resumeAds() {
        adsPaused = false;
    }

    /**
     * A stakkar (a promotion of the service) sent by a push message; it is only remembered.
     */
    public void loadStakkarAdsFCM(String stakkarId) {
        this.stakkarId = stakkarId;
    }

    // LIFECYCLE

    public void saveInstanceState(Bundle outState) {
        outState.putString(STATE_TITLE_ICON, titleIcon);
        outState.putString(STATE_TITLE, title);
        outState.putString(STATE_SUBTITLE, subtitle);
        outState.putBoolean(STATE_PLAYER_SHOWN, playerShown);
        // Stored only when set; restoring then reads null, meaning no station waits.
        if (pendingStation != null) {
            outState.putParcelable(STATE_PENDING_STATION, pendingStation);
        }
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored so a permission answer after recreation still plays the waiting station.
            pendingStation = savedInstanceState.getParcelable(STATE_PENDING_STATION);
            // No logo is saved, so the restored title has none.
            setActivityTitle(savedInstanceState.getString(STATE_TITLE_ICON), savedInstanceState.getString(STATE_TITLE),
                    savedInstanceState.getString(STATE_SUBTITLE), null, savedInstanceState.getBoolean(STATE_PLAYER_SHOWN, true));
        }
    }

    /**
     * While paused the player drawer is not redrawn; resuming brings it up to date.
     */
    public void pauseActivity() {
        paused = true;
    }

    public void resumeActivity() {
        paused = false;
        AudioDelegate.registerAudioCallbackListener(this);
        updatePlayer();
    }

    /**
     * Back with the drawer open closes it; otherwise the activity finishes.
     */
    public void backPressed() {
        if (galleryDrawer.isOpened()) {
            closeGalleryDrawer();
        } else {
            activity.finish();
        }
    }

    public void onDestroy() {
        destroyed = true;
        // Unregistered first so no audio callback reaches this controller's views any more.
        AudioDelegate.unregisterAudioCallbackListner(this);
        hideProgressDialog();
        // If dismissing calls dismissed(), destroyed is already set, so nothing resumes.
        if (connectivityDialog != null) {
            connectivityDialog.dismiss();
            connectivityDialog = null;
        }
    }

    // HELPERS

    private void showToast(final int message) {
        if (destroyed) {
            return;
        }
        // Callers include network and audio callbacks off the UI thread, so the toast is posted.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Hiding needs the focused view's window token; with nothing focused there is nothing
            // to hide.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Listening milestones for AppsFlyer: the first 30 seconds ever, and 20 minutes within a day.
     */
    private void trackListening(int seconds) {
        // seconds is the track position from progress(); the first time it reaches 30 the event is
        // sent, once per install.
        if (seconds >= THIRTY_SECONDS && !PreferenceUtils.is30scEventComplete(activity)) {
            PreferenceUtils.set30scEventStatus(activity, true);
            updateAppsFlyer(AppsFlyerConstants.THIRTY_SC_LISTENING, seconds);
        }

        long now = System.currentTimeMillis();
        long start = PreferenceUtils.getPlayStartDate(activity);
        long played = PreferenceUtils.getPlayedDuration(activity);
        // A new 24-hour window (86,400,000 ms) starts when nothing is counted yet or the current
        // one began a day or more ago.
        if (played == 0 || now - start >= ONE_DAY_MS) {
            // A new day of listening starts with this second.
            PreferenceUtils.setPlayStartDate(activity, now);
            played = 0;
        }
        // Each call counts as one second: 1000 ms.
        long total = played + 1000L;
        PreferenceUtils.setPlayedDuration(activity, total);
        // Fires once per window, on the call that crosses 1,200,000 ms: the 1,200th counted second
        // sends 20 minutes.
        if (played < TWENTY_MINUTES_MS && total >= TWENTY_MINUTES_MS) {
            updateAppsFlyer(AppsFlyerConstants.TWENTY_MN_LISTENING, (int) (total / 60000L));
        }
    }

    /**
     * A track played to its end: the first ever is reported once, and every one as a full song.
     */
    private void trackFullSong() {
        if (!PreferenceUtils.isFullSongEventComplete(activity)) {
            PreferenceUtils.setFullSongEventStatus(activity, true);
            updateAppsFlyer(AppsFlyerConstants.FIRST_FULL_SONG, 1);
        }
        // Sent for every completed track, the first one included.
        updateAppsFlyer(AppsFlyerConstants.FULL_SONGS, 1);
    }

    // AUDIO CALLBACKS (from the audio service's threads)

    @Override
    public void trackSet(int track) {
        updatePlayer();
    }

    @Override
    public void playlistComplete() {
    }

    /**
     * The service stops at the end of a track; the next one is started here. Offline, play()
     * finds no network, moves the index on and (re)opens the connectivity dialog, whose closing
     * once the network is back plays that next track.
     */
    @Override
    public void trackComplete() {
        // Counted on the service's thread before the UI work is posted.
        trackFullSong();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean online = NetworkConnectivity.getInstance(activity).canStream();
                // With the dialog open and streaming back, nothing plays here; the dialog's
                // dismissed handler plays the next track when playbackComplete is true.
                if (connectivityDialog != null && online) {
                    connectivityDialog.playStopped();
                    return;
                }
                IAudioPlayerService service = AudioDelegate.getAudioPlayerService();
                if (service != null) {
                    try {
                        if (online) {
                            service.playNextAfterAds(true);
                        } else {
                            service.play();
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void decrypting(int trackId) {
    }

    @Override
    public void decrypted(int trackId, String url) {
    }

    @Override
    public void decryptedSecondary() {
    }

    @Override
    public void decryptionError(int errorCode) {
    }

    @Override
    public void decryptionCancelled() {
    }

    @Override
    public void loaded(int trackID, int duration) {
    }

    @Override
    public void started(int trackID, int duration, boolean isAd) {
        // The activity's flag and layout change on the UI thread; updatePlayer posts its own work.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setPlaying(true);
                activity.adjustCampaignLayout();
            }
        });
        updatePlayer();
    }

    @Override
    public void trackPaused(int trackID) {
        updatePlayer();
    }

    @Override
    public void trackResumed(int trackID) {
        updatePlayer();
    }

    @Override
    public void restart() {
    }

    @Override
    public void progress(int progress, int seconds) {
        // Every progress report counts as one second in trackListening, whatever progress holds.
        trackListening(seconds);
    }

    @Override
    public void playbackError(int errorCode) {
        updatePlayer();
    }

    @Override
    public void playbackCancelled() {
        updatePlayer();
    }

    @Override
    public void trackUnavailable(int trackID) {
    }

    /**
     * A played track is now in the encrypted cache: its database row points there, so the next
     * time it plays it streams from the cache. The player's copy points there too, as a vote
     * saves that copy over the row.
     */
    @Override
    public void smartCached(String cachedUrl) {
        // The cached URL carries the track id as text, so it is compared against each track's id
        // turned into a string.
        String trackId = CacheUtils.getTrackIdFromUrl(cachedUrl);
        DbModel.updateTrackCache(trackId, cachedUrl);
        List<StationTracksModel> tracks = PlayerCache.getCurrentTracks(activity);
        for (int i = 0; tracks != null && i < tracks.size(); i++) {
            if (String.valueOf(tracks.get(i).getTrackId()).equals(trackId)) {
                tracks.get(i).setCachedUrl(cachedUrl);
            }
        }
    }

    /**
     * The notification's skip button asks the client to move on.
     */
    @Override
    public void tracksChanged(int numTracks) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted because skipTrack may show the connectivity dialog.
                skipTrack();
            }
        });
    }

    @Override
    public void audioServiceConnected() {
        updatePlayer();
    }

    @Override
    public void noNetwork() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConnectivityDialog();
            }
        });
        // updatePlayer posts its own work, so it runs outside the Runnable.
        updatePlayer();
    }

    @Override
    public void audioServiceDestroyed() {
        updatePlayer();
    }

    @Override
    public void onAudioAdFinished(boolean isSkipped) {
    }

    @Override
    public void onAudioStakkarFinished(boolean isSkipped) {
    }

    @Override
    public void onVideoStakkarFinished(boolean isSkipped) {
    }

    @Override
    public void onVideoAdFinished(boolean isSkipped) {
    }
}
