package com.galraro.android.util;

import java.security.MessageDigest;

/**
 * The chunk cipher of the audio cache: inter scrambles a chunk before CacheUtils stores it, and
 * exhume gives the chunk back. Both are keyed by the application's interment tag, so a cache
 * written under one tag can only be read under the same tag.
 */
public class Interment {

    /**
     * Same operation as exhume, since XOR with the same key undoes itself.
     */
    public static byte[] inter(byte[] data, String tag) throws Exception {
        return mask(data, tag);
    }

    public static byte[] exhume(byte[] data, String tag) throws Exception {
        return mask(data, tag);
    }

    /**
     * XORs the data with the SHA-256 digest of the tag, repeated; applying it twice restores the data.
     */
    private static byte[] mask(byte[] data, String tag) throws Exception {
        // The SHA-256 digest is 32 bytes, so data byte i uses key byte i % 32. For example, byte
        // 40 uses key byte 8.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(tag.getBytes("UTF-8"));
        // The output is as long as the input; an empty array gives an empty array.
        byte[] result = new byte[data.length];
        for (int index = 0; index < data.length; index++) {
            result[index] = (byte) (data[index] ^ key[index % key.length]);
        }
        return result;
    }
}
