/*
 * Routes notification actions and media-button key events to the running audio player service,
 * reached through AudioDelegate. When there is no service, the broadcast is ignored. The playing
 * and started flags choose between pause, resume and a fresh play, and a fresh play only happens
 * when NetworkConnectivity reports that streaming is possible. Skips go through checkSkip, which
 * asks the server how many skips remain for the station and device. skipTrack then runs from the
 * async callback only when that count is positive. Exceptions are printed and swallowed.
 */
package com.galraro.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.model.UserProfileModel;
import com.galraro.android.model.ValueIntModel;
import com.galraro.android.util.GlobalCache;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PlayerCache;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if( AudioDelegate.getAudioPlayerService() != null) {
			try {
				// Both flags are read once before any action, so every branch decides on the state
				// as it was when the broadcast arrived.
				boolean playing = AudioDelegate.getAudioPlayerService().playing();
				boolean started = AudioDelegate.getAudioPlayerService().started();

				if (intent.getAction().equalsIgnoreCase("com.galraro.android.radio.ACTION_PLAY")) {
					// While an ad is incomplete or repeating, the play action is ignored
					// completely and can neither pause nor start playback.
					if (!PlayerCache.isAdComplete || PlayerCache.isAdRepeat) {
						return;
					}
					// Handle play button
					if ( playing ) {
						// Audio player is currently playing something
						AudioDelegate.getAudioPlayerService().pause();
					} else if ( started ) {
						// Audio player is currently paused
						AudioDelegate.getAudioPlayerService().resume();
					} else {
						NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
						if (networkConnectivity.canStream()) {
							// Audio player is stopped, start it to play the default profile
							AudioDelegate.getAudioPlayerService().play();
						}
					}
				} else if (intent.getAction().equalsIgnoreCase("com.galraro.android.radio.ACTION_SKIP")) {
					// Handle forward button
					NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
                    // A skip needs streaming to be possible, a finished ad and no ad repeat;
                    // otherwise the action does nothing.
                    if (networkConnectivity.canStream() && PlayerCache.isAdComplete && !PlayerCache.isAdRepeat) {
                        checkSkip(context);
                    }
				} else if (intent.getAction().equalsIgnoreCase
						("com.galraro.android.radio.ACTION_CLOSE")) {
					AudioDelegate.getAudioPlayerService().removeNotifications();
				} else {
					// Handle media buttons if sent
					KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					// Only key-down events act, so each button press triggers a single action.
					if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (event.getKeyCode()) {
							case KeyEvent.KEYCODE_MEDIA_PLAY: {
								// Unlike the play/pause toggle, the play key never pauses: a
								// started player resumes, and a stopped one starts if it can
								// stream.
								if (started) {
									// Audio player is currently paused
									AudioDelegate.getAudioPlayerService().resume();
								} else {
									NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
									if (networkConnectivity.canStream()) {
										// Audio player is stopped, start it to play the default profile
										AudioDelegate.getAudioPlayerService().play();
									}
								}
								break;
							}
							case KeyEvent.KEYCODE_MEDIA_STOP: {
								AudioDelegate.getAudioPlayerService().stop();
								break;
							}
							case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
								// Start the play or pause of media
								if (playing) {
									// Audio player is currently playing something
									AudioDelegate.getAudioPlayerService().pause();
								} else if (started) {
									// Audio player is currently paused
									AudioDelegate.getAudioPlayerService().resume();
								} else {
									NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
									if (networkConnectivity.canStream()) {
										// Audio player is stopped, start it to play the default profile
										AudioDelegate.getAudioPlayerService().play();
									}
								}
								break;
							}
							// The headset hook falls through to pause, so on this path it only
							// ever pauses.
							case KeyEvent.KEYCODE_HEADSETHOOK:
							case KeyEvent.KEYCODE_MEDIA_PAUSE: {
								// Pause the current media
								AudioDelegate.getAudioPlayerService().pause();
								break;
							}
							case KeyEvent.KEYCODE_MEDIA_NEXT: {
								// As on the ACTION_SKIP path, this skip requires no ad in
								// progress.
								NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
								if (networkConnectivity.canStream() && PlayerCache.isAdComplete && !PlayerCache.isAdRepeat) {
									// Skip to the next track
									checkSkip(context);
								}
								break;
							}
							case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
								NetworkConnectivity networkConnectivity = NetworkConnectivity.getInstance(context);
								if (networkConnectivity.canStream()) {
									// Skip to the previous track
									if( playing ) {
										AudioDelegate.getAudioPlayerService().stop();
									}
									AudioDelegate.getAudioPlayerService().previous(playing);
									if( playing ) {
										AudioDelegate.getAudioPlayerService().play();
									}
								}
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Check tokens and skip, if available
	 */
	private void checkSkip(Context context) {
        try {
            ServicesAPI servicesAPI = ServicesAPI.getInstance();
            int stationID = PlayerCache.getCurrentStation(context).getStationId();
            // The device id stays 0 unless the current user has at least one device, in which case
            // the first device's id is sent.
            int deviceId = 0;

            UserProfileModel user = GlobalCache.getCurrentUser();
            if (user != null && user.getDevices(user) != null && user.getDevices(user).size() > 0) {
                deviceId = user.getDevices(user).get(0).getDeviceId();
            }

            // A station id of 0 sends no request, so no skip happens.
            if (stationID != 0) {
                servicesAPI.getSkipsRemaining(context, stationID, deviceId, new Callback<ValueIntModel>()
                {

                    // Runs when the request completes. A missing body, a missing value or a count
                    // of 0 or less leaves playback as it is, and so does onFailure.
                    @Override
                    public void onResponse(Call<ValueIntModel> call, Response<ValueIntModel> response) {
                        // Skips only while the server counts skips remaining.
                        if (response.body() != null && response.body().getValue() != null && response.body().getValue() > 0) {
                            skipTrack();
                        }
                    }

                    @Override
                    public void onFailure(Call<ValueIntModel> call, Throwable t) {}
                });
                return;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
	}

    private void skipTrack() {
        try {
            if (AudioDelegate.getAudioPlayerService() != null) {
                // The service is looked up again because the callback runs later. The same two
                // true arguments are used by AudioServiceHelper's skip-forward.
                AudioDelegate.getAudioPlayerService().next(true, true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
