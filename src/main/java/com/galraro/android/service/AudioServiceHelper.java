/*
 * Runs one transport command on the audio player service and then stops. Each start reads an
 * AUDIO_ACTION code, binds to AudioPlayerService, and on connection applies the code through
 * IAudioPlayerService before calling stopSelf. The action field carries the code from
 * onStartCommand to the asynchronous connection callback.
 */
package com.galraro.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class AudioServiceHelper extends Service {

    protected IAudioPlayerService iAudioPlayerService;
    /**
     * Defaults to 2, a code the switch does not handle, so an intent without AUDIO_ACTION binds
     * and then stops without acting.
     */
    private int action = 2;

    private void processIntent(Intent intent) {
        action = intent.getIntExtra("AUDIO_ACTION", 2);
        bindService(new Intent(this, AudioPlayerService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            iAudioPlayerService = IAudioPlayerService.Stub.asInterface(service);
            audioServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            iAudioPlayerService = null;
        }
    };

    private void audioServiceConnected() {
        if (iAudioPlayerService != null) {
            try {
                // Codes: 0 pauses, resumes or starts depending on state, 1 skips forward, -1 skips
                // back, and any other value does nothing.
                switch (action) {
                    case 0:
                        // Toggle play / pause
                        if( iAudioPlayerService.playing() ) {
                            iAudioPlayerService.pause();
                        } else if( iAudioPlayerService.started() ) {
                            iAudioPlayerService.resume();
                        } else {
                            iAudioPlayerService.play();
                        }
                        break;
                    case 1:
                        // Skip forward
                        iAudioPlayerService.next(true, true);
                        break;
                    case -1:
                        // Skip back
                        iAudioPlayerService.previous(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached whether the command ran, threw or found no interface, so the helper ends after
        // each connection.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        processIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
