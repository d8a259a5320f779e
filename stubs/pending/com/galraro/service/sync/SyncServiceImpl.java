/*
 * Stands in for com.galraro.service.sync.SyncServiceImpl while its file in src/main/java is still on the pom's list of files left
 * out of the build: a plain, empty service that the code in the build can name and start. Delete this
 * file when the real one comes into the build.
 */
package com.galraro.service.sync;

public class SyncServiceImpl extends android.app.Service {

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
