/*
 * Feeds intercepted touches to a GestureDetector and reports taps and long presses on the row
 * under the finger. A tap is reported from onInterceptTouchEvent when the detector answers true
 * for the up event, which happens because onSingleTapUp returns true. A long press is reported
 * from inside the detector's own callback. onInterceptTouchEvent always returns false, so the
 * RecyclerView's onTouchEvent here never runs.
 */
package kr.co.galbenix.converter.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on a RecyclerView's rows into item callbacks with the row's adapter
 * position. The touch is only watched, never consumed, so the rows still get it.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    public final OnItemClickListener m_listener;
    public final GestureDetector m_gesture_detector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
        m_listener = listener;
        // The detector only sees events that land on a row while a listener is set, because the
        // intercept checks both before feeding it. An up event over a gap between rows never
        // reaches the detector.
        m_gesture_detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true for the up event of
                // a tap, and that triggers onItemClick in the intercept.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && m_listener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) when the row is being
                    // removed or the adapter changed before the next layout.
                    m_listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // The order matters: the detector is called last, so it is fed only when a row is under
        // the finger and a listener is set.
        if (child != null && m_listener != null && m_gesture_detector.onTouchEvent(e)) {
            m_listener.onItemClick(child, view.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
