package com.galraro.android.widget;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Snaps the item nearest the middle of the list so that the item itself is centred. The plain
 * LinearSnapHelper centres an item together with its decoration, which is off-centre for the
 * first and last items, whose decoration pads them out to the middle of the list.
 */
public class TunedLinearSnapHelper extends LinearSnapHelper {

    /**
     * The spacing, in pixels, that the item decoration leaves before each item.
     */
    private final int offset;

    /**
     * offset should equal the spacing the item decoration puts before each item. It acts as a
     * floor under the decoration inset in getChildCentre.
     */
    public TunedLinearSnapHelper(int offset) {
        this.offset = offset;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        // An axis the layout manager cannot scroll keeps 0, so the snap does not move on it. A
        // positive value scrolls forward: a child centre of 600 against a list centre of 540 gives
        // 60.
        int[] out = new int[2];

        if (layoutManager.canScrollHorizontally()) {
            out[0] = getChildCentre(layoutManager, targetView, true) - getListCentre(layoutManager, true);
        }

        if (layoutManager.canScrollVertically()) {
            out[1] = getChildCentre(layoutManager, targetView, false) - getListCentre(layoutManager, false);
        }

        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        boolean horizontal = layoutManager.canScrollHorizontally();
        // A layout manager that scrolls on neither axis has nothing to snap, and null means no
        // snap. When both axes scroll, the horizontal one is used.
        if (!horizontal && !layoutManager.canScrollVertically()) {
            return null;
        }

        int listCentre = getListCentre(layoutManager, horizontal);
        View closest = null;
        // Starting at MAX_VALUE means the first child always wins. The strict < keeps the earlier
        // child on a tie. With no children attached, the result is null.
        int closestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            int distance = Math.abs(getChildCentre(layoutManager, child, horizontal) - listCentre);

            if (distance < closestDistance) {
                closestDistance = distance;
                closest = child;
            }
        }

        return closest;
    }

    /**
     * The item's own centre: its decorated start moved on by the spacing before it, or by the
     * larger inset the decoration gives the first item.
     */
    private int getChildCentre(RecyclerView.LayoutManager layoutManager, View child, boolean horizontal) {
        if (horizontal) {
            // The larger of the two insets wins, so the first item's wider padding is skipped. For
            // example, decorated left 0, left decoration 300 and offset 16 give start 300, and a
            // 200-wide child then centres at 400.
            int start = layoutManager.getDecoratedLeft(child) + Math.max(offset, layoutManager.getLeftDecorationWidth(child));
            return start + child.getWidth() / 2;
        } else {
            int start = layoutManager.getDecoratedTop(child) + Math.max(offset, layoutManager.getTopDecorationHeight(child));
            return start + child.getHeight() / 2;
        }
    }

    private int getListCentre(RecyclerView.LayoutManager layoutManager, boolean horizontal) {
        if (horizontal) {
            int space = layoutManager.getWidth() - layoutManager.getPaddingLeft() - layoutManager.getPaddingRight();
            // The centre lies within the padding. A width of 1080 with padding 40 on each side
            // gives space 1000 and a centre of 540.
            return layoutManager.getPaddingLeft() + space / 2;
        } else {
            int space = layoutManager.getHeight() - layoutManager.getPaddingTop() - layoutManager.getPaddingBottom();
            return layoutManager.getPaddingTop() + space / 2;
        }
    }
}
