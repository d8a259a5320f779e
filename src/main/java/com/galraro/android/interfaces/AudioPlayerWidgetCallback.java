/*
 * Declares the operations a player widget handler implements; every method receives the
 * AudioPlayerService instance and a Context, so an implementation can read player state and reach
 * app resources while moving the widget between disabled, idle, ad and update states.
 */
package com.galraro.android.interfaces;

import android.content.Context;

import com.galraro.android.service.AudioPlayerService;

public interface AudioPlayerWidgetCallback {
     void setDisabled(AudioPlayerService audioPlayerService, Context context);
     void setIdle(AudioPlayerService audioPlayerService, Context context);

     void setAd(AudioPlayerService audioPlayerService, Context context);

     void update(AudioPlayerService audioPlayerService, Context context);

     /**
      * start alone also receives an action string.
      */
     void start(AudioPlayerService audioPlayerService, String action, Context context);

     void stop(AudioPlayerService audioPlayerService, Context context);

     void updateUI(AudioPlayerService audioPlayerService, Context context);
}
