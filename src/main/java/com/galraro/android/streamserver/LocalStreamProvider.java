/*
 * Streams an already-decrypted local file into the listener's pipe. generateStream records the
 * file length as content length, allocates one buffer of that size, reads into it, and writes the
 * bytes to the pipe. Streams are closed in a finally block whether or not the write succeeded. A
 * failure sets bytesWritten to -1 and rethrows, so the base task's doInBackground returns false.
 */
package com.galraro.android.streamserver;

import com.galraro.android.streamserver.StreamProviderFactory.ProviderType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Provider that provides audio from a local file
 */
public class LocalStreamProvider extends StreamProvider {
	private static final int DOWNLOAD_BUFFER_SIZE = (1024 * 256);
	private static final int PIPE_BUFFER_SIZE = (1024 * 256);
	private FileInputStream inputStream = null;
	private BufferedInputStream bufferedInput = null;
	private byte[] bytes = null;

	public LocalStreamProvider(String url) {
		super(url);
	}

	@Override
	protected int getPipeBufferSize() {
		return PIPE_BUFFER_SIZE;
	}

	protected int getDownloadBufferSize() {
		return DOWNLOAD_BUFFER_SIZE;
	}

	@Override
	protected void closeStreams() {
		if(bufferedInput != null) {
			try {
				bufferedInput.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(inputStream != null) {
			try {
				inputStream.close();
			} catch (Exception e) {
				//Not really interested in this exception.. This is most likely a stream already closed exception
				e.printStackTrace();
			}
		}

		if(bytes != null) {
			bytes = null;
			System.gc();
		}

		super.closeStreams();
	}

	protected void generateStream() throws Exception {
		File file = new File(url);
		// contentLength is also the denominator for the progress fraction the base class reports.
		contentLength = file.length();
		setContentLength(contentLength);

		if(!isCancelled()) {
			try {
				System.gc();

				bytes = new byte[(int) contentLength];

				inputStream = new FileInputStream(file);
				bufferedInput = new BufferedInputStream(inputStream);

				int bytesRead = 0;

				// Each read can fill the whole buffer; the loop stops on cancellation or when read
				// returns 0 or -1.
				while(!isCancelled() && (bytesRead = (bufferedInput.read(bytes))) > 0) {
					if(!isCancelled()) {
						//Output to the pipe
						writeOutputToPipe(bytes, bytesRead);
					}

					// A read shorter than the file ends the loop after its bytes are sent. After a
					// full read, the next pass reads -1 at end of file and stops; for example, a
					// 1000-byte file gives 1000 and then -1.
					if(bytesRead < contentLength) {
						break;
					}
				}
			}catch(Exception ex) {
				ex.printStackTrace();
				// -1 marks the stream as failed, and rethrowing makes doInBackground report an
				// error.
				setBytesWritten(-1);
				throw ex;
			}finally {
				closeStreams();
			}
		}
	}
	@Override
	public ProviderType getProviderType() {
		return ProviderType.PROVIDER_LOCAL;
	}
	@Override
	public void cleanup() {
	}
}
