/*
 * Pads the items of a horizontal list so the first and last items can sit centred in the
 * RecyclerView, with half the base padding on each side between neighbours.
 */
package com.galraro.android.nada.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galraro.android.nada.R;

public class DecadeSpacingItemDecoration extends RecyclerView.ItemDecoration {

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    super.getItemOffsets(outRect, view, parent, state);
    // Example: a 1080 px parent and a 200 px item give 540 − 100 = 440 px, the side gap that
    // centres that item; this uses measured widths.
    int stickyPadding = parent.getMeasuredWidth() / 2 - view.getMeasuredWidth() / 2;
    int basePadding = view.getResources().getDimensionPixelSize(R.dimen.base_padding) / 2;

    if (parent.getChildAdapterPosition(view) == 0) { // first item
      outRect.left = stickyPadding;
      outRect.right = basePadding;

    } else {
      outRect.left = basePadding;
      outRect.right = basePadding;
    }

    // Checked after the first-item branch, so a lone item ends up with base padding on its left
    // and centring padding on its right.
    if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) { // last item
      outRect.left = basePadding;
      outRect.right = stickyPadding;
    }
  }
}
