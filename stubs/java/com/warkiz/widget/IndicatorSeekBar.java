// Stand-in for the indicator seek bar library (not served by any registry here): see README, "Stand-ins".
package com.warkiz.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over the float range the layout sets (app:isb_min, app:isb_max), in steps of 1, or
 * of 0.01 with app:isb_progress_value_float. Every change of value is reported through onSeeking.
 */
public class IndicatorSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    public final float min;
    public final float max;
    public final float step;
    public OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IndicatorSeekBar);
        min = a.getFloat(R.styleable.IndicatorSeekBar_isb_min, 0);
        max = a.getFloat(R.styleable.IndicatorSeekBar_isb_max, 100);
        step = a.getBoolean(R.styleable.IndicatorSeekBar_isb_progress_value_float, false) ? 0.01f : 1f;
        a.recycle();
        setMax(Math.round((max - min) / step));
        super.setOnSeekBarChangeListener(this);
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clamped to the range and rounded to the step.
     */
    public void setProgress(float progress) {
        setProgress(Math.round((Math.max(min, Math.min(max, progress)) - min) / step));
    }

    public float getProgressFloat() {
        float scale = Math.round(1 / step);
        return (Math.round(min * scale) + getProgress()) / scale;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) {
            SeekParams params = new SeekParams();
            params.progressFloat = getProgressFloat();
            params.progress = Math.round(params.progressFloat);
            listener.onSeeking(params);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStartTrackingTouch(this);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) {
            listener.onStopTrackingTouch(this);
        }
    }
}
