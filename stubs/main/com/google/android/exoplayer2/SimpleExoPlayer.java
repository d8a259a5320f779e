/*
 * Stand-in for ExoPlayer r2.0's SimpleExoPlayer, the media player of the library that
 * AudioPlayerService is written against; no registry serves that library. Like a device's player
 * it is not rebuilt here: it keeps the player's state machine and loads the media for real, but
 * makes no sound and shows no picture.
 *
 * What it does: prepare() starts a loading thread that reads the media source from its URI (so the
 * app's local stream server, its providers and caches do their work) and counts the media time of
 * the frames it reads. The player buffers (STATE_BUFFERING) until its LoadControl lets it start
 * (STATE_READY); while "play when ready" is set the position advances on the real clock, never past
 * what is loaded, and when the whole media is loaded and the position reaches its end the player
 * is STATE_ENDED. Loading waits while the LoadControl has enough ahead of the position. A failed
 * read, or media with no frames the player knows, is an error (onPlayerError, then STATE_IDLE).
 * Listeners are told on the application's main thread.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player with a video and an audio renderer.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** How often the loading thread looks at the clock once the media is loaded. */
    private static final long CLOCK_MS = 100;

    /**
     * Listeners here always hear on the main thread. The library's player uses the creating
     * thread's looper when that thread has one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
    private final LoadControl loadControl;

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean rebuffering;
    private boolean loading;
    /** Counts prepare, stop and release: a loading thread works only while its number is current. */
    private int generation;

    private boolean loadingComplete;
    /** The media time loaded so far, in microseconds. */
    private long bufferedUs;
    private long durationUs = C.TIME_UNSET;
    private long bytesLoaded;
    private long contentLength = C.LENGTH_UNSET;

    /** The position at clockNanos, in microseconds. */
    private long positionUs;
    private long clockNanos = System.nanoTime();

    /**
     * The context and track selector go unused. The library's player builds its renderers and
     * picks tracks with them.
     */
    SimpleExoPlayer(Context context, TrackSelector<?> trackSelector, LoadControl loadControl) {
        this.loadControl = loadControl;
    }

    /**
     * Fixed at two. The library's SimpleExoPlayer also has text and metadata renderers.
     */
    public int getRendererCount() {
        return 2;
    }

    public int getRendererType(int index) {
        return index == 0 ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_AUDIO;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void prepare(final MediaSource mediaSource) {
        final int loadGeneration = ++generation;
        positionUs = 0;
        clockNanos = System.nanoTime();
        loadingComplete = false;
        rebuffering = false;
        bufferedUs = 0;
        durationUs = C.TIME_UNSET;
        bytesLoaded = 0;
        contentLength = C.LENGTH_UNSET;
        setState(STATE_BUFFERING);
        setLoading(true);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaSource, loadGeneration);
            }
        }, "SimpleExoPlayer loader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            rebase();
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
            notifyAll();
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        long target = Math.max(0, positionMs * 1000);
        if (loadingComplete) {
            target = Math.min(target, durationUs);
        }
        positionUs = target;
        clockNanos = System.nanoTime();
        // A seek here never passes through STATE_BUFFERING, while the library's player buffers
        // after a seek.
        if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        final int seekGeneration = generation;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (seekGeneration == currentGeneration()) {
                    for (EventListener listener : listeners) {
                        listener.onPositionDiscontinuity();
                    }
                }
            }
        });
        update();
        notifyAll();
    }

    @Override
    public synchronized void stop() {
        generation++;
        setLoading(false);
        setState(STATE_IDLE);
        notifyAll();
    }

    @Override
    public synchronized void release() {
        generation++;
        listeners.clear();
        loading = false;
        state = STATE_IDLE;
        notifyAll();
    }

    @Override
    public synchronized long getDuration() {
        return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
    }

    @Override
    public synchronized long getCurrentPosition() {
        return position() / 1000;
    }

    @Override
    public synchronized int getBufferedPercentage() {
        if (loadingComplete) {
            return 100;
        }
        // This counts bytes read. The library's player divides the buffered position by the
        // duration instead.
        if (contentLength > 0) {
            return (int) Math.min(100, bytesLoaded * 100 / contentLength);
        }
        return 0;
    }

    /**
     * Runs on the loading thread: reads the whole media, then watches the clock for its end, until
     * the player is prepared again, stopped or released.
     */
    private void load(MediaSource mediaSource, final int loadGeneration) {
        try {
            mediaSource.load(new MediaSource.Loader() {
                @Override
                public boolean onLoaded(long loadedUs, long bytes, long length) {
                    synchronized (SimpleExoPlayer.this) {
                        if (loadGeneration != generation) {
                            return false;
                        }
                        bufferedUs = loadedUs;
                        bytesLoaded = bytes;
                        contentLength = length;
                        update();
                        while (loadGeneration == generation && !loadControl.shouldContinueLoading(bufferedUs - position())) {
                            waitForClock();
                            update();
                        }
                        return loadGeneration == generation;
                    }
                }
            });
            synchronized (this) {
                if (loadGeneration != generation) {
                    return;
                }
                loadingComplete = true;
                durationUs = bufferedUs;
                setLoading(false);
                final Timeline timeline = new Timeline(durationUs);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (loadGeneration == currentGeneration()) {
                            for (EventListener listener : listeners) {
                                listener.onTimelineChanged(timeline, null);
                            }
                        }
                    }
                });
                update();
                while (loadGeneration == generation) {
                    waitForClock();
                    update();
                }
            }
        } catch (Exception e) {
            synchronized (this) {
                if (loadGeneration != generation) {
                    return;
                }
                generation++;
                setLoading(false);
                setState(STATE_IDLE);
                final ExoPlaybackException error = new ExoPlaybackException(e);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (EventListener listener : listeners) {
                            listener.onPlayerError(error);
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the state on from what is loaded and where the position is. Called with the lock held.
     */
    private void update() {
        if (state == STATE_BUFFERING) {
            if (loadingComplete || loadControl.shouldStartPlayback(bufferedUs - positionUs, rebuffering)) {
                setState(STATE_READY);
            }
        } else if (state == STATE_READY && playWhenReady && position() >= bufferedUs) {
            if (loadingComplete) {
                setState(STATE_ENDED);
            } else {
                rebuffering = true;
                setState(STATE_BUFFERING);
            }
        }
    }

    /**
     * The position now: it advances on the clock while ready and playing, up to what is loaded.
     */
    private long position() {
        if (state == STATE_READY && playWhenReady) {
            return Math.min(positionUs + (System.nanoTime() - clockNanos) / 1000, bufferedUs);
        }
        return positionUs;
    }

    /** Fixes the position before the state or play-when-ready changes. */
    private void rebase() {
        positionUs = position();
        clockNanos = System.nanoTime();
    }

    private void setState(int newState) {
        if (state != newState) {
            rebase();
            state = newState;
            notifyStateChanged();
        }
    }

    private void setLoading(final boolean isLoading) {
        if (loading != isLoading) {
            loading = isLoading;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onLoadingChanged(isLoading);
                    }
                }
            });
        }
    }

    private void notifyStateChanged() {
        final boolean notifiedPlayWhenReady = playWhenReady;
        final int notifiedState = state;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(notifiedPlayWhenReady, notifiedState);
                }
            }
        });
    }

    private synchronized int currentGeneration() {
        return generation;
    }

    private void waitForClock() {
        try {
            wait(CLOCK_MS);
        } catch (InterruptedException e) {
            // Nothing interrupts the loading thread but the end of the process.
        }
    }
}
