package com.galraro.android.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given typeface, for mixing fonts (such as the icon
 * font and a text font) in one TextView.
 */
public class CustomTypeFaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public CustomTypeFaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        applyTypeface(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint);
    }

    /**
     * Keeps the bold or italic style of the text around the span, faking what the typeface itself
     * lacks.
     */
    private void applyTypeface(Paint paint) {
        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as normal style (0).
        int oldStyle = old == null ? 0 : old.getStyle();
        // Style bits the text has but the new typeface lacks. For example, BOLD_ITALIC text (3)
        // with a BOLD typeface (1) leaves ITALIC (2) to fake.
        int fake = oldStyle & ~typeface.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right, as a fake italic.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(typeface);
    }
}
