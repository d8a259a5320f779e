package com.galraro.android.util;

import android.content.Context;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;
import com.galraro.android.model.StationTracksModel;
import com.galraro.android.service.IDecryptionCallback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * -----------------------------------------------------------------------------
 * Locations and housekeeping of the audio cache.
 *
 * Two folders are used, both named after ApplicationInterfaceUtils.getStreamsPath():
 * - the stream cache, "<preferred cache dir>/.streams/": plain downloads
 *   ("<trackId>.aac", written by RemoteStreamProvider), decrypted copies and
 *   widget images;
 * - the sync cache, "<preferred sync dir>/.streams/synced/": tracks kept for
 *   replay, stored as numbered chunks "track<trackId>.1", "track<trackId>.2", ...
 *   each obfuscated with Interment.
 * A cached track is referred to by "<sync location>" + trackId + ".aac"; that
 * file never exists itself, CachedStreamProvider and readFileChunks strip the
 * extension and read the numbered chunks.
 * -----------------------------------------------------------------------------
 */
public class CacheUtils {

	private static final String DEFAULT_STREAMS_PATH		= ".streams";
	private static final String SYNC_FOLDER					= "synced";
	/**
	 * getCachedSyncLocation returns this name inside the sync folder, and callers append the track
	 * id to its path, so chunk files are named "track<trackId>.<n>".
	 */
	private static final String SYNC_FILE_PREFIX			= "track";
	private static final String AUDIO_EXTENSION				= ".aac";
	/**
	 * Upper limit of the two cache folders together: 256 MiB.
	 */
	private static final long MAX_CACHE_SIZE				= 256L * 1024 * 1024;

	public CacheUtils() {
	}

	/**
	 * Path of the stream cache folder, ending with a separator so a file name can be appended.
	 * The folder is created if missing.
	 */
	public static String getCacheLocation(Context context) {
		File base = PreferenceUtils.getPreferredCacheLocation(context);
		if (base == null) {
			// External storage is unavailable; use the internal cache.
			base = context.getCacheDir();
		}
		File cacheDir = new File(base, getStreamsPath());
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		String path = cacheDir.getAbsolutePath();
		// Callers append file names directly to this path.
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		return path;
	}

	/**
	 * Name prefix of the cached chunks, "<preferred sync dir>/.streams/synced/track"; callers
	 * append the track id to it. The sync folder is created if missing.
	 */
	public static File getCachedSyncLocation(Context context) {
		File syncDir = getSyncFolder(context);
		if (!syncDir.exists()) {
			syncDir.mkdirs();
		}
		return new File(syncDir, SYNC_FILE_PREFIX);
	}

	/**
	 * Track id from a stream server URL ("...&track_id=123&...") or from a cache file path, where
	 * it is the trailing digits of the name without extension: "/x/.streams/123.aac",
	 * "/x/synced/track123.aac" and "track123.4" all give "123". A name without trailing digits is
	 * returned as it is.
	 */
	public static String getTrackIdFromUrl(String url) {
		if (Utils.isNull(url)) {
			return null;
		}

		// The server URL form is checked first: "...track_id=42&x=1" and "...track_id=42" both
		// give "42".
		int param = url.indexOf("track_id=");
		if (param > -1) {
			String value = url.substring(param + "track_id=".length());
			int end = value.indexOf('&');
			return (end > -1) ? value.substring(0, end) : value;
		}

		String name = url;
		int query = name.indexOf('?');
		if (query > -1) {
			name = name.substring(0, query);
		}
		// When there is no slash, lastIndexOf returns -1, so the whole name is kept.
		name = stripExtension(name.substring(name.lastIndexOf('/') + 1));

		int end = name.length();
		int start = end;
		// The loop walks back over the trailing digits: for "track123", start ends at 5.
		while (start > 0 && Character.isDigit(name.charAt(start - 1))) {
			start--;
		}
		return (start < end) ? name.substring(start) : name;
	}

	public static boolean audioExistsInCache(Context context, String trackId) {
		return !audioFilesInCache(context, trackId).isEmpty();
	}

	/**
	 * Absolute paths of the non-empty plain audio files (".aac") of the track in the stream cache,
	 * most recently written first. Empty when there are none.
	 */
	public static List<String> audioFilesInCache(Context context, String trackId) {
		List<File> found = new ArrayList<File>();
		if (!Utils.isNull(trackId)) {
			File[] files = new File(getCacheLocation(context)).listFiles();
			if (files != null) {
				for (File file : files) {
					// Zero-length files do not count, so audioExistsInCache is false for them.
					if (file.isFile() && file.length() > 0
							&& file.getName().endsWith(AUDIO_EXTENSION)
							&& trackId.equals(getTrackIdFromUrl(file.getName()))) {
						found.add(file);
					}
				}
			}
		}

		Collections.sort(found, new Comparator<File>() {
			@Override
			public int compare(File first, File second) {
				long a = first.lastModified();
				long b = second.lastModified();
				// Newest first. Comparing the values avoids casting a difference of longs to int.
				return (a < b) ? 1 : ((a > b) ? -1 : 0);
			}
		});

		List<String> paths = new ArrayList<String>();
		for (File file : found) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	/**
	 * Rebuilds a cached track as one plain file in the stream cache, named like the input
	 * ("<cache location>" + inputFile.getName(), as DecryptionService expects). The chunks
	 * "<input without extension>.1", ".2", ... are read in order until one is missing, each is
	 * exhumed when decrypt is true, and progress from 0 to 1 is reported to the callback with the
	 * position and file index given. When there are no chunks, an existing plain input file is
	 * copied instead. The image URIs are not needed to rebuild the audio. Returns the output file,
	 * or null on failure (a partial output is deleted).
	 */
	public static File readFileChunks(Context context, File inputFile, int position, String[] imageUris, boolean decrypt, int fileIndex, IDecryptionCallback callback) {
		if (inputFile == null) {
			return null;
		}

		// The output always goes to the stream cache under the input's name:
		// ".../synced/track123.aac" gives "<cache location>track123.aac".
		File outputFile = new File(getCacheLocation(context) + inputFile.getName());
		List<File> chunks = getChunks(stripExtension(inputFile.getAbsolutePath()));

		OutputStream outputStream = null;
		try {
			if (chunks.isEmpty()) {
				if (!inputFile.isFile()) {
					return null;
				}
				// When the input already is the output, nothing is copied and no progress is
				// reported.
				if (inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
					return outputFile;
				}
				InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));
				try {
					outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, false));
					FileUtils.copyStream(inputStream, outputStream);
				} finally {
					inputStream.close();
				}
				reportProgress(callback, position, outputFile, 1.0f, fileIndex);
			} else {
				long totalLength = 0;
				for (File chunk : chunks) {
					totalLength += chunk.length();
				}

				long readLength = 0;
				outputStream = new BufferedOutputStream(new FileOutputStream(outputFile, false));
				for (File chunk : chunks) {
					byte[] bytes = readBytes(chunk);
					if (decrypt) {
						bytes = Interment.exhume(bytes, ApplicationInterfaceUtils.getIntermentTag());
					}
					outputStream.write(bytes);

					// Reading a chunk counts as using it, as streaming it does.
					FileUtils.touch(chunk);

					// Progress is counted in stored bytes. For chunks of 100, 100 and 50 bytes, it
					// reports 0.4, 0.8 and then 1.0.
					readLength += chunk.length();
					// When every chunk is empty, the total is 0, and 1.0 is reported instead of
					// dividing by zero.
					reportProgress(callback, position, outputFile, (totalLength > 0) ? (float) readLength / totalLength : 1.0f, fileIndex);
				}
			}
			// The stream is closed before returning, so the file is complete for whoever reads it.
			outputStream.flush();
			outputStream.close();
			outputStream = null;
			return outputFile;
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			closeQuietly(outputStream);
			// Setting the stream to null keeps the finally block from closing it a second time.
			outputStream = null;
			if (outputFile.exists()) {
				outputFile.delete();
			}
			return null;
		} finally {
			// This closes the stream on any path that left it open.
			closeQuietly(outputStream);
		}
	}

	/**
	 * Stores the input file as numbered chunks of chunkSize bytes (the last one shorter):
	 * "<destination path><input name without extension>.1", ".2", ... Any chunks already stored
	 * under that name are removed first. With encrypt, each chunk is passed through
	 * Interment.inter before it is written. With deleteSource, the input file is deleted once
	 * every byte has been stored, so no plain copy stays in the stream cache.
	 *
	 * @return the number of input bytes stored; equal to the input length on success.
	 * @throws IOException when reading, obfuscating or writing fails; chunks written so far are
	 *         removed.
	 */
	public static long saveFileChunks(Context context, File destination, File inputFile, long chunkSize, boolean encrypt, boolean deleteSource) throws IOException {
		long savedLength = 0;
		if (destination == null || inputFile == null || !inputFile.isFile()) {
			return savedLength;
		}

		// The destination is a name prefix, not a folder, because getPath has no trailing
		// separator. For example, ".../synced/track" plus "123.aac" gives the chunk base
		// ".../synced/track123".
		String chunkBase = destination.getPath() + stripExtension(inputFile.getName());
		File folder = new File(chunkBase).getParentFile();
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		// Old chunks are removed first. Otherwise, a shorter file saved under the same name would
		// leave stale higher-numbered chunks, and getChunks would append them.
		deleteChunks(chunkBase);

		// The buffer size is clamped to between 1 and Integer.MAX_VALUE: a chunkSize of 0 or less
		// gives 1-byte chunks.
		int bufferSize = (int) Math.max(1L, Math.min(chunkSize, (long) Integer.MAX_VALUE));
		byte[] buffer = new byte[bufferSize];
		int chunkNumber = 1;

		InputStream inputStream = new BufferedInputStream(new FileInputStream(inputFile));
		try {
			int bytesRead;
			while ((bytesRead = readFully(inputStream, buffer)) > 0) {
				// A full buffer is used as it is. The shorter last chunk is copied, so only the
				// bytes actually read are stored.
				byte[] data = (bytesRead == buffer.length) ? buffer : Arrays.copyOf(buffer, bytesRead);
				if (encrypt) {
					data = inter(data);
				}
				FileUtils.writeBytesToFile(data, chunkBase + "." + chunkNumber, false);
				savedLength += bytesRead;
				chunkNumber++;
			}
		} catch (IOException e) {
			deleteChunks(chunkBase);
			throw e;
		} finally {
			inputStream.close();
		}

		// The source is deleted only after every byte is stored, so a short read keeps the plain
		// file.
		if (deleteSource && savedLength == inputFile.length()) {
			inputFile.delete();
		}
		return savedLength;
	}

	/**
	 * Trims both cache folders. Files are grouped per track (same name without extension), and a
	 * group's age is that of its most recently touched file. First every group unused for longer
	 * than PreferenceUtils.getCacheExpiration is deleted, then the least recently used groups
	 * until the total is within MAX_CACHE_SIZE. Tracks removed from the sync cache lose their
	 * cached URL in the database, so they are streamed again.
	 */
	public static void checkCacheSize(Context context) {
		try {
			Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();
			// Keys are full paths without extension, so the same track in both folders gives two
			// separate entries.
			collectEntries(new File(getCacheLocation(context)), false, entries);
			collectEntries(getSyncFolder(context), true, entries);

			List<CacheEntry> sorted = new ArrayList<CacheEntry>(entries.values());
			Collections.sort(sorted, new Comparator<CacheEntry>() {
				@Override
				public int compare(CacheEntry first, CacheEntry second) {
					// Oldest first, which the removal loop below relies on.
					return (first.lastUsed < second.lastUsed) ? -1 : ((first.lastUsed > second.lastUsed) ? 1 : 0);
				}
			});

			long totalSize = 0;
			for (CacheEntry entry : sorted) {
				totalSize += entry.size;
			}

			// Groups last used before this moment are expired.
			long expiredBefore = System.currentTimeMillis() - PreferenceUtils.getCacheExpiration(context);
			for (CacheEntry entry : sorted) {
				// Oldest first, so once nothing is expired only the size matters.
				if (entry.lastUsed < expiredBefore || totalSize > MAX_CACHE_SIZE) {
					removeEntry(entry);
					totalSize -= entry.size;
				} else {
					break;
				}
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}

	// region helpers

	private static String getStreamsPath() {
		String streamsPath = ApplicationInterfaceUtils.getStreamsPath();
		return Utils.isNull(streamsPath) ? DEFAULT_STREAMS_PATH : streamsPath;
	}

	private static File getSyncFolder(Context context) {
		File base = PreferenceUtils.getPreferredSyncLocation(context);
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(new File(base, getStreamsPath()), SYNC_FOLDER);
	}

	/**
	 * Removes the last extension of the name: "a/b/track123.aac" gives "a/b/track123". A dot in a
	 * folder name is not taken for an extension.
	 */
	private static String stripExtension(String path) {
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf(File.separatorChar);
		// A dot right after the last separator starts the name, not an extension, so "/x/.streams"
		// stays unchanged.
		return (dot > slash + 1) ? path.substring(0, dot) : path;
	}

	/**
	 * The contiguous chunks "<base>.1", "<base>.2", ... up to the first missing one.
	 */
	private static List<File> getChunks(String chunkBase) {
		List<File> chunks = new ArrayList<File>();
		int chunkNumber = 1;
		File chunk = new File(chunkBase + "." + chunkNumber);
		// Counting stops at the first gap: when ".2" is missing, ".3" and later chunks are
		// ignored.
		while (chunk.isFile()) {
			chunks.add(chunk);
			chunkNumber++;
			chunk = new File(chunkBase + "." + chunkNumber);
		}
		return chunks;
	}

	private static void deleteChunks(String chunkBase) {
		for (File chunk : getChunks(chunkBase)) {
			chunk.delete();
		}
	}

	/**
	 * Any failure of the cipher is reported as an IOException, so saveFileChunks cleans up.
	 */
	private static byte[] inter(byte[] data) throws IOException {
		try {
			return Interment.inter(data, ApplicationInterfaceUtils.getIntermentTag());
		} catch (Exception e) {
			throw new IOException("Interment failed", e);
		}
	}

	private static byte[] readBytes(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		DataInputStream inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// readFully throws EOFException if the file is shorter than the length read above.
			inputStream.readFully(bytes);
		} finally {
			inputStream.close();
		}
		return bytes;
	}

	/**
	 * Fills the buffer unless the input ends first; returns the number of bytes read, 0 at the end.
	 */
	private static int readFully(InputStream inputStream, byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			// read may return fewer bytes than asked for, so the loop keeps reading. As a result,
			// every chunk except the last is exactly the buffer size.
			int bytesRead = inputStream.read(buffer, total, buffer.length - total);
			if (bytesRead < 0) {
				break;
			}
			total += bytesRead;
		}
		return total;
	}

	/**
	 * Progress goes to the decryption callback when there is one; a failed report does not stop
	 * the work.
	 */
	private static void reportProgress(IDecryptionCallback callback, int position, File outputFile, float progress, int fileIndex) {
		if (callback != null) {
			try {
				callback.decryptionProgress(position, outputFile.getAbsolutePath(), progress, fileIndex);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private static void closeQuietly(OutputStream outputStream) {
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * All files of one track in one folder.
	 */
	private static class CacheEntry {
		final String basePath;
		final boolean synced;
		final List<File> files = new ArrayList<File>();
		long size = 0;
		long lastUsed = 0;

		CacheEntry(String basePath, boolean synced) {
			this.basePath = basePath;
			this.synced = synced;
		}
	}

	private static void collectEntries(File folder, boolean synced, Map<String, CacheEntry> entries) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				String basePath = stripExtension(file.getPath());
				CacheEntry entry = entries.get(basePath);
				if (entry == null) {
					entry = new CacheEntry(basePath, synced);
					entries.put(basePath, entry);
				}
				entry.files.add(file);
				entry.size += file.length();
				// A group's age is its newest file's time, which FileUtils.touch in readFileChunks
				// keeps current.
				entry.lastUsed = Math.max(entry.lastUsed, file.lastModified());
			}
		}
	}

	private static void removeEntry(CacheEntry entry) {
		for (File file : entry.files) {
			file.delete();
		}
		// Only synced entries are referenced from the database.
		if (entry.synced) {
			// The cached URL of a synced track is "<sync location><trackId>.aac".
			try {
				// The cached URL must match exactly: the base ".../synced/track123" is looked up
				// as ".../synced/track123.aac".
				List<StationTracksModel> models = StationTracksModel.find(StationTracksModel.class, "cached_url = ?", entry.basePath + AUDIO_EXTENSION);
				if (models != null) {
					for (StationTracksModel model : models) {
						model.setCachedUrl(null);
						model.save();
					}
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				e.printStackTrace();
			}
		}
	}

	// endregion
}
