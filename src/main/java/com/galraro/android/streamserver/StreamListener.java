/*
 * Callbacks a stream provider uses to get or create its output pipe, report load progress capped
 * at 1, and signal completion, cancellation or error.
 */
package com.galraro.android.streamserver;

import android.content.Context;

import java.io.OutputStream;

/**
 * Basic listener interface for the different stream types
 */
public interface StreamListener {
	OutputStream setOutputPipeStream(int bufferSize);
	OutputStream getOutput();
	void flushOutput();
	void closePipedStreams();
	void streamComplete();
	void streamCancelled();
	void streamError();
	void setLoaded(float percentLoaded);
	Context getContext();
}
