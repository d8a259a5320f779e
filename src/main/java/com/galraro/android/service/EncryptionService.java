/*
 * Bound service that saves one input file to the cached sync location through
 * CacheUtils.saveFileChunks. It tells the registered callback the file's name when the saved byte
 * count equals the input's length. encrypt does the whole job on the calling thread, and cancel
 * only sets a flag that encryptionPass checks before saving.
 */
package com.galraro.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.galraro.android.util.CacheUtils;
import com.galraro.android.util.Utils;

import java.io.File;
import java.io.IOException;

public class EncryptionService extends Service
{
	private boolean cancelEncryption = false;
	private boolean encrypting = false;
	/**
	 * Holds the last name accepted by encrypt, so a call whose name fails the Utils.isNull check
	 * reuses the previous file.
	 */
	private String inputFilename = null;
	private IEncryptionCallback callback = null;
	private final IEncryptionService.Stub binder = new IEncryptionService.Stub()
	{

		@Override
		public void encrypt(String nowPlayingFilename) throws RemoteException
		{
			EncryptionService.this.encryptFile(nowPlayingFilename);
		}

		@Override
		public void registerCallback(IEncryptionCallback callback) throws RemoteException
		{
			EncryptionService.this.callback = callback;
		}

		@Override
		public void cancel() throws RemoteException
		{
			EncryptionService.this.abort();
	
		}
		
	};
	
	/**
	 * Cancel the current encryption
	 */
	private synchronized void abort()
	{
		if(isEncrypting()) {
			this.setCancelEncryption(true);
		}
	}

	public synchronized void setCancelEncryption(boolean cancel)
	{
		this.cancelEncryption = cancel;
	}

	public synchronized boolean shouldCancelEncryption()
	{
		return this.cancelEncryption;
	}

	public synchronized boolean isEncrypting()
	{
		return this.encrypting;
	}

	public synchronized void setEncrypting(boolean encrypting)
	{
		this.encrypting = encrypting;
	}
	
	/**
	 * Tidies up variables to keep the encryptionService in a usable state
	 */
	private void encryptionCancelled()
	{
		try {
			this.callback.encryptionCancelled();
			this.cancelEncryption = false;
			this.setEncrypting(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *
	 * @param inputFilename File to encrypt
	 */
	private void encryptFile(String inputFilename)
	{
		
		// Every call resets the cancel flag, so a cancel issued before this call has no effect on
		// it.
		this.setEncrypting(true);
		this.setCancelEncryption(false);
		
		if(!Utils.isNull(inputFilename)) {
			this.setInputFilename(inputFilename);
		}
		
		if(!Utils.isNull(this.getInputFilename())) {
			//Check that the directory exists
			File cacheFolder = new File(CacheUtils.getCacheLocation(this));
			if (!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}

			// Only success reaches the callback here; a failed pass reports nothing, and a
			// cancelled one is reported from encryptionCancelled.
			if(encryptionPass()) {
				try {
					// Reports the stored input name, which is the file actually
					// encrypted.
					callback.trackEncrypted(this.getInputFilename());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private synchronized String getInputFilename()
	{
		return this.inputFilename;
	}
	
	private synchronized void setInputFilename(String inputFilename)
	{
		this.inputFilename = inputFilename;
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

	/**
	 * Encrypt the input file
	 * @return true if successfully encrypted, otherwise false
	 */
	private boolean encryptionPass()
	{
		// Cancel is checked once, before saving starts, so this method does not see a cancel that
		// arrives during saveFileChunks.
		if(this.shouldCancelEncryption()) {
			this.encryptionCancelled();
		} else {
			String input = this.getInputFilename();
			if(!Utils.isNull(input)) {
				try {
					boolean encryptedOk = false;
					File inputFile = new File(input);
					long inputLength = inputFile.length();
					long savedLength = 0;
					File destDir = CacheUtils.getCachedSyncLocation(this);
					// The returned count must equal the input's length. For example, a
					// 1,000,000-byte input succeeds only if 1,000,000 comes back. An IOException
					// counts as failure.
					savedLength = CacheUtils.saveFileChunks(this, destDir, inputFile, 262144L, true, true);
					
					if(savedLength == inputLength) {
						encryptedOk = true;
					} else {
						encryptedOk = false;
					}
					
					return encryptedOk;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return false;
	}
}
