/*
 * Declares the events an audio playback component reports to a listener: track selection,
 * decryption, loading and start, pause and resume, progress, errors and cancellations, caching,
 * track-count changes, service connection and teardown, network loss, and ad completion; each
 * event is a separate method carrying track ids, durations, URLs or error codes.
 */
package com.galraro.android.interfaces;

public interface AudioCallbackListener
{
    void trackSet(int track);

    void playlistComplete();

    void trackComplete();

    void decrypting(int trackId);

    void decrypted(int trackId, String url);

    void decryptedSecondary();

    void decryptionError(int errorCode);

    void decryptionCancelled();

    void loaded(int trackID, int duration);

    void started(int trackID, int duration, boolean isAd);

    void trackPaused(int trackID);

    void trackResumed(int trackID);

    void restart();

    void progress(int progress, int duration);

    void playbackError(int errorCode);

    void playbackCancelled();

    void trackUnavailable(int trackID);

    void smartCached(String cachedUrl);

    void tracksChanged(int numTracks);

    void audioServiceConnected();

    void noNetwork();

    void audioServiceDestroyed();

    /**
     * Each of these four finished callbacks passes whether the item was skipped.
     */
    void onAudioAdFinished(boolean isSkipped);
    void onAudioStakkarFinished(boolean isSkipped);

    void onVideoStakkarFinished(boolean isSkipped);

    void onVideoAdFinished(boolean isSkipped);
}
