/*
 * Declares a callback receiving an ObservableScrollView's new and previous scroll offsets.
 */
package com.galraro.android.interfaces;

import com.galraro.android.widget.ObservableScrollView;

public interface ScrollViewListener
{
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
