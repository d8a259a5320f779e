/*
 * Downloads audio from a URL and tees each chunk into both the player pipe and a cache file. The
 * cache file is named after the track id with ".aac". When the task finishes successfully and more
 * than one download buffer of bytes reached the pipe, onPostExecute hands the file path to the
 * buffer listener for encryption; otherwise cleanup deletes the partial file. On cancellation,
 * streams are closed and the file is deleted before the base class notifies the stream listener.
 */
package com.galraro.android.streamserver;

import android.annotation.SuppressLint;
import android.os.Build;

import com.galraro.android.streamserver.StreamProviderFactory.ProviderType;
import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provides audio from a remote media source.. buffers incoming stream to the local file system for on demand re-streaming.
 */
public class RemoteStreamProvider extends StreamProvider {
	/**
	 * Cache path of the file being written; set to null when the file must not be handed on.
	 */
	private String currentDownload = null;
	private static final int DOWNLOAD_BUFFER_SIZE = (1024 * 512);
	private static final int PIPE_BUFFER_SIZE = (1024 * 1024);
	private InputStream inputStream = null;
	private FileOutputStream outputStream = null;
	private String trackId;
	private File outputFile = null;

	public RemoteStreamProvider(String uri, String trackId) {
		super(uri);
		this.trackId = trackId;
	}

	@SuppressLint("DefaultLocale")
	protected int getPipeBufferSize() {
		// On API 16 or lower, or on models whose name starts with that prefix, the pipe gets a 1
		// MB buffer. Otherwise 0 is passed to setOutputPipeStream, and its meaning is left to the
		// listener.
		if(Build.VERSION.SDK_INT <= 16 || (SystemInformation.getModel().toUpperCase()).startsWith("SM-G9001")) {
			return PIPE_BUFFER_SIZE;
		}

		return 0;
	}

	protected int getDownloadBufferSize() {
		return DOWNLOAD_BUFFER_SIZE;
	}

	protected void generateStream() throws Exception {
		if(!isCancelled()) {
			downloadAudio();
		}
	}

	@Override
	protected void onCancelled() {
		// Streams close before the file is deleted so no open handle remains; super then logs,
		// sets bytesWritten to -1 and tells the listener.
		closeStreams();
		cleanup();

		super.onCancelled();
	}

	@Override
	protected void onCancelled(Void result) {
		closeStreams();
		cleanup();

		super.onCancelled(result);
	}

	@Override
	protected void closeStreams() {
		if(outputStream != null) {
			try {
				// Flushing before close writes any buffered bytes to the cache file.
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		super.closeStreams();
	}

	private void downloadAudio() throws Exception {
		try {
			if (url != null) {
				URL audioUrl = new URL(url);
				int bytesRead = 0;

				int downloadBufferSize = getDownloadBufferSize();

				System.gc();

				// Reads are buffered at the 512 KB download buffer size, and each loop read asks
				// for up to that many bytes.
				inputStream = new BufferedInputStream(audioUrl.openStream(), downloadBufferSize);

				if(inputStream != null) {
					// getName keeps only the last path segment of trackId, so "a/b/123" becomes
					// "123.aac" inside the cache directory.
					currentDownload = CacheUtils.getCacheLocation(listener.getContext()) + new File(trackId).getName() + ".aac";
					outputFile = new File(currentDownload);
					outputStream = new FileOutputStream(outputFile);

					byte[] bytes = new byte[downloadBufferSize];
					while(!isCancelled() && (bytesRead = inputStream.read(bytes, 0, bytes.length)) > 0) {
						// A failed pipe write (the player closed the stream) stops the download and
						// deletes the partial file, so it is not passed on for encryption.
						try {
							//Output to the pipe
							writeOutputToPipe(bytes, bytesRead);
						}catch(Exception ex) {
							ex.printStackTrace();
							cleanup();
							currentDownload = null;
							break;
						}

						// A chunk reaches the file only after it has reached the pipe, and never
						// once the task is cancelled.
						if(outputStream != null && !isCancelled()) {
							outputStream.write(bytes, 0, bytesRead); //outputStream = FileOutputStream
						}

						if(bytesRead < 1) {
							break;
						}

						//Short pause between reads
						synchronized (this) {
							try {
								// Waits about 13 ms between reads; an interrupt ends the download
								// with whatever has been written so far.
								this.wait(13);
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}

					System.gc();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			// Deletes the partial file, then rethrows so doInBackground reports failure.
			cleanup();

			throw ex;
		} finally {
			closeStreams();
		}
	}

	@Override
	public void cleanup() {
		// Prefers the File object. If it is gone or missing, it falls back to the stored path, and
		// either way leaves outputFile null.
		if(outputFile != null && outputFile.exists()) {
			outputFile.delete();
		}else if(!Utils.isNull(currentDownload)) {
			try {
				File downloadFile = new File(currentDownload);

				if(downloadFile != null && downloadFile.exists()) {
					downloadFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			currentDownload = null;
		}

		outputFile = null;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// The size test uses bytes written to the pipe. For example, with a 512 KB buffer, a 400
		// KB download is deleted rather than encrypted.
		if(result && !isCancelled() && !Utils.isNull(currentDownload) && getBytesWritten() > getDownloadBufferSize()) {
			bufferListener.encrypt(currentDownload);
		}else {
			cleanup();
		}
	}
	

	@Override
	public ProviderType getProviderType() {
		return ProviderType.PROVIDER_REMOTE;
	}
}
