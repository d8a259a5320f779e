/*
 * Base background task for stream providers. doInBackground runs the subclass's generateStream and
 * returns whether it finished without throwing; onPostExecute then reports completion or error to
 * the listener. Subclasses push bytes through writeOutputToPipe, which asks the listener for a
 * pipe sized by getPipeBufferSize when none exists, writes, counts the bytes, and reports progress
 * against contentLength. Every callback path calls the listener without a null check, so it must
 * be set before the task runs. A bytesWritten of -1 marks a failed or cancelled stream.
 */
package com.galraro.android.streamserver;

import android.util.Log;

import com.galraro.android.streamserver.StreamProviderFactory.ProviderType;

import java.io.OutputStream;

/**
 * Base StreamProvider class 
 */
public abstract class StreamProvider extends StreamTask {
	private static final String TAG = "StreamProvider";
	protected String url;

	protected long bytesWritten = 0;
	protected long contentLength = 0;

	protected StreamBufferListener bufferListener;
	protected StreamListener listener;


	public StreamProvider(String url) {
		this.url = url;
	}

	public void setBufferListener(StreamBufferListener bufferListener) {
		this.bufferListener = bufferListener;
	}

	public void setListener(StreamListener listener) {
		this.listener = listener;

		// Setting a listener resets the byte counter to 0, so progress starts from zero for that
		// listener.
		setBytesWritten(0);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isSuccessful = false;

		try {
			// Any exception is swallowed here and becomes a false result, which onPostExecute
			// turns into streamError.
			generateStream();

			isSuccessful = true;
		}catch(Exception ex) {
		}

		return Boolean.valueOf(isSuccessful);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result){
			listener.streamComplete();
		} else {
			listener.streamError();
		}

		// The listener is notified before the superclass's own post-execute handling.
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled() {
		Log.i(TAG, "Stream provider cancelled");
		closeStreams();
		// -1 marks the stream as cancelled for anyone reading bytesWritten.
		setBytesWritten(-1);
		listener.streamCancelled();

		super.onCancelled();
	}

	@Override
	protected void onCancelled(Void result) {
		Log.i(TAG, "Stream provider cancelled");
		closeStreams();
		setBytesWritten(-1);
		listener.streamCancelled();

		super.onCancelled(result);
	}

	/**
	 * Synchronized so the two overloads cannot interleave writes or create the pipe twice on the
	 * same provider.
	 */
	protected synchronized void writeOutputToPipe(byte[] bytes) throws Exception {
		OutputStream outputStream = listener.getOutput();
		
		if(outputStream == null) {
			// Creates the pipe on the first write when the listener has none yet.
			outputStream = setOutputStream();
		}

		writeOutput(outputStream, bytes);
	}

	private void writeOutput(OutputStream outputStream, byte[] bytes) throws Exception {
		// Empty or null arrays, a null stream, or a cancelled task skip the write silently and
		// leave the counter unchanged.
		if(outputStream != null && bytes != null && (bytes.length > 0 & !isCancelled())) {
			outputStream.write(bytes);

			incrementBytesWritten(bytes.length);
			
			if(getContentLength() > 0) {
				// For example, 250000 of 1000000 bytes reports 0.25. Counts past the length are
				// clamped to 1, and an unknown length of 0 reports nothing.
				float percentageWritten = ((float) getBytesWritten()) / ((float) getContentLength());

				listener.setLoaded(Math.min(percentageWritten, 1f));
			}
		}
	}

	protected synchronized void writeOutputToPipe(byte[] bytes, int length) throws Exception {
		OutputStream outputStream = listener.getOutput();
		
		if(outputStream == null) {
			outputStream = setOutputStream();
		}

		writeOutput(outputStream, bytes, length);
	}

	private void writeOutput(OutputStream outputStream, byte[] bytes, int length) throws Exception {
		if(outputStream != null && bytes != null && (bytes.length > 0 & !isCancelled())) {
			// Only the first length bytes are sent and counted; the guard tests the array size,
			// not length.
			outputStream.write(bytes, 0, length);

			incrementBytesWritten(length);

			if(getContentLength() > 0) {
				float percentageWritten = ((float) getBytesWritten()) / ((float) getContentLength());

				listener.setLoaded(Math.min(percentageWritten, 1f));
			}
		}
	}

	protected OutputStream setOutputStream() {
		return listener.setOutputPipeStream(getPipeBufferSize());
	}

	protected void closeStreams() {
		closeOutputStream();
	}

	protected void closeOutputStream() {
		// The listener owns the piped streams, so closing them is delegated to it.
		listener.closePipedStreams();
	}

	protected abstract int getPipeBufferSize();
	protected abstract int getDownloadBufferSize();
	protected abstract void generateStream() throws Exception;
	public abstract ProviderType getProviderType();
	public abstract void cleanup();

	public long getContentLength() {
		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	public long getBytesWritten() {
		return bytesWritten;
	}
	
	public void setBytesWritten(long bytesWritten) {
		this.bytesWritten = bytesWritten;
	}
	
	public void incrementBytesWritten(long byteIncrement) {
		setBytesWritten(getBytesWritten() + byteIncrement);
	}
}
