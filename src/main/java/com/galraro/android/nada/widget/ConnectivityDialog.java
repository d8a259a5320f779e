/*
 * Shows a dialog that cannot be cancelled when the network can't support streaming. The dialog
 * lets the user pause or resume playback or opt into mobile data, and it closes once connectivity
 * returns. The constructor builds the dialog and registers a connectivity-change receiver only
 * when streaming is impossible. Receiver callbacks and the mobile-data button both lead to
 * networkStatusChanged, which either refreshes the text or dismisses. dismiss unregisters the
 * receiver through cleanup and then tells the subclass, through dismissed, whether playback had
 * already stopped.
 */
package com.galraro.android.nada.widget;

import android.app.Dialog;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.galraro.android.delegate.AudioDelegate;
import com.galraro.android.nada.Nada;
import com.galraro.android.nada.R;
import com.galraro.android.nada.RadioHomeActivity;
import com.galraro.android.receiver.ConnectionChangeReceiver;
import com.galraro.android.util.NetworkConnectivity;
import com.galraro.android.util.PreferenceUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ConnectivityDialog {

  /**
   * Worked values: 5 * 60 * 1000 is 300000 ms and 24 * 60 * 60 * 1000 is 86400000 ms. Both
   * products are computed in int and fit within its range before being widened to long.
   */
  private static final long MAX_RESUMPTION_TIME = 5 * 60 * 1000; // 5 minutes
  private static final long MAX_RESUMPTION_TIME_AIRPLANE_MODE = 24 * 60 * 60 * 1000; // 24 hours
  private Timer applicationExitTimer = null;
  /**
   * Set by playStopped and never cleared, then passed to dismissed so the subclass knows whether
   * playback ended while the dialog was up.
   */
  private boolean playbackComplete = false;
  private Dialog dialog;
  private TextView connectionMessage, connectionStatus;
  private Button useMobileData;
  public TextView playControl;
  private RadioHomeActivity activity;

  /**
   * Class constructor method
   *
   * @param activity -- the current activity instance
   */
  protected ConnectivityDialog(final RadioHomeActivity activity) {
    this.activity = activity;

    // When streaming is already possible nothing is built or registered, and dialog, the text
    // views and playControl stay null.
    if (!NetworkConnectivity.getInstance(activity).canStream()) {
      Nada.setScreenName("no connection");
      Nada.tracker.send(new HitBuilders.ScreenViewBuilder().build());
      // The empty onBackPressed keeps the back key from closing the dialog, so only a connectivity
      // change or a playback stop ends it.
      dialog = new Dialog(activity, R.style.OptionsDialog) {
        @Override
        public void onBackPressed() {
        } // Disable back button
      };
      dialog.setContentView(R.layout.dialog_connectivity);

      connectionMessage = (TextView) dialog.findViewById(R.id.connectionMessage);
      connectionStatus = (TextView) dialog.findViewById(R.id.connectionStatus);

      playControl = (TextView) dialog.findViewById(R.id.connectivityPlayControl);
      Typeface customFont = Typeface.createFromAsset(activity.getAssets(), "tunedicons.ttf");
      playControl.setTypeface(customFont);

      // The play control is hidden unless the player service reports it has started. A failure
      // while querying the service is logged and leaves the layout's default visibility.
      try {
        if (!AudioDelegate.getAudioPlayerService().started()) {
          playControl.setVisibility(View.GONE);
        } else {
          playControl.setVisibility(View.VISIBLE);
        }
      } catch (Exception e) {
        Crashlytics.logException(e);
        e.printStackTrace();
      }

      playControl.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Toggles by the current playing state; errors are only printed.
          try {
            if (AudioDelegate.getAudioPlayerService().playing()) {
              AudioDelegate.getAudioPlayerService().pause();
            } else {
              AudioDelegate.getAudioPlayerService().resume();
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });

      useMobileData = (Button) dialog.findViewById(R.id.useMobileData);
      useMobileData.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          setMobileDataOn();
        }
      });

      // Stays false if the service call throws, so the play glyph is shown.
      boolean playing = false;

      try {
        playing = AudioDelegate.getAudioPlayerService().playing();
      } catch (Exception e) {
        e.printStackTrace();
      }

      // The icon font set above renders these strings as the pause or play glyph.
      playControl.setText(playing ? activity.getString(R.string.ic_pause) : activity.getString(R.string.ic_play));
      populateDetails();

      dialog.show();
      // Registered only after the dialog is shown, and unregistered in cleanup.
      IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      activity.registerReceiver(connectionChangeReceiver, intentFilter);
    }
  }

  /**
   * Field initializers run before the constructor body, so this receiver exists when it is
   * registered. A disconnect does nothing, since the dialog is already showing.
   */
  private ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver() {
    @Override
    public void disconnected() {
    }

    @Override
    public void wifiAvailable(NetworkInfo wifiNetworkInfo) {
      networkStatusChanged();
    }

    @Override
    public void mobileAvailable(NetworkInfo mobileNetworkInfo) {
      networkStatusChanged();
    }
  };

  /**
   * Streaming restored closes the dialog; while streaming is still impossible only the message
   * text is refreshed.
   */
  private void networkStatusChanged() {
    // resume only calls dismiss, so both branches close the dialog; the flag only changes which
    // method is entered.
    if (NetworkConnectivity.getInstance(activity).canStream()) {
      if (!playbackComplete) {
        dismiss();
      } else {
        resume();
      }
    } else {
      populateDetails();
    }
  }

  private void populateDetails() {
    // Posted with runOnUiThread so the text views are updated on the UI thread, whichever thread
    // calls this.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        boolean airPlaneMode = NetworkConnectivity.getInstance(activity).isInAirplaneMode();
        PreferenceUtils.getUse3g(activity);
        NetworkConnectivity.getInstance(activity).getSimState();
        NetworkConnectivity.getInstance(activity).isMobileNetworkAvailable();

        // Airplane mode selects the airplane message and advisory; any other state shows the
        // generic connection-loss text.
        connectionMessage.setText(activity.getString(airPlaneMode ? R.string.label_airplane_mode : R.string.label_connection_loss_message));
        connectionStatus.setText(activity.getString(airPlaneMode ? R.string.label_airplane_mode_advisory : R.string.label_connection_loss_status));
      }
    });
  }

  private void setMobileDataOn() {
    // Hides the button so the opt-in isn't offered again, stores the preference, has the activity
    // reapply preferences, then rechecks whether streaming is now possible.
    useMobileData.setVisibility(View.GONE);
    PreferenceUtils.setUse3g(this.activity, true);
    this.activity.updatePreferences();
    networkStatusChanged();
  }

  public void playStopped() {
    // Only the first call acts; later calls are ignored.
    if (!playbackComplete) {
      playbackComplete = true;
      playControl.setVisibility(View.GONE);

      // Either branch ends in dismiss, which reports playbackComplete as true.
      if (NetworkConnectivity.getInstance(activity).canStream()) {
        resume();
      } else {
        dismiss();
      }
    }
  }

  /**
   * When run, it tears down the receiver and finishes the whole app through the activity.
   */
  private TimerTask applicationTimeout = new TimerTask() {
    @Override
    public void run() {
      cleanup();
      activity.finishApp();
    }
  };

  private void resume() {
    dismiss();
  }

  public void dismiss() {
    // cancel only removes this task from its timer; the timer reference itself is cleared in
    // cleanup.
    if (applicationExitTimer != null) {
      applicationTimeout.cancel();
    }

    cleanup();

    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }

    dismissed(playbackComplete);
  }

  /**
   * Repeat calls skip the unregister step, because the receiver field is nulled after the first
   * one. An unregister failure is logged, not thrown.
   */
  private void cleanup() {
    if (applicationExitTimer != null) {
      applicationExitTimer.purge();
      applicationExitTimer = null;
    }

    if (activity != null && connectionChangeReceiver != null) {
      try {
        activity.unregisterReceiver(connectionChangeReceiver);
      } catch (Exception e) {
        Crashlytics.logException(e);
      }
      connectionChangeReceiver = null;
    }
  }

  /**
   * Called at the end of every dismiss, with true once playStopped has run.
   */
  public abstract void dismissed(boolean playbackComplete);
}
