// Stand-in for the boom menu library (not served by any registry here): see README, "Stand-ins".
package com.nightonke.boommenu.BoomButtons;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * Describes one button of the menu: its icon, padding, listener, and whether it is unable (its
 * image darkened by the unable colour, word still readable, doing nothing when tapped).
 */
public abstract class BoomButtonBuilder {
    public OnBMClickListener listener;
    public int normalImageRes;
    public int unableColor;
    public Rect imagePadding = new Rect();
    public boolean unable;
    public ImageView button;

    public BoomButtonBuilder listener(OnBMClickListener listener) {
        this.listener = listener;
        return this;
    }

    public BoomButtonBuilder normalImageRes(int normalImageRes) {
        this.normalImageRes = normalImageRes;
        return this;
    }

    public BoomButtonBuilder unableColor(int unableColor) {
        this.unableColor = unableColor;
        return this;
    }

    public BoomButtonBuilder imagePadding(Rect imagePadding) {
        this.imagePadding = imagePadding;
        return this;
    }

    public BoomButtonBuilder unable(boolean unable) {
        this.unable = unable;
        if (button != null) {
            apply();
        }
        return this;
    }

    /**
     * Makes the button's view, or returns the one already made.
     */
    public ImageView build(Context context) {
        if (button == null) {
            button = new ImageView(context);
            button.setImageResource(normalImageRes);
            button.setPadding(imagePadding.left, imagePadding.top, imagePadding.right, imagePadding.bottom);
            apply();
        }
        return button;
    }

    private void apply() {
        button.setEnabled(!unable);
        if (unable) {
            button.setColorFilter(unableColor, PorterDuff.Mode.MULTIPLY);
        } else {
            button.clearColorFilter();
        }
    }
}
