/*
 * Stand-in for Firebase Cloud Messaging's service (a push service; the registries serve only
 * AndroidX-based versions): no messages arrive from anywhere; onMessageReceived runs only when
 * something calls it explicitly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
