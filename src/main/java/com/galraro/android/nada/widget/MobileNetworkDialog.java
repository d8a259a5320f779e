package com.galraro.android.nada.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;

/**
 * Asks whether streaming over the mobile network is allowed. Subclasses learn the answer through
 * confirmed() and cancelled(); the dialog is handed out by getDialog() for the caller to show.
 */
public abstract class MobileNetworkDialog {

  private Dialog dialog;

  /**
   * Class constructor method
   *
   * @param context    -- the activity that shows the dialog
   * @param titleId    -- string resource of the title
   * @param messageId  -- string resource of the message
   * @param confirmId  -- string resource of the button that allows mobile data
   * @param cancelId   -- string resource of the button that declines
   * @param cancelable -- whether back or a touch outside may close the dialog; that counts as
   *                      declining
   */
  protected MobileNetworkDialog(final Context context, int titleId, int messageId, int confirmId, int cancelId, boolean cancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(titleId);
    builder.setMessage(messageId);
    builder.setCancelable(cancelable);
    builder.setPositiveButton(confirmId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        // The dialog is closed before the subclass hears the answer.
        dialogInterface.dismiss();
        confirmed();
      }
    });
    builder.setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        cancelled();
      }
    });

    dialog = builder.create();
    // A touch outside closes the dialog only when it is cancelable.
    dialog.setCanceledOnTouchOutside(cancelable);
    if (cancelable) {
      // Back or a touch outside counts as declining. A button tap dismisses without cancelling, so
      // cancelled() is not called twice.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          cancelled();
        }
      });
    }
    // Volume keys adjust music playback while the dialog has focus, as in the other dialogs.
    dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  /**
   * Always the same dialog, built once in the constructor; the caller shows it.
   */
  public Dialog getDialog() {
    return dialog;
  }

  /**
   * The user declined streaming over the mobile network.
   */
  public abstract void cancelled();

  /**
   * The user allowed streaming over the mobile network.
   */
  public abstract void confirmed();
}
