/*
 * Stand-in for Firebase's instance id (a push service; the served versions need AndroidX and have
 * no FirebaseInstanceIdService): this install's messaging token, made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * Not persisted, unlike Firebase's token.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
