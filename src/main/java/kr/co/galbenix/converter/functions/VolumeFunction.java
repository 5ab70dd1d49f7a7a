/*
 * Edits a video's volume with a seek bar. setVideoData saves the stored volume and moves the bar
 * to it, and each drag step writes the bar's integer progress straight into the data. Cancel moves
 * the bar back to the saved volume. OK and cancel then both ask the listener for
 * FUNCTION_TYPE_CONVERTING.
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

public class VolumeFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {

    public IndicatorSeekBar m_isb_vol;
    /**
     * Volume read in setVideoData; cancel moves the bar back to this value.
     */
    public int m_n_prev_vol;
    public VideoData m_video_data;

    public VolumeFunction(@NonNull Context context) {
        this(context, null);
    }

    public VolumeFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VolumeFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public VolumeFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_volume, this);
        m_isb_vol = findViewById(R.id.isb_vol);
        m_isb_vol.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                // The integer progress is stored rather than the float, and m_video_data must be
                // set before the first drag.
                m_video_data.setvolume(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    /**
     * Moves only the bar; this method does not write m_video_data itself.
     */
    public void cancel() {
        m_isb_vol.setProgress(m_n_prev_vol);
    }

    @Override
    public void onClick(View view) {
        // OK has nothing to do, because the drag has already put the volume into the data.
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
     * Must run before the bar is dragged, since onSeeking writes into m_video_data.
     */
    public void setVideoData(VideoData _videodata) {
        m_video_data = _videodata;
        Logger.i("[VOLUME] " + m_video_data.toString());
        m_n_prev_vol = m_video_data.getvolume();
        m_isb_vol.setProgress(m_n_prev_vol);
        m_n_prev_vol = m_video_data.getvolume();
        m_isb_vol.setProgress(m_n_prev_vol);
    }
}
