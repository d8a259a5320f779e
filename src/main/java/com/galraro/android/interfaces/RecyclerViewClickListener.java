/*
 * Declares one callback for a RecyclerView item click, passing the view and position.
 */
package com.galraro.android.interfaces;

import android.view.View;

public interface RecyclerViewClickListener {
    void onRecyclerViewItemClick(View view, int position);
}
