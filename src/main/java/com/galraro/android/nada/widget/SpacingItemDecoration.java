/*
 * Spaces RecyclerView items. Grid items get right and bottom padding; in linear lists the first
 * item gets the configured padding on its left, the others base padding, and the last item also
 * gets the configured padding on its right. The configured padding falls back to the base padding
 * dimension.
 */
package com.galraro.android.nada.widget;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galraro.android.nada.R;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  /**
   * Null means use the base padding; it is filled in on the first offset request.
   */
  Integer padding = null;

  public SpacingItemDecoration() {
  }

  public SpacingItemDecoration(Integer padding) {
    this.padding = padding;
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);

    if (padding == null) {
      padding = view.getResources().getDimensionPixelSize(R.dimen.base_padding);
    }

    int basePadding = view.getResources().getDimensionPixelSize(R.dimen.base_padding);
    RecyclerView.LayoutManager layout = parent.getLayoutManager();

    // GridLayoutManager extends LinearLayoutManager, so it has to be tested first or grids would
    // take the linear branch.
    if (layout instanceof GridLayoutManager) {
      outRect.right = padding;
      outRect.bottom = padding;

    } else if (layout instanceof LinearLayoutManager) {
      // Example: with padding 32 and base 16, the first item gets 32 on its left and the others
      // 16. Only the last item gets right padding, 32.
      if (parent.getChildAdapterPosition(view) == 0) { // first item
        outRect.left = padding;
      } else {
        outRect.left = basePadding;
      }

      if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) { // last item
        outRect.right = padding;
      }
    }
  }
}
