/*
 * Panel where the user names the output file and picks codec and bitrate, with a boom menu that
 * switches to the cutter, tag and advanced panels. setVideoData fills the name from the source
 * video's path and builds both spinners. It also installs the codec listener, which writes the
 * chosen codec into the shared VideoData and disables bitrate and the advanced menu button for the
 * default-AAC entry. The convert button then stores the bitrate and an output name whose extension
 * depends on that format, and calls onConverting on the listener.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.content.res.ResourcesCompat;

import com.nightonke.boommenu.BoomButtons.BoomButtonBuilder;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.utils.FileUtils;

public class ConvertingFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {
    public VideoData m_video_data;

    public EditText m_edt_name;
    public AppCompatSpinner m_sp_codec;
    public AppCompatSpinner m_sp_bitrate;
    public BoomMenuButton m_bmb;

    public ConvertingFunction(@NonNull Context context) {
        this(context, null);
    }

    public ConvertingFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ConvertingFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ConvertingFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle, int buttonStyle) {
        super(context, attrs, defStyle, buttonStyle);

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_converting, this);

        m_edt_name = findViewById(R.id.edt_name);

        m_sp_codec = findViewById(R.id.sp_codec);
        m_sp_bitrate = findViewById(R.id.sp_bitrate);

        m_bmb = findViewById(R.id.bmb);
        // One builder is added per piece the menu's layout defines; only indexes 0 to 2 receive an
        // icon.
        for (int i = 0; i < m_bmb.getPiecePlaceEnum().pieceNumber(); i++) {

            BoomButtonBuilder builder = new SimpleCircleButton.Builder()
                    .listener(new OnBMClickListener() {
                        @Override
                        public void onBoomButtonClick(int index) {
                            if (m_functions_listener != null) {
                                // The keyboard opened for the name field is hidden before another
                                // panel is shown.
                                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                                // Index follows the order builders were added: 0 cutter, 1 ID3
                                // tag, 2 advanced, matching the icons assigned below.
                                if (index == 0) {
                                    m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_VIDEOCUTTER);
                                } else if (index == 1) {
                                    m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_ID3TAG);
                                } else if (index == 2) {
                                    m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_ADVANCED);
                                }
                            }
                        }
                    })
                    .unableColor(ResourcesCompat.getColor(getResources(), R.color.DarkGray_100_A9A9A9, null))
                    .imagePadding(
                            new Rect(
                                    Util.dp2px(12),
                                    Util.dp2px(12),
                                    Util.dp2px(12),
                                    Util.dp2px(12)
                            )
                    );

            if (i == 0) {
                builder.normalImageRes(R.drawable.ic_cut);
            } else if (i == 1) {
                builder.normalImageRes(R.drawable.ic_tag);
            } else if (i == 2) {
                builder.normalImageRes(R.drawable.ic_advanced);
            }

            // Insertion order fixes each builder's index; getBuilder(2) in the codec listener
            // relies on this to reach the advanced button.
            m_bmb.addBuilder(builder);
        }

        findViewById(R.id.tv_btn_convert).setOnClickListener(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_btn_convert) {
            StringBuilder sb = new StringBuilder();

            sb.append(m_edt_name.getText().toString());
            sb.append(".");

            // Extension comes from the stored format: "MP3" gives mp3, and "AAC" or any other
            // label gives m4a. For example, name "clip" with format AAC becomes "clip.m4a".
            String format = m_video_data.getformat();
            if (format.equalsIgnoreCase("MP3")) sb.append("mp3");
            else if (format.equalsIgnoreCase("AAC")) sb.append("m4a");
            else sb.append("m4a");

            // Bitrate is stored as a position in R.array.bitrates, not a number parsed from the
            // label.
            m_video_data.setbitrate(m_sp_bitrate.getSelectedItemPosition());
            m_video_data.setoutput(sb.toString());

            if (m_functions_listener != null) {
                // The listener is called only after bitrate and output are written, so it sees the
                // final settings.
                m_functions_listener.onConverting();
            }
        }
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void cancel() {

    }

    public void setVideoData(Context ctx, VideoData vd, String audio_codec) {
        m_video_data = vd;

        // Default output name is derived from the source video's path through
        // FileUtils.getNameFromPath.
        String name = FileUtils.getNameFromPath(vd.getvideofile().getPath());
        m_edt_name.setText(name);

        List<String> bitrate_list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.bitrates)));
        ArrayAdapter adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, bitrate_list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_bitrate.setAdapter(adapter);

        // Position 2 is preselected, so R.array.bitrates needs at least three entries.
        m_sp_bitrate.setSelection(2);

        List<String> codec_list = new ArrayList<>();
        codec_list.add("MP3");
        codec_list.add("AAC");
        // The default-AAC label is offered as a third codec only when the source audio codec is
        // AAC, compared case-insensitively. It is then preselected as the last item; otherwise MP3
        // at position 0 is.
        if ("AAC".equalsIgnoreCase(audio_codec)) {
            codec_list.add(ctx.getString(R.string.label_default_aac_codec));
        }
        ArrayAdapter codec_adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, codec_list);
        codec_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_codec.setAdapter(codec_adapter);
        if ("AAC".equalsIgnoreCase(audio_codec)) {
            m_sp_codec.setSelection(codec_list.size() - 1);
        } else {
            m_sp_codec.setSelection(0);
        }

        // On each pick the listener writes the label into the data as the format and toggles
        // bitrate and menu button 2. It matches the default-AAC entry through the same string
        // resource used when building the list.
        m_sp_codec.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String codec = parent.getItemAtPosition(pos).toString();
                Logger.d("[SPINNER] CODEC SELECTED = " + codec);

                if (codec.equalsIgnoreCase(ctx.getString(R.string.label_default_aac_codec))) {
                    m_sp_bitrate.setEnabled(false);
                    // Greys out the advanced button with the unableColor set in init; bitrate is
                    // also disabled for this entry.
                    m_bmb.getBuilder(2).unable(true);
                } else {
                    m_sp_bitrate.setEnabled(true);
                    m_bmb.getBuilder(2).unable(false);
                }

                // The stored format is the displayed label itself, which onClick later maps to the
                // file extension.
                m_video_data.setformat(codec);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
