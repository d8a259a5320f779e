package com.galraro.android.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import com.galraro.android.model.ArtistModel;
import com.galraro.android.model.TrackModel;
import com.galraro.android.receiver.RemoteControlReceiver;

/*
 * -----------------------------------------------------------------------------
 * The player's remote control: while the audio service holds the audio focus,
 * the media buttons (headset, Bluetooth) go to RemoteControlReceiver, and a
 * RemoteControlClient tells Bluetooth devices (AVRCP) and the lock screen
 * which track is playing.
 * -----------------------------------------------------------------------------
 */
public class BluetoothAudioUtils {

	/**
	 * There is one registration for the whole process. A second attach overwrites these
	 * references, so detach unregisters only the latest client and receiver.
	 */
	private static ComponentName mediaButtonReceiver = null;
	private static RemoteControlClient remoteControlClient = null;

	/**
	 * Registers the media button receiver and the remote control client with the audio manager.
	 */
	@SuppressWarnings("deprecation")
	public static void attachRemoteControl(Context context, AudioManager audioManager) {
		ComponentName receiver = new ComponentName(context.getPackageName(), RemoteControlReceiver.class.getName());
		audioManager.registerMediaButtonEventReceiver(receiver);
		mediaButtonReceiver = receiver;

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(receiver);
		// The media button intent is addressed explicitly to RemoteControlReceiver.
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
		RemoteControlClient client = new RemoteControlClient(mediaPendingIntent);
		// These flags decide which buttons remote devices and the lock screen offer and send.
		client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
				| RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
				| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
				| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
				| RemoteControlClient.FLAG_KEY_MEDIA_STOP);
		audioManager.registerRemoteControlClient(client);
		remoteControlClient = client;
	}

	/**
	 * Undoes attachRemoteControl; does nothing for what was not attached.
	 */
	@SuppressWarnings("deprecation")
	public static void detachRemoteControl(AudioManager audioManager) {
		if (remoteControlClient != null) {
			audioManager.unregisterRemoteControlClient(remoteControlClient);
			remoteControlClient = null;
		}
		if (mediaButtonReceiver != null) {
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
			mediaButtonReceiver = null;
		}
	}

	/**
	 * Sends the track's title, artists, release and duration (in seconds) to the remote control
	 * client, for the Bluetooth device's display. Nothing is sent while no client is attached.
	 */
	@SuppressWarnings("deprecation")
	public static void onTrackChanged(Context context, TrackModel track, long duration) {
		if (remoteControlClient != null && track != null) {
			// Passing true clears the previous metadata, so a field this track lacks does not keep
			// the previous track's value.
			remoteControlClient.editMetadata(true)
					.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getName())
					.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, ArtistModel.getArtistNames(track.getArtists()))
					.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getReleaseName())
					.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, duration * 1000)
					.apply();
		}
	}
}
