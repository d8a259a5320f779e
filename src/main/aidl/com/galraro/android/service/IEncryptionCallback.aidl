package com.galraro.android.service;

/**
 * What the encryption service reports back to AudioPlayerService.
 */
interface IEncryptionCallback {
    void trackEncrypted(String mp3Url);
    void encryptionCancelled();
}
