/*
 * Runs an Android service that plays a station's track list with ExoPlayer, keeps the current
 * index and tracks in PlayerCache, and reports changes to registered IAudioPlayerCallback clients
 * and an optional static widget hook. Clients call it through the AIDL binder. A play request runs
 * startPlayback, then initMediaPlayer, playTrack and playUrl, which either hands a loopback
 * StreamServer address to createMediaPlayer or first fetches a play token and stream location.
 * Back in onPlayerStateChanged, the first READY starts the timers, the notification and the start
 * log, and a full buffer prebuffers the following track in nextExoPlayer, which moveToNextPlayer
 * swaps in. Separate players serve stakkar and ad media. Decryption and encryption services, a
 * location client, audio focus, receivers and Wi-Fi and wake locks are set up in onCreate and
 * released in onDestroy.
 */
package com.galraro.android.service;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.galraro.android.api.MetadataAPI;
import com.galraro.android.api.ServicesAPI;
import com.galraro.android.constants.NotificationConstants;
import com.galraro.android.data.Action;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.interfaces.AudioPlayerWidgetCallback;
import com.galraro.android.library.R;
import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.DbModel;
import com.galraro.android.model.LanguageValueModel;
import com.galraro.android.model.LogModel;
import com.galraro.android.model.PlayTokenModel;
import com.galraro.android.model.StationModel;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.model.StationVoteModel;
import com.galraro.android.model.TrackModel;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueBooleanModel;
import com.galraro.android.streamserver.StreamBufferListener;
import com.galraro.android.streamserver.StreamServer;
import com.galraro.android.util.ApplicationUtils;
import com.galraro.android.util.BluetoothAudioUtils;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PlayerCache;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.TunedLoadControl;
import com.galraro.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The audio player service
 */
public class AudioPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        ExoPlayer.EventListener {

    private static final String TAG = "AudioPlayerService";
    /**
     * Must be set to the dialog that holds the SimpleExoPlayerView before playVideoStakkar runs,
     * because that method looks the view up by id inside it; stopVideoStakkar sets it back to
     * null, so each new stakkar video needs it assigned again.
     */
    public static Dialog stakkarDialog;
    /**
     * Must be set to the dialog holding the SimpleExoPlayerView before playVideoAd runs, which
     * finds the view there by the id it is given and binds the ad player to it.
     */
    public static Dialog adsDialog;
    /**
     * Static flag set true in onCreate and false in onDestroy, so isRunning can answer whether an
     * instance is alive without binding to it.
     */
    private static boolean running = false;
    /**
     * Static hook shared by every instance of the service; each widget update, updateUI, start and
     * stop call checks it for null first and is skipped while it is unset.
     */
    private static AudioPlayerWidgetCallback widgetCallback = null;
    // Handler
    private Handler mainHandler;
    // Audio ExoPlayer
    private ExoPlayer exoPlayer;
    /**
     * Second player that prepares the track after the current one while the current one plays;
     * moveToNextPlayer promotes it to the main player, and resetNextMediaPlayer discards it when
     * the index jumps anywhere other than forward by one.
     */
    private ExoPlayer nextExoPlayer;
    /**
     * Player for audio ads, built on demand in playAudioAd and released and nulled inside its own
     * end and error handlers, so the next ad normally builds a fresh instance.
     */
    private ExoPlayer exoPlayerAudioAd;
    /**
     * Player for stakkar audio; unlike the ad player it is kept between calls and reused, and only
     * stopAudioStakkar releases and nulls it.
     */
    private ExoPlayer exoPlayerAudioStakkar;
    /**
     * Video Stakkar simple ExoPlayer
     */
    private SimpleExoPlayer exoPlayerVideoStakkar;
    /**
     * Selector kept beside the stakkar video player so its video renderers can be switched off for
     * mute and by onAppPaused, and back on by onAppResumed.
     */
    private DefaultTrackSelector exoPlayerVideoStakkarTrackSelector;
    /**
     * Video Ads simple ExoPlayer
     */
    private SimpleExoPlayer exoPlayerVideoAd;
    /**
     * Video Ads ExoPlayer track selector
     */
    private DefaultTrackSelector exoPlayerVideoAdTrackSelector;
    /**
     * Audio player flags
     */
    private boolean hasPreparedAudio = false;
    /**
     * Limits preLoadNextTrack to one prebuffer per track, since the buffer timer reports 100
     * percent every second once a track is fully loaded; network failures clear it to allow a
     * retry on a later tick, and a promote or an index jump also clears it.
     */
    private boolean hasAttemptedPrebuffer = false;
    /**
     * Shared by audio and video ads: reset when an ad starts and set on its first READY state, so
     * the impression request is sent once per ad even though READY can be reported repeatedly.
     */
    private boolean hasHitImpressionURL = false;

    // Audio player notification parameters
    private int iconResourceTicker;
    /**
     * Drawable ids for the notification, supplied by the client through the binder setters; each
     * stays 0 until set, and showNotification uses whatever values are current when it builds a
     * notification.
     */
    private int iconResourceId;
    private int iconResourcePlay;
    private int iconResourcePause;
    private int iconResourceSkip;
    private int iconResourceClose;

    // Audio Timer
    private Timer audioTimer = null;
    /**
     * Timer that posts buffered-percentage updates every second; created by bufferingTimerStart
     * and nulled by bufferTimerStop, so null means no buffer ticks are running.
     */
    private Timer bufferTimer = null;
    /**
     * drmPass value the decryption callbacks treat as the first pass; events for any other pass
     * skip the first-pass handling that drives loading and playback.
     */
    private final static int DEFAULT_DRM_PASS = 0;

    // Current Station
    private StationModel currentStation;

    /**
     * Whole seconds played in the current track, written by the progress timer and seeks, and
     * gated in setElapsedTime against how much of the track is buffered.
     */
    private int elapsedTime = 0;
    private int[] playOrder = null;
    /**
     * True from audioPrepared until stopPlayback or abort; abort reads it to decide whether a
     * running track must be stopped, and onStartCommand reads it to decide whether to hold the
     * wake lock.
     */
    private boolean started = false;
    /**
     * Held while a track is fetched or streamed; lockWifi replaces it before each download, and
     * releaseWifi drops it on completion, on error and in onDestroy.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * When true, playNext and playNextTrack stop the current stream before moving on and then
     * clear it.
     */
    private boolean reloaded = false;
    /**
     * Set by abort so a later playTrack does nothing; initMediaPlayer clears it before each new
     * track, so an abort only affects the track that was loading.
     */
    private boolean aborted = false;
    /**
     * Obtained only when audio focus is granted and left null otherwise, in which case
     * setAudioVolume, increaseVolume and decreaseVolume do nothing and getAudioVolume returns 0.
     */
    private AudioManager audioManager = null;
    private BroadcastReceiver screenReceiver = null;
    /**
     * Latches after a failed track-list request so getMoreRadioTracks stops asking for more
     * tracks; newStationPlay resets it for the next station.
     */
    private boolean isTrackNotFound = false;
    /**
     * Remote listeners added by registerCallback, created lazily by getCallbacks; each loop that
     * notifies them skips null entries.
     */
    private List<IAudioPlayerCallback> callbacks = null;
    /**
     * Partial wake lock created on the first start command that carries an intent, then acquired
     * or released to follow playback; resumePlayback takes it back and onDestroy releases and
     * nulls it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Server started in onCreate; the players are given loopback HTTP addresses on the port
     * GlobalCache reports, carrying the encoded source url, the track id and a pre_buffer flag as
     * query values.
     */
    private StreamServer streamServer;
    // Source url reported to the callbacks once a track is decrypted
    private String sourceUrl;

    /**
     * Value stored for clients through the binder's setRepeat and returned by getRepeat, both
     * synchronized on the service.
     */
    private int repeatMode = 0;

    /**
     * Installs the static widget hook; because the field is static it also applies to instances
     * created later.
     */
    public static void setWidgetCallback(AudioPlayerWidgetCallback callback) {
        widgetCallback = callback;
    }

    /**
     * Reads the static flag, so callers can check for a live service without a binder connection.
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * Handles the notification skip request by telling only the first non-null callback
     * tracksChanged(0) and then stopping the loop; the index and the player are left untouched
     * here. A RemoteException is printed and the loop still ends after that callback.
     */
    public void nextButtonClicked() {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback == null) {
                continue;
            }
            try {
                callback.tracksChanged(0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            break;
        }
    }

    /**
     * Toggles a like on the current track: if its vote already reads as liked or like, compared
     * without case, the vote is deleted and false is returned; otherwise a like is sent and true
     * is returned. The result reflects the request sent, not the server answer, which arrives
     * later. PlayerCache must hold a current track, as its vote is read directly.
     */
    public boolean likeTrack() {
        boolean result = true;

        Action action = Action.ADD;
        StationTracksModel track = PlayerCache.getCurrentTrack(this);
        if (track.getVote() != null && (track.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_LIKED.toString()) || track.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_LIKE.toString()))) {
            action = Action.DELETE;
        }

        addLikeStation(action, true);
        if (action == Action.ADD) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Mirror of likeTrack for dislikes: a vote reading as disliked or dislike, ignoring case, is
     * deleted and false returned; any other vote, including none, sends a dislike and returns
     * true.
     */
    public boolean dislikeTrack() {
        boolean result = false;

        Action action = Action.ADD;
        StationTracksModel track = PlayerCache.getCurrentTrack(this);

        if (track.getVote() != null && (track.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_DISLIKED.toString()) || track.getVote().equalsIgnoreCase(ServicesAPI.Constants.VOTE_DISLIKE.toString()))) {
            action = Action.DELETE;
        }

        addLikeStation(action, false);
        if (action == Action.ADD) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Sends a like, a dislike or a vote deletion for the cached station and track; with
     * Action.DELETE the liked flag is not consulted. Replies to like and dislike send an analytics
     * event and refresh the widget, a deletion reply only refreshes the widget, and failures are
     * dropped so the widget keeps its old state.
     */
    private void addLikeStation(Action action, final boolean liked) {
        StationModel currentStation = PlayerCache.getCurrentStation(this);
        StationTracksModel currentTrack = PlayerCache.getCurrentTrack(this);
        if (action == Action.ADD) {
            if (liked) {
                ServicesAPI.getInstance().stationLikeTrack(this, currentStation.getStationId(), currentTrack.getTrackId(), new Callback<List<StationVoteModel>>() {
                    @Override
                    public void onResponse(Call<List<StationVoteModel>> call, Response<List<StationVoteModel>> response) {
                        // Retrofit calls onResponse for any HTTP reply, error status codes
                        // included, and onFailure only for network or conversion errors, so this
                        // event is sent whenever the server answered at all.
                        Tracker tracker = GlobalCache.getTracker(getApplicationContext());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("player")
                                .setAction("like").build());
                        callbackWidgetUpdate();
                    }

                    @Override
                    public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {

                    }
                });

            } else {
                ServicesAPI.getInstance().stationDislikeTrack(this, currentStation.getStationId(), currentTrack.getTrackId(), new Callback<List<StationVoteModel>>() {
                    @Override
                    public void onResponse(Call<List<StationVoteModel>> call, Response<List<StationVoteModel>> response) {
                        Tracker tracker = GlobalCache.getTracker(getApplicationContext());
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("player")
                                .setAction("dislike").build());
                        callbackWidgetUpdate();
                    }

                    @Override
                    public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {

                    }
                });

            }
        } else {
            ServicesAPI.getInstance().stationDeleteVote(this, currentStation.getStationId(), currentTrack.getTrackId(), new Callback<List<StationVoteModel>>() {
                @Override
                public void onResponse(Call<List<StationVoteModel>> call, Response<List<StationVoteModel>> response) {
                    callbackWidgetUpdate();
                }

                @Override
                public void onFailure(Call<List<StationVoteModel>> call, Throwable t) {

                }
            });

        }
    }

    /**
     * Lazily creates the callback list under the service lock, so no caller ever receives null.
     */
    private synchronized List<IAudioPlayerCallback> getCallbacks() {
        if (callbacks == null) {
            callbacks = new ArrayList<IAudioPlayerCallback>();
        }
        return callbacks;
    }

    /**
     * Appends without checking for duplicates, so a callback registered twice receives each event
     * twice.
     */
    private synchronized void addCallback(IAudioPlayerCallback callback) {
        getCallbacks().add(callback);
    }

    /**
     * Aidl remote binder interface
     */
    private final IAudioPlayerService.Stub binder = new IAudioPlayerService.Stub() {

        // Only appends to the list; nothing in this service removes a registered callback.
        public void registerCallback(IAudioPlayerCallback callback) throws RemoteException {
            addCallback(callback);

        }

        // Each icon setter below only stores a drawable id; a notification already shown keeps its
        // icons until showNotification builds the next one.
        @Override
        public void setNotificationIconResourceTicker(int resource) throws RemoteException {
            iconResourceTicker = resource;

        }

        @Override
        public void setNotificationIconResourceId(int resource) throws RemoteException {
            iconResourceId = resource;

        }

        @Override
        public void setNotificationIconResourcePlay(int resource) throws RemoteException {
            iconResourcePlay = resource;

        }

        @Override
        public void setNotificationIconResourcePause(int resource) throws RemoteException {
            iconResourcePause = resource;

        }

        @Override
        public void setNotificationIconResourceSkip(int resource) throws RemoteException {
            iconResourceSkip = resource;

        }

        @Override
        public void setNotificationIconResourceClose(int resource) throws RemoteException {
            iconResourceClose = resource;

        }

        // Stops the player but keeps the instance and the index; only cancelPlayback releases the
        // main player.
        @Override
        public void stop() throws RemoteException {
            stopPlayback();
        }

        @Override
        public boolean started() throws RemoteException {
            return hasStarted();
        }

        @Override
        public void resume() throws RemoteException {
            resumePlayback();
        }

        // Returns the index after the move, which equals the old one when already at the first
        // track.
        @Override
        public int previous(boolean repeat) throws RemoteException {
            playPrevious(repeat);
            return getCurrentTrack();
        }

        // True while play is requested, even during buffering, because isPlaying reads
        // playWhenReady rather than the playback state.
        @Override
        public boolean playing() throws RemoteException {
            return isPlaying();
        }

        // Out-of-range indices are ignored and the current index is returned unchanged; choosing
        // exactly current plus one keeps the prebuffered player for moveToNextPlayer, and any
        // other index discards it first.
        @Override
        public int playTrack(int track) throws RemoteException {
            if (track > -1 && track < PlayerCache.getCurrentTracks(AudioPlayerService.this).size()) {
                // The prebuffered player only holds the track after the current one.
                if (track != getCurrentTrack() + 1) {
                    resetNextMediaPlayer();
                    hasAttemptedPrebuffer = false;
                }
                setCurrentTrack(track);
                startPlayback();
            }
            return getCurrentTrack();
        }

        @Override
        public int play() throws RemoteException {
            startPlayback();
            return getCurrentTrack();
        }

        @Override
        public void pause() throws RemoteException {
            pausePlayback();
        }

        // From the notification bar it only forwards to the first callback through
        // nextButtonClicked; otherwise it runs playNextTrack. Either way the returned value is the
        // index read after that call.
        @Override
        public int next(boolean repeat, boolean fromNotificationBar) throws RemoteException {
            if (fromNotificationBar) {
                nextButtonClicked();
            } else {
                playNextTrack(repeat);
            }
            return getCurrentTrack();
        }

        // Advances through playNextResume, which skips the network check and decryption cancel
        // that playNext performs; at the last track it asks for more tracks and returns false.
        @Override
        public boolean playNextAfterAds(boolean repeat) throws RemoteException {
            return playNextResume(repeat);
        }

        @Override
        public int loaded() throws RemoteException {
            // getLoaded yields a buffered percentage, and the value is clipped so clients never
            // receive more than 100.
            int percent = (int) getLoaded();
            if (percent > 100) {
                percent = 100;
            }
            return percent;
        }

        @Override
        public int elapsedTime() throws RemoteException {
            return getElapsedTime();
        }

        // Restarts the current track from the beginning; initMediaPlayer needs PlayerCache to hold
        // a current track.
        @Override
        public void playUrl() throws RemoteException {
            initMediaPlayer();
        }

        @SuppressWarnings("deprecation")
        @Override
        public int currentTrack() throws RemoteException {
            return getCurrentTrack();
        }

        // position is in milliseconds; see setSeekPosition for when the seek actually happens and
        // what comes back.
        @Override
        public int seekTo(int position) throws RemoteException {
            int pos = setSeekPosition(position);
            return pos;
        }

        // volume is a fraction of the music stream maximum, expected between 0 and 1.
        @Override
        public void setVolume(float volume) {
            setAudioVolume(volume);
        }

        @Override
        public void volumeUp() throws RemoteException {
            increaseVolume();
        }

        @Override
        public void volumeDown() throws RemoteException {
            decreaseVolume();
        }

        @Override
        public float getVolume() {
            return getAudioVolume();
        }

        // Runs abort, which releases the main player; further calls do nothing until
        // initMediaPlayer clears the aborted flag for a new track.
        @Override
        public void cancelPlayback() {
            abort();
        }

        @Override
        public void setRepeat(int repeat) {
            setRepeatMode(repeat);
        }

        @Override
        public String currentTitle() {
            return getCurrentTitle();
        }

        @Override
        public String currentArtist() {
            return getCurrentArtist();
        }

        @Override
        public int currentDuration() {
            return getCurrentDuration();
        }

        // Returns a single-element array holding the station cover in the system language, or null
        // when no station is cached.
        @Override
        public String[] currentImageUrls() {
            return getCurrentImages();
        }

        @Override
        public byte[] currentInlineImageUrls() {
            return getCurrentInlineImage();
        }

        @Override
        public int loadedTrackCount() {
            return trackCount();
        }

        @Override
        public int getRepeat() {
            return getRepeatMode();
        }

        // Stops the service itself and its foreground state, not only the notification, and stops
        // playback when it is still requested.
        @Override
        public void removeNotifications() throws RemoteException {
            removeNotification();

        }

        // Starts playback only when PlayerCache holds a station and a non-empty track list; the
        // track hash passed on comes from GlobalCache.
        @Override
        public void playRadio(String trackhash) throws RemoteException {
            startRadioPlay(GlobalCache.trackhash);
        }

        // Reloads the current station from DbModel into PlayerCache; see refreshCacheFromService
        // for when nothing happens.
        @Override
        public void setCacheCurrentStation() throws RemoteException {
            refreshCacheFromService();
        }

        // Only refreshes the widget through callbackWidgetUpdate, as dislikeTrack below does; no
        // vote request is sent from these binder calls.
        @Override
        public void likeTrack() throws RemoteException {
            callbackWidgetUpdate();
        }

        @Override
        public void dislikeTrack() throws RemoteException {
            callbackWidgetUpdate();
        }

        @Override
        public void widgetUpdate() throws RemoteException {
            callbackWidgetUpdate();
        }

        // Stops both timers and stops, releases and nulls both players, and clears the latches, so
        // the next play builds a fresh player for the new station; the index and the PlayerCache
        // contents are left as they are.
        @Override
        public void newStationPlay(String stationid) throws RemoteException {
            isTrackNotFound = false;
            hasAttemptedPrebuffer = false;
            audioTimerStop();
            bufferTimerStop();
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
            if (nextExoPlayer != null) {
                nextExoPlayer.stop();
                nextExoPlayer.release();
                nextExoPlayer = null;
            }

        }

        // Listener currently attached to the stakkar audio player
        private ExoPlayer.EventListener audioStakkarListener;

        // Ads Methods
        @Override
        public void playAudioStakkar(String audioUrl) {
            // Builds the stakkar audio player only on first use; every call with a non-null url
            // re-prepares it with a new source and starts it, while a null url leaves it built but
            // idle. Any exception is printed and swallowed, so callers get no error signal from
            // this call itself.
            try {
                // Starts Audio Player
                if (exoPlayerAudioStakkar == null) {
                    // 1. Create a default TrackSelector
                    Handler mainHandler = new Handler();
                    TrackSelection.Factory trackSelectionFactory =
                            new FixedTrackSelection.Factory();
                    TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                            new DefaultTrackSelector(mainHandler, trackSelectionFactory);

                    // 2. Create the player
                    TunedLoadControl loadControl = new TunedLoadControl();

                    // The stakkar audio player is built once and reused. Each call replaces the
                    // previous listener before preparing the new source.
                    exoPlayerAudioStakkar = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
                }
                if (audioUrl != null) {
                    Uri audioUri = Uri.parse(audioUrl);
                    // Produces DataSource instances through which media data is loaded.
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext().getApplicationContext(),
                            Util.getUserAgent(getApplicationContext(), getApplicationContext().getString(R.string.app_name)), null);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource audioStakkarMediaSource = new ExtractorMediaSource(audioUri, dataSourceFactory, extractorsFactory, null, null);
                    if (audioStakkarListener != null) {
                        exoPlayerAudioStakkar.removeListener(audioStakkarListener);
                    }
                    // A fresh listener per call reports the end of this source; the previous one
                    // was removed just above, so only one listener ever reports stakkar audio
                    // events.
                    audioStakkarListener = new ExoPlayer.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest) {

                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            // Do nothing.
                        }

                        // onAudioStakkarFinished(false) marks a normal end; onPlayerError below
                        // passes true, so the flag tells callbacks whether playback failed.
                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            switch (playbackState) {
                                case ExoPlayer.STATE_ENDED:
                                    // The player has finished playing the media.
                                    try {
                                        for (IAudioPlayerCallback callback : getCallbacks()) {
                                            if (callback != null) {
                                                callback.onAudioStakkarFinished(false);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case ExoPlayer.STATE_READY:
                                    break;
                                case ExoPlayer.STATE_BUFFERING:
                                    break;
                            }

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            try {
                                for (IAudioPlayerCallback callback : getCallbacks()) {
                                    if (callback != null) {
                                        callback.onAudioStakkarFinished(true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositionDiscontinuity() {
                            // Do nothing.
                        }
                    };
                    exoPlayerAudioStakkar.addListener(audioStakkarListener);

                    exoPlayerAudioStakkar.prepare(audioStakkarMediaSource);
                    exoPlayerAudioStakkar.setPlayWhenReady(true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Needs stakkarDialog set and holding a SimpleExoPlayerView with exoPlayerId; a missing
        // dialog or view ends in the catch with nothing played. mute only takes effect when this
        // call creates the player, and later calls reuse it with its renderers as they are.
        @Override
        public void playVideoStakkar(String videoUrl, int exoPlayerId, boolean mute) {
            try {
                Uri videoUri = Uri.parse(videoUrl);

                // Starts Video ExoPlayer
                if (exoPlayerVideoStakkar == null) {
                    Handler mainHandler = new Handler();
                    BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    TrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);

                    exoPlayerVideoStakkarTrackSelector =
                            new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);

                    LoadControl loadControl = new DefaultLoadControl();

                    exoPlayerVideoStakkar = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), exoPlayerVideoStakkarTrackSelector, loadControl);

                    // Start with the video renderers disabled when requested
                    if (mute) {
                        for (int index = 0; index < exoPlayerVideoStakkar.getRendererCount(); index++) {
                            if (exoPlayerVideoStakkar.getRendererType(index) == C.TRACK_TYPE_VIDEO) {
                                exoPlayerVideoStakkarTrackSelector.setRendererDisabled(index, true);
                            }
                        }
                    }

                    exoPlayerVideoStakkar.addListener(new ExoPlayer.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest) {
                            // Do nothing.
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            // Do nothing.
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            switch (playbackState) {
                                case ExoPlayer.STATE_ENDED:
                                    // The player has finished playing the media.
                                    try {
                                        for (IAudioPlayerCallback callback : getCallbacks()) {
                                            if (callback != null) {
                                                callback.onVideoStakkarFinished(false);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                   }
                                    break;
                                case ExoPlayer.STATE_READY:
                                    // The player is able to immediately play from the current position.
                                    break;
                                case ExoPlayer.STATE_BUFFERING:
                                    // The player is not able to immediately play from the current position.
                                    // This state typically occurs when more data needs to be loaded.
                                    break;
                            }

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            try {
                                for (IAudioPlayerCallback callback : getCallbacks()) {
                                    if (callback != null) {
                                        callback.onVideoStakkarFinished(true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositionDiscontinuity() {
                            // Do nothing.
                        }
                    });

                }

                SimpleExoPlayerView playerView = (SimpleExoPlayerView) stakkarDialog.findViewById(exoPlayerId);
                // The view is rebound on every call, so a new dialog instance can be used each
                // time while the same player is kept.
                playerView.setPlayer(exoPlayerVideoStakkar);
                // Measures bandwidth during playback. Can be null if not required.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // Produces DataSource instances through which media data is loaded.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext().getApplicationContext(),
                        Util.getUserAgent(getApplicationContext().getApplicationContext(), getApplicationContext().getString(R.string.app_name)), bandwidthMeter);
                // Produces Extractor instances for parsing the media data.
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // This is the MediaSource representing the media to be played.
                MediaSource videoSource =
                        new HlsMediaSource(videoUri, dataSourceFactory, null, null);

                // Prepare the player with the source.
                exoPlayerVideoStakkar.prepare(videoSource);
                // The source is an HlsMediaSource, so videoUrl has to name an HLS playlist;
                // setPlayWhenReady starts playback as soon as enough media is buffered.
                exoPlayerVideoStakkar.setPlayWhenReady(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the shared impression flag, builds the ad player if the previous one was
        // released, then prepares the url and starts it; a null url builds the player but plays
        // nothing. Each call adds one more listener to the player it uses.
        @Override
        public void playAudioAd(String audioUrl, final String impressionURL) {
            try {
                hasHitImpressionURL = false;
                if (exoPlayerAudioAd == null) {
                    // 1. Create a default TrackSelector
                    Handler mainHandler = new Handler();
                    TrackSelection.Factory trackSelectionFactory =
                            new FixedTrackSelection.Factory();
                    TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                            new DefaultTrackSelector(mainHandler, trackSelectionFactory);

                    // 2. Create the player
                    TunedLoadControl loadControl = new TunedLoadControl();

                    exoPlayerAudioAd = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
                }
                if (audioUrl != null) {
                    Uri audioUri = Uri.parse(audioUrl);
                    // Produces DataSource instances through which media data is loaded.
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext().getApplicationContext(),
                            Util.getUserAgent(getApplicationContext(), getApplicationContext().getString(R.string.app_name)), null);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource audioAdMediaSource = new ExtractorMediaSource(audioUri, dataSourceFactory, extractorsFactory, null, null);


                    exoPlayerAudioAd.addListener(new ExoPlayer.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest) {
                            // Do nothing.
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            // Do nothing.
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            try {
                                // The first READY state of this ad sends the impression request
                                // once; its reply and failure are both ignored.
                                if (!hasHitImpressionURL) {
                                    if (playbackState == ExoPlayer.STATE_READY) {
                                        hasHitImpressionURL = true;
                                        MetadataAPI.getInstance().hitImpressionURL(impressionURL, new Callback<Void>() {
                                            @Override
                                            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                                                // Do nothing.
                                            }

                                            @Override
                                            public void onFailure(Call<Void> call, Throwable t) {
                                                // Do nothing.
                                            }
                                        });
                                    }
                                }
                                switch (playbackState) {
                                    case ExoPlayer.STATE_ENDED:
                                        // The player has finished playing the media.
                                        for (IAudioPlayerCallback callback : getCallbacks()) {
                                            if (callback != null) {
                                                // The ad player is stopped, released and nulled
                                                // inside the loop before the callback hears that the
                                                // ad ended normally, reported as false.
                                                exoPlayerAudioAd.stop();
                                                exoPlayerAudioAd.release();
                                                exoPlayerAudioAd = null;
                                                callback.onAudioAdFinished(false);
                                            }
                                        }
                                        break;
                                    case ExoPlayer.STATE_READY:
                                        // The player is able to immediately play from the current position.
                                        break;
                                    case ExoPlayer.STATE_BUFFERING:
                                        // The player is not able to immediately play from the current position.
                                        // This state typically occurs when more data needs to be loaded.
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            try {
                                for (IAudioPlayerCallback callback : getCallbacks()) {
                                    if (callback != null) {
                                        // On error the same release happens, and the callback is
                                        // told true so it can tell a failed ad from a finished
                                        // one.
                                        exoPlayerAudioAd.stop();
                                        exoPlayerAudioAd.release();
                                        exoPlayerAudioAd = null;
                                        callback.onAudioAdFinished(true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onPositionDiscontinuity() {
                            // Do nothing.
                        }
                    });
                    exoPlayerAudioAd.prepare(audioAdMediaSource);
                    exoPlayerAudioAd.setPlayWhenReady(true);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Needs adsDialog set and holding the view with exoPlayerId. As with stakkar video, mute
        // only applies when this call builds the player; after an ad ends normally the player and
        // its selector are nulled, so the following ad builds afresh.
        @Override
        public void playVideoAd(String videoUrl, final String impressionURL, int exoPlayerId, boolean mute) {
            try {
                hasHitImpressionURL = false;
                Uri videoUri = Uri.parse(videoUrl);

                // Starts Video ExoPlayer
                if (exoPlayerVideoAd == null) {
                    Handler mainHandler = new Handler();
                    BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    TrackSelection.Factory videoTrackSelectionFactory =
                            new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);

                    exoPlayerVideoAdTrackSelector =
                            new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);

                    LoadControl loadControl = new DefaultLoadControl();

                    exoPlayerVideoAd = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), exoPlayerVideoAdTrackSelector, loadControl);

                    // Start with the video renderers disabled when requested
                    if (mute) {
                        for (int index = 0; index < exoPlayerVideoAd.getRendererCount(); index++) {
                            if (exoPlayerVideoAd.getRendererType(index) == C.TRACK_TYPE_VIDEO) {
                                exoPlayerVideoAdTrackSelector.setRendererDisabled(index, true);
                            }
                        }
                    }

                    exoPlayerVideoAd.addListener(new ExoPlayer.EventListener() {
                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest) {
                            // Do nothing.
                        }

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            // Do nothing.
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            try {
                                if (!hasHitImpressionURL) {
                                    if (playbackState == ExoPlayer.STATE_READY) {
                                        hasHitImpressionURL = true;
                                        MetadataAPI.getInstance().hitImpressionURL(impressionURL, new Callback<Void>() {
                                            @Override
                                            public void onResponse(Call<Void> call, retrofit2.Response<Void> response) {
                                                // Do nothing.
                                            }

                                            @Override
                                            public void onFailure(Call<Void> call, Throwable t) {
                                                // Do nothing.
                                            }
                                        });
                                    }
                                }
                                switch (playbackState) {
                                    case ExoPlayer.STATE_ENDED:
                                        // The player has finished playing the media.
                                        for (IAudioPlayerCallback callback : getCallbacks()) {
                                            if (callback != null) {
                                                exoPlayerVideoAd.stop();
                                                exoPlayerVideoAd.release();
                                                exoPlayerVideoAd = null;
                                                exoPlayerVideoAdTrackSelector = null;
                                                callback.onVideoAdFinished(false);
                                            }
                                        }
                                        break;
                                    case ExoPlayer.STATE_READY:
                                        // The player is able to immediately play from the current position.
                                        break;
                                    case ExoPlayer.STATE_BUFFERING:
                                        // The player is not able to immediately play from the current position.
                                        // This state typically occurs when more data needs to be loaded.
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            try {
                                for (IAudioPlayerCallback callback : getCallbacks()) {
                                    if (callback != null) {
                                        callback.onVideoAdFinished(true);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPositionDiscontinuity() {
                            // Do nothing.
                        }
                    });

                }

                SimpleExoPlayerView playerView = (SimpleExoPlayerView) adsDialog.findViewById(exoPlayerId);
                // The view is rebound each call, and the source below is an ExtractorMediaSource,
                // so videoUrl names a single progressive media file rather than an HLS playlist.
                playerView.setPlayer(exoPlayerVideoAd);
                // Measures bandwidth during playback. Can be null if not required.
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                // Produces DataSource instances through which media data is loaded.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext().getApplicationContext(),
                        Util.getUserAgent(getApplicationContext().getApplicationContext(), getApplicationContext().getString(R.string.app_name)), bandwidthMeter);
                // Produces Extractor instances for parsing the media data.
                ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                // This is the MediaSource representing the media to be played.
                MediaSource videoSource =
                        new ExtractorMediaSource(videoUri, dataSourceFactory, extractorsFactory, null, null);

                // Prepare the player with the source.
                exoPlayerVideoAd.prepare(videoSource);
                exoPlayerVideoAd.setPlayWhenReady(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Turns off only the video renderers of the stakkar and ad video players, so their audio
        // keeps playing while the picture stops.
        @Override
        public void onAppPaused() {
            // Disable video renderers
            setVideoRenderersEnabled(false);
        }

        @Override
        public void onAppResumed() {
            // Enable video renderers
            setVideoRenderersEnabled(true);
        }

        // Needs the player from playAudioStakkar that stopAudioStakkar has not yet released; it
        // rewinds and replays the same source with the same listener.
        @Override
        public void repeatAudioStakkar() {
            exoPlayerAudioStakkar.seekTo(0);
            exoPlayerAudioStakkar.setPlayWhenReady(true);
        }

        // Needs the video player built by playVideoStakkar and not yet released by
        // stopVideoStakkar; it rewinds to 0 and plays again.
        @Override
        public void repeatVideoStakkar() {
            exoPlayerVideoStakkar.seekTo(0);
            exoPlayerVideoStakkar.setPlayWhenReady(true);
        }

        // Releases the stakkar video player and drops the dialog, so the next playVideoStakkar
        // builds a new player and needs stakkarDialog assigned again.
        @Override
        public void stopVideoStakkar() {
            exoPlayerVideoStakkarTrackSelector = null;
            exoPlayerVideoStakkar.stop();
            exoPlayerVideoStakkar.release();
            exoPlayerVideoStakkar = null;
            stakkarDialog = null;
        }

        @Override
        public void stopAudioStakkar() {
            exoPlayerAudioStakkar.stop();
            exoPlayerAudioStakkar.release();
            exoPlayerAudioStakkar = null;
        }

        /**
         * Enables/disables video renderers of the stakkar and ad video players.
         *
         * @param enabled {@code true} to enable, {@code false} to disable.
         */
        private void setVideoRenderersEnabled(boolean enabled) {
            if (exoPlayerVideoStakkar != null) {
                for (int i = 0; i < exoPlayerVideoStakkar.getRendererCount(); i++) {
                    if (exoPlayerVideoStakkar.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        exoPlayerVideoStakkarTrackSelector.setRendererDisabled(i, !enabled);
                    }
                }
            }
            if (exoPlayerVideoAd != null) {
                for (int i = 0; i < exoPlayerVideoAd.getRendererCount(); i++) {
                    if (exoPlayerVideoAd.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        exoPlayerVideoAdTrackSelector.setRendererDisabled(i, !enabled);
                    }
                }
            }

        }

    };

    /**
     * Set when the decryption service connects and nulled when it disconnects; abort, playNext,
     * playNextTrack and playPrevious check it for null before cancelling.
     */
    protected IDecryptionService iDecryptionService;
    private int decryptPosition;

    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    public synchronized void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Reports playWhenReady, so it is true whenever play has been requested, including while the
     * player is still buffering.
     */
    public synchronized boolean isPlaying() {
        try {
            if (exoPlayer != null) {
                return exoPlayer.getPlayWhenReady();
            }
        } catch (Exception e) {
            // Do nothing.
        }
        return false;
    }

    public synchronized boolean hasStarted() {
        return started;
    }

    public synchronized void setStarted(boolean started) {
        this.started = started;
    }

    /**
     * With something buffered, the seek happens only inside the buffered span: duration × percent
     * × 10 equals duration × percent/100 × 1000, so a 200 second track at 50 percent gives 100000
     * ms; a seek to 90000 goes ahead and one to 120000 is dropped. The requested position is
     * returned either way, and with nothing buffered it becomes the elapsed seconds × 1000.
     */
    public synchronized int setSeekPosition(int position) {
        if (exoPlayer != null) {
            try {
                if (getLoaded() > 0) {
                    TrackModel track = getCurrentlyPlayingItem();
                    int durationLoaded = 0;
                    if (track != null) {
                        durationLoaded = (int) (track.getDuration() * getLoaded() * 10);
                    }
                    if (position < durationLoaded) {
                        exoPlayer.seekTo(position);
                        // elapsedTime is stored in whole seconds, so the milliseconds are divided
                        // by 1000 and truncated, e.g. 90500 becomes 90.
                        setElapsedTime(position / 1000);
                    }
                } else {
                    position = getElapsedTime() * 1000;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return position;
    }

    /**
     * Stays on the last index instead of wrapping; callers compare the result with the old index
     * to spot the end of the list, e.g. with 5 tracks index 4 stays 4.
     */
    public synchronized int incrementCurrentTrack() {
        int index = getCurrentTrack();
        if (index < PlayerCache.getCurrentTracks(this).size() - 1) {
            ++index;
            setCurrentTrack(index);
        }
        return getCurrentTrack();
    }

    /**
     * Stops at 0, and the unchanged result tells playPrevious there was no earlier track to move
     * to.
     */
    public synchronized int decrementCurrentTrack() {
        int index = getCurrentTrack();
        if (index > 0) {
            --index;
            setCurrentTrack(index);
        }
        return getCurrentTrack();
    }

    /**
     * Ignores a missing list or an index outside 0 to size-1. A valid index is written to
     * PlayerCache, and callbackTrackSet then writes the same index again before telling callbacks;
     * exceptions from either step are printed.
     */
    public synchronized void setCurrentTrack(int index) {
        if ((PlayerCache.getCurrentTracks(this) != null) && (index > -1 && index < PlayerCache.getCurrentTracks(this).size())) {
            try {
                PlayerCache.setCurrentIndex(index, this);
                callbackTrackSet(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized int getCurrentTrack() {
        return PlayerCache.getCurrentIndex(this);
    }

    /**
     * Returns null when PlayerCache has no current track; getCurrentArtist below does the same and
     * joins the artist names through ArtistModel.
     */
    public synchronized String getCurrentTitle() {
        String current = null;
        TrackModel track = getCurrentlyPlayingItem();
        if (track != null){
            current = track.getName();
        }
        return current;
    }

    public synchronized String getCurrentArtist() {
        String current = null;
        TrackModel track = getCurrentlyPlayingItem();
        if (track != null){
            current = ArtistModel.getArtistNames(track.getArtists());
        }
        return current;
    }

    /**
     * Picks the station cover for the system language through LanguageValueModel; null means no
     * station is cached.
     */
    public synchronized String[] getCurrentImages() {
        String[] images = null;
        if (PlayerCache.getCurrentStation(this) != null) {
            images = new String[]{LanguageValueModel.getValueForSystemLanguage(PlayerCache.getCurrentStation(this).getCoverImage(), this)};
        }
        return images;
    }

    /**
     * null when there is no current track; when there is one, its image value must be non-null
     * because getBytes is called on it directly.
     */
    public synchronized byte[] getCurrentInlineImage() {
        byte[] current = null;
        TrackModel track = getCurrentlyPlayingItem();
        if (track != null){
            current = track.getImage().getBytes();
        }
        return current;
    }

    /**
     * Returns seconds: the player's millisecond duration divided by 1000 once it is known, e.g.
     * 215400 gives 215; before that, or without a player, the track's own duration, and 0 without
     * a track.
     */
    public synchronized int getCurrentDuration() {
        int duration = 0;
        if (exoPlayer != null && exoPlayer.getDuration() != C.TIME_UNSET) {
            duration = (int)exoPlayer.getDuration() / 1000;
        } else {
            TrackModel track = getCurrentlyPlayingItem();
            if (track != null) {
                duration = track.getDuration();
            }
        }

        return duration;
    }

    /**
     * Returns 0 when PlayerCache has no track list instead of failing.
     */
    public synchronized int trackCount() {
        return PlayerCache.getCurrentTracks(this) != null ? PlayerCache.getCurrentTracks(this).size() : 0;
    }

    public synchronized int getElapsedTime() {
        return elapsedTime;
    }

    /**
     * Ignored without a current track. Below 100 percent buffered, a new value is taken only while
     * the stored one is below the buffered span in seconds: 240 seconds at 25 percent gives
     * loadedTime 60, so updates stop once the stored value reaches 60. At 100 percent every value
     * is taken.
     */
    public synchronized void setElapsedTime(int elapsedTime) {

        StationTracksModel currentTrack = PlayerCache.getCurrentTrack(this);

        if (currentTrack != null) {

            int duration = getCurrentDuration();
            int loadedTime = (int)((getLoaded() / 100.0) * (float)duration);

            if (getLoaded() < 100) {
                if (this.elapsedTime < loadedTime) {
                    this.elapsedTime = elapsedTime;

                }
            } else {
                this.elapsedTime = elapsedTime;

            }
        }
    }

    /**
     * Returns the player's buffered percentage, 0 to 100, as a float, or 0 when there is no
     * player.
     */
    public synchronized float getLoaded() {
        return exoPlayer != null ? exoPlayer.getBufferedPercentage() : 0.00f;
    }

    public synchronized void setLoaded(float percent) {
    }

    /**
     * Maps a 0 to 1 fraction onto the stream's integer steps with truncation: with a maximum of
     * 15, 0.5 gives 7. Passing 0 as flags means no system volume UI is shown.
     */
    public synchronized void setAudioVolume(float volume) {
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int intVolume = (int)((float)max * volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intVolume, 0);
        }
    }

    /**
     * Steps one unit up and stops at the maximum; it does nothing without audio focus, since
     * audioManager is null then.
     */
    public void increaseVolume() {
        if (audioManager != null) {
            int intVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            if (intVolume < max) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intVolume + 1, 0);
            }
        }
    }

    /**
     * Steps one unit down and never below 0.
     */
    public void decreaseVolume() {
        if (audioManager != null) {
            int intVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (intVolume > 0) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, intVolume - 1, 0);
            }
        }
    }

    /**
     * Inverse of setAudioVolume: step 7 of 15 reads back as about 0.467, so a value set and read
     * back can come out lower than the one set.
     */
    public synchronized float getAudioVolume() {
        float volume = 0f;
        if (audioManager != null) {
            int intVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volume = (float)intVolume / (float) max;
        }
        return volume;
    }

    /**
     * Without streaming network, callbackNoNetwork stops playback, moves the index forward and
     * notifies callbacks; with network but no current track nothing happens at all.
     */
    public synchronized void startPlayback() {
        if (NetworkConnectivity.getInstance(this).canStream()) {
            StationTracksModel currentTrack = PlayerCache.getCurrentTrack(this);
            if (currentTrack != null) {
                initMediaPlayer();
            }
        } else {
            try {
                callbackNoNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pre load the next track
     * @param context
     */
    private void preLoadNextTrack(final Context context) {
        // If we have not already attempted to pre buffer
        if (!hasAttemptedPrebuffer) {

            // Set the flag
            hasAttemptedPrebuffer = true;

            // Get the next track
            final StationTracksModel nextTrack = PlayerCache.getNextTrack(context);

            // If there is a next track
            if (nextTrack != null) {

                // If we have a cached url
                String mp3Url = nextTrack.getCachedUrl();

                // URLEncoder.encode percent-escapes characters such as & and = in the source url,
                // so it survives as a single audio_stream query value; pre_buffer=Y marks the
                // request as a prebuffer for the stream server.
                if (mp3Url != null) {

                    // Encode the source url to pass it to the StreamServer
                    String encodedUrl = URLEncoder.encode(mp3Url);

                    // The url of the stream server, with pre buffer flag
                    mp3Url = String.format("http://127.0.0.1:%d/?audio_stream=%s&track_id=%d&pre_buffer=%s", GlobalCache.getServerPort(), encodedUrl, nextTrack.getTrackId(), "Y");

                    // Pre buffer the next song
                    preBufferNextSong(mp3Url);

                } else {

                    // Otherwise get the stream location
                    ServicesAPI.getInstance().postPlayToken(
                            context,
                            UserProfileModel.getCurrentDeviceId(this),
                            nextTrack.getTrackId(),
                            new Callback<PlayTokenModel>() {

                                // The token from this reply is required by the stream-location
                                // request, so the two requests always run in this order.
                                @Override
                                public void onResponse(Call<PlayTokenModel> call, retrofit2.Response<PlayTokenModel> response) {

                                    ServicesAPI.getInstance().postStreamLocation(context, UserProfileModel.getCurrentDeviceId(AudioPlayerService.this), nextTrack.getTrackId(), response.body().getToken(), new Callback<String>() {

                                        @Override
                                        public void onResponse(Call<String> call, retrofit2.Response<String> response) {

                                            // If there is a response
                                            if (response.body() != null) {
                                                // If we have a network connection
                                                if (NetworkConnectivity.getInstance(context).canStream()) {
                                                    // The network is checked again because the reply
                                                    // arrives later; when streaming is not possible the
                                                    // flag is cleared so a later full-buffer tick can
                                                    // retry.
                                                    String mp3Url = response.body();

                                                    // Encode the source url to pass it to the StreamServer
                                                    String encodedUrl = URLEncoder.encode(mp3Url);

                                                    // The url of the stream server, with pre buffer flag
                                                    mp3Url = String.format("http://127.0.0.1:%d/?audio_stream=%s&track_id=%d&pre_buffer=%s", GlobalCache.getServerPort(), encodedUrl, nextTrack.getTrackId(), "Y");

                                                    // Pre buffer the next song
                                                    preBufferNextSong(mp3Url);

                                                } else {
                                                    hasAttemptedPrebuffer = false;
                                                }
                                            } else {
                                                hasAttemptedPrebuffer = false;
                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<String> call, Throwable t) {
                                            hasAttemptedPrebuffer = false;
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Call<PlayTokenModel> call, Throwable t) {
                                    hasAttemptedPrebuffer = false;
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Buffers a song using the stream server
     * @param mp3Url
     */
    public void preBufferNextSong(String mp3Url) {
        // The next exo player
        if (nextExoPlayer == null) {
            // 1. Create a default TrackSelector
            TrackSelection.Factory trackSelectionFactory =
                    new FixedTrackSelection.Factory();
            // Uses mainHandler, so onCreate must have run before any prebuffer starts.
            TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                    new DefaultTrackSelector(mainHandler, trackSelectionFactory);

            // 2. Create the player
            TunedLoadControl loadControl = new TunedLoadControl();

            // Create the next exo player
            nextExoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
        }

        // prepare without setPlayWhenReady makes the next player buffer silently; moveToNextPlayer
        // sets playWhenReady when it takes over. A null url leaves the player built but IDLE, and
        // moveToNextPlayer then discards it.
        if (mp3Url != null) {
            Uri uri = Uri.parse(mp3Url);
            // Produces DataSource instances through which media data is loaded.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                    Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)), null);
            ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            MediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
            nextExoPlayer.prepare(mediaSource);
        }
    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public synchronized void setAborted(boolean aborted) {
        this.aborted = aborted;
    }

    /**
     * Runs once per track: the aborted flag makes repeat calls no-ops until initMediaPlayer clears
     * it. Beyond stopping, it cancels any decryption, releases and nulls the main player and tells
     * callbacks playback was cancelled; the prebuffered player and the index are kept.
     */
    public synchronized void abort() {
        if (!isAborted()) {
            setAborted(true);
            if (hasStarted()) {
                setStarted(false);
                // Stopping happens only when a track has started and the player still exists.
                // The release below covers the case where it was never started.
                if (exoPlayer != null) {
                    exoPlayer.stop();
                }
                audioTimerStop();
                bufferTimerStop();
                this.setElapsedTime(0);
            }
            if (iDecryptionService != null) {
                try {
                    iDecryptionService.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
            try {
                callbackPlaybackCancelled();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the player instance so it can be resumed or prepared again; it is stopped only while
     * play is requested, and both timers end here.
     */
    public synchronized void stopPlayback() {
        setStarted(false);
        audioTimerStop();
        bufferTimerStop();

        if (exoPlayer != null && isPlaying()) {
            exoPlayer.stop();
        }
        setElapsedTime(0);
    }

    /**
     * Clearing playWhenReady keeps the buffer and position, so resumePlayback continues from the
     * same point. Only the progress timer stops, so buffer updates and the full-buffer prebuffer
     * continue while paused.
     */
    public synchronized void pausePlayback() {
        try {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
            }
            audioTimerStop();
            showNotification("Paused");
            try {
                callbackTrackPaused(getCurrentTrack());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts both timers; each start does nothing if its timer is still running, so pausing and
     * resuming never doubles the ticks.
     */
    public synchronized void resumePlayback() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
        }
        // Takes back the wake lock a start command let go while paused.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        audioTimerStart();
        bufferingTimerStart();
        showNotification("Playing");
        try {
            callbackTrackResumed(getCurrentTrack());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves on only when a current track exists and the network allows streaming. wrapAround true
     * also starts the new track, while false only moves the index yet still reports true. At the
     * last index the index stays and more station tracks are requested, and false is returned.
     */
    public synchronized boolean playNext(boolean wrapAround) {
        boolean played = false;

        if (NetworkConnectivity.getInstance(this).canStream()) {
            TrackModel track = getCurrentlyPlayingItem();
            if (track != null) {
                try {
                    if (iDecryptionService != null) {
                        iDecryptionService.cancel();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (isReloaded()) {
                    stopPlayback();
                    setReloaded(false);
                }

                int previousIndex = getCurrentTrack();
                int newIndex = incrementCurrentTrack();
                if (newIndex != previousIndex) {
                    setLoaded(0);
                    if (wrapAround) {
                        startPlayback();
                    }
                    played = true;
                } else {
                    // The index did not move, so this was the last track; getMoreRadioTracks only
                    // asks when within two of the end and appends any reply to the current list.
                    getMoreRadioTracks(GlobalCache.trackhash);
                }
            }
        } else {
            try {
                callbackNoNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return played;
    }

    /**
     * Returns false in every case and leaves the index as it is; only the decryption cancel and,
     * when the reloaded flag is set, the stop happen here.
     */
    public synchronized boolean playNextTrack(boolean wrapAround) {
        boolean played = false;

        if (NetworkConnectivity.getInstance(this).canStream()) {
            TrackModel track = getCurrentlyPlayingItem();
            if (track != null) {
                try {
                    if (iDecryptionService != null) {
                        iDecryptionService.cancel();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (isReloaded()) {
                    stopPlayback();
                    setReloaded(false);
                }
            }
        } else {
            try {
                callbackNoNetwork();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return played;
    }

    /**
     * Same index step as playNext but without the network or current-track checks and without
     * cancelling decryption; the binder exposes it as playNextAfterAds.
     */
    public synchronized boolean playNextResume(boolean wrapAround) {
        boolean played = false;
        int previousIndex = getCurrentTrack();
        int newIndex = incrementCurrentTrack();
        if (newIndex != previousIndex) {
            setLoaded(0);
            if (wrapAround) {
                startPlayback();
            }
            played = true;
        } else {
            getMoreRadioTracks(GlobalCache.trackhash);
        }
        return played;
    }

    /**
     * Cancels decryption first. wrapAround false moves the index back without starting it and
     * returns false; true also starts the earlier track and returns true.
     */
    public synchronized boolean playPrevious(boolean wrapAround) {
        boolean played = false;
        try {
            if (iDecryptionService != null) {
                iDecryptionService.cancel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        int previousIndex = getCurrentTrack();
        int newIndex = decrementCurrentTrack();
        if (newIndex != previousIndex) {
            // The prebuffered player holds the track after the old index, not this one.
            resetNextMediaPlayer();
            hasAttemptedPrebuffer = false;
            if (wrapAround) {
                setLoaded(0);
                startPlayback();
                played = true;
            }
        }
        return played;
    }

    /**
     * Fires every 1000 ms after a 1000 ms delay on the Timer's own thread, turning the player
     * position into whole seconds, e.g. 12850 ms into 12. A start while a timer exists does
     * nothing, so at most one progress timer runs.
     */
    private synchronized void audioTimerStart() {
        if (audioTimer == null) {
            audioTimer = new Timer();
            audioTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (exoPlayer != null) {
                            int currentPosition = (int) exoPlayer.getCurrentPosition();
                            setElapsedTime(currentPosition / 1000);
                            try {
                                callbackProgress(getElapsedTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            audioTimer.cancel();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 1000, 1000);
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is nulled to let the next start
     * build a new one; purge drops the cancelled tasks from its queue.
     */
    private synchronized void audioTimerStop() {
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer.purge();
            audioTimer = null;
        }
    }

    /**
     * Needs mainHandler from onCreate; each tick hands onBufferingUpdate to the main thread, so it
     * and any prebuffer it starts run there rather than on the timer thread.
     */
    private synchronized void bufferingTimerStart() {
        if (bufferTimer == null) {
            bufferTimer = new Timer();
            bufferTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onBufferingUpdate((int) getLoaded());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }, 1000, 1000);
        }
    }

    private synchronized void bufferTimerStop() {
        if (bufferTimer != null) {
            bufferTimer.cancel();
            bufferTimer.purge();
            bufferTimer = null;
        }
    }

    private synchronized boolean isReloaded() {
        return reloaded;
    }

    private synchronized void setReloaded(boolean reloaded) {
        this.reloaded = reloaded;
    }

    /**
     * Stops the player only while play is requested, then always releases and nulls it; errors
     * from stop are ignored so the release still runs.
     */
    private void resetMediaPlayer() {
        try {
            if (exoPlayer != null) {
                try {
                    if (isPlaying()) {
                        exoPlayer.stop();
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the prebuffered player so the next full buffer prepares a fresh one; callers also
     * clear hasAttemptedPrebuffer, which preLoadNextTrack needs before it tries again.
     */
    private void resetNextMediaPlayer() {
        try {
            if (nextExoPlayer != null) {
                try {
                    if (isPlaying()) {
                        nextExoPlayer.stop();
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
                nextExoPlayer.release();
                nextExoPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a current track in PlayerCache, since its TrackModel is read directly for the log.
     * Clearing the aborted flag and the elapsed seconds before playTrack lets a new track play
     * after an earlier abort.
     */
    private void initMediaPlayer() {
        StationTracksModel currentTrack = PlayerCache.getCurrentTrack(this);
        TrackModel track = currentTrack.getTrack();
        Log.i(TAG, String.format("initMediaPlayer: [%s] [%d]", track.getName(), track.getTrackId()));
        setAborted(false);
        elapsedTime = 0;
        setLoaded(0);
        playTrack();
    }

    /**
     * Releases any previous lock first, so at most one lock object is held at a time;
     * WIFI_MODE_FULL keeps the Wi-Fi radio fully active while the track streams.
     */
    private void lockWifi() {
        releaseWifi();
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "audioPlayerServiceLock");
            wifiLock.acquire();
        }
    }

    private void releaseWifi() {
        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
    }

    /**
     * Does nothing after abort. The track must be stored in DbModel: its cached url, when present,
     * is wrapped into a loopback stream-server address with pre_buffer=N, otherwise playUrl gets
     * null and fetches a stream location. A track missing from DbModel is reported unavailable,
     * which also calls playNext(true).
     */
    private synchronized void playTrack() {
        Log.i(TAG, "playTrack");
        if (!isAborted()) {
            // Play local track if cached
            TrackModel track = PlayerCache.getCurrentTrack(this).getTrack();
            StationTracksModel storedTrack = DbModel.getTracksById(String.valueOf(track.getTrackId()), this);
            if (storedTrack != null) {
                String mp3Url = storedTrack.getCachedUrl();

                if (mp3Url != null) {

                    // Encode the source url to pass it to the StreamServer
                    String encodedUrl = URLEncoder.encode(mp3Url);

                    // The url of the stream server, without pre buffer flag
                    mp3Url = String.format("http://127.0.0.1:%d/?audio_stream=%s&track_id=%d&pre_buffer=%s", GlobalCache.getServerPort(), encodedUrl, storedTrack.getTrackId(), "N");
                }

                playUrl(mp3Url);
            } else {
                Log.d(TAG, "No track to play");
                try {
                    callbackTrackUnavailable(PlayerCache.getCurrentIndex(this));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the Wi-Fi lock, then uses the prebuffered player if moveToNextPlayer can promote it.
     * Otherwise it requests a play token and with it the stream location, wraps that url for the
     * stream server and hands it to createMediaPlayer; each failure reports the track unavailable,
     * which also moves on.
     */
    private void downloadAndPlayTrack() {
        Log.i(TAG, "downloadAndPlayTrack preparing data source");
        lockWifi();
        final TrackModel currentTrack = PlayerCache.getCurrentTrack(this).getTrack();
        if (!moveToNextPlayer()) {
            final Context service = this;
            ServicesAPI.getInstance().postPlayToken(
                    this,
                    UserProfileModel.getCurrentDeviceId(this),
                    currentTrack.getTrackId(),
                    new Callback<PlayTokenModel>() {

                        @Override
                        public void onResponse(Call<PlayTokenModel> call, retrofit2.Response<PlayTokenModel> response) {

                            ServicesAPI.getInstance().postStreamLocation(service, UserProfileModel.getCurrentDeviceId(AudioPlayerService.this), currentTrack.getTrackId(), response.body().getToken(), new Callback<String>() {

                                @Override
                                public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                                    // errorBody is non-null only for a non-2xx reply, so only a
                                    // successful reply's body is used as the source url.
                                    if (response.errorBody() == null) {
                                        String mp3Url = response.body();

                                        // Encode the source url to pass it to the StreamServer
                                        String encodedUrl = URLEncoder.encode(mp3Url);

                                        // The url of the stream server, without pre buffer flag
                                        mp3Url = String.format("http://127.0.0.1:%d/?audio_stream=%s&track_id=%d&pre_buffer=%s", GlobalCache.getServerPort(), encodedUrl, currentTrack.getTrackId(), "N");

                                        createMediaPlayer(mp3Url);
                                    } else {
                                        try {
                                            callbackTrackUnavailable(0);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<String> call, Throwable t) {
                                    try {
                                        callbackTrackUnavailable(0);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Call<PlayTokenModel> call, Throwable t) {

                            try {
                                callbackTrackUnavailable(PlayerCache.getCurrentIndex(AudioPlayerService.this));
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
    }

    /**
     * With the cache-access-only preference set, or with no url, the stream location is fetched
     * through downloadAndPlayTrack. Otherwise the given url is played through createMediaPlayer
     * after a loaded report, which callbackLoaded drops while nothing is buffered.
     */
    private synchronized void playUrl(final String mp3Url) {
        boolean cacheAccessOnly = PreferenceUtils.getCacheAccessOnly(this);
        if (!cacheAccessOnly) {
            Log.i(TAG, "playUrl checking cache");
            if (mp3Url != null) {
                setLoaded(1.00f);
                try {
                    callbackLoaded((int) (getLoaded() * 100f));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                createMediaPlayer(mp3Url);
            } else {
                downloadAndPlayTrack();
            }
        } else {
            downloadAndPlayTrack();
        }
    }

    /**
     * Prefers the stored copy of the current station from DbModel and keeps the in-memory one when
     * none is stored; does nothing until startRadioPlay has set currentStation.
     */
    private void refreshCacheFromService() {
        if (currentStation != null) {
            StationModel station = DbModel.getStationById(String.valueOf(currentStation.getStationId()));
            if (station != null) {
                currentStation = station;
            }
            PlayerCache.setCurrentStation(currentStation, this);
        }
    }

    /**
     * Copies the cached station into currentStation so refreshCacheFromService can reload it
     * later; playback starts only with a non-empty track list.
     */
    private void startRadioPlay(String trackhash) {
        StationModel stationModel = PlayerCache.getCurrentStation(this);
        if (stationModel != null) {
            currentStation = stationModel;
            if (PlayerCache.getCurrentTracks(this) != null && PlayerCache.getCurrentTracks(this).size() > 0) {
                startPlayback();
            }
        }
    }

    /**
     * Asks for 5 more tracks only within two of the end: with 10 tracks, indexes 8 and 9 trigger
     * it and 7 does not. The track list must exist. A reply with a body is appended to the list
     * PlayerCache returns; one without a body reports position 0 unavailable, and a network
     * failure also latches isTrackNotFound until newStationPlay.
     */
    private void getMoreRadioTracks(String trackhash) {
        if (PlayerCache.getCurrentIndex(this) >= PlayerCache.getCurrentTracks(this).size() - 2) {
            if (!isTrackNotFound) {
                StationModel stationModel = PlayerCache.getCurrentStation(this);
                if (stationModel != null) {
                    ServicesAPI.getInstance().getStationTracks(
                            this,
                            stationModel.getStationId(),
                            5,
                            trackhash,
                            new Callback<List<StationTracksModel>>() {
                                @Override
                                public void onResponse(Call<List<StationTracksModel>> call, retrofit2.Response<List<StationTracksModel>> response) {
                                    if (response.body() != null) {
                                        PlayerCache.getCurrentTracks(AudioPlayerService.this).addAll(response.body());
                                    } else {
                                        try {
                                            callbackTrackUnavailable(0);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<StationTracksModel>> call, Throwable t) {
                                    isTrackNotFound = true;
                                    try {
                                        callbackTrackUnavailable(0);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Returns null when there is no current track, which callers treat as nothing to show or play.
     */
    private TrackModel getCurrentlyPlayingItem() {
        TrackModel value = null;
        StationTracksModel currentTrack = PlayerCache.getCurrentTrack(this);
        if (currentTrack != null) {
            value = currentTrack.getTrack();
        }
        return value;
    }

    /**
     * Promotes the prebuffered player only once it has been prepared, meaning not IDLE: the old
     * player is stopped, detached and released, the flags are reset so the next full buffer can
     * prebuffer again and READY runs audioPrepared, and playback starts. An IDLE next player is
     * released instead, and false means nothing was promoted.
     */
    private boolean moveToNextPlayer() {
        boolean moved = false;
        if (nextExoPlayer != null) {
            if (nextExoPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE) {
                if (exoPlayer != null) {
                    exoPlayer.stop();
                    exoPlayer.removeListener(this);
                    exoPlayer.release();
                }
                exoPlayer = nextExoPlayer;
                nextExoPlayer = null;
                hasAttemptedPrebuffer = false;
                hasPreparedAudio = false;
                exoPlayer.addListener(this);
                exoPlayer.setPlayWhenReady(true);
                moved = true;
            }
            else {
                nextExoPlayer.stop();
                nextExoPlayer.release();
                nextExoPlayer = null;
                return  false;
            }

        }

        return moved;
    }

    /**
     * Prefers promoting the prebuffered player; otherwise it reuses or builds the main player and
     * prepares the url, and a null url prepares nothing. Any exception reports a playback error to
     * callbacks through callbackPlaybackError, and stopPlayback then runs in finally.
     */
    private void createMediaPlayer(String mp3Url) {
        try {
            if (!moveToNextPlayer()) {
                // If the player hasn't been created
                if (exoPlayer == null) {
                    // 1. Create a default TrackSelector
                    TrackSelection.Factory trackSelectionFactory =
                            new FixedTrackSelection.Factory();
                    TrackSelector<MappingTrackSelector.MappedTrackInfo> trackSelector =
                            new DefaultTrackSelector(mainHandler, trackSelectionFactory);

                    // 2. Create the player
                    TunedLoadControl loadControl = new TunedLoadControl();

                    exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);
                }

                if (mp3Url != null) {
                    Uri uri = Uri.parse(mp3Url);
                    // Produces DataSource instances through which media data is loaded.
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(),
                            Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)), null);
                    ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    MediaSource mediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);

                    // Reset so audioPrepared runs once the player is ready
                    hasPreparedAudio = false;
                    // The listener is added on every prepare because onPlayerStateChanged removes
                    // it when a track ends, so a reused player would otherwise report nothing for
                    // the new source.
                    exoPlayer.addListener(this);
                    exoPlayer.prepare(mediaSource);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                callbackPlaybackError(getCurrentTrack());
            } catch (Exception e1) {
                e.printStackTrace();
            } finally {
                stopPlayback();
            }
        }
    }

    /**
     * Called every second by the buffer timer on the main thread. At exactly 100 it tries to
     * prebuffer the next track, which hasAttemptedPrebuffer limits to one attempt per track; the
     * percent is then forwarded, and callbackLoaded drops 0.
     */
    public void onBufferingUpdate(int percent) {

        setLoaded(percent);
        try {
            if (percent == 100) {
                // Pre load the next track
                preLoadNextTrack(this);
            }
            callbackLoaded(percent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per prepared source from onPlayerStateChanged: it starts playback and both timers,
     * marks the track started, shows the notification and reports the start. The only caller
     * passes false, so callbacks hear streaming as true.
     */
    private void audioPrepared(boolean fromCache) {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            audioTimerStart();
            bufferingTimerStart();
            setStarted(true);
            showNotification("Now Playing");
            try {
                // If the track has started, but is playing from cache, the streaming parameter sent
                // to callback should be false
                callbackStarted(getCurrentTrack(), fromCache ? false : true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * stopSelf ends the service only once no client remains bound, while stopForeground(true)
     * removes the notification at once; playback is stopped if still requested.
     */
    private void removeNotification() {
        stopSelf();
        stopForeground(true);
        if (isPlaying()) {
            stopPlayback();
        }
    }

    /**
     * Builds the notification without artwork and makes the service foreground at once, while
     * loadImageUrl fetches the cover in the background and rebuilds the notification with it.
     * Exceptions are swallowed, so a failing notification does not interrupt playback.
     */
    private void showNotification(String tickerText) {
        try {
            TrackModel track = getCurrentlyPlayingItem();
            if (track != null) {
                loadImageUrl(tickerText);
                Map<String, Object> params = new HashMap<String, Object>();
                if (tickerText != null && tickerText.length() > 0) {
                    tickerText += " ... ";
                }
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.playcontrol_notification);
                // The play control shows the pause icon while play is requested and the play icon
                // otherwise, so it reflects the state at build time.
                contentView.setImageViewResource(R.id.playControl, isPlaying() ? iconResourcePause : iconResourcePlay);
                // Skip button
                contentView.setImageViewResource(R.id.skipControl, iconResourceSkip);

                // Close button
                contentView.setImageViewResource(R.id.closeControl, iconResourceClose);

                if (tickerText.equals("Now Playing")) {
                    contentView.setImageViewResource(R.id.icon, iconResourceId);
                }
                contentView.setTextViewText(R.id.title, track.getName());
                contentView.setTextViewText(R.id.artist, ArtistModel.getArtistNames(track.getArtists()));

                PendingIntent pendingNotificationIntent = ApplicationUtils.getNotificationIntent(this, params, false, NotificationIntentService.class);

                Notification notification = new Notification(iconResourceTicker, null, System.currentTimeMillis());
                notification.contentView = contentView;
                notification.contentIntent = pendingNotificationIntent;
                notification.tickerText = tickerText;
                notification.icon = iconResourceTicker;
                // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user while
                // it is shown.
                notification.flags |= Notification.FLAG_ONGOING_EVENT;


                // Play/Pause button intent handler
                Intent playIntent = new Intent("com.galraro.android.radio.ACTION_PLAY");
                // The three buttons use distinct broadcast actions, so their PendingIntents stay
                // separate despite sharing request code 0; FLAG_UPDATE_CURRENT reuses a matching
                // one and replaces its extras.
                PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Skip button intent handler
                Intent skipIntent = new Intent("com.galraro.android.radio.ACTION_SKIP");
                PendingIntent pendingSkipIntent = PendingIntent.getBroadcast(this, 0, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                // Close button intent handler
                Intent closeIntent = new Intent("com.galraro.android.radio.ACTION_CLOSE");
                PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                contentView.setOnClickPendingIntent(R.id.playControl, pendingPlayIntent);

                contentView.setOnClickPendingIntent(R.id.skipControl, pendingSkipIntent);

                contentView.setOnClickPendingIntent(R.id.closeControl, pendingCloseIntent);

                // startForeground with the same notification id replaces the earlier notification,
                // so each call updates it rather than adding another.
                startForeground(NotificationConstants.NOTIFICATION_AUDIO_SERVICE_ID, notification);
            }
            /* Bluetooth metadata */
            long duration = getCurrentDuration();
            // Passes the track and its duration in seconds to BluetoothAudioUtils after the
            // notification step.
            BluetoothAudioUtils.onTrackChanged(getApplicationContext(), track, duration);

        } catch (Exception e) {

        }
    }

    /**
     * Downloads the station cover on an AsyncTask worker thread, decodes it at 1/16 of each side
     * in RGB_565, which uses 2 bytes per pixel, and scales it; onPostExecute then rebuilds the
     * notification with it on the main thread. A failed download gives a null bitmap and the
     * notification is rebuilt without an image.
     */
    private void loadImageUrl(final String tickerText){
        new AsyncTask<Void, Void, Bitmap>(){

            @Override
            protected Bitmap doInBackground(Void... voids) {

                Bitmap myBitmap = null;

                try {
                    URL url = new URL(LanguageValueModel.getValueForSystemLanguage(PlayerCache.getCurrentStation(AudioPlayerService.this).getCoverImage(), AudioPlayerService.this));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 16;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 16;
                    Bitmap photo = BitmapFactory.decodeStream(input, null, options);
                    photo = scaleDownBitmap(photo, AudioPlayerService.this);
                    myBitmap = photo;

                } catch(Exception e) {
                   e.printStackTrace();
                }

                return myBitmap;
            }

            // Scales to a height of 100 dp on normal and large screens and 10 dp otherwise,
            // converted to pixels by density, keeping the aspect ratio: at density 2.0 on a normal
            // screen h is 200, and a 40 by 20 source gives w = 200 × 40 / 20 = 400.
            public Bitmap scaleDownBitmap(Bitmap photo, Context context) {
                if(photo!=null) {
                    int screenSize = context.getResources().getConfiguration().screenLayout &
                            Configuration.SCREENLAYOUT_SIZE_MASK;
                    int iSize = 10;
                    switch (screenSize) {
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                            iSize = 100;
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                            iSize = 100;
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                            iSize = 10;
                            break;
                        default:
                            iSize = 10;
                    }

                    final float densityMultiplier = context.getResources().getDisplayMetrics().density;

                    int h = (int) (iSize * densityMultiplier);
                    int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

                    photo = Bitmap.createScaledBitmap(photo, w, h, true);
                }

                return photo;
            }

            // Repeats the outer notification build with the bitmap as icon; the ticker here is the
            // text given to loadImageUrl without the " ... " suffix, and nothing is shown if the
            // track has gone by then.
            private void showNotification(final Bitmap bitmap) {

                Map<String, Object> params = new HashMap<String, Object>();
                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.playcontrol_notification);

                TrackModel track = getCurrentlyPlayingItem();
                if (track != null) {
                    contentView.setImageViewResource(R.id.playControl, isPlaying() ? iconResourcePause : iconResourcePlay);
                    // Skip button
                    contentView.setImageViewResource(R.id.skipControl, iconResourceSkip);

                    // Close button
                    contentView.setImageViewResource(R.id.closeControl, iconResourceClose);

                    contentView.setTextViewText(R.id.title, track.getName());
                    contentView.setTextViewText(R.id.artist, ArtistModel.getArtistNames(track.getArtists()));
                    contentView.setImageViewBitmap(R.id.icon, bitmap);

                    PendingIntent pendingNotificationIntent = ApplicationUtils.getNotificationIntent(AudioPlayerService.this, params, false, NotificationIntentService.class);


                    Notification notification = new Notification(iconResourceTicker, null, System.currentTimeMillis());
                    notification.contentView = contentView;
                    notification.contentIntent = pendingNotificationIntent;
                    notification.tickerText = tickerText;
                    notification.icon = iconResourceTicker;
                    notification.flags |= Notification.FLAG_ONGOING_EVENT;

                    // Play/Pause button intent handler
                    Intent playIntent = new Intent("com.galraro.android.radio.ACTION_PLAY");
                    PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(AudioPlayerService.this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Skip button intent handler
                    Intent skipIntent = new Intent("com.galraro.android.radio.ACTION_SKIP");
                    PendingIntent pendingSkipIntent = PendingIntent.getBroadcast(AudioPlayerService.this, 0, skipIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Close button intent handler
                    Intent closeIntent = new Intent("com.galraro.android.radio.ACTION_CLOSE");
                    PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(AudioPlayerService.this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    contentView.setOnClickPendingIntent(R.id.playControl, pendingPlayIntent);

                    contentView.setOnClickPendingIntent(R.id.skipControl, pendingSkipIntent);

                    contentView.setOnClickPendingIntent(R.id.closeControl, pendingCloseIntent);

                    startForeground(NotificationConstants.NOTIFICATION_AUDIO_SERVICE_ID, notification);
                    /* Bluetooth metadata */
                    long duration = getCurrentDuration();
                    BluetoothAudioUtils.onTrackChanged(getApplicationContext(), track, duration);
                }
            }


            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showNotification(bitmap);
                super.onPostExecute(bitmap);
            }
        }.execute();

    }

    /**
     * Called on STATE_ENDED: drops the Wi-Fi lock and both timers, then logs and reports the
     * completion only when at least one callback is registered.
     */
    private void playbackComplete() {
        releaseWifi();
        audioTimerStop();
        bufferTimerStop();
        setLoaded(0);
        try {
            if (getCallbacks().size() != 0) {
                callbackTrackComplete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void playbackError() {
        releaseWifi();
        try {
            callbackPlaybackError(getCurrentTrack());
        } catch (Exception e1) {
            e1.printStackTrace();
            // Any player error skips to the next track and starts it straight away. The callback
            // does this itself unless it failed before reaching it.
            playNext(true);
        }
    }

    /**
     * Every client binding gets the same stub, so all clients share one playback state.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    protected IDecryptionCallback iDecryptionCallback = null;

    /**
     * Bound in onCreate with BIND_AUTO_CREATE; on connect it wraps the binder and registers the
     * decryption callback, and onDestroy unbinds it and nulls the field.
     */
    protected ServiceConnection decryptionServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            iDecryptionService = IDecryptionService.Stub.asInterface(service);
            initDecryptionCallback();
        }

        public void onServiceDisconnected(ComponentName className) {
            iDecryptionService = null;
        }
    };

    /**
     * Registers a callback that turns decryption events into loaded, decrypted and error reports
     * and plays the decrypted url when nothing is playing; a pending decrypt request is sent right
     * after registering, when decryptUrl1 is set.
     */
    private void initDecryptionCallback() {
        if (iDecryptionService != null) {
            iDecryptionCallback = new IDecryptionCallback.Stub() {

                public void trackDecrypted(int position, String mp3Url, int drmPass, boolean nextPass) throws RemoteException {
                    // Only first-pass events drive loading and playback; the nextPass report below
                    // runs independently of drmPass.
                    if (drmPass == DEFAULT_DRM_PASS) {
                        try {
                            if (mp3Url != null) {
                                setLoaded(1.00f);
                                // callbackLoaded drops values of 0 and below, so this report only
                                // reaches clients once the player has buffered something.
                                callbackLoaded((int) getLoaded());
                                Log.i(TAG, "First pass DRM callback");
                                callbackDecrypted(getCurrentTrack(), sourceUrl);

                                if (!isPlaying()) {
                                    playUrl(mp3Url);
                                }
                            } else {
                                setLoaded(0.00f);
                                callbackDecryptionError(getCurrentTrack());
                            }
                        } catch (Exception e) {
                            // Any exception in the first-pass handling sends the same decrypt
                            // request again with the stored position and urls.
                            e.printStackTrace();
                            try {
                                iDecryptionService.decrypt(decryptPosition, decryptUrl1, decryptUrl2);
                            } catch (Exception e1) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (nextPass) {
                        try {
                            Log.i(TAG, "Second pass DRM callback");
                            callbackSecondaryDecrypted();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Forwards a loaded report and plays the url only when a player already exists and
                // play is not requested; events with a null url or no progress are ignored.
                public void decryptionProgress(int position, String mp3Url, float percentDecrypted, int drmPass) throws RemoteException {
                    if (drmPass == DEFAULT_DRM_PASS) {
                        try {
                            if ((mp3Url != null) && (0 < percentDecrypted)) {
                                setLoaded(percentDecrypted);
                                callbackLoaded((int) getLoaded());
                                if (exoPlayer != null) {
                                    if (!isPlaying()) {
                                        playUrl(mp3Url);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Clears the loaded state and tells callbacks, for first-pass cancellations only.
                public void decryptionCancelled(int drmPass) throws RemoteException {
                    if (drmPass == DEFAULT_DRM_PASS) {
                        try {
                            setLoaded(0.00f);
                            callbackDecryptionCancelled();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            try {
                iDecryptionService.registerCallback(iDecryptionCallback);
                if (!Utils.isNull(decryptUrl1)) {
                    callbackDecrypting(getCurrentTrack());
                    iDecryptionService.decrypt(decryptPosition, decryptUrl1, decryptUrl2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected IEncryptionService iEncryptionService;

    /**
     * Bound in onCreate; on connect it registers the encryption callback and sends any pending
     * url, and onDestroy unbinds it and nulls the field.
     */
    protected ServiceConnection encryptionServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            iEncryptionService = IEncryptionService.Stub.asInterface(service);
            initEncryptionCallback();
        }

        public void onServiceDisconnected(ComponentName className) {
            iEncryptionService = null;
        }
    };

    protected IEncryptionCallback iEncryptionCallback = null;
    private String decryptUrl1 = null;
    private String decryptUrl2 = null;
    /**
     * Pending url for the encryption service, sent once its callback is registered and then
     * cleared so it is sent only once.
     */
    private String encryptUrl = null;

    /**
     * Reports each encrypted track as a cached file path built from the sync location, the track
     * id taken from the url and the .aac extension, e.g. id 42 gives a name ending in 42.aac.
     */
    private void initEncryptionCallback() {
        if (iEncryptionService != null) {
            iEncryptionCallback = new IEncryptionCallback.Stub() {
                @Override
                public void trackEncrypted(String mp3Url) throws RemoteException {
                    String file = CacheUtils.getCachedSyncLocation(AudioPlayerService.this) + CacheUtils.getTrackIdFromUrl(mp3Url) + ".aac";
                    callbackSmartCached(file);
                }

                @Override
                public void encryptionCancelled() throws RemoteException {

                }
            };
            try {
                iEncryptionService.registerCallback(iEncryptionCallback);
                if (!Utils.isNull(encryptUrl)) {
                    iEncryptionService.encrypt(encryptUrl);
                    encryptUrl = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * mainHandler must exist before any timer or prebuffer uses it, and audio focus decides
     * whether audioManager is set. The stream server is replaced if one exists, then started; its
     * listener forwards encrypt requests and handles stream errors. The two helper services are
     * bound, the headset receiver registered, and the location client built and connected.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        registerForScreenEvents();
        requestAudioFocus();
        mainHandler = new Handler(getMainLooper());
        if (streamServer != null) {
            streamServer.stop();
            streamServer = null;
        }
        streamServer = new StreamServer(new StreamBufferListener() {
            @Override
            public Context getContext() {
                return AudioPlayerService.this;
            }

            // Encrypt requests arriving before the encryption service connects are dropped.
            @Override
            public void encrypt(String url) {
                if (iEncryptionService != null) {
                    try {
                        iEncryptionService.encrypt(url);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void streamError() {
                // We had a streaming error. Stop the player and play the next track
                Log.e(TAG, "StreamServer streaming error");
                stopPlayback();
                // With streaming network the next track starts through playNext(true); without it
                // the error is reported, and callbackPlaybackError itself calls playNext(true)
                // after notifying.
                if (NetworkConnectivity.getInstance(AudioPlayerService.this).canStream()) {
                    playNext(true);
                } else {
                    try {
                        callbackPlaybackError(getCurrentTrack());
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
        try {
            streamServer.start(-1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // BIND_AUTO_CREATE creates the helper services if needed; their interfaces become usable
        // only in onServiceConnected, so calls made earlier see null.
        bindService(new Intent(this, DecryptionService.class), decryptionServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, EncryptionService.class), encryptionServiceConnection, Context.BIND_AUTO_CREATE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        IntentFilter filter2 = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current headset
        // state at once to headsetReceiver.
        registerReceiver(headsetReceiver, filter2);

        setReloaded(false);

        /* Get location */
        createLocationRequest();

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // connect is asynchronous; the result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();

    }

    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix from the last known location or from updates; getLatLong falls back to 0, 0 while
     * it is null.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;

    // Interval is in milliseconds
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 120000;

    // The fastest interval should be for faster location
    private static final long FASTEST_IN_MILLISECONDS = 30000;

    /**
     * Without ACCESS_FINE_LOCATION nothing is requested and play logs carry 0, 0. Periodic
     * updates, at balanced power accuracy every 120000 ms and at most every 30000 ms, are
     * requested only when no last location is available.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                       Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);

                    if (mLastLocation == null) {
                        startLocationUpdates();
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        this.mLastLocation = location;
    }

    protected void startLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                int permissionCheck = ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(
                            mGoogleApiClient, mLocationRequest, this);
                }
            }
        }
    }

    protected void stopLocationUpdates() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
            }
        }
    }

    protected LocationRequest createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        return mLocationRequest;
    }

    /**
     * Returns latitude then longitude, or 0 and 0 when no fix exists yet, in which case it also
     * asks for updates so later calls may have one; the Start, Progress and End play logs all use
     * it.
     */
    public double[] getLatLong() {
        if (mLastLocation == null) {
            startLocationUpdates();
        }

        return mLastLocation != null ? new double[] { mLastLocation.getLatitude(), mLastLocation.getLongitude() } : new double[] {0, 0};
    }

    /**
     * State 0 means unplugged and pauses playback if requested; 1 means plugged and only logs, so
     * plugging back in does not resume playback.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if (exoPlayer != null) {
                            if (isPlaying()) {
                                Log.d(TAG, "Headset is unplugged");
                                pausePlayback();
                            }
                        }
                        break;
                    case 1:
                        Log.d(TAG, "Headset is plugged");
                        break;
                    default:
                        Log.d(TAG, "I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Listens for screen on and off; ScreenReceiver turns each into a start command carrying
     * screen_state.
     */
    private void registerForScreenEvents() {
        try {
            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests lasting focus for the music stream once; if refused, audioManager stays null, which
     * also skips attaching the Bluetooth remote control.
     */
    private void requestAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i(TAG, "AudioManager focus not available");
                audioManager = null;
            } else {
                try {
                    BluetoothAudioUtils.attachRemoteControl(getApplicationContext() , audioManager);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs the full teardown when the app's task is removed, instead of waiting for the system to
     * destroy the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        onDestroy();
    }

    /**
     * Tears down in order: widget told to stop, foreground dropped, stream server stopped, Wi-Fi
     * lock, both players and timers released, helper services unbound, focus abandoned, receivers
     * removed, callbacks told, location stopped, wake lock dropped.
     */
    @Override
    public void onDestroy() {
        running = false;
        if (widgetCallback != null) {
            widgetCallback.stop(this, getApplicationContext());
        }
        stopForeground(true);
        streamServer.stop();
        releaseWifi();
        resetMediaPlayer();
        resetNextMediaPlayer();
        audioTimerStop();
        bufferTimerStop();
        if (encryptionServiceConnection != null) {
            unbindService(encryptionServiceConnection);
            // Nulled so a second pass through onDestroy skips unbinding, since unbinding a
            // connection that is no longer bound throws IllegalArgumentException.
            encryptionServiceConnection = null;
        }
        if (decryptionServiceConnection != null) {
            unbindService(decryptionServiceConnection);
            decryptionServiceConnection = null;
        }
        if (audioManager != null) {
            BluetoothAudioUtils.detachRemoteControl(audioManager);
            audioManager.abandonAudioFocus(this);
        }
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs so teardown continues.
            unregisterReceiver(screenReceiver);
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
            // Do nothing.
        }
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                try {
                    callback.audioServiceDestroyed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /* Remove location request*/
        stopLocationUpdates();
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        // The wake lock taken in onStartCommand is released here, if a start command while
        // playing left it held.
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Refreshes only the widget layout through updateUI, without sending new track data.
        callbackWidgetUpdateUI();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Pauses on transient and permanent loss when play is requested; ducking and regaining focus
     * only log, so playback does not resume by itself.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.i(TAG, "Audiofocus Gained");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.i(TAG, "Audiofocus Lost (Transient Can Duck): lowering repeat");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.i(TAG, "Audiofocus Lost (Transient): pausing playback");
                if (exoPlayer != null) {
                    if (isPlaying()) {
                        pausePlayback();
                    }
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.i(TAG, "Audiofocus Lost: pausing playback");
                if (exoPlayer != null) {
                    if (isPlaying()) {
                        pausePlayback();
                    }
                }
                break;
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    /**
     * Listens to the main player only. The first READY after each prepare runs audioPrepared;
     * ENDED completes the track and detaches this listener, so createMediaPlayer adds it again on
     * the next prepare.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (!hasPreparedAudio) {
            switch (playbackState) {
                case ExoPlayer.STATE_READY: {
                    hasPreparedAudio = true;
                    audioPrepared(false);

                    break;
                }
            }

        }
        if (playbackState == ExoPlayer.STATE_ENDED) {
            playbackComplete();
            exoPlayer.removeListener(this);
        }
    }

    /**
     * Logs the cause message when available and then hands over to playbackError, which reports
     * the error to callbacks.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        try {
            if (error != null)
            {
                Log.e(TAG, "onPlayerError - " + error.getCause().getMessage());
            }
            else
            {
                Log.e(TAG, "onPlayerError");
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        playbackError();
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing.
    }

    /**
     * Stops playback and moves the index forward before telling callbacks, so the next play
     * attempt starts from the following track; each callback gets playbackCancelled and then
     * noNetwork.
     */
    private void callbackNoNetwork() throws RemoteException {

        stopPlayback();
        incrementCurrentTrack();
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.playbackCancelled();
                callback.noNetwork();
            }
        }
    }

    private void callbackDecrypting(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.decrypting(position);
            }
        }
    }

    private void callbackDecrypted(int position, String decrypted) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.decrypted(position, decrypted);
            }
        }
    }

    private void callbackSecondaryDecrypted() throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.decryptedSecondary();
            }
        }
    }

    private void callbackDecryptionError(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.decryptionError(position);
            }
        }
    }

    private void callbackDecryptionCancelled() throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.decryptionCancelled();
            }
        }
    }

    private void callbackPlaybackError(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.playbackError(position);
            }
        }
        // Reporting a playback error also advances to the next track and starts it. Callers such
        // as playbackError therefore do not advance again after their own callback.
        playNext(true);
        callbackWidgetUpdate();
    }

    private void callbackPlaybackCancelled() throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.playbackCancelled();
            }
        }
        callbackWidgetUpdate();
    }

    /**
     * Tells callbacks the tracks left counting the current one: 10 tracks at index 3 give 7. It
     * then posts a Start log with location, which needs a current station, tops up the track list
     * near its end and refreshes the widget.
     */
    private void callbackStarted(int position, boolean streaming) throws RemoteException {

        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.started(position, PlayerCache.getCurrentTracks(this).size() - position, streaming);
            }
        }

        StationTracksModel model = PlayerCache.getCurrentTrack(this);
        if (model != null) {
            double[] latLng = getLatLong();
            LogModel log = new LogModel(model.getTrackId(), "Start", 0, "Station", PlayerCache.getCurrentStation(this).getStationId(), latLng[0], latLng[1]);
            ServicesAPI.getInstance().postLogPlay(getApplicationContext(), log, new Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, retrofit2.Response<ValueBooleanModel> response) {

                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {

                }
            });
        }

        getMoreRadioTracks(GlobalCache.trackhash);
        callbackWidgetUpdate();
    }

    /**
     * A local broadcast reaches only receivers in this process that listen for
     * REFRESH_RECENTLY_PLAYED.
     */
    private void updateRecentlyPlayedStation() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent("REFRESH_RECENTLY_PLAYED");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips zero and negative percents and a missing list; the second value is the tracks left
     * including the current one, e.g. 8 tracks at index 5 give 3.
     */
    private void callbackLoaded(int percent) throws RemoteException {
        if ((PlayerCache.getCurrentTracks(this) != null) && (0 < percent)) {
            for (IAudioPlayerCallback callback : getCallbacks()) {
                if (callback != null) {
                    callback.loaded(percent, PlayerCache.getCurrentTracks(this).size() - getCurrentTrack());
                }
            }
        }
    }

    /**
     * Last second sent to callbacks, so ticks that land on the same whole second are reported
     * once.
     */
    private int previousSeconds = 0;
    /**
     * The dedupe means the Progress log at 10 and 30 seconds is posted once each as the track
     * passes them; any reply to the 10-second log on index 0 also refreshes recently played
     * stations.
     */
    private void callbackProgress(int seconds) throws RemoteException {
        if (seconds != previousSeconds) {
            previousSeconds = seconds;
            for (IAudioPlayerCallback callback : getCallbacks()) {
                if (callback != null) {
                    callback.progress(PlayerCache.getCurrentIndex(this), seconds);
                }
            }
            // Log play progress at 10 & 30 seconds
            if (seconds == 10 || seconds == 30) {
                double[] latLng = getLatLong();
                LogModel log = new LogModel(PlayerCache.getCurrentTrack(this).getTrackId(), "Progress", seconds, "Station", PlayerCache.getCurrentStation(this).getStationId(), latLng[0], latLng[1]);
                ServicesAPI.getInstance().postLogPlay(getApplicationContext(), log, new Callback<ValueBooleanModel>() {
                    @Override
                    public void onResponse(Call<ValueBooleanModel> call, retrofit2.Response<ValueBooleanModel> response) {
                        if (seconds == 10 && getCurrentTrack() == 0) {
                            updateRecentlyPlayedStation();
                        }
                    }

                    @Override
                    public void onFailure(Call<ValueBooleanModel> call, Throwable t) {

                    }
                });
            }
        }
    }

    private void callbackTrackSet(int position) throws RemoteException {
        PlayerCache.setCurrentIndex(position, this);
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.trackSet(position);
            }
        }
    }

    /**
     * Reads elapsed seconds through AudioDelegate's service proxy, or -1 if that call fails; the
     * End log is posted only while AudioDelegate has a service, while callbacks and the widget are
     * told in either case.
     */
    private void callbackTrackComplete() throws RemoteException {
        int elapsed = -1;
        if (AudioDelegate.getAudioPlayerService() != null){
            try {
                elapsed = AudioDelegate.getAudioPlayerService().elapsedTime();
            } catch (Exception e){
                e.printStackTrace();
            }
            double[] latLng = getLatLong();
            LogModel log = new LogModel(PlayerCache.getCurrentTrack(this).getTrackId(), "End", elapsed, "Station", PlayerCache.getCurrentStation(this).getStationId(), latLng[0], latLng[1]);
            ServicesAPI.getInstance().postLogPlay(getApplicationContext(), log, new Callback<ValueBooleanModel>() {
                @Override
                public void onResponse(Call<ValueBooleanModel> call, retrofit2.Response<ValueBooleanModel> response) {

                }

                @Override
                public void onFailure(Call<ValueBooleanModel> call, Throwable t) {

                }
            });

        }

        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.trackComplete();
            }
        }
        callbackWidgetUpdate();
    }

    private void callbackTrackPaused(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.trackPaused(position);
            }
        }
        callbackWidgetUpdate();
    }

    private void callbackTrackResumed(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.trackResumed(position);
            }
        }
        callbackWidgetUpdate();
    }

    private void callbackSmartCached(String file) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.smartCached(file);
            }
        }
    }

    /**
     * After notifying, it calls playNext(true), so an unavailable report also moves to and starts
     * the next track when the network allows.
     */
    private void callbackTrackUnavailable(int position) throws RemoteException {
        for (IAudioPlayerCallback callback : getCallbacks()) {
            if (callback != null) {
                callback.trackUnavailable(position);
            }
        }
        playNext(true);
    }

    /**
     * update is followed by updateUI, so data and layout both refresh; neither runs without a
     * widget hook.
     */
    private void callbackWidgetUpdate() {
        if (widgetCallback != null) {
            widgetCallback.update(this, getApplicationContext());
            callbackWidgetUpdateUI();
        }
    }

    private void callbackWidgetUpdateUI() {
        if (widgetCallback != null) {
            widgetCallback.updateUI(this, getApplicationContext());
        }
    }

    /**
     * Also reached through super.onStartCommand, whose default implementation calls onStart. The
     * intent's action goes to the widget hook, and a screen_state of true sends it a second start
     * with no action.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            if (widgetCallback != null) {
                widgetCallback.start(this, intent.getAction(), getApplicationContext());
            }
            boolean screenOff = intent.getBooleanExtra("screen_state", false);
            if (screenOff && widgetCallback != null) {
                widgetCallback.start(this, null, getApplicationContext());
            }
        }
    }

    /**
     * STOP_PLAYBACK stops playback only while play is requested; the super call both runs onStart
     * and supplies the default return value.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean stopPlaying = intent.getBooleanExtra("STOP_PLAYBACK", false);
            if (stopPlaying && isPlaying()) {
                stopPlayback();
            }
            // A start command while playing keeps a partial wake lock held, so the CPU keeps
            // playing audio while the screen is off; one while paused or stopped lets it go.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getApplicationContext().getString(R.string.app_name));
            }
            boolean playing = hasStarted() && isPlaying();
            if (playing && !wakeLock.isHeld()) {
                wakeLock.acquire();
            } else if (!playing && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Registered by registerForScreenEvents; it remembers the last screen state and sends it back
     * to the service as a start command, so screen events reach onStartCommand and onStart.
     */
    public class ScreenReceiver extends BroadcastReceiver {

        private boolean screenOff;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOff = true;
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                screenOff = false;
            }
            Intent intentCallback = new Intent(context, AudioPlayerService.class);
            intentCallback.putExtra("screen_state", screenOff);
            context.startService(intentCallback);
        }
    }
}
