/*
 * Detects a pull-to-refresh gesture. When the content is at the top and a drag moves down farther
 * than a screen-size-dependent distance, the view marks itself refreshing and calls the listener.
 * The refreshing flag is guarded by the object's monitor and blocks further triggers until the
 * caller clears it with setRefreshing(false). The vertical scroll bar is hidden, and calls to
 * scrollTo are ignored.
 */
package com.galraro.android.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class TunedScrollView extends ScrollView
{
	private float startY;
	private float lastY;
	private float dragLength = 500;
	private boolean refreshing;
	private ScrollViewRefreshListener listener;

	public TunedScrollView(Context context)
	{
		super(context);
		initialise();
	}

	public TunedScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialise();
	}

	public TunedScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialise();
	}

	private void initialise()
	{
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public void scrollTo(int x, int y)
	{
		/* Never scroll */
	}

	public void setScrollViewRefreshListener(ScrollViewRefreshListener listener)
	{
		this.listener = listener;
	}

	public synchronized boolean isRefreshing()
	{
		return refreshing;
	}

	public synchronized void setRefreshing(boolean refreshing)
	{
		this.refreshing = refreshing;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		// Both the intercept path and onTouchEvent feed the same handler, so one event may be
		// handled twice. DOWN sets the same values each time, and MOVE only acts when y rises past
		// lastY, so a repeat does not count twice.
		handleTouchEvent(ev);
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		handleTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	private void handleTouchEvent(MotionEvent ev)
	{
		if (listener != null && !isRefreshing())
			if (getScrollY() == 0)
				switch (ev.getAction())
				{
				case MotionEvent.ACTION_MOVE:
					// Upward moves are ignored, but startY stays at the press point, so the
					// distance is always measured from where the drag began.
					if (ev.getY() > lastY)
					{
						lastY = ev.getY();

						/* Listening for 'pull to refresh' */
						if (ev.getY() - startY > getDragSize())
						{
							setRefreshing(true);
							if (listener != null)
								listener.refresh();
						}
					}
					break;
				case MotionEvent.ACTION_DOWN:
					startY = ev.getY();
					lastY = startY;
					break;
				}
	}

	private float getDragSize()
	{
		int width = 200;
		// The values are compared directly with raw touch coordinates in pixels; other size
		// classes, such as xlarge or undefined, keep 200.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		{
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			width = 500;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			width = 300;
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			width = 100;
			break;
		}
		return width;
	}

	public interface ScrollViewRefreshListener
	{
		public void refresh();
	}
}
