/*
 * Holds one process-wide widget state code. setState both picks that code and applies matching
 * visuals to a RemoteViews through WidgetUI. Its flags are checked in priority order: advertising,
 * then disabled, then initialised (WAIT if also waiting, otherwise INIT), and otherwise IDLE. Both
 * accessors synchronize on the class.
 */
package com.galraro.android.nada.widgetprovider.clock;

import android.widget.RemoteViews;

public class WidgetState {
	
	public static final int IDLE         = 0;
	public static final int INIT         = 1;
	public static final int WAIT         = 2;
	public static final int ADVERTISING  = 3;
	public static final int DISABLED 	 = 4;

	/**
	 * WidgetState State
	 */
	private static int state = IDLE;

	public static synchronized int getState() { return state; }

	
	public static synchronized void setState(RemoteViews views, boolean isInitialised, boolean isWait, boolean isAdvertising, boolean isDisabled, boolean isWaitOnLike) {
		
		if (isAdvertising) {
			state = ADVERTISING;
			
			WidgetUI.setAdState(views);
		} else if (isDisabled) {
			state = DISABLED;
			
			WidgetUI.setDisabledState(views);
		} else if (isInitialised) {
			if (isWait) {
				state = WAIT;
			} else {
				//default
				state = INIT;
			}

			WidgetUI.setInitialisedState(views, isInitialised);
			// isInitialised is true in this branch, so this argument is just isWait.
			WidgetUI.setWaitingState(views, (isInitialised && isWait) ? true : false);
		} else {
			state = IDLE;

			WidgetUI.setInitialisedState(views, isInitialised);
			// isInitialised is false here, so the waiting visual is always cleared in the idle
			// state.
			WidgetUI.setWaitingState(views, (isInitialised && isWait) ? true : false);
		}
	}

   
}
