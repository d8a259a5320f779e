package com.galraro.android.nada.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Grid whose column count follows the width it gets: as many columns of the given width as fit,
 * at least one. For example a 720 px wide list with 116 px columns has 6 columns.
 */
public class GridAutoFitLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean columnWidthChanged = true;
    private int lastWidth;
    private int lastHeight;

    /**
     * @param columnWidth width of one column in pixels
     * @param orientation GridLayoutManager.VERTICAL or HORIZONTAL
     */
    public GridAutoFitLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
        // The span count is set properly on the first layout, once the width is known.
        super(context, 1, orientation, reverseLayout);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int newColumnWidth) {
        // Zero, negative or unchanged widths are ignored and keep the current one.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            columnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();

        // Only the size across the columns counts: a vertical grid inside a scrolling parent is
        // measured with no height yet.
        int totalSpace;
        if (getOrientation() == VERTICAL) {
            totalSpace = width - getPaddingRight() - getPaddingLeft();
        } else {
            totalSpace = height - getPaddingTop() - getPaddingBottom();
        }

        // Before the first measure totalSpace is 0, and the span count stays as it was. It is
        // recomputed only when the column width or the size changes.
        if (columnWidth > 0 && totalSpace > 0 && (columnWidthChanged || lastWidth != width || lastHeight != height)) {
            // At least one column: for example, 100 px of space with 116 px columns gives 0, which
            // becomes 1.
            setSpanCount(Math.max(1, totalSpace / columnWidth));
            columnWidthChanged = false;
        }
        // Stored on every layout, so the same size does not trigger a recount next time.
        lastWidth = width;
        lastHeight = height;

        super.onLayoutChildren(recycler, state);
    }
}
