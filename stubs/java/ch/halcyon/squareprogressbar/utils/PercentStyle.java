// Stand-in for the square progress bar library (not served by any registry here): see README, "Stand-ins".
package ch.halcyon.squareprogressbar.utils;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * How the percent text is drawn: alignment, size in pixels, whether a % sign follows, colour.
 */
public class PercentStyle {
    public Paint.Align align;
    public float textSize;
    public boolean percentSign;
    public int textColor = Color.BLACK;

    public PercentStyle(Paint.Align align, float textSize, boolean percentSign) {
        this.align = align;
        this.textSize = textSize;
        this.percentSign = percentSign;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
