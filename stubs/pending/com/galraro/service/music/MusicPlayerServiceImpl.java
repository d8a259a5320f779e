/*
 * Stands in for com.galraro.service.music.MusicPlayerServiceImpl, the Kotlin music service that the
 * code starts but the tree lacks (shared/inventory/kotlin.md §2.9): a plain, empty service that the
 * code in the build can name and start. Delete this file when the real service is written.
 */
package com.galraro.service.music;

public class MusicPlayerServiceImpl extends android.app.Service {

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
