/*
 * Lets the user edit a video's title, artist, album, genre and artwork tags from a panel inflated
 * into this view. setVideoData must come first: it stores the VideoData, saves each tag in the
 * prev fields and fills the text fields, the artwork image and the genre spinner. Artwork reaches
 * the data as soon as loadImage accepts a path, but text and genre are written only when OK is
 * tapped. Cancel writes the saved tags back to the data. When a listener is set, both buttons then
 * hide the keyboard and ask it to switch to FUNCTION_TYPE_CONVERTING.
 */
package kr.co.galbenix.converter.functions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.nightonke.boommenu.Util;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.data.VideoData;

public class ID3TagFunction extends BaseFunction implements View.OnClickListener, Handler.Callback {

    public EditText m_edt_title, m_edt_artist, m_edt_album;
    public ImageView m_iv_artwork;
    public LinearLayout m_ll_artwork;
    public Spinner m_sp_genre;
    /**
     * Tags saved by setVideoData before any edit; cancel writes them back to the data.
     */
    public String m_str_prev_title, m_str_prev_artist, m_str_prev_album;
    public String m_str_prev_artwork;
    public String m_str_prev_genre;
    public VideoData m_video_data;
    /**
     * Spinner position of the saved genre, which cancel selects again.
     */
    public int m_n_prev_genre_idx = 0;

    public ID3TagFunction(@NonNull Context context) {
        this(context, null);
    }

    public ID3TagFunction(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ID3TagFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ID3TagFunction(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the panel into this view, keeps the widgets and sends taps on the artwork image and
     * on both buttons to onClick; it runs once, from the four-argument constructor that the other
     * constructors chain to.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_function_id3tag, this);
        m_edt_title = findViewById(R.id.edt_title);
        m_edt_artist = findViewById(R.id.edt_artist);
        m_edt_album = findViewById(R.id.edt_album);
        m_iv_artwork = findViewById(R.id.iv_artwork);
        m_ll_artwork = findViewById(R.id.ll_artwork);
        m_sp_genre = findViewById(R.id.sp_genre);

        findViewById(R.id.iv_artwork).setOnClickListener(this);
        findViewById(R.id.tv_btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_btn_cancel).setOnClickListener(this);
    }

    /**
     * Writes every saved tag back into the data, which also undoes artwork stored by loadImage;
     * besides the data, only the spinner is reset here.
     */
    public void cancel() {
        m_video_data.settitle(m_str_prev_title);
        m_video_data.setartist(m_str_prev_artist);
        m_video_data.setalbum(m_str_prev_album);
        m_video_data.setartwork(m_str_prev_artwork);
        m_video_data.setgenre(m_str_prev_genre);
        m_sp_genre.setSelection(m_n_prev_genre_idx);
    }

    /**
     * Shows and stores the artwork only when the artwork row is visible and the path is non-empty.
     * The path goes into the data at once and is drawn scaled to 96 by 96 dp; a null or empty
     * path, or a hidden row, changes nothing.
     */
    public void loadImage(Context context, String _path) {
        if (m_ll_artwork.getVisibility() == View.VISIBLE && _path != null && _path.length() > 0) {
            m_video_data.setartwork(_path);
            Glide.with(context).load(_path).dontAnimate().override(Util.dp2px(96), Util.dp2px(96)).into(m_iv_artwork);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the artwork only asks the listener for an image; no tag changes here.
        if (view.getId() == R.id.iv_artwork) {
            if (m_functions_listener != null) {
                m_functions_listener.onImageSelect();
            }
        } else if (view.getId() == R.id.tv_btn_ok) {
            // OK copies the three text fields and the selected genre into the data; artwork is not
            // read here because loadImage has already stored it.
            m_video_data.settitle(m_edt_title.getText().toString());
            m_video_data.setartist(m_edt_artist.getText().toString());
            m_video_data.setalbum(m_edt_album.getText().toString());
            m_video_data.setgenre((String) m_sp_genre.getSelectedItem());
            // The keyboard is hidden before the panel switch, and only when a listener is set.
            if (m_functions_listener != null) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_CONVERTING);
            }
        } else if (view.getId() == R.id.tv_btn_cancel) {
            // Cancel restores the saved tags first, then leaves the same way OK does.
            cancel();
            if (m_functions_listener != null) {
                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
                m_functions_listener.onFuncType(EditorActivity.FUNCTION_TYPE_CONVERTING);
            }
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
     * Must run before the buttons or loadImage are used, as they all read m_video_data. The
     * context given here is used for Glide and for the spinner adapter.
     */
    public void setVideoData(Context context, VideoData _videodata) {
        m_video_data = _videodata;
        Logger.i("[ID3TAG] " + m_video_data.toString());
        // Each tag is saved as its prev value before it is shown, so that cancel can return to
        // exactly what was loaded.
        m_str_prev_title = m_video_data.gettitle();
        m_edt_title.setText(m_str_prev_title);
        m_str_prev_artist = m_video_data.getartist();
        m_edt_artist.setText(m_str_prev_artist);
        m_str_prev_album = m_video_data.getalbum();
        m_edt_album.setText(m_str_prev_album);
        m_str_prev_artwork = m_video_data.getartwork();
        // A hidden artwork row leaves the image view untouched.
        if (m_ll_artwork.getVisibility() == View.VISIBLE) {
            if (m_str_prev_artwork != null && m_str_prev_artwork.length() > 0) {
                Glide.with(context).load(m_str_prev_artwork).dontAnimate().override(Util.dp2px(96), Util.dp2px(96)).into(m_iv_artwork);
            } else {
                // No artwork: the row shows its placeholder again, not an image picked before.
                m_iv_artwork.setImageResource(R.drawable.ic_tag);
            }
        }
        m_str_prev_genre = m_video_data.getgenre();
        // The genre list comes from a string array resource, and a new adapter is set on every
        // call.
        ArrayList<String> _items = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.genre)));
        // The stored genre's position, so the spinner shows the data and not a choice left from
        // before.
        m_n_prev_genre_idx = _items.indexOf(m_str_prev_genre);

        ArrayAdapter<String> _adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, _items);
        _adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_sp_genre.setAdapter(_adapter);
        m_sp_genre.setSelection(m_n_prev_genre_idx);
    }
}
