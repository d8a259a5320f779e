/* Stand-in for AVLoadingIndicatorView's indicator (see AVLoadingIndicatorView.java): draws nothing. */
package com.wang.avi;

public abstract class Indicator {
}
