package com.galraro.android.service;

import com.galraro.android.service.IEncryptionCallback;

/**
 * The encryption service's binder (EncryptionService): encrypts a downloaded track into the sync
 * cache and reports through the registered IEncryptionCallback.
 */
interface IEncryptionService {
    void encrypt(String nowPlayingFilename);
    void registerCallback(IEncryptionCallback callback);
    void cancel();
}
