/*
 * Declares hooks a media screen implements: supplying its Activity and layout id, and reacting to
 * network and VPN status, mobile signal strength, a started track, play-button state and playlist
 * changes.
 */
package com.galraro.android.interfaces;

import android.app.Activity;
import android.telephony.SignalStrength;

import com.galraro.android.model.StationTracksModel;

public interface MediaActivityCallback {
    Activity getPopulatingActivity();

    int getLayout();

    void networkStatusChanged(int status, int vpnStatus);

    void mobileStateChanged(SignalStrength signalStrength);

    void didStart(StationTracksModel model);

    void setPlayButtons(boolean isPlaying);

    void playlistsChanged();
}
