/*
 * A ViewPager that keeps five pages alive on each side of the current one and can have all touch
 * handling switched off. While it is enabled, onInterceptTouchEvent checks the touch against each
 * child registered by id through addChild. If the touch falls inside one, the pager does not
 * intercept it, so that child keeps the gesture. Other touches go to the normal pager logic. While
 * it is disabled, the pager neither intercepts nor handles touches.
 */
package com.galraro.android.nada.fragments.pager;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CustomViewPager extends ViewPager {

    /**
     * Ids looked up with findViewById on every intercepted event. Ids are never removed one at a
     * time, and a duplicate id is simply tested twice.
     */
    private List<Integer> children = new ArrayList<>();
    /**
     * Starts false, so a new pager ignores swipes until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public CustomViewPager(Context context) {
    	super(context);
        setOffscreenPageLimit(5);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
    	super(context, attrs);
        setOffscreenPageLimit(5);
    }

    @Override
    public void setEnabled(boolean enabled) {
    	// Kept in this field as well because both touch handlers read it.
    	this.enabled = enabled;
    	super.setEnabled(enabled);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return enabled ? super.onTouchEvent(event) : false; // pager swipe is off while disabled
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	if(enabled) {
	    	List<Integer> children = this.children;
	        for (int i = 0, l = children.size(); i < l; i++) {
	            int id = children.get(i);
	            // An id that is not found in this pager's view tree is skipped.
	            View scroll = findViewById(id);
	            if (scroll != null) {
	                Rect rect = new Rect();
	                int[] pagerLocationInWindow = new int[2];
	                int[] scrollLocationInWindow = new int[2];
	                this.getLocationInWindow(pagerLocationInWindow);
	                scroll.getLocationInWindow(scrollLocationInWindow);
	
	                // Shifts the touch point by the offset between pager and child window
	                // positions before testing it against the child's own local bounds.
	                int x = (int) (event.getX() - scrollLocationInWindow[0] + pagerLocationInWindow[0]); 
	                int y = (int) (event.getY() - scrollLocationInWindow[1] + pagerLocationInWindow[1]); 
	
	                // Checks the shifted point against the child's local bounds. Example: pager at
	                // window x 0, child at window x 100, touch at x 150 gives 150 - 100 + 0 = 50,
	                // which is inside a child wider than 50.
	                rect.set(0, 0, scroll.getWidth(), scroll.getHeight());
	                if (rect.contains(x, y)) {
	                    return false; // Avoid ViewPager from stealing events if we touch the scrollview
	                }
	            }
	        }
	        // Reached only when no registered child contains the touch.
	        return super.onInterceptTouchEvent(event);
    	} else {
    		return false;
    	}
    }

    public void addChild(int id) {
        this.children.add(id);
    }

    public void clear() {
        this.children.clear();
    }

}
