package com.galraro.android.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/*
 * -----------------------------------------------------------------------------
 * Window background for the activities. No campaign artwork is delivered to
 * the app, so every screen gets the plain background of the app's theme.
 * -----------------------------------------------------------------------------
 */
public class CampaignUtils {

	/**
	 * The dark background of the NADA_KITA theme (its splash background colour, as in
	 * activity_splash.xml). The fragments' own backgrounds are transparent in that theme, so
	 * this is the colour that shows behind them.
	 */
	private static final int DEFAULT_BACKGROUND_COLOUR = 0xFF1B1B1B;

	public CampaignUtils() {
	}

	/**
	 * Returns a new drawable on every call, because a drawable can belong to only one window at a
	 * time.
	 */
	public static Drawable getCampaignBackground() {
		// The colour is opaque, so nothing behind the window shows through the fragments'
		// transparent backgrounds.
		return new ColorDrawable(DEFAULT_BACKGROUND_COLOUR);
	}
}
