/*
 * Panel that edits audio options of a shared VideoData: frequency and channel spinners plus
 * volume, speed, fade-in and fade-out seek bars. setVideoData must run first: it supplies the data
 * the slider callbacks write into while the user drags, and it records the starting values that
 * cancel restores. OK copies only the two spinner positions into the data, because the sliders
 * have already written theirs live. Both buttons then hand control back to the converting panel
 * through the inherited listener. Speed is also pushed to that listener when a drag ends and on
 * cancel.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import com.orhanobut.logger.Logger;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.data.VideoData;

public class AdvancedFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {
    /**
     * Edited in place by every slider callback; it must be set by setVideoData before any slider
     * reports a change.
     */
    public VideoData m_video_data;

    public AppCompatSpinner m_sp_freq;
    public AppCompatSpinner m_sp_channel;

    public IndicatorSeekBar m_isb_vol;
    public IndicatorSeekBar m_isb_speed;

    public IndicatorSeekBar m_isb_fadein;
    public IndicatorSeekBar m_isb_fadeout;

    /**
     * Snapshot taken in setVideoData; cancel writes these back to undo slider edits made while the
     * panel was open.
     */
    public int m_n_prev_vol;
    public float m_f_prev_speed;
    public int m_n_prev_fadein;
    public int m_n_prev_fadeout;

    public AdvancedFunction(@NonNull Context context) {
        this(context, null);
    }

    public AdvancedFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdvancedFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public AdvancedFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle, int buttonStyle) {
        super(context, attrs, defStyle, buttonStyle);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_advanced, this);

        m_sp_freq = findViewById(R.id.sp_freq);
        m_sp_channel = findViewById(R.id.sp_channel);

        m_isb_vol = findViewById(R.id.isb_vol);
        m_isb_vol.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                // Volume is stored as the integer progress on every move, so the data is current
                // without pressing OK.
                m_video_data.setvolume(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });

        m_isb_speed = findViewById(R.id.isb_speed);
        m_isb_speed.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                // Speed alone uses the float progress, so fractional speeds are kept rather than
                // truncated.
                m_video_data.setspeed(seekParams.progressFloat);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // The listener hears the new speed only once, when the drag ends, not on every
                // step.
                if (m_functions_listener != null) {
                    m_functions_listener.onSpeed(seekBar.getProgressFloat());
                }
            }
        });

        m_isb_fadein = findViewById(R.id.isb_fadein);
        m_isb_fadein.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                m_video_data.setfadein(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                // Span from start to end time is divided by 1000 and compared with the fade sum.
                // For example, start 2000 and end 12000 give 10.0, so fade-in 6 plus fade-out 5
                // (11) is rejected. Fades of 5 and 5 (10) pass, because the test is strict.
                float f_length = (float)(m_video_data.getend_time() - m_video_data.getstart_time()) / 1000.0f;
                if (f_length < (m_video_data.getfadeout() + m_video_data.getfadein())) {
                    Toast.makeText(getContext(), R.string.toast_invalid_fade_value, Toast.LENGTH_LONG).show();

                    // Only this slider is reset; the fade-out value that made up the rest of the
                    // sum is left as it was.
                    m_isb_fadein.setProgress(0);
                }
            }
        });

        m_isb_fadeout = findViewById(R.id.isb_fadeout);
        m_isb_fadeout.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                Logger.d("[onProgressChanged] PROGRESS = " + seekParams.progress + ", FLOAT = " + seekParams.progressFloat);
                m_video_data.setfadeout(seekParams.progress);
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
                float f_length = (float)(m_video_data.getend_time() - m_video_data.getstart_time()) / 1000.0f;
                // Same length check as the fade-in bar, so whichever slider is released last gets
                // reset.
                if (f_length < (m_video_data.getfadeout() + m_video_data.getfadein())) {
                    Toast.makeText(getContext(), R.string.toast_invalid_fade_value, Toast.LENGTH_LONG).show();

                    // Only the fade-out slider is reset here; the fade-in value stays.
                    m_isb_fadeout.setProgress(0);
                }
            }
        });

        // Both buttons route to onClick, which tells them apart by view id.
        findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_btn_ok) {
            // Spinner positions, not labels, are stored, so the entry order of R.array.frequency
            // and R.array.channel is the stored encoding.
            m_video_data.setfrequency(m_sp_freq.getSelectedItemPosition());
            m_video_data.setchannel(m_sp_channel.getSelectedItemPosition());
        } else if (view.getId() == R.id.tv_btn_cancel) {
            // Frequency and channel were never written on this path, so cancel has only the slider
            // values to revert.
            cancel();
        }

        // Both OK and cancel report FUNCTION_TYPE_CONVERTING to the listener after their own step.
        if (m_functions_listener != null) {
            m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_CONVERTING);
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    /**
     * Restores the four slider-driven values from the setVideoData snapshot. The listener gets the
     * old speed so anything it applied during editing is reverted as well.
     */
    public void cancel() {
        m_video_data.setvolume(m_n_prev_vol);
        m_video_data.setspeed(m_f_prev_speed);
        m_video_data.setfadein(m_n_prev_fadein);
        m_video_data.setfadeout(m_n_prev_fadeout);

        if (m_functions_listener != null) {
            m_functions_listener.onSpeed(m_f_prev_speed);
        }
    }

    public void setVideoData(Context ctx, VideoData vd) {
        m_video_data = vd;

        List<String> freq_list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.frequency)));
        ArrayAdapter freq_adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, freq_list);
        freq_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_freq.setAdapter(freq_adapter);
        // The stored frequency is used directly as a position, so it must index a valid entry of
        // R.array.frequency.
        m_sp_freq.setSelection(m_video_data.getfrequency());

        List<String> channel_list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.channel)));
        ArrayAdapter channel_adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, channel_list);
        channel_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_channel.setAdapter(channel_adapter);
        m_sp_channel.setSelection(m_video_data.getchannel());

        // Each saved value is read from the data before its bar is set. Speed keeps its float,
        // while the int values are cast for setProgress.
        m_n_prev_vol = m_video_data.getvolume();
        m_isb_vol.setProgress((float)m_n_prev_vol);
        m_f_prev_speed = m_video_data.getspeed();
        m_isb_speed.setProgress(m_f_prev_speed);

        m_n_prev_fadein = m_video_data.getfadein();
        m_isb_fadein.setProgress((float)m_n_prev_fadein);
        m_n_prev_fadeout = m_video_data.getfadeout();
        m_isb_fadeout.setProgress((float)m_n_prev_fadeout);
    }
}
