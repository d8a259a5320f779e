/*
 * Shows a progress dialog with no title and a fully transparent window, so only the spinners are
 * visible. The static show overloads build the dialog, apply the cancel settings, add a
 * wrap-content ProgressBar and then call the overridden show. That show adds a large spinner sized
 * for the device before displaying.
 */
package com.galraro.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.galraro.android.util.ScreenUtils;

public class TransparentProgressDialog extends Dialog
{
	private int progressResourceId = 0;
	private Activity activity;

	public TransparentProgressDialog(Activity activity, int progressResourceId)
	{
		super(activity);
		this.activity = activity;
		this.progressResourceId = progressResourceId;
		// requestWindowFeature has to come before content is attached to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static TransparentProgressDialog show(Activity activity, int progressResourceId)
	{
		return show(activity, progressResourceId, false, null);
	}

	public static TransparentProgressDialog show(Activity activity, int progressResourceId, boolean cancelable)
	{
		return show(activity, progressResourceId, cancelable, null);
	}

	public static TransparentProgressDialog show(Activity activity, int progressResourceId, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
	{
		TransparentProgressDialog dialog = new TransparentProgressDialog(activity, progressResourceId);
		dialog.setCancelable(cancelable);
		// Passing null here leaves the dialog with no cancel callback.
		dialog.setOnCancelListener(cancelListener);
		dialog.addContentView(new ProgressBar(activity), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}

	@Override
	public void show()
	{
		// The size is in pixels: 180 when ScreenUtils reports a tablet, otherwise 150. Each call
		// adds one more bar to the content.
		int progressBarSize = 150;
		if (ScreenUtils.isTablet(activity))
			progressBarSize = 180;

		final ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
		addContentView(bar, new ViewGroup.LayoutParams(progressBarSize, progressBarSize));

		super.show();
		// ColorDrawable(0) is a fully transparent colour, so no dialog frame or background shows
		// around the spinners.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

	}
}
