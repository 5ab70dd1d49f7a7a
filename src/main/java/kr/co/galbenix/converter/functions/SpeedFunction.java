/*
 * Edits a video's playback speed with a seek bar. setVideoData saves the current speed and moves
 * the bar to it. Each drag step writes the bar's float progress into the data, and releasing the
 * bar reports the speed to the listener through onSpeed. Cancel writes the saved speed back into
 * the data, and both buttons then ask the listener for FUNCTION_TYPE_CONVERTING.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.data.VideoData;

public class SpeedFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {

    public IndicatorSeekBar m_isb_speed;
    /**
     * Speed read in setVideoData, which cancel writes back to the data.
     */
    public float m_f_prev_speed;
    public VideoData m_video_data;

    public SpeedFunction(@NonNull Context context) {
        this(context, null);
    }

    public SpeedFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public SpeedFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_speed, this);
        m_isb_speed = findViewById(R.id.isb_speed);
        m_isb_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                // Written on every step, so the data follows the drag before the bar is released;
                // m_video_data must already be set by then.
                m_video_data.setspeed(seekParams.progressFloat);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Only the final value at release goes to the listener.
                if (m_functions_listener != null)
                    m_functions_listener.onSpeed(seekBar.getProgressFloat());
            }
        });

        findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    /**
     * Restores the data's speed; the bar's position is not changed here.
     */
    public void cancel() {
        m_video_data.setspeed(m_f_prev_speed);
    }

    @Override
    public void onClick(View view) {
        // OK has nothing to do, because each drag step has already written the speed into the
        // data.
        if (view.getId() == R.id.tv_btn_ok) {

        } else if (view.getId() == R.id.tv_btn_cancel) {
            cancel();
        }
        // OK and cancel both pass FUNCTION_TYPE_CONVERTING.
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
     * Must run before the first drag, since onSeeking writes into m_video_data.
     */
    public void setVideoData(VideoData _videodata) {
        m_video_data = _videodata;
        Logger.i("[SPEED] " + m_video_data.toString());
        m_f_prev_speed = m_video_data.getspeed();
        // move the seek bar up to the stored speed in three 0.1 steps
        for (int i = 2; i >= 0; i--) {
            m_isb_speed.setProgress(m_f_prev_speed - i * 0.1f);
            m_isb_speed.invalidate();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
    }
}
