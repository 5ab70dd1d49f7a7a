/*
 * Edits the start and end of a cut range on a CutView timeline. setVideoData passes the source
 * path, duration and speed to the CutView, saves the stored range as the previous range and fills
 * the start, duration and end labels. Dragging the timeline updates the range fields and labels,
 * and CutView's onStart callback then writes the range into the data and reports it to the
 * listener through onCutter. OK clears the fade in and fade out when they no longer fit the range,
 * cancel restores the saved range, and both then ask the listener for FUNCTION_TYPE_CONVERTING.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.view.CutView;

/**
 * Editor for the cut range. m_n_start_time and m_n_end_time hold the range, in source time.
 * The labels show both divided by speed.
 */
public class VideoCutterFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {

    public CutView m_cutview;
    /**
     * Both stay at -1 until setVideoData or the timeline sets a range.
     */
    public int m_n_start_time = -1, m_n_end_time = -1;
    /**
     * Range taken in setVideoData; cancel restores it and the two getters return it.
     */
    public int m_n_prev_start_time, m_n_prev_end_time;
    public TextView m_tv_start, m_tv_end, m_tv_duration;
    public VideoData m_video_data;
    /**
     * Divisor for the labels; it stays 1.0 until setVideoData reads the speed.
     */
    public float m_f_speed = 1.0f;

    public VideoCutterFunction(@NonNull Context context) {
        this(context, null);
    }

    public VideoCutterFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCutterFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VideoCutterFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_video_cutter, this);
        m_cutview = findViewById(R.id.cut_view);
        m_tv_start = findViewById(R.id.tv_start);
        m_tv_duration = findViewById(R.id.tv_duration);
        m_tv_end = findViewById(R.id.tv_end);
        findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);

        m_cutview.setOnTimeLineChangeListener(new CutView.OnTimeLineChangeListener() {
            @Override
            public void onChanged(int start, int end) {
                // onChanged only updates the fields and labels; the data is written in onStart and
                // in cancel.
                m_n_start_time = start;
                m_n_end_time = end;
                // Example: start 10000, end 40000 and speed 2.0 show 5000, 15000 and 20000. Start
                // and end are rounded; the duration is truncated by the long cast.
                m_tv_start.setText(Common.getFormatDuration(Math.round((float) m_n_start_time / m_f_speed), true));
                m_tv_duration.setText(Common.getFormatDuration((long) ((m_n_end_time - m_n_start_time) / m_f_speed), true));
                m_tv_end.setText(Common.getFormatDuration(Math.round((float) m_n_end_time / m_f_speed), true));
            }

            @Override
            public void onStart() {
                Logger.d("[CUTVIEW][onStart]");
                // Without a listener the data is not written either, because both steps sit inside
                // this check.
                if (m_functions_listener != null) {
                    if (m_video_data != null) {
                        m_video_data.setstart_time(m_n_start_time);
                        m_video_data.setend_time(m_n_end_time);
                    }
                    m_functions_listener.onCutter(m_n_start_time, m_n_end_time, true);
                }
            }

            @Override
            public void onPause() {
                Logger.d("[CUTVIEW][onPause]");
            }
        });

    }

    /**
     * Puts the saved range back into the fields, the timeline and the data, then sends the
     * listener the same onCutter call that onStart makes.
     */
    public void cancel() {
        m_n_start_time = m_n_prev_start_time;
        m_n_end_time = m_n_prev_end_time;
        m_cutview.setRange(m_n_start_time, m_n_end_time);
        if (m_video_data != null) {
            m_video_data.setstart_time(m_n_start_time);
            m_video_data.setend_time(m_n_end_time);
        }
        if (m_functions_listener != null) {
            m_functions_listener.onCutter(m_n_start_time, m_n_end_time, true);
        }
    }

    public int getPrevEndTime() {
        return m_n_prev_end_time;
    }

    public int getPrevStartTime() {
        return m_n_prev_start_time;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_btn_ok) {
            // This reads the data's range, which onChanged alone does not update. Example: 3000 to
            // 8000 gives 5.0 after division by 1000; with a fade in of 3 and a fade out of 3 the
            // sum of 6 is larger, so both fades are set to 0 and a toast is shown.
            float _duration = (m_video_data.getend_time() - m_video_data.getstart_time()) / 1000.f;
            if (_duration < m_video_data.getfadeout() + m_video_data.getfadein()) {
                Toast.makeText(getContext(), R.string.toast_reset_fade_value, Toast.LENGTH_LONG).show();
                m_video_data.setfadein(0);
                m_video_data.setfadeout(0);
            }

        } else if (view.getId() == R.id.tv_btn_cancel) {
            cancel();
        }
        if (m_functions_listener != null) {
            m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_CONVERTING);
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    /**
     * Must run before OK is tapped, since onClick reads m_video_data without a null check.
     */
    public void setVideoData(VideoData _videodata) {
        m_video_data = _videodata;
        Logger.i("[CUTTER] " + m_video_data.toString());
        m_f_speed = m_video_data.getspeed();
        m_cutview.setDataSource(m_video_data.getvideofile().getPath(), (int) m_video_data.getvideofile().getDuration(), m_video_data.getspeed());
        // The current range and the saved range both start at the data's stored range.
        m_n_prev_start_time = m_n_start_time = (int) m_video_data.getstart_time();
        m_n_prev_end_time = m_n_end_time = (int) m_video_data.getend_time();
        m_cutview.setRange(m_n_start_time, m_n_end_time);

        Logger.i("[setTrackItem] START = " + m_n_start_time + ", END = " + m_n_end_time + ", SPEED = " + m_f_speed);
        // Same label math as onChanged: the source time divided by the speed.
        m_tv_start.setText(Common.getFormatDuration(Math.round((float) m_n_start_time / m_f_speed), true));
        m_tv_duration.setText(Common.getFormatDuration((long) ((m_n_end_time - m_n_start_time) / m_f_speed), true));
        m_tv_end.setText(Common.getFormatDuration(Math.round((float) m_n_end_time / m_f_speed), true));
    }

    /**
     * Passes the time to the CutView and shows it, divided by speed, in the start label; the range
     * fields and the end label keep their values.
     */
    public void setUpdateCurrentTime(int _time) {
        Logger.i("[setUpdateCurrentTime] CURRENTTIME = " + _time + ", END = " + m_n_end_time);
        m_cutview.setCurrentPosition(_time);
        m_tv_start.setText(Common.getFormatDuration(Math.round((float) _time / m_f_speed), true));
    }
}
