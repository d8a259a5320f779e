package com.galraro.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * -----------------------------------------------------------------------------
 * Collection of small file and stream helpers.
 * -----------------------------------------------------------------------------
 */
public class FileUtils {

	private static final int BUFFER_SIZE = 8192;

	public FileUtils() {
	}

	/**
	 * Copies everything left in the input to the output and flushes it. Neither stream is closed,
	 * so the caller closes both. Read and write errors reach the caller.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytesRead;
		// Writes only bytesRead bytes, because the last read usually fills just part of the
		// buffer.
		while ((bytesRead = is.read(buffer)) != -1) {
			os.write(buffer, 0, bytesRead);
		}
		os.flush();
	}

	/**
	 * Sets the file's last-modified time to now, creating an empty file (and its folders) when it
	 * does not exist yet. The cache trimming in CacheUtils keeps the most recently touched files,
	 * so streaming a cached chunk marks it as recently used. Failures are only printed, so a
	 * touch never interrupts the caller.
	 */
	public static void touch(File file) {
		if (file != null) {
			try {
				if (!file.exists()) {
					File parent = file.getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					// Append mode creates the file without truncating it, so a file created
					// between the exists check and here keeps its content.
					new FileOutputStream(file, true).close();
				}
				file.setLastModified(System.currentTimeMillis());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes the bytes to the file at path, appending when append is true and replacing the
	 * content otherwise. The file is created if needed, but not its folders.
	 */
	public static void writeBytesToFile(byte[] bytes, String path, boolean append) throws IOException {
		FileOutputStream outputStream = new FileOutputStream(path, append);
		try {
			outputStream.write(bytes);
			outputStream.flush();
		} finally {
			// Closed in finally so a failed write still releases the file; the write error still
			// reaches the caller.
			outputStream.close();
		}
	}
}
