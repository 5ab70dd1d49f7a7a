/*
 * Editor screen that previews a picked video with ExoPlayer and hosts four panels: converting,
 * cutter, ID3 tag and advanced. onCreate reads the video from the launching intent's bundle into a
 * VideoData whose start and end times bound playback. The seek bar and current-time label are kept
 * relative to that start time. A self-reposting HANDLER_TICK message, sent by play() and removed
 * by pause(), refreshes progress every 100 ms and clamps playback into the start–end window.
 * Panels report back through IFunctionsListener, and onConverting hands the VideoData to
 * ConvertingActivity and closes this screen.
 */
package kr.co.galbenix.converter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.daasuu.epf.EPlayerView;
import com.daasuu.epf.PlayerScaleType;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.orhanobut.logger.Logger;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.filter.entity.VideoFile;
import kr.co.galbenix.converter.functions.AdvancedFunction;
import kr.co.galbenix.converter.functions.ConvertingFunction;
import kr.co.galbenix.converter.functions.ID3TagFunction;
import kr.co.galbenix.converter.functions.VideoCutterFunction;
import kr.co.galbenix.converter.listener.IFunctionsListener;
import kr.co.galbenix.converter.player.PlayerWrapper;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.WeakRefHandler;

/**
 * <pre>
 * kr.co.galbenix.converter.activity
 *      |_ EditorActivity.java
 * </pre>
 */
public class EditorActivity extends BaseActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, Handler.Callback, Player.EventListener, IFunctionsListener {

    // ------------------------------------------
    // Constants
    // ------------------------------------------
    public static final int FUNCTION_TYPE_CONVERTING = 200;
    public static final int FUNCTION_TYPE_VIDEOCUTTER = 210;
    /**
     * onFuncType has no case for 220 or 230, so passing either of these values leaves panel
     * visibility unchanged.
     */
    public static final int FUNCTION_TYPE_VOLUME = 220;
    public static final int FUNCTION_TYPE_SPEED = 230;
    public static final int FUNCTION_TYPE_ID3TAG = 240;
    public static final int FUNCTION_TYPE_ADVANCED = 250;
    /**
     * Message code for the self-repeating progress update handled in handleMessage.
     */
    public static final int HANDLER_TICK = 300;
    /**
     * Request code matched in onActivityResult for the result of ImagePickActivity.
     */
    public static final int REQUESTCODE_IMAGESELECT = 400;

    // ------------------------------------------
    // UI
    // ------------------------------------------
    public EPlayerView m_ep_view;
    public ImageButton m_ib_toggle;
    public SeekBar m_seekbar;
    public TextView m_tv_current;
    public TextView m_tv_duration;

    // ------------------------------------------
    // UI.Functions
    // ------------------------------------------
    public ConvertingFunction m_converting_function;
    public VideoCutterFunction m_video_cutter_function;
    public ID3TagFunction m_id3tag_function;
    public AdvancedFunction m_advanced_function;

    // ------------------------------------------
    // Player
    // ------------------------------------------
    public PlayerWrapper m_player_wrapper;
    public AudioManager m_audio_manager;
    /**
     * Handler for the HANDLER_TICK loop. It is constructed with this activity, which implements
     * Handler.Callback, and is created along with the field so it exists before onCreate runs.
     */
    public WeakRefHandler<EditorActivity> m_handler = new WeakRefHandler<>(this);

    // ------------------------------------------
    // Etc.
    // ------------------------------------------
    public String m_video_path;
    public VideoData m_video_data;
    /**
     * Records whether playback was running when the user began dragging the seek bar.
     * onStopTrackingTouch resumes playback only if it was.
     */
    public boolean m_b_is_playing;

    /**
     * Pauses when audio output is about to switch away from headphones, so the sound does not
     * suddenly come out of the speaker.
     */
    public final BroadcastReceiver m_broadcast_receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                pause();
            }
        }
    };

    private int getCurrentProgress() {
        // Returns the absolute player position (not relative to start_time), or 0 once onDestroy
        // has released and nulled the player.
        return ((m_player_wrapper != null) ? (int) m_player_wrapper.getCurrentPosition() : 0);
    }

    //
    // METHODS
    //
    private void keepScreen(boolean b_keep) {
        // Clears the flag first so that it ends up set exactly when b_keep is true, whatever its
        // previous state.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (b_keep) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called from several paths: audio focus loss, headphone unplug, the start of a seek drag, end
     * of stream, speed change and onPause. It releases audio focus, stops the player, removes
     * pending ticks and lets the screen turn off.
     */
    private void pause() {
        Logger.d("[pause]");

        if (m_audio_manager != null) {
            m_audio_manager.abandonAudioFocus(this);
        }

        if (m_player_wrapper != null) {
            m_player_wrapper.pause();
        }

        m_ib_toggle.setImageResource(R.drawable.ic_play);
        if (m_handler != null) {
            m_handler.removeMessages(HANDLER_TICK);
        }
        keepScreen(false);
    }

    private void play() {
        if (m_audio_manager != null) {
            Logger.d("[play]");

            // Playback starts only if focus is granted. If focus is denied, or no AudioManager was
            // obtained, nothing changes and the button keeps the play icon.
            final int result = m_audio_manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (m_player_wrapper != null) {
                    m_player_wrapper.start();
                }
                m_ib_toggle.setImageResource(R.drawable.ic_pause);
                if (m_handler != null) {
                    // Starts the tick loop; pause() removes pending ticks to stop it.
                    m_handler.sendEmptyMessage(HANDLER_TICK);
                }
                keepScreen(true);
            }
        }
    }

    private void togglePlay() {
        // A missing player counts as not playing, so play() is tried; play() then skips the player
        // call because the player is null.
        if (!(m_player_wrapper != null && m_player_wrapper.isPlaying())) {
            play();
        } else {
            pause();
        }
    }

    //
    // Callback Functions <Handler.Callback>
    //
    @Override
    public boolean handleMessage(Message msg) {
        // Each tick reposts itself after 100 ms at the end of this block, whether or not the
        // player is playing.
        if (msg.what == HANDLER_TICK) {
            if (m_player_wrapper != null && m_player_wrapper.isPlaying()) {
                int current_progress = getCurrentProgress();
                // Clamps playback into the trim window. A position before start_time jumps to the
                // start; a position past end_time rewinds to the start and pauses. Example: with
                // start 2000, end 8000 and position 8050, the player seeks to 2000 and pauses. The
                // seek bar below still uses the position read before the seek, so it catches up on
                // the next tick.
                if (m_video_data.getstart_time() > getCurrentProgress()) {
                    m_player_wrapper.seekTo(m_video_data.getstart_time());
                } else if (m_video_data.getend_time() < getCurrentProgress()) {
                    m_player_wrapper.seekTo(m_video_data.getstart_time());
                    pause();
                }

                // The seek bar and label are relative to start_time: a position of 5000 with a
                // start of 2000 shows progress 3000.
                m_seekbar.setProgress(current_progress - (int) m_video_data.getstart_time());
                m_tv_current.setText(Common.getFormatDuration(current_progress - (int) m_video_data.getstart_time(), true));

                if (m_video_cutter_function.getVisibility() == View.VISIBLE) {
                    // Unlike the seek bar, the cutter panel receives the absolute position.
                    m_video_cutter_function.setUpdateCurrentTime(m_player_wrapper.getCurrentPosition());
                }

                Logger.e("MAX " + m_seekbar.getMax());
            }

            m_handler.sendEmptyMessageDelayed(HANDLER_TICK, 100);
        }
        return (false);
    }

    //
    // Callback Functions <AppCompatActivity>
    //
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUESTCODE_IMAGESELECT:
                if (resultCode == RESULT_OK) {
                    // The chosen image is forwarded only while the ID3 tag panel is showing;
                    // otherwise the result is dropped.
                    String select_image_path = data.getStringExtra(Constants.KEYS_INTENT_IMAGE_PATH);
                    if (m_id3tag_function.getVisibility() == View.VISIBLE) {
                        m_id3tag_function.loadImage(this, select_image_path);
                    }
                }
                break;
        }
    }

    //
    // Callback Functions <AudioManager.OnAudioFocusChangeListener>
    //
    @Override
    public void onAudioFocusChange(int focus_change) {
        // Both transient and permanent focus loss pause playback. Ducking losses and focus gains
        // are ignored, so playback does not resume on its own when focus returns.
        switch (focus_change) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (m_player_wrapper != null && m_player_wrapper.isPlaying()) {
                    pause();
                }
                break;
        }
    }

    //
    // Callback Functions <AppCompatActivity>
    //
    @Override
    public void onBackPressed() {
        // From any other panel, back first returns to the converting panel. Only from the
        // converting panel does it reopen the video picker and close this screen.
        if (m_converting_function.getVisibility() != View.VISIBLE) {
            m_converting_function.setVisibility(View.VISIBLE);
            m_video_cutter_function.setVisibility(View.GONE);
            m_id3tag_function.setVisibility(View.GONE);
            m_advanced_function.setVisibility(View.GONE);
        } else {
            startActivity(new Intent(this, VideoPickActivity.class));
            super.onBackPressed();
        }
    }

    //
    // Callback Functions <View.OnClickListener>
    //
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.ib_toggle:
                togglePlay();
                break;
        }
    }

    //
    // Callback Functions <IFunctionsListener>
    //
    @Override
    public void onConverting() {
        // Passes the VideoData as a Parcelable inside a bundle, using the same key names this
        // screen reads in onCreate. It then finishes, removing this screen from the back stack.
        Logger.d("[onConverting] " + m_video_data.toString());

        final Intent intent = new Intent(this, ConvertingActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(Constants.KEYS_INTENT_PARCELABLE, m_video_data);
        intent.putExtra(Constants.KEYS_INTENT_BUNDLE, bundle);

        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_editor);

        initToolbar(R.id.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), android.R.color.black, null));
        }

        // --------------------------------------------
        // BroadcastReceiver 등록
        // EarPhone 분리 이벤트 발생시 캐치하기 위해...
        // --------------------------------------------
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(m_broadcast_receiver, filter);

        // --------------------------------------------
        // AudioManger
        // --------------------------------------------
        m_audio_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // --------------------------------------------
        // Parameters
        // --------------------------------------------
        Bundle bundle = getIntent().getBundleExtra(Constants.KEYS_INTENT_BUNDLE);
        int video_width = 0;
        int video_height = 0;
        String audio_codec = "";
        // These defaults are used when the intent has no bundle; video_file stays null in that
        // case.
        VideoFile video_file = null;
        if (bundle != null) {
            video_width = bundle.getInt(Constants.KEYS_INTENT_VIDEO_WIDTH, 0);
            video_height = bundle.getInt(Constants.KEYS_INTENT_VIDEO_HEIGHT, 0);
            audio_codec = bundle.getString(Constants.KEYS_INTENT_AUDIO_CODEC);
            video_file = bundle.getParcelable(Constants.KEYS_INTENT_PARCELABLE);
        }

        // A VideoFile parcel under KEYS_INTENT_PARCELABLE is a precondition, because the calls
        // after this block use m_video_data without a null check.
        if (video_file != null) {
            m_video_data = new VideoData(video_file);
        }

        if (m_video_data != null) {
            m_video_path = m_video_data.getvideofile().getPath();
        }
        Logger.d("[onCreate] VIDEOPATH = " + m_video_path);

        // The trim window starts as the whole video, from 0 to the file's duration.
        m_video_data.setstart_time(0);
        m_video_data.setend_time(m_video_data.getvideofile().getDuration());

        // --------------------------------------------
        // Player
        // --------------------------------------------
        m_player_wrapper = new PlayerWrapper(this);
        // Registers this activity for the player's state-change and error callbacks,
        // onPlayerStateChanged and onPlayerError.
        m_player_wrapper.addListener(this);

        // --------------------------------------------
        // UI
        // --------------------------------------------
        m_ib_toggle = findViewById(R.id.ib_toggle);
        m_seekbar = findViewById(R.id.sb_progress);
        m_tv_current = findViewById(R.id.tv_current);
        m_tv_duration = findViewById(R.id.tv_duration);

        m_ib_toggle.setOnClickListener(this);

        m_tv_current.setText("00:00");
        m_tv_duration.setText(Common.getFormatDuration(m_video_data.getvideofile().getDuration(), true));

        // --------------------------------------------
        // UI.Functions
        // --------------------------------------------
        m_converting_function = findViewById(R.id.layout_function_converting);
        m_converting_function.setListener(this);
        // Only the converting panel receives data here. The cutter, ID3 and advanced panels
        // receive m_video_data each time onFuncType shows them.
        m_converting_function.setVideoData(this, m_video_data, audio_codec);

        m_video_cutter_function = findViewById(R.id.layout_function_videocutter);
        m_video_cutter_function.setListener(this);

        m_id3tag_function = findViewById(R.id.layout_function_id3tag);
        m_id3tag_function.setListener(this);

        m_advanced_function = findViewById(R.id.layout_function_advanced);
        m_advanced_function.setListener(this);

        // --------------------------------------------
        // PlayerView
        // --------------------------------------------
        Logger.d("WIDTH x HEIGHT = " + video_width + " x " + video_height);
        m_ep_view = findViewById(R.id.ep_view);
        // Landscape sources fit by width; all others, including square ones and the 0x0 default
        // when no bundle was given, fit by height.
        m_ep_view.setPlayerScaleType(video_width > video_height ? PlayerScaleType.RESIZE_FIT_WIDTH : PlayerScaleType.RESIZE_FIT_HEIGHT);
        // The view renders the wrapper's underlying player, so this must come after the
        // PlayerWrapper is created.
        m_ep_view.setSimpleExoPlayer(m_player_wrapper.getPlayer());

        // --------------------------------------------
        // Player
        // --------------------------------------------
        m_player_wrapper.setDataSource(m_video_path);

        // --------------------------------------------
        // SeekBar
        // --------------------------------------------
        m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. Otherwise the tick loop's setProgress calls
                // would seek the player every 100 ms.
                if (fromUser) {
                    if (m_player_wrapper != null) {
                        // Progress is relative, so start_time is added back: progress 3000 with a
                        // start of 2000 seeks to 5000.
                        m_player_wrapper.seekTo(m_video_data.getstart_time() + progress);
                    }
                    m_tv_current.setText(Common.getFormatDuration(progress, false));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (m_player_wrapper != null) {
                    // Saves the playing state before pause() changes it, so releasing the thumb
                    // can restore it.
                    m_b_is_playing = m_player_wrapper.isPlaying();
                    pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks again with the final progress so the position matches where the thumb was
                // released.
                final int progress = seekBar.getProgress();

                if (m_player_wrapper != null) {
                    m_player_wrapper.seekTo(m_video_data.getstart_time() + progress);
                }
                m_tv_current.setText(Common.getFormatDuration(progress, false));

                if (m_b_is_playing) {
                    play();
                }
            }
        });
    }

    @Override
    public void onCutter(int start, int end, boolean drag) {
        if (m_player_wrapper != null) {
            m_player_wrapper.seekTo(start);

            if (drag) {
                play();
            } else {
                pause();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the tick loop before releasing the player. Nulling the wrapper makes the null
        // checks in later callbacks skip it.
        if (m_handler != null) {
            m_handler.removeMessages(HANDLER_TICK);
        }

        if (m_player_wrapper != null) {
            m_player_wrapper.release();
            m_player_wrapper = null;
        }

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(m_broadcast_receiver);
    }

    @Override
    public void onFuncType(int type) {
        // Each panel except converting is given the current m_video_data right before it becomes
        // visible, and the other three panels are hidden.
        switch (type) {
            case FUNCTION_TYPE_CONVERTING:
                m_converting_function.setVisibility(View.VISIBLE);
                m_video_cutter_function.setVisibility(View.GONE);
                m_id3tag_function.setVisibility(View.GONE);
                m_advanced_function.setVisibility(View.GONE);
                break;
            case FUNCTION_TYPE_VIDEOCUTTER:
                m_video_cutter_function.setVideoData(m_video_data);

                m_converting_function.setVisibility(View.GONE);
                m_video_cutter_function.setVisibility(View.VISIBLE);
                m_id3tag_function.setVisibility(View.GONE);
                m_advanced_function.setVisibility(View.GONE);
                break;
            case FUNCTION_TYPE_ID3TAG:
                m_id3tag_function.setVideoData(this, m_video_data);

                m_converting_function.setVisibility(View.GONE);
                m_video_cutter_function.setVisibility(View.GONE);
                m_id3tag_function.setVisibility(View.VISIBLE);
                m_advanced_function.setVisibility(View.GONE);
                break;
            case FUNCTION_TYPE_ADVANCED:
                m_advanced_function.setVideoData(this, m_video_data);

                m_converting_function.setVisibility(View.GONE);
                m_video_cutter_function.setVisibility(View.GONE);
                m_id3tag_function.setVisibility(View.GONE);
                m_advanced_function.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onAdvanced() {
    }

    @Override
    public void onID3tag() {
    }

    @Override
    public void onImageSelect() {
        // The result returns through onActivityResult with REQUESTCODE_IMAGESELECT.
        startActivityForResult(new Intent(this, ImagePickActivity.class), REQUESTCODE_IMAGESELECT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up in the toolbar reopens the video picker and closes this screen, like back from
            // the converting panel. The call then still reaches BaseActivity, whose home handling
            // also calls finish().
            case android.R.id.home:
                startActivity(new Intent(this, VideoPickActivity.class));
                finish();
                break;
        }

        return (super.onOptionsItemSelected(item));
    }

    //
    // Overrided Functions
    //
    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the activity leaves the foreground; onResume does not restart it.
        pause();
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.e("[onPlayerError] error = " + error.toString());
        // Any playback error is reported to the user as an unsupported-format toast.
        Toast.makeText(this, R.string.toast_error_not_support, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPlayerStateChanged(boolean play_when_ready, int playback_state) {
        if (m_player_wrapper != null) {
            Logger.i("[onPlayerStateChanged] playbackState = " + playback_state);

            switch (playback_state) {
                case Player.STATE_READY: {
                    // The seek bar spans only the trim window: a start of 2000 and an end of 8000
                    // give a max of 6000, and the duration label shows that length.
                    final long max = m_video_data.getend_time() - m_video_data.getstart_time();

                    m_seekbar.setMax((int) max);
                    m_tv_duration.setText(Common.getFormatDuration(max, true));

                    Logger.i("[onPlayerStateChanged] STATE_READY = " + play_when_ready + ", CURRENT = " + m_player_wrapper.getCurrentPosition());
                    Logger.i("[onPlayerStateChanged] GETMAX = " + m_seekbar.getMax() + ", MAX = " + max);
                    break;
                }
                case Player.STATE_ENDED:
                    // At the end of the stream, playback pauses and rewinds to the window start,
                    // and the relative progress and label reset to 0.
                    pause();

                    m_player_wrapper.seekTo(m_video_data.getstart_time());
                    m_seekbar.setProgress(0);
                    m_tv_current.setText(Common.getFormatDuration(0, false));

                    if (m_video_cutter_function.getVisibility() == View.VISIBLE) {
                        // The cutter panel is given the absolute position after the rewind.
                        m_video_cutter_function.setUpdateCurrentTime(getCurrentProgress());
                    }
                    break;
                default:
                    Logger.e("[onPlayerStateChanged] playbackState = " + playback_state);
                    break;
            }
        }
    }

    //
    // Public Methods <AppCompatActivity - LifeCycle>
    //
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSpeed(float speed) {
        if (m_player_wrapper != null) {
            if (m_player_wrapper.isPlaying()) {
                pause();
            }

            m_player_wrapper.setSpeed(speed);

            play();
        }
    }

    @Override
    public void onVolume() {
    }

}
