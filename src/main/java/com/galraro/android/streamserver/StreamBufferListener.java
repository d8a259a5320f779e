package com.galraro.android.streamserver;

import android.content.Context;

/**
 * Basic stream buffer listener for when buffer data is encrypted
 * 
 */
public interface StreamBufferListener {
	/**
	 * Called with the path of a finished plain download.
	 */
	void encrypt(String inputFilename);
	void streamError();
	Context getContext();
}
