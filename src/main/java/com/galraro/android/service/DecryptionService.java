/*
 * Bound service that produces decrypted files in the cache folder for two inputs, a previous track
 * and an up-next track, and reports each file to a registered callback. A request stores the
 * position and image URIs, deletes cached files that belong to neither input, and starts
 * decryptionPass at index 0. Each pass either reuses a track already in the audio cache or
 * decrypts it on a new thread, then moves to the next index. The synchronized decrypting and
 * cancel flags turn away a second request and end the chain early on cancel.
 */
package com.galraro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DecryptionService extends Service
{
	public static final int FIRST_PASS = 0;
	private static final String TAG = "DecryptionService";
	private boolean cancelDecryption = false;
	/**
	 * True from the start of a request until the chain passes its last index or is cancelled;
	 * abort only sets the cancel flag while this is true.
	 */
	private boolean decrypting = false;
	private String[] images;
	private int position;
	private List<String>inputFilenames = null;
	private IDecryptionCallback callback = null;

	private final IDecryptionService.Stub binder = new IDecryptionService.Stub()
	{

		@Override
		public void decrypt(int position, String previousTrackFilename, String upNextFilename) throws RemoteException
		{
			DecryptionService.this.decryptFiles(position, previousTrackFilename, images, upNextFilename);
		}

		@Override
		public void registerCallback(IDecryptionCallback callback) throws RemoteException
		{
			DecryptionService.this.callback = callback;
		}

		@Override
		public void cancel() throws RemoteException
		{
			DecryptionService.this.abort();
	
		}
		
	};
	
	/**
	 * Cancel the current decryption
	 */
	private synchronized void abort()
	{
		if(isDecrypting()) {
			this.setCancelDecryption(true);
		}
	}

	public synchronized void setCancelDecryption(boolean cancel)
	{
		this.cancelDecryption = cancel;
	}

	public synchronized boolean shouldCancelDecryption()
	{
		return this.cancelDecryption;
	}

	public synchronized boolean isDecrypting()
	{
		return this.decrypting;
	}

	public synchronized void setDecrypting(boolean decrypting)
	{
		this.decrypting = decrypting;
	}
	
	/**
	 * Tidies up variables to keep the decryptionService in a usable state
	 * @param fileIndex
	 */
	private void decryptionCancelled(int fileIndex)
	{
		try {
			this.getCallback().decryptionCancelled(fileIndex);
			// These resets run only after the callback call returns without throwing, and they let
			// a later request be accepted.
			this.cancelDecryption = false;
			this.setDecrypting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Start the background decryption process
	 * @param position
	 * @param previousTrackFilename
	 * @param imageUris
	 * @param upNextFilename
	 */
	private void decryptFiles(int position, String previousTrackFilename, String[] imageUris, String upNextFilename)
	{
		// The running chain reads the fields below, so a request during it is turned away.
		if (this.isDecrypting()) {
			return;
		}
		this.setDecrypting(true);
		this.setCancelDecryption(false);
		this.position = position;
		this.images = imageUris;
		
		// After these calls the list holds exactly two entries, index 0 the previous track and
		// index 1 the up-next track, and either may be null.
		this.getInputFilenames().clear();
		this.getInputFilenames().add(previousTrackFilename);
		this.getInputFilenames().add(upNextFilename);
		if(this.getInputFilenames().size() > 0) {
			//Check that the directory exists
			File cacheFolder = new File(CacheUtils.getCacheLocation(this));
			if (!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}
			
			// Cleanup runs before the first pass, so only output files for the two current inputs
			// stay in the cache folder.
			this.cleanupDecryptedFiles();
			this.decryptionPass(FIRST_PASS);
		}
	}

	private synchronized IDecryptionCallback getCallback()
	{
		return this.callback;
	}
	
	private synchronized List<String>getInputFilenames()
	{
		if(this.inputFilenames == null) {
			this.inputFilenames = new ArrayList<String>();
		}
		
		return this.inputFilenames;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return this.binder;
	}
	
	private String getOutputFilename(String inputFilename)
	{
		// Keeps the part after the last '/' and prefixes the cache location. For example,
		// '/a/b/track.enc' becomes the cache location plus 'track.enc'. With no '/', lastIndexOf
		// gives -1 and the whole name is kept.
		int lastSlash = inputFilename.lastIndexOf('/');
		String outputFilename = inputFilename.substring(lastSlash+1);
		outputFilename = CacheUtils.getCacheLocation(this) + outputFilename;
		return outputFilename;
	}
	
	/**
	 * Deletes cached files that do not belong to the files being decrypted
	 */
	private void cleanupDecryptedFiles()
	{
		//Create a list of the input files
		List<File> decryptingFiles = new ArrayList<File>();
		for(int i = 0; i<this.getInputFilenames().size(); i++) {
			String filename = this.getInputFilenames().get(i);
			if(!Utils.isNull(filename)) {
				decryptingFiles.add(new File(this.getOutputFilename(filename)));
			}
		}
		
		//Loop through all the files in the directory and if we can't match them with a file we are decrypting then delete them
		File downloadFolder = new File(CacheUtils.getCacheLocation(this));
		File [] files = downloadFolder.listFiles();
		
		// A file is kept when its absolute path equals the output path of an input; every other
		// regular file in the folder is deleted, and directories are left alone.
		for (File file : files) {
			if(file != null) {
				if(file.isFile()) {
					boolean canDelete = true;
					for(File decryptingFile : decryptingFiles) {
						if(canDelete && decryptingFile != null) {
							if(file.getAbsolutePath().equals(decryptingFile.getAbsolutePath())) {
								canDelete = false;
							}
						}
					}
					
					if(canDelete) {
						Log.i(TAG, file.getAbsolutePath());
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Decrypt each input file
	 * @param fileIndex
	 */
	private void decryptionPass(int fileIndex)
	{
		if(this.shouldCancelDecryption()) {
			this.decryptionCancelled(fileIndex);
		} else {
			if(fileIndex < this.getInputFilenames().size()) {
				final String inputFilename = this.getInputFilenames().get(fileIndex);
				// shouldClean marks the last input that will be reported: the final index, or any
				// index whose next entry is null. With [prev, null], index 0 is already the last.
				boolean shouldClean = (fileIndex == this.getInputFilenames().size()-1 || 
						Utils.isNull(this.getInputFilenames().get(fileIndex+1)));
				if (!Utils.isNull(inputFilename)) {
					boolean	decrypted = false;

					String trackId = CacheUtils.getTrackIdFromUrl(inputFilename);
					// A track already in the audio cache is reported from its first cached file
					// without decrypting; on the first pass a progress of 1.0 is sent before
					// trackDecrypted.
					if (CacheUtils.audioExistsInCache(this, trackId)) {
						List<String> existingFiles = CacheUtils.audioFilesInCache(this, trackId);
						if (existingFiles != null && existingFiles.size() > 0) {
							final String outputFilename = existingFiles.get(0);
							if (!Utils.isNull(outputFilename)) {
								decrypted = true;

								if (getCallback() != null) {
									try {
										if (fileIndex == FIRST_PASS) {
											getCallback().decryptionProgress(position, outputFilename, 1.0f, fileIndex);
											getCallback().trackDecrypted(position, outputFilename, fileIndex, shouldClean);
										} else {
											getCallback().trackDecrypted(position, outputFilename, fileIndex, shouldClean);
										}
									} catch (Exception e) {
										Log.e(TAG, "Audio exists in cache", e);
									}
								}


								if (shouldCancelDecryption()) {
									cleanup(outputFilename);
									decryptionCancelled(fileIndex);
								} else {
									// Here the next pass runs on the caller's thread; after a real
									// decryption it runs on the background thread instead.
									decryptionPass(fileIndex + 1);
								}
							}
						}
					}
					// Also reached when the cache lookup finds no usable file, so the decrypted
					// flag decides between reuse and a new decryption.
					if (!decrypted) {
						final String outputFilename = this.getOutputFilename(inputFilename);
						// Copied into finals so the anonymous completion handler can use them
						// after this method returns.
						final boolean isLastTrack = shouldClean;
						final int fIndex = fileIndex;
						//Decrypt the input file on a background thread
						Thread decryptThread = new Thread(new BackgroundDecryptionThread(fIndex)
						{
							@Override
							public void decryptionComplete(boolean success, int nFileIndex)
							{
								try {
									if (nFileIndex == FIRST_PASS && getCallback() != null) {
										getCallback().trackDecrypted(position, outputFilename, nFileIndex, isLastTrack);
									} else {
										getCallback().trackDecrypted(position, outputFilename, fIndex, isLastTrack);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								// On cancel, the output just produced is deleted and cancellation
								// is reported with this index; otherwise the chain continues with
								// the next index.
								if (shouldCancelDecryption()) {
									cleanup(outputFilename);
									decryptionCancelled(fIndex);
								} else {
									decryptionPass(fIndex + 1);
								}
							}
						});

						decryptThread.start();
					}
				} else {
					// A null input is skipped with no callback, and the chain goes straight to the
					// next index.
					this.decryptionPass(fileIndex + 1);
				}
			} else {
				// Past the last index the chain is done, so a new request can start.
				this.setDecrypting(false);
			}
		}
	}
	
	private void cleanup(String filename)
	{
		if(!Utils.isNull(filename)) {
			File file = new File(filename);
			if(file.exists()) {
				file.delete();
			}
		}
	}
	
	/**
	 * Runnable to decrypt the input files on a background thread
	 */
	private abstract class BackgroundDecryptionThread implements Runnable
	{
		private int fileIndex;

		public BackgroundDecryptionThread(int fileIndex) {
			this.fileIndex = fileIndex;
		}

		@Override
		public void run()
		{
			boolean success = this.decryptInputFile();
			this.decryptionComplete(success, this.fileIndex);
			return;
		}

		/**
		 * 
		 * @return success
		 */
		private boolean decryptInputFile() {
			boolean success = false;
			String inputFilename = DecryptionService.this.getInputFilenames().get(this.fileIndex);
			if (!Utils.isNull(inputFilename)) {
				System.gc();
				File outputFile = new File(DecryptionService.this.getOutputFilename(inputFilename));
				// An existing non-empty output counts as already decrypted; a missing or
				// zero-length output is decrypted again.
				if(!outputFile.exists()) {
					success = this.decrypt(position, inputFilename, images, outputFile);
				} else if(outputFile.length() == 0) {
					//Output file is empty, attempt to decrypt again
					success = this.decrypt(position, inputFilename, images, outputFile);
				} else {
					//Output file already exists
					success = true;
				}
			} else {
				//Input file is null
				success = false;
			}
			
			return success;
		}
		
		/**
		 * Peforms the decryption of the input file
		 * @param position
		 * @param inputFilename
		 * @param imageUris
		 * @param outputFile
		 * @return
		 */
		private boolean decrypt(int position, String inputFilename, String[] imageUris, File outputFile) {
			//Delete any existing output file and recreate it from scratch
			if(outputFile.exists()) {
				outputFile.delete();
			}

			// When cancel is requested before work starts, the output stays deleted and false is
			// returned.
			if(DecryptionService.this.shouldCancelDecryption()) {
				// Cancellation is reported by decryptionComplete once this pass returns.
			} else {
				try {
					File inFile = new File(inputFilename);
					File decryptedFile = CacheUtils.readFileChunks(DecryptionService.this, inFile, position, imageUris, true, fileIndex, getCallback());
					
					// Success means readFileChunks returned a file that exists and is not empty; a
					// null result or an exception counts as failure.
					if(decryptedFile != null && decryptedFile.exists() && decryptedFile.length() > 0) {
						return true;
					} else {
						return false;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			return false;
		}
		
		/**
		 * Notify the UI that this services work on this file is complete
		 * @param success
		 * @param fileIndex
		 */
		public abstract void decryptionComplete(boolean success, int fileIndex);
	}
}
