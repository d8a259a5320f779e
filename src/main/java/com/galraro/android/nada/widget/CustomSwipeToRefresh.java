package com.galraro.android.nada.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh that leaves sideways drags to its children, so the horizontal station lists
 * inside it can be scrolled without starting a refresh.
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX;
    private boolean declined;

    public CustomSwipeToRefresh(Context context) {
        this(context, null);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The touch slop is scaled to the screen density, so the sideways threshold is the same
        // physical distance on every device.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                // Each new gesture starts undecided, from where the finger went down.
                declined = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once a drag has moved further sideways than the touch slop, the rest of the
                // gesture belongs to the child.
                if (declined || Math.abs(event.getX() - startX) > touchSlop) {
                    declined = true;
                    return false;
                }
                break;

            default:
                break;
        }

        // Vertical drags and every other action go through SwipeRefreshLayout's own handling.
        return super.onInterceptTouchEvent(event);
    }
}
