package com.galraro.android.nada.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

/**
 * Starts with a zero-sized handle; showHandle() and hideHandle() toggle it and return whether they
 * changed anything.
 */
public class ExpandableDrawer extends SlidingDrawer {

  public ViewGroup handleLayout;

  public ExpandableDrawer(Context context, AttributeSet attrs) {
      super(context, attrs);
      initialise();
  }

  public ExpandableDrawer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialise();
  }

  private void initialise() {
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    if (getHandle() instanceof ViewGroup) {
      handleLayout = (ViewGroup) getHandle();

      // Collapses the handle to zero size right after inflation so the drawer begins with no
      // visible handle.
      handleLayout.getLayoutParams().width = 0;
      handleLayout.getLayoutParams().height = 0;
    }
  }


  public boolean showHandle() {
    boolean shown = false;

    // Only expands a handle that is currently collapsed, so the return value tells the caller
    // whether a change happened.
    if (handleLayout != null && (handleLayout.getLayoutParams().width == 0 || handleLayout.getLayoutParams().height == 0)) {
      handleLayout.getLayoutParams().width = LayoutParams.MATCH_PARENT;
      handleLayout.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

      shown = true;
    }

    return shown;
  }


  /**
   * Returns true whenever a handle exists, even if it was already hidden.
   */
  public boolean hideHandle() {
    boolean hidden = false;

    if (handleLayout != null) {
      handleLayout.getLayoutParams().width = 0;
      handleLayout.getLayoutParams().height = 0;

      hidden = true;
    }

    return hidden;
  }



  /**
   * Touches that land on a clickable child of the handle are not intercepted, so that child gets
   * the click instead of the drawer starting a drag.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (handleLayout != null) {
      // Converts to the handle's coordinate space, which the top-level children's hit rects use.
      int clickX = (int) (ev.getX() - handleLayout.getLeft());
      int clickY = (int) (ev.getY() - handleLayout.getTop());

      if (isClickableChildHit(handleLayout, clickX, clickY)) {
        return false;
      }
    }

    return super.onInterceptTouchEvent(ev);
  }

  /**
   * Determines whether a clickable child has been tapped.  Implemented in order to prevent slidier from intercepting clicks intended
   * for children elements of the handle.
   *
   * @param parent  - the parent view to test
   * @param clickX  - relative x coorindate of tap
   * @param clickY  -  relative y coordinate of tap
   * @return true if clickable child tapped or false if not
   */
  private boolean isClickableChildHit(ViewGroup parent, int clickX, int clickY) {
    boolean result = false;

    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);

      if (child.isClickable()) {
        Rect childBounds = new Rect();
        child.getHitRect(childBounds);
        result = childBounds.contains(clickX, clickY);

        if (result) {
          break;
        }
      }

      if (!result && (child instanceof ViewGroup)) {
        // Nested children are tested with coordinates converted into this child's space, since
        // their hit rects are relative to their own parent.
        result = isClickableChildHit((ViewGroup) child, clickX - child.getLeft(), clickY - child.getTop());
        if (result) {
          break;
        }
      }
    }

    return result;
  }
}
