package com.galraro.android.service;

/**
 * Declaration only, for the aidl tool's import lookup (-I src/main/aidl-imports): the Java of
 * this interface is kept by hand in src/main/java/com/galraro/android/service/IDecryptionCallback.java,
 * so this file is never compiled itself. Same methods, in the same order (transaction codes).
 */
interface IDecryptionCallback {
    void trackDecrypted(int pass, String path, int index, boolean clearQueue);
    void decryptionProgress(int uid, String path, float completePercent, int index);
    void decryptionCancelled(int index);
}
