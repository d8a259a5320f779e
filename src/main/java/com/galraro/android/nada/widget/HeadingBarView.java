/*
 * A view that fills its background with the heading-bar colour from the shared theme instance.
 * Each constructor stores the context and applies the theme at once. applyTheme is public, so it
 * can be called again to repaint with the theme's current colour.
 */
package com.galraro.android.nada.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.galraro.android.data.TunedTheme;

public class HeadingBarView extends View {
  private Context context;

  public HeadingBarView(Context context) {
    super(context);
    this.context = context;
    applyTheme();
  }

  public HeadingBarView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    applyTheme();
  }

  public HeadingBarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    applyTheme();
  }

  /**
   * The four-argument View constructor exists only from Lollipop on, which the annotation marks.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public HeadingBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    this.context = context;
    applyTheme();
  }

  public void applyTheme() {
    setBackgroundColor(TunedTheme.getInstance(context).getColourHeadingBar());
  }
}
