package com.galraro.android.service;

/**
 * What the audio player service reports to its bound clients (AudioDelegate forwards each call
 * to the registered AudioCallbackListener).
 */
interface IAudioPlayerCallback {
    void trackComplete();
    void progress(int currentTrack, int seconds);
    void playlistComplete();
    void loaded(int percent, int secondsRemaining);
    void trackPaused(int cursor);
    void trackResumed(int cursor);
    void started(int cursor, int secondsRemaining, boolean fixedDuration);
    void decrypting(int cursor);
    void decrypted(int cursor, String path);
    void decryptedSecondary();
    void decryptionError(int cursor);
    void playbackError(int cursor);
    void decryptionCancelled();
    void playbackCancelled();
    void restart();
    void tracksChanged(int size);
    void smartCached(String file);
    void trackUnavailable(int cursor);
    void audioServiceDestroyed();
    void trackSet(int cursor);
    void noNetwork();
    void onAudioStakkarFinished(boolean error);
    void onVideoStakkarFinished(boolean error);
    void onAudioAdFinished(boolean error);
    void onVideoAdFinished(boolean error);
}
