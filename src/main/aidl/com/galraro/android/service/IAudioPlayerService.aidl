package com.galraro.android.service;

import com.galraro.android.service.IAudioPlayerCallback;

/**
 * The audio player service's binder (AudioPlayerService). Clients bind to it, register a callback
 * and drive playback: the station's tracks, ads and stakkars, the notification icons and volume.
 */
interface IAudioPlayerService {
    void registerCallback(IAudioPlayerCallback callback);

    // Notification icons (drawable resource ids)
    void setNotificationIconResourceTicker(int resource);
    void setNotificationIconResourceId(int resource);
    void setNotificationIconResourcePlay(int resource);
    void setNotificationIconResourcePause(int resource);
    void setNotificationIconResourceSkip(int resource);
    void setNotificationIconResourceClose(int resource);

    // Playback
    void stop();
    boolean started();
    void resume();
    int previous(boolean repeat);
    boolean playing();
    int playTrack(int track);
    int play();
    void pause();
    int next(boolean repeat, boolean fromNotificationBar);
    boolean playNextAfterAds(boolean repeat);
    int loaded();
    int elapsedTime();
    void playUrl();
    int currentTrack();
    int seekTo(int position);

    // Volume (0..1) and repeat mode
    void setVolume(float volume);
    void volumeUp();
    void volumeDown();
    float getVolume();
    void cancelPlayback();
    void setRepeat(int repeat);

    // The current track
    String currentTitle();
    String currentArtist();
    int currentDuration();
    String[] currentImageUrls();
    byte[] currentInlineImageUrls();
    int loadedTrackCount();
    int getRepeat();

    void removeNotifications();
    void playRadio(String trackhash);
    void setCacheCurrentStation();
    void likeTrack();
    void dislikeTrack();
    void widgetUpdate();
    void newStationPlay(String stationid);

    // Ads and stakkars
    void playAudioStakkar(String audioUrl);
    void playVideoStakkar(String videoUrl, int exoPlayerId, boolean mute);
    void playAudioAd(String audioUrl, String impressionURL);
    void playVideoAd(String videoUrl, String impressionURL, int exoPlayerId, boolean mute);
    void onAppPaused();
    void onAppResumed();
    void repeatAudioStakkar();
    void repeatVideoStakkar();
    void stopVideoStakkar();
    void stopAudioStakkar();
}
