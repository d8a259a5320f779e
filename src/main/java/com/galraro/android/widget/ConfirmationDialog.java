package com.galraro.android.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;

/**
 * A titled message that shows itself as soon as it is built. Subclasses learn the answer through
 * confirmed() and cancelled().
 */
public abstract class ConfirmationDialog {

  /**
   * Class constructor method
   *
   * @param context -- the activity that shows the dialog
   * @param title   -- the title
   * @param message -- the message
   * @param buttons -- the button labels: the first confirms, a second one (if given) cancels. The
   *                   dialog can only be closed through its buttons.
   */
  protected ConfirmationDialog(final Context context, String title, String message, String[] buttons) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    // Blocks the back key; show also turns off cancelling by a touch outside.
    builder.setCancelable(false);
    // With null or no labels the dialog has no buttons and, since it cannot be cancelled, cannot
    // be closed by the user.
    if (buttons != null && buttons.length > 0) {
      builder.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          // The dialog is dismissed before confirmed() runs.
          dialogInterface.dismiss();
          confirmed();
        }
      });
    }
    if (buttons != null && buttons.length > 1) {
      builder.setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          dialogInterface.dismiss();
          cancelled();
        }
      });
    }

    // Shown from the constructor, so building a subclass instance displays the dialog at once.
    show(builder, false);
  }

  /**
   * Class constructor method
   *
   * @param context    -- the activity that shows the dialog
   * @param title      -- the title
   * @param message    -- the message
   * @param cancelable -- false gives a single OK button that confirms; true adds a Cancel button,
   *                      and back or a touch outside then cancel too
   */
  protected ConfirmationDialog(final Context context, String title, String message, boolean cancelable) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(cancelable);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        confirmed();
      }
    });
    if (cancelable) {
      builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          dialogInterface.dismiss();
          cancelled();
        }
      });
    }

    show(builder, cancelable);
  }

  private void show(AlertDialog.Builder builder, boolean cancelable) {
    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(cancelable);
    if (cancelable) {
      // Back and a touch outside cancel the dialog without a button, and this listener reports
      // that as cancelled(). The buttons dismiss rather than cancel, so a click does not call
      // cancelled() twice.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          cancelled();
        }
      });
    }
    // Volume keys adjust music playback while the dialog has focus, as in the other dialogs.
    dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    dialog.show();
  }

  /**
   * The user chose the cancelling button, or closed a cancelable dialog.
   */
  public abstract void cancelled();

  /**
   * The user chose the confirming button.
   */
  public abstract void confirmed();
}
