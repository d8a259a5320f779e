/* Stand-in for one of AVLoadingIndicatorView's indicators (see AVLoadingIndicatorView.java): draws nothing. */
package com.wang.avi.indicators;

public class LineScalePartyIndicator extends com.wang.avi.Indicator {
}
