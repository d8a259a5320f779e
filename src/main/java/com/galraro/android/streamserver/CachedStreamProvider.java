package com.galraro.android.streamserver;

import com.galraro.android.streamserver.StreamProviderFactory.ProviderType;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.FileUtils;
import com.galraro.android.util.Interment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Provides audio stream from a local cache
 *
 */
public class CachedStreamProvider extends StreamProvider {
	private static final int PIPE_BUFFER_SIZE = (1024 * 256);
	private InputStream inputStream = null;
	private byte[] bytes = null;

	public CachedStreamProvider (String url) {
		super(url);
	}

	protected int getPipeBufferSize() {
		return PIPE_BUFFER_SIZE;
	}

	@Override
	protected int getDownloadBufferSize() {
		return PIPE_BUFFER_SIZE;
	}

	@Override
	protected void closeStreams() {
		if(inputStream != null) {
			try {
				inputStream.close();
				inputStream = null;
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

	/**
	 * Streams a track cached as numbered chunks "<name>.1", "<name>.2" and so on, each exhumed
	 * before it is written to the pipe.
	 */
	protected void generateStream() throws Exception {
		int chunkCount = 0;
		long fileSize = 0;
		String inputFilename;
		File inputChunk;

		File file = new File(url);

		// The extension is stripped, so "/c/track.aac" reads chunks "/c/track.1", "/c/track.2".
		inputFilename = getCanonicalFilename(file, false);
		chunkCount = 1;

		// Total length is the sum of the raw chunk sizes, computed before streaming so progress
		// percentages have a denominator.
		setContentLength(inputFilename);

		try {
			int bytesRead = 0;

			while(!isCancelled()) {
				inputChunk = new File(inputFilename + "." + Integer.toString(chunkCount));
				if(!inputChunk.exists()) { //The chunks must be contiguous.  If the following chunk does not exist, do not continue.
					break;
				}

				fileSize = inputChunk.length();

				if(fileSize == 0) { //If the file size is 0, something happened with this file.  Most likely it's empty because of a failed download
					break;
				}

				if(!isCancelled()) {
					// A whole chunk is held in memory, so one chunk's size bounds memory use; the
					// cast limits a chunk to int range.
					bytes = new byte[(int) fileSize];

					inputStream = new BufferedInputStream(new FileInputStream(inputChunk));
					// A single read is assumed to fill the buffer for the chunk.
					bytesRead = inputStream.read(bytes);
					inputStream.close();
					inputStream = null;

					if(bytes == null || bytesRead == 0) {
						break;
					}

					if(!isCancelled()) {
						byte[] exhumedBytes = null;

						// On failure the exhume is retried once after a GC; if the retry throws,
						// the exception reaches the outer handler.
						try {
							exhumedBytes = Interment.exhume(bytes, ApplicationInterfaceUtils.getIntermentTag());
						}catch(Exception ex) {
							if(!isCancelled()) {
								System.gc();

								exhumedBytes = Interment.exhume(bytes, ApplicationInterfaceUtils.getIntermentTag());
							}
						}

						if(!isCancelled()) {
							writeOutputToPipe(exhumedBytes);
						}

						// Each streamed chunk gets its timestamp touched.
						FileUtils.touch(inputChunk);
					}

					bytes = null;
					System.gc();
				}

				chunkCount++;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			// -1 marks the stream as failed for anyone reading bytesWritten.
			setBytesWritten(-1);
			throw ex;
		}finally {
			closeStreams();
		}
	}

	/**
	 * Stops at the first missing chunk number, matching the streaming loop.
	 */
	private void setContentLength(String inputFilename) {
		int chunkCount = 1;
		long contentLength = 0;
		File inputChunk;

		while(true) {
			inputChunk = new File(inputFilename + "." + Integer.toString(chunkCount));

			if(!inputChunk.exists()) { //The chunks must be contiguous.  If the following chunk does not exist, do not continue.
				break;
			}

			contentLength += inputChunk.length();

			chunkCount++;
		}

		setContentLength(contentLength);
	}

	/**
	 * Only the last dot is removed, so "a.b.aac" becomes "a.b".
	 */
	private static String getCanonicalFilename(File file, boolean stripDir) {
		String filename = "";

		filename = file.getAbsolutePath();

		if(stripDir) {
			int pos = filename.lastIndexOf(File.separator);

			filename = filename.substring(pos + 1);
		}

		int pos = filename.lastIndexOf('.');

		if(pos > -1) {
			filename = filename.substring(0, pos);
		}

		return filename;
	}

	@Override
	public ProviderType getProviderType() {
		return ProviderType.PROVIDER_CACHE;
	}
	@Override
	public void cleanup() {
	}
}
