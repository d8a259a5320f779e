/*
 * Turns a Bluetooth device broadcast into a start request for the audio player service, passing
 * the device's name and a stop-playback flag as extras.
 */
package com.galraro.android.receiver;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.galraro.android.service.AudioPlayerService;

public class BluetoothEventReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Expects the broadcast to carry a device extra, because its name is read below without a
		// check.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		Intent i = new Intent(context, AudioPlayerService.class);
		Bundle deviceBundle = new Bundle();
		deviceBundle.putString("deviceName", device.getName());
		i.putExtras(deviceBundle);
		i.putExtra("STOP_PLAYBACK", true);
		context.startService(i);
		setResultCode(Activity.RESULT_OK);
	}

}
