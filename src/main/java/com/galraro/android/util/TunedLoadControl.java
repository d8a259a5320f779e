package com.galraro.android.util;

import com.google.android.exoplayer2.LoadControl;

/*
 * -----------------------------------------------------------------------------
 * The buffering of the radio's audio players. Their media comes from the
 * app's own stream server on this device, which sends a track as fast as it
 * arrives or is read from the cache, so a second of audio is enough to start
 * (three after a stall), and a whole minute is kept loaded ahead so that a
 * short network stall is not heard.
 * -----------------------------------------------------------------------------
 */
public class TunedLoadControl implements LoadControl {

	/**
	 * Microseconds: 1 s must be buffered before playback first starts.
	 */
	private static final long BUFFER_FOR_PLAYBACK_US = 1000000;
	/**
	 * 3 s must be buffered before playback resumes after a stall.
	 */
	private static final long BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US = 3000000;
	/**
	 * 60 s: loading pauses at this much buffered audio and resumes below it.
	 */
	private static final long MAX_BUFFER_US = 60000000;

	public TunedLoadControl() {
	}

	@Override
	public boolean shouldStartPlayback(long bufferedDurationUs, boolean rebuffering) {
		// Uses >=, so exactly 1,000,000 µs buffered already starts playback.
		return bufferedDurationUs >= (rebuffering ? BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_US : BUFFER_FOR_PLAYBACK_US);
	}

	@Override
	public boolean shouldContinueLoading(long bufferedDurationUs) {
		return bufferedDurationUs < MAX_BUFFER_US;
	}
}
