/*
 * Measures string width in pixels with a shared static Paint. Only the constructor creates the
 * Paint, so one instance has to be built before measureTextWidth is called.
 */
package renlavan.com;

import android.graphics.Paint;

public final class TextMeasure {
    public static Paint paint;

    public TextMeasure() {
        paint = new Paint();
    }

    public static int measureTextWidth(String text) {
        int strLen = text.length();
        float[] itemsWidth = new float[strLen];
        paint.getTextWidths(text, itemsWidth);
        float strWidth = 0.0F;

        for (int i = 0; i < strLen; ++i) {
            strWidth += itemsWidth[i];
        }

        // Character widths are summed, then truncated: widths 5.6 and 4.7 give 10.
        return (int) strWidth;
    }
}
