/*
 * Build placeholder until issue 12 brings the real one (presentation.common.util.ViewUtils): only
 * the member the sign-up screens call, hiding a view.
 */
package com.galraro.presentation.common.util;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }
}
