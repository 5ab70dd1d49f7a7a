/*
 * Runs the screen that follows one audio conversion done by ConvertingService and then plays the
 * result. The activity starts the service with the item from its intent, binds to it from onStart
 * to onStop, and registers itself as the listener, so progress, finish and failure arrive through
 * onProgress, onFinished and onFail. Once a TASK_CONVERTING_DONE finish supplies m_path, the
 * toggle button builds a MediaPlayer on demand, and a self-reposting handler message keeps the
 * seek bar and time label in step. A boom menu opens, shares or sets the output as a ringtone.
 * Dialogs are fragments looked up by tag, and their click listeners reach back into the activity
 * through weak references.
 */
package kr.co.galbenix.converter.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import ch.halcyon.squareprogressbar.SquareProgressBar;
import ch.halcyon.squareprogressbar.utils.PercentStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.Util;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.dlg.DialogList;
import kr.co.galbenix.converter.dlg.DialogMessage;
import kr.co.galbenix.converter.helper.FFmpegHelper;
import kr.co.galbenix.converter.listener.IConvertingListener;
import kr.co.galbenix.converter.service.ConvertingService;
import kr.co.galbenix.converter.utils.AdNativeUtils;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.FileUtils;
import kr.co.galbenix.converter.utils.WeakRefHandler;

public class ConvertingActivity extends BaseActivity implements View.OnClickListener, ServiceConnection, Handler.Callback, AudioManager.OnAudioFocusChangeListener, IConvertingListener {


    public static final String TAG_DIALOG_RINGTONE = "TAG_DIALOG_RINGTONE";
    public static final String TAG_DIALOG_WRITESETTINGS = "TAG_DIALOG_WRITESETTINGS";
    public static final String TAG_DIALOG_CANCEL = "TAG_DIALOG_CANCEL";
    /**
     * Message code for the playback tick loop, not a delay; the loop's period is the 100 ms passed
     * in handleMessage.
     */
    public static final int HANDLER_TICK = 300;
    /**
     * Request code that ties the system write-settings screen to its result in onActivityResult.
     */
    public static final int REQUEST_PERMISSION_WRITE_SETTINGS = 400;


    /**
     * The item this screen treats as its own. Service callbacks compare their path with this
     * item's file path to tell its events from those of other queued files. It is filled from the
     * service's last data when still null.
     */
    public VideoData m_video_data;
    /**
     * Carries the HANDLER_TICK messages; it is built with this activity, which implements
     * Handler.Callback and handles the tick in handleMessage.
     */
    public WeakRefHandler<ConvertingActivity> m_handler = new WeakRefHandler<>(this);
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop, so a null value
     * means no live link to the service.
     */
    public ConvertingService.ConvertingBinder m_service_binder;
    public CardView ad_container;
    public UnifiedNativeAdView adView;

    public AudioManager m_audio_manager;
    public MediaPlayer m_mediaplayer;
    public String m_path;
    /**
     * Whether playback was running when the user began dragging the seek bar, so
     * onStopTrackingTouch resumes only in that case.
     */
    public boolean m_b_is_playing;

    public AdNativeUtils m_adnative;

    public TextView m_tv_current,
            m_tv_duration,
            m_tv_btn_cancel,
            m_tv_failed,
            m_tv_another;
    public SquareProgressBar m_spb;
    public RelativeLayout m_rl_player;
    public SeekBar m_seekbar;
    public ImageButton m_ib_toggle;
    public BoomMenuButton m_bmb;

    /**
     * Registered in onCreate and unregistered in onDestroy. Audio becoming noisy (for example,
     * headphones unplugged) pauses playback, and the finish action lets other components close
     * this screen by broadcast.
     */
    public final BroadcastReceiver m_broadcast_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(strAction))
                pause();
            else if (Constants.ACTION_CONVERTING_ACTIVITY_FINISH.equals(strAction))
                finish();
        }
    };


    /**
     * Binds every asset view of the native ad layout to the ad view before any ad arrives, and
     * keeps the card hidden so an empty slot never shows.
     */
    private void loadNativeAd() {
        ad_container = findViewById(R.id.ad_container);
        ad_container.setVisibility(View.GONE);

        adView = findViewById(R.id.ad_view);
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // Ads come back through the listener below; the container becomes visible only when at
        // least one ad is delivered.
        m_adnative = new AdNativeUtils(this, 1);
        m_adnative.setListener(new AdNativeUtils.IAdNativeObjectListener() {
            @Override
            public void onResponseObjects(ArrayList<UnifiedNativeAd> nativeAds) {
                // Each ad is drawn into the same view, so with several ads the last one is the one
                // left on screen; an empty list leaves the card hidden.
                for (UnifiedNativeAd ad : nativeAds) {
                    ad_container.setVisibility(View.VISIBLE);
                    populateNativeAdView(ad, adView);
                }
            }
        });
    }

    /**
     * Positive answer sends ACTION_CONVERTING_CANCEL to the service and closes the screen; any
     * other button only closes the dialog, which is dismissed in both cases.
     */
    private void onCancel(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = new Intent(this, ConvertingService.class);
            intent.setAction(Constants.ACTION_CONVERTING_CANCEL);
            startService(intent);
            finish();
        }
        dialog.dismiss();
    }

    /**
     * The index follows the order of labels built in showRingtone: 0 ringtone, 1 alarm, 2
     * notification. Any other value sets nothing.
     */
    private void onRingtone(int which) {
        if (which == 0)
            Common.setRingtone(this, RingtoneManager.TYPE_RINGTONE, m_path);
        else if (which == 1)
            Common.setRingtone(this, RingtoneManager.TYPE_ALARM, m_path);
        else if (which == 2)
            Common.setRingtone(this, RingtoneManager.TYPE_NOTIFICATION, m_path);
    }

    private void onWriteSettings(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Opens the system page where the user grants this package the right to change system
            // settings; the outcome is checked in onActivityResult, not here.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
        }
        dialog.dismiss();
    }

    /**
     * Gives up audio focus, pauses if playing, shows the play icon and stops the tick loop. Safe
     * to call with no player, which is why stopPlayer and the lifecycle callbacks use it freely.
     */
    private void pause() {
        if (m_audio_manager != null)
            m_audio_manager.abandonAudioFocus(this);

        if (m_mediaplayer != null) {
            if (m_mediaplayer.isPlaying()) m_mediaplayer.pause();
            m_ib_toggle.setImageResource(R.drawable.ic_play);
            if (m_handler != null)
                m_handler.removeMessages(HANDLER_TICK);
        }
    }

    /**
     * Playback starts only when audio focus is granted; if the request is refused the player stays
     * as it is and the icon is not changed.
     */
    private void play() {
        if (m_audio_manager != null) {
            if (m_audio_manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (m_mediaplayer != null) {
                    if (!m_mediaplayer.isPlaying()) m_mediaplayer.start();
                    m_ib_toggle.setImageResource(R.drawable.ic_pause);
                    if (m_handler != null) {
                        // Removing pending ticks before sending one keeps a single tick chain
                        // alive; without it, each play would add another chain updating the seek
                        // bar.
                        m_handler.removeMessages(HANDLER_TICK);
                        m_handler.sendEmptyMessage(HANDLER_TICK);
                    }
                }
            }
        }
    }

    /**
     * Fills the ad view from the ad's assets. Optional assets (icon, price, store, star rating,
     * advertiser) are shown only when the ad supplies them and hidden otherwise, so a view reused
     * for another ad does not keep stale content.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Body and call-to-action receive their text below but stay hidden, since nothing in this
        // method makes them visible again.
        adView.getBodyView().setVisibility(View.GONE);
        adView.getCallToActionView().setVisibility(View.GONE);

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        NativeAd.Image icon = nativeAd.getIcon();

        if (icon == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Registering the ad with the view comes last, after every asset view has been filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * A dialog already held by the fragment manager under this tag is reused instead of stacking a
     * second one.
     */
    private void showCancel() {
        DialogMessage dlg = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_CANCEL);
        if (dlg == null) {
            dlg = DialogMessage.create(R.string.dlg_info,
                    R.string.dlg_desc_converting_cancel,
                    R.string.dlg_ok,
                    R.string.dlg_cancel,
                    false);
            dlg.show(getSupportFragmentManager(), TAG_DIALOG_CANCEL);
        }
        // The listener is set on both a new and a found dialog, so a dialog found under the tag
        // calls back into this activity instance.
        dlg.setOnClickListener(new cancelListener(this));
    }

    /**
     * The three labels here define the indices that onRingtone maps to ringtone types.
     */
    private void showRingtone() {
        DialogList dlg = (DialogList) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_RINGTONE);
        if (dlg == null) {
            dlg = DialogList.create(0,
                    new String[]{getString(R.string.label_ringtone),
                            getString(R.string.label_alarm),
                            getString(R.string.label_notification)
                    });
            dlg.show(getSupportFragmentManager(), TAG_DIALOG_RINGTONE);
        }
        dlg.setOnClickListener(new showRingtoneListener(this));
    }

    /**
     * Same find-or-create pattern as showCancel; the listener leads to onWriteSettings.
     */
    private void showWriteSettings() {
        DialogMessage dlg = (DialogMessage) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_WRITESETTINGS);
        if (dlg == null) {
            dlg = DialogMessage.create(R.string.dlg_info,
                    R.string.dlg_permission_require_write_settings,
                    R.string.dlg_ok,
                    R.string.dlg_cancel,
                    false);
            dlg.show(getSupportFragmentManager(), TAG_DIALOG_WRITESETTINGS);
        }
        dlg.setOnClickListener(new showWriteSettingsListener(this));
    }

    /**
     * Pauses first so focus is abandoned and the tick loop stops, then releases the player and
     * nulls it so the next toggle builds a fresh one from m_path.
     */
    private void stopPlayer() {
        pause();

        if (m_mediaplayer != null) {
            m_mediaplayer.stop();
            m_mediaplayer.release();
            m_mediaplayer = null;
        }
    }

    /**
     * Each HANDLER_TICK moves the seek bar and the current-time label to the player position, then
     * schedules the next tick 100 ms later. The chain runs until pause removes the pending
     * message.
     */
    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case HANDLER_TICK:
                // Position is read only while playing, so a paused player or a drag in progress
                // does not overwrite the seek bar.
                if (m_mediaplayer != null) {
                    if (m_mediaplayer.isPlaying()) {
                        int current_position = m_mediaplayer.getCurrentPosition();
                        m_seekbar.setProgress(current_position);
                        m_tv_current.setText(Common.getFormatDuration(current_position, true));
                    }
                }
                // The next tick is scheduled even when nothing was updated, which keeps the loop
                // going between play and pause until removeMessages stops it.
                m_handler.sendEmptyMessageDelayed(HANDLER_TICK, 100);
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only the write-settings request is handled; the permission is re-read from the
            // system instead of the result code. On success the ringtone picker opens, otherwise a
            // toast reports the refusal. Before Android M nothing happens.
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        showRingtone();
                    } else {
                        Toast.makeText(this, R.string.toast_permission_deny_write_settings, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Logger.d("[onAudioFocusChange] focusChange = " + focusChange);

        // Any loss of focus, permanent or transient, pauses playback. Regaining focus does not
        // resume it, so the user restarts with the toggle. Other values, such as a loss that
        // allows ducking, are logged and ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pause();
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // The toggle either flips an existing player between play and pause or, when none exists,
        // creates one for m_path.
        if (v.getId() == R.id.ib_toggle) {
            if (m_mediaplayer != null) {
                if (m_mediaplayer.isPlaying())
                    pause();
                else
                    play();

            } else {
                try {
                    m_mediaplayer = new MediaPlayer();
                    m_mediaplayer.setOnPreparedListener(m_mp_prepared_listener);
                    m_mediaplayer.setOnCompletionListener(m_mp_completion_listener);
                    m_mediaplayer.setOnErrorListener(m_mp_error_listener);
                    m_mediaplayer.reset();
                    m_mediaplayer.setDataSource(m_path);
                    // Preparation is asynchronous; playback starts later in m_mp_prepared_listener
                    // once the duration is known.
                    m_mediaplayer.prepareAsync();

                } catch (Exception e) {
                    // A file that cannot be opened leaves no player behind, and the user is told.
                    m_mediaplayer.release();
                    m_mediaplayer = null;
                    Toast.makeText(this, R.string.toast_error_not_support, Toast.LENGTH_SHORT).show();
                }
            }

        } else if (v.getId() == R.id.tv_btn_cancel) {
            // Cancelling always goes through a confirmation dialog; the service is told only from
            // onCancel.
            showCancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converting);
        initToolbar(R.id.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On Lollipop and later the window draws its own status bar background, which is set to
        // black.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            getWindow().setStatusBarColor(ResourcesCompat.getColor(getResources(), android.R.color.black, null));
        }
        setAdRequest(false);
        loadNativeAd();

        // Both actions share one receiver; it is unregistered in onDestroy.
        IntentFilter intent_filter = new IntentFilter();
        intent_filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        intent_filter.addAction(Constants.ACTION_CONVERTING_ACTIVITY_FINISH);
        registerReceiver(m_broadcast_receiver, intent_filter);
        m_audio_manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        Intent intent = getIntent();
        Bundle bundle = null;
        VideoData video_data = null;
        // A launch intent carrying a bundle with a VideoData parcelable starts a new conversion;
        // without one, the screen only reattaches to the work already running.
        if (intent != null) {
            bundle = intent.getBundleExtra(Constants.KEYS_INTENT_BUNDLE);
            if (bundle != null) {
                video_data = bundle.getParcelable(Constants.KEYS_INTENT_PARCELABLE);
            }
        }

        m_tv_another = findViewById(R.id.tv_another);

        m_rl_player = findViewById(R.id.rl_player);
        m_ib_toggle = findViewById(R.id.ib_toggle);
        m_ib_toggle.setOnClickListener(ConvertingActivity.this);
        m_tv_current = findViewById(R.id.tv_current);
        m_tv_duration = findViewById(R.id.tv_duration);
        m_tv_current.setText("00:00");
        m_tv_duration.setText("00:00");
        m_seekbar = findViewById(R.id.sb_progress);
        // The seek bar works in milliseconds: onPrepared sets its maximum to the player duration,
        // and ticks set its progress to the player position.
        m_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. Tick updates arrive with fromUser false, so
                // they never feed back into seekTo.
                if (fromUser) {
                    if (m_mediaplayer != null)
                        m_mediaplayer.seekTo(progress);

                    m_tv_current.setText(Common.getFormatDuration(progress, false));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing the player stops tick updates during the drag because handleMessage
                // reads the position only while playing.
                if (m_mediaplayer != null) {
                    m_b_is_playing = m_mediaplayer.isPlaying();
                    m_mediaplayer.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (m_mediaplayer != null)
                    m_mediaplayer.seekTo(progress);

                m_tv_current.setText(Common.getFormatDuration(progress, false));

                // Playback resumes only if it was running before the drag; a paused player stays
                // paused at the new position.
                if (m_b_is_playing && m_mediaplayer != null)
                    m_mediaplayer.start();
            }
        });

        m_tv_btn_cancel = findViewById(R.id.tv_btn_cancel);
        m_tv_failed = findViewById(R.id.tv_failed);

        m_bmb = findViewById(R.id.bmb);


        // One circle button is built per piece of the boom menu's layout; the index passed to the
        // click listener selects the action below.
        for (int i = 0; i < m_bmb.getPiecePlaceEnum().pieceNumber(); i++) {
            SimpleCircleButton.Builder builder = (SimpleCircleButton.Builder)
                    new SimpleCircleButton.Builder()
                            .listener(new OnBMClickListener() {
                                @Override
                                public void onBoomButtonClick(int index) {
                                    // Index 0 hands the output to an external player as audio; if
                                    // no app can open it, a toast is shown instead.
                                    if (index == 0) {
                                        try {
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.setDataAndType(FileUtils.getUriFromPath(ConvertingActivity.this, m_path), "audio/*");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Toast.makeText(ConvertingActivity.this, R.string.toast_error_not_apps, Toast.LENGTH_SHORT).show();
                                        }

                                    } else if (index == 1) {
                                        // Index 1 shares the output through the system chooser,
                                        // granting read access to the URI taken from m_path.
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.setType("audio/*");
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.putExtra(Intent.EXTRA_STREAM, FileUtils.getUriFromPath(ConvertingActivity.this, m_path));
                                        startActivity(Intent.createChooser(intent, null));

                                    } else if (index == 2) {
                                        // Index 2 first needs the right to change system settings
                                        // on Android M and later; without it, the permission
                                        // prompt is shown, with it the ringtone picker. Below M
                                        // this index does nothing.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (!Settings.System.canWrite(ConvertingActivity.this)) {
                                                showWriteSettings();
                                            } else
                                                showRingtone();
                                        }
                                    }
                                }
                            })
                            .unableColor(ResourcesCompat.getColor(getResources(), R.color.DarkGray_50_A9A9A9, null))
                            .imagePadding(new Rect(Util.dp2px(12), Util.dp2px(12), Util.dp2px(12), Util.dp2px(12)));

            // Icons are assigned by position; pieces after the third get no icon.
            if (i == 0)
                builder.normalImageRes(R.drawable.ic_open);
            else if (i == 1)
                builder.normalImageRes(R.drawable.ic_share);
            else if (i == 2)
                builder.normalImageRes(R.drawable.ic_ringtone);
            m_bmb.addBuilder(builder);
        }


        m_tv_btn_cancel.setOnClickListener(this);

        m_spb = findViewById(R.id.spb_progress);
        m_spb.setRoundedCorners(true, 10);
        m_spb.setColorRGB(getColor(R.color.bg_control_enable));
        m_spb.setImageScaleType(ImageView.ScaleType.FIT_XY);
        // Percent text is drawn centred at 40 dp in the same colour as the progress outline.
        PercentStyle ps = new PercentStyle(Paint.Align.CENTER, Util.dp2px(40), true);
        ps.setTextColor(getColor(R.color.bg_control_enable));
        m_spb.setPercentStyle(ps);
        m_spb.setWidth(4);
        m_spb.showProgress(true);


        // The same intent variable now targets the service. START forwards the whole launch
        // bundle; ING only asks the service about current work.
        intent = new Intent(this, ConvertingService.class);
        if (video_data != null) {
            intent.setAction(Constants.ACTION_CONVERTING_START);
            intent.putExtra(Constants.KEYS_INTENT_BUNDLE, bundle);
        } else
            intent.setAction(Constants.ACTION_CONVERTING_ING);

        startService(intent);

        // Tells the output screen to close, so it does not stay open behind this one.
        sendBroadcast(new Intent(Constants.ACTION_OUTPUT_ACTIVITY_FINISH));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayer();
        // Pairs with registerReceiver in onCreate; stopPlayer before it releases the player.
        unregisterReceiver(m_broadcast_receiver);
    }

    /**
     * TASK_CONVERTING_DONE shows the failure layout. Any other type redraws the thumbnail or busy
     * view, exactly as onFinished does.
     */
    @Override
    public void onFail(int type, final String path, final long duration) {
        Logger.e("[onFail] TYPE = " + type);

        switch (type) {
            case ConvertingService.TASK_CONVERTING_DONE:
                // On a failed conversion the action menu, the other-file note, the player and the
                // cancel button are hidden, and only the failure text remains.
                m_bmb.setVisibility(View.GONE);
                m_tv_another.setVisibility(View.GONE);

                m_rl_player.setVisibility(View.GONE);
                m_tv_failed.setVisibility(View.VISIBLE);
                m_tv_btn_cancel.setVisibility(View.GONE);
                break;

            default:
                // When the screen has no item yet, it borrows the service's last data; the path
                // comparison below depends on this being filled.
                if (m_video_data == null) {
                    if (m_service_binder != null) {
                        m_video_data = m_service_binder.getService().getLastData();
                    }
                }

                // The comparison ignores case, so paths differing only in letter case count as the
                // same file.
                if (path.equalsIgnoreCase(m_video_data.getvideofile().getPath())) {

                    if (m_spb != null) {
                        m_spb.setProgress(0);
                        m_spb.showProgress(true);

                        Glide.with(ConvertingActivity.this)
                                .load(path)
                                .dontAnimate()
                                .apply(new RequestOptions().override(Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL)))
                                .centerCrop()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        // Glide failed to load the source as an image, so a
                                        // thumbnail path is built as THUMBNAIL_DEFAULT_DIR + "/" +
                                        // file name + ".jpg"; for a name clip this gives
                                        // THUMBNAIL_DEFAULT_DIR/clip.jpg.
                                        StringBuilder dest_path = new StringBuilder();
                                        dest_path.append(Constants.THUMBNAIL_DEFAULT_DIR);
                                        dest_path.append("/");
                                        dest_path.append(FileUtils.getNameFromPath(path));
                                        dest_path.append(".jpg");

                                        final File file = new File(dest_path.toString());

                                        // The thumbnail is produced by FFmpeg only when the file
                                        // is absent, so a thumbnail made earlier is reused.
                                        if (!file.exists()) {
                                            FFmpegHelper.getThumbnail(path, dest_path.toString(), duration, Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL));
                                        }

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                                        m_spb.setImageBitmap(bitmap);

                                        // Returning true tells Glide the failure is handled here,
                                        // so it does not apply its own error state over the bitmap
                                        // just set.
                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets Glide put the loaded drawable into
                                        // the image view as usual.
                                        return false;
                                    }
                                })
                                .into(m_spb.getImageView());

                        m_rl_player.setVisibility(View.GONE);
                        m_bmb.setVisibility(View.GONE);
                        m_tv_another.setVisibility(View.GONE);
                        m_tv_btn_cancel.setVisibility(View.VISIBLE);
                    }

                } else {

                    // A different file is being processed: percent text is hidden, a working icon
                    // replaces the thumbnail, and the other-file note is shown next to the cancel
                    // button.
                    if (m_spb != null) {
                        m_spb.setProgress(0);
                        m_spb.showProgress(false);

                        Glide.with(ConvertingActivity.this)
                                .load(R.drawable.ic_working)
                                .dontAnimate()
                                .into(m_spb.getImageView());
                    }

                    m_rl_player.setVisibility(View.GONE);
                    m_bmb.setVisibility(View.GONE);
                    m_tv_another.setVisibility(View.VISIBLE);
                    m_tv_btn_cancel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onFinished(int type, final String path, final long duration) {
        Logger.d("[onFinished] TYPE = " + type);

        switch (type) {
            case ConvertingService.TASK_CONVERTING_DONE:
                // 100 is the value onServiceConnected later checks to decide that the conversion
                // already ended.
                m_spb.setProgress(100);

                m_bmb.setVisibility(View.VISIBLE);
                m_tv_another.setVisibility(View.GONE);

                m_rl_player.setVisibility(View.VISIBLE);
                m_tv_failed.setVisibility(View.GONE);
                m_tv_btn_cancel.setVisibility(View.GONE);

                // m_path is assigned only here. The player, open, share and ringtone actions all
                // read it, so they have nothing to act on until a TASK_CONVERTING_DONE finish
                // arrives.
                m_path = path;
                break;

            default:
                // Same fallback as in onFail: the service's last data fills an empty item before
                // the path check below.
                if (m_video_data == null) {
                    if (m_service_binder != null) {
                        m_video_data = m_service_binder.getService().getLastData();
                    }
                }

                // A matching path means the event concerns this screen's item, so its thumbnail
                // returns with the percent text and cancel button. Otherwise another file is shown
                // as in progress with the working icon.
                if (path.equalsIgnoreCase(m_video_data.getvideofile().getPath())) {

                    if (m_spb != null) {
                        m_spb.setProgress(0);
                        m_spb.showProgress(true);

                        Glide.with(ConvertingActivity.this)
                                .load(path)
                                .dontAnimate()
                                .apply(new RequestOptions().override(Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL)))
                                .centerCrop()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {

                                        StringBuilder dest_path = new StringBuilder();
                                        dest_path.append(Constants.THUMBNAIL_DEFAULT_DIR);
                                        dest_path.append("/");
                                        dest_path.append(FileUtils.getNameFromPath(path));
                                        dest_path.append(".jpg");

                                        final File file = new File(dest_path.toString());

                                        if (!file.exists()) {
                                            FFmpegHelper.getThumbnail(path, dest_path.toString(), duration, Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL));
                                        }

                                        BitmapFactory.Options options = new BitmapFactory.Options();
                                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                                        m_spb.setImageBitmap(bitmap);

                                        return true;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }
                                })
                                .into(m_spb.getImageView());

                        m_rl_player.setVisibility(View.GONE);
                        m_bmb.setVisibility(View.GONE);
                        m_tv_another.setVisibility(View.GONE);
                        m_tv_btn_cancel.setVisibility(View.VISIBLE);
                    }

                } else {

                    // Percent text is hidden because the progress values no longer describe this
                    // screen's item.
                    if (m_spb != null) {
                        m_spb.setProgress(0);
                        m_spb.showProgress(false);

                        Glide.with(ConvertingActivity.this)
                                .load(R.drawable.ic_working)
                                .dontAnimate()
                                .into(m_spb.getImageView());
                    }

                    m_rl_player.setVisibility(View.GONE);
                    m_bmb.setVisibility(View.GONE);
                    m_tv_another.setVisibility(View.VISIBLE);
                    m_tv_btn_cancel.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent below returns the new one instead of the one
        // that started the activity.
        setIntent(intent);
        Logger.d("[onNewIntent]");

        Bundle bundle = null;
        VideoData video_data = null;
        intent = getIntent();
        if (intent != null) {
            bundle = intent.getBundleExtra(Constants.KEYS_INTENT_BUNDLE);
            if (bundle != null)
                video_data = bundle.getParcelable(Constants.KEYS_INTENT_PARCELABLE);
        }

        // Any playback of the previous output stops and its player is released before the new
        // request is sent.
        stopPlayer();

        // Progress returns to 0 so a previous 100 is not read as done by onServiceConnected.
        if (m_spb != null)
            m_spb.setProgress(0);

        Intent service_intent = new Intent(this, ConvertingService.class);
        if (video_data != null) {
            // The new item becomes the file this screen shows, so its events are not taken for
            // another file's.
            m_video_data = video_data;
            service_intent.setAction(Constants.ACTION_CONVERTING_START);
            // As in onCreate, the whole bundle is forwarded under KEYS_INTENT_BUNDLE, where the
            // service reads it.
            service_intent.putExtra(Constants.KEYS_INTENT_BUNDLE, bundle);
            Logger.d("[onNewIntent] PATH = " + video_data.getvideofile().getPath());
        } else
            service_intent.setAction(Constants.ACTION_CONVERTING_ING);

        startService(service_intent);

        // As in onCreate, the output screen is told to close.
        sendBroadcast(new Intent(Constants.ACTION_OUTPUT_ACTIVITY_FINISH));
    }

    /**
     * Leaving the foreground pauses playback; the player itself is kept until stopPlayer runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        pause();
    }

    /**
     * Service progress is shown directly, on the scale where onFinished sets 100 for a finished
     * conversion.
     */
    @Override
    public void onProgress(int progress) {
        m_spb.setProgress(progress);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Registers this activity as the service listener, then rebuilds the layout from the service
     * state, because events sent while unbound were not received.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.d("[onServiceConnected]");
        m_service_binder = (ConvertingService.ConvertingBinder) service;
        ConvertingService convertingService = m_service_binder.getService();
        if (convertingService != null) {
            convertingService.setListener(this);

            // A screen launched without an item takes the service's last data as its own.
            if (m_video_data == null) {
                Logger.i("[onServiceConnected] VIDEO DATA IS NULL");
                m_video_data = convertingService.getLastData();
            }

            // When the service reports no current work, the screen's own item stands in, so a
            // finished item is still drawn with its thumbnail.
            VideoData video_data = convertingService.getCurrentData();

            if (video_data == null && m_video_data != null) {
                video_data = m_video_data;
            }

            // Both items are null, or the service is busy with another file, falls to the else
            // branch and shows the working icon.
            if (video_data != null && video_data.getvideofile().getPath().equalsIgnoreCase(m_video_data.getvideofile().getPath())) {

                if (m_spb != null) {
                    m_spb.showProgress(true);

                    Glide.with(ConvertingActivity.this)
                            .load(m_video_data.getvideofile().getPath())
                            .dontAnimate()
                            .apply(new RequestOptions().override(Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL)))
                            .centerCrop()
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException glideException, Object model, Target<Drawable> target, boolean isFirstResource) {

                                    StringBuilder dest_path = new StringBuilder();
                                    dest_path.append(Constants.THUMBNAIL_DEFAULT_DIR);
                                    dest_path.append("/");
                                    // Unlike the callbacks, the thumbnail name here comes from the
                                    // item's file object, and the duration from the item itself.
                                    dest_path.append(m_video_data.getvideofile().getName());
                                    dest_path.append(".jpg");

                                    final File file = new File(dest_path.toString());

                                    if (!file.exists()) {
                                        FFmpegHelper.getThumbnail(m_video_data.getvideofile().getPath(), dest_path.toString(), m_video_data.getvideofile().getDuration(), Util.dp2px(Constants.SIZE_THUMBNAIL), Util.dp2px(Constants.SIZE_THUMBNAIL));
                                    }

                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                                    m_spb.setImageBitmap(bitmap);

                                    return true;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(m_spb.getImageView());
                }

                // A progress of 100 is set only by onFinished for TASK_CONVERTING_DONE, so it marks
                // a finished conversion. In that case, reconnecting shows the player and menu
                // instead of the cancel button.
                if (m_spb.getProgress() >= 100d) {
                    m_rl_player.setVisibility(View.VISIBLE);
                    m_bmb.setVisibility(View.VISIBLE);
                    m_tv_another.setVisibility(View.GONE);
                    m_tv_btn_cancel.setVisibility(View.GONE);
                } else {
                    m_rl_player.setVisibility(View.GONE);
                    m_bmb.setVisibility(View.GONE);
                    m_tv_another.setVisibility(View.GONE);
                    m_tv_btn_cancel.setVisibility(View.VISIBLE);
                }

            } else {

                // The service is busy with another file or has none: percent text is hidden and
                // the note about another file is shown with the cancel button.
                if (m_spb != null) {
                    m_spb.showProgress(false);

                    Glide.with(ConvertingActivity.this)
                            .load(R.drawable.ic_working)
                            .dontAnimate()
                            .into(m_spb.getImageView());
                }

                m_rl_player.setVisibility(View.GONE);
                m_bmb.setVisibility(View.GONE);
                m_tv_another.setVisibility(View.VISIBLE);
                m_tv_btn_cancel.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.d("[onServiceDisconnected]");
        // Only the reference is cleared; callbacks that need the service's data skip the lookup
        // while it is null.
        m_service_binder = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d("[onStart]");
        // BIND_AUTO_CREATE creates the service if it is not running; the connection arrives later
        // in onServiceConnected.
        bindService(new Intent(this, ConvertingService.class), this, BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d("[onStop]");
        if (m_service_binder != null) {
            // The listener is cleared before unbinding so the service stops calling into an
            // activity that is no longer visible.
            m_service_binder.getService().setListener(null);
            m_service_binder = null;
        }
        // This pairs with the bind in onStart, also when the connection has not arrived yet or
        // was lost.
        unbindService(this);
    }


    /**
     * Starts playback as soon as preparation finishes. A duration of zero or less leaves the seek
     * bar and label untouched and does not start; the prepared player still plays when the toggle
     * is pressed.
     */
    public MediaPlayer.OnPreparedListener m_mp_prepared_listener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            int duration = mp.getDuration();
            if (duration > 0) {
                m_seekbar.setMax(duration);
                m_tv_duration.setText(Common.getFormatDuration(duration, true));

                play();
            }
        }
    };

    /**
     * Completion releases the player, so the next toggle builds a new one and plays from the
     * start.
     */
    public MediaPlayer.OnCompletionListener m_mp_completion_listener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopPlayer();
        }
    };

    public MediaPlayer.OnErrorListener m_mp_error_listener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false reports the error as unhandled, which makes MediaPlayer call the
            // completion listener, so an error also ends in stopPlayer.
            return false;
        }
    };

    /**
     * Static, with only a weak reference, so a retained dialog does not keep a destroyed activity
     * alive; clicks after the activity is gone only dismiss the dialog.
     */
    public static class showRingtoneListener implements DialogInterface.OnClickListener {
        public WeakReference<ConvertingActivity> ref;

        public showRingtoneListener(final ConvertingActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The ringtone list dialog is dismissed here whether or not the activity still exists.
            ConvertingActivity theActivity = ref.get();
            if (theActivity != null) {
                theActivity.onRingtone(which);
            }
            dialog.dismiss();
        }
    }

    /**
     * Dismissal is done by onWriteSettings, so it happens only while the activity is still
     * reachable.
     */
    public static class showWriteSettingsListener implements DialogInterface.OnClickListener {
        public WeakReference<ConvertingActivity> ref;

        public showWriteSettingsListener(final ConvertingActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ConvertingActivity theActivity = ref.get();
            if (theActivity != null) {
                theActivity.onWriteSettings(dialog, which);
            }
        }
    }

    /**
     * Weak reference as in the other listeners; onCancel decides whether to cancel and dismisses
     * the dialog.
     */
    public static class cancelListener implements DialogInterface.OnClickListener {
        public WeakReference<ConvertingActivity> ref;

        public cancelListener(final ConvertingActivity activity) {
            ref = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ConvertingActivity theActivity = ref.get();
            if (theActivity != null) {
                theActivity.onCancel(dialog, which);
            }
        }
    }

}
