/*
 * Base FrameLayout for the editor's function panels; it holds the single listener the panels
 * report to. The four constructors only forward to FrameLayout. setListener replaces any earlier
 * listener, and null is allowed because the subclasses shown check for it before each call.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.co.galbenix.converter.listener.IFunctionsListener;

public class BaseFunction extends FrameLayout {

    /**
     * Shared by subclasses, which call it for panel switches, speed changes and conversion.
     */
    public IFunctionsListener m_functions_listener;

    public BaseFunction(@NonNull Context context) {
        super(context);
    }

    public BaseFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setListener(IFunctionsListener lsn) {
        m_functions_listener = lsn;
    }
}
