package com.galraro.android.service;

import com.galraro.android.service.IDecryptionCallback;

/**
 * The decryption service's binder (DecryptionService): decrypts the previous and up-next cached
 * tracks and reports through the registered IDecryptionCallback.
 */
interface IDecryptionService {
    void decrypt(int position, String previousTrackFilename, String upNextFilename);
    void registerCallback(IDecryptionCallback callback);
    void cancel();
}
