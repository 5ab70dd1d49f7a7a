/*
 * Queues VideoData items and converts them one at a time into audio files with FFmpegHelper, on a
 * worker thread per item, while a foreground notification shows progress. Start intents append
 * items to m_selected_list, and only an idle service begins a run. The worker picks an output name
 * that does not collide with an existing file, runs the conversion, writes tags on success and
 * posts a result code to m_handler. handleMessage reacts to those codes: it posts result
 * notifications, moves m_n_index to the next queued item or stops the service, and forwards
 * progress and results to the optional listener. m_b_is_converting, m_n_index and m_output_path
 * are shared between the worker thread and handleMessage.
 */
package kr.co.galbenix.converter.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;

import kr.co.galbenix.converter.R;
import kr.co.galbenix.converter.activity.ConvertingActivity;
import kr.co.galbenix.converter.activity.MainActivity;
import kr.co.galbenix.converter.activity.OutputActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.helper.FFmpegHelper;
import kr.co.galbenix.converter.helper.FFmpegResponseHelper;
import kr.co.galbenix.converter.listener.IConvertingListener;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.utils.FileUtils;
import kr.co.galbenix.converter.utils.NotificationUtils;
import kr.co.galbenix.converter.utils.WeakRefHandler;

public class ConvertingService extends Service implements Handler.Callback {
    /**
     * Message codes posted by the worker thread, and by the cancel action, and dispatched in
     * handleMessage.
     */
    public final static int HANDLER_CONVERTING_SUCCESS  = 400;
    public final static int HANDLER_CONVERTING_CANCEL = 410;
    public final static int HANDLER_CONVERTING_FAIL = 420;
    public final static int HANDLER_CONVERTING_PROGRESS = 430;

    /**
     * Task codes passed to the listener: ANOTHER when the next queued item has just started, DONE
     * when the queue has ended.
     */
    public final static int TASK_CONVERTING_DONE = 1100;
    public final static int TASK_CONVERTING_ANOTHER = 1101;

    public NotificationManager m_notification_manager;
    public WeakRefHandler<ConvertingService> m_handler;
    public IConvertingListener m_listener;

    /**
     * Items are appended here and never removed, so positions stay valid for m_n_index for the
     * life of the service.
     */
    public ArrayList<VideoData> m_selected_list = new ArrayList<>();
    /**
     * Position of the item being converted; once the queue ends it is stepped back so it points at
     * the last item handled.
     */
    public int m_n_index = 0;

    /**
     * Set by the worker thread before FFmpeg runs, and read later by handleMessage for the result
     * notification, media scan and listener.
     */
    public String m_output_path;

    // Service
    public boolean m_b_is_converting = false;
    /**
     * Returned from onBind so that a bound client can reach this instance through getService.
     */
    public final IBinder m_binder = new ConvertingBinder();

    /**
     * Gives bound clients a direct reference to the running service, so they can call setListener,
     * getCurrentData and the other public methods.
     */
    public class ConvertingBinder extends Binder {
        public ConvertingService getService() {
            return ConvertingService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        m_notification_manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // m_handler is only created here, so no message can be sent before onCreate has run.
        m_handler = new WeakRefHandler<>(ConvertingService.this);
    }

    /**
     * convert file to audio
     * @param data file information
     */
    private void start(final VideoData data) {
        Logger.i("[start] DATA = " + data.toString());

        // The flag is set on the calling thread before the worker is spawned, so a start request
        // that arrives meanwhile only queues its item.
        m_b_is_converting = true;

        File dir = new File(Constants.OUTPUT_AUDIO_DIR);
        if(!dir.exists())
            dir.mkdirs();

        new Thread(new Runnable() {
            public void run() {
                String input = data.getvideofile().getPath();
                // Cleared so a stale path from the previous item is never used.
                m_output_path = "";

                int n_idx = 0;
                String output = data.getoutput();
                // Tries names until one is free: if "song.mp3" exists it tries "song(1).mp3", then
                // "song(2).mp3", always built from the stored name, so suffixes never pile up. The
                // free name is written back into data.
                while(true) {
                    n_idx++;
                    Logger.i("[start] NAME = " + output);

                    File f_output = new File(Constants.OUTPUT_AUDIO_DIR, output);
                    if (!f_output.exists()) {
                        m_output_path = f_output.getAbsolutePath();
                        data.setoutput(output);
                        break;
                    }

                    output = FileUtils.removeExt(data.getoutput()) + "(" + (n_idx) + ")." + FileUtils.getExt(data.getoutput());
                }
                Logger.i("[start] OUTPUT = " + m_output_path);

                // Progress is currentTime divided by this span, so both must use the same unit;
                // for example start 10000 and end 70000 give 60000, and a currentTime of 30000
                // gives 0.5.
                final long duration = data.getend_time() - data.getstart_time();
                int ret = 0;
                // mp3 and aac are re-encoded with volume (percent over 100, so 150 becomes 1.5),
                // frequency, channel, bitrate, speed and fades. Any other format is trimmed and
                // stream-copied with no audio changes.
                if(data.getformat().equalsIgnoreCase("mp3") || data.getformat().equalsIgnoreCase("aac")) {
                    ret = FFmpegHelper.getAudioByConvert(input, m_output_path, data.getformat(), data.getstart_time(), data.getend_time(), (float) data.getvolume() / 100, data.getfrequency(), data.getchannel(), data.getbitrate(), data.getspeed(), data.getfadein(), data.getfadeout(), new FFmpegResponseHelper() {
                        @Override
                        public void onProgress(int currentTime) {
                            m_handler.sendMessage(m_handler.obtainMessage(HANDLER_CONVERTING_PROGRESS, ((float) currentTime / duration)));
                        }
                    });
                } else {
                    ret = FFmpegHelper.getAudioByCopy(input, m_output_path, data.getstart_time(), data.getend_time(), new FFmpegResponseHelper() {
                        @Override
                        public void onProgress(int currentTime) {
                            m_handler.sendMessage(m_handler.obtainMessage(HANDLER_CONVERTING_PROGRESS, ((float) currentTime / duration)));
                        }
                    });
                }
                Logger.d("[start][FFmpegHelper] RET = " + ret);
                // RET_SUCCESS means success and RET_CANCEL a cancelled run. Any other value is a
                // failure. On cancel or failure the partial output file is deleted.
                if(ret == FFmpegHelper.RET_SUCCESS) {
                    // Tags come from the queue entry at m_n_index; start is called with that same
                    // entry, so they match the file just written.
                    VideoData tag_data = m_selected_list.get(m_n_index);
                    // Tags are written only if title, artist, album or artwork is non-empty, or the
                    // genre is not "UnKnown" (case ignored). A null genre also counts as a tag.
                    boolean b_has_tag = ((tag_data.gettitle() != null && tag_data.gettitle().length() > 0) || (tag_data.getartist() != null && tag_data.getartist().length() > 0) || (tag_data.getalbum() != null && tag_data.getalbum().length() > 0) || (tag_data.getartwork() != null && tag_data.getartwork().length() > 0) || !"UnKnown".equalsIgnoreCase(tag_data.getgenre()));

                    // An MP3 output also gets the artwork chosen in the tag panel.
                    if(b_has_tag && "mp3".equalsIgnoreCase(FileUtils.getExt(m_output_path)))
                        Common.setID3tag_mp3(m_output_path, tag_data.gettitle(), tag_data.getartist(), tag_data.getalbum(), tag_data.getgenre(), tag_data.getartwork());
                    else if(b_has_tag)
                        Common.setID3tag(m_output_path, tag_data.gettitle(), tag_data.getartist(), tag_data.getalbum(), tag_data.getgenre());

                    // Success is posted with a 300 ms delay, while cancel and failure are posted
                    // at once.
                    m_handler.sendEmptyMessageDelayed(HANDLER_CONVERTING_SUCCESS, 300);
                } else if(ret == FFmpegHelper.RET_CANCEL) {
                    FileUtils.delete(m_output_path);
                    m_handler.sendEmptyMessage(HANDLER_CONVERTING_CANCEL);
                } else {
                    FileUtils.delete(m_output_path);
                    m_handler.sendEmptyMessage(HANDLER_CONVERTING_FAIL);

                }

                // Cleared after every run, whatever the result.
                FFmpegHelper.setStatisticsCallback(null);
            }
        }).start();
    }

    /**
     * show notification for start service
     */
    public void showNotification() {
        Logger.d("[showNotification]");

        // The first notification is indeterminate, with max 100 and progress 0, and it puts the
        // service in the foreground until cancel runs.
        Notification notification = getNotification(100, 0, true);
        if(notification != null)
            startForeground(Constants.NOTIFICATION_PROGRESS_ONGOING_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, as happens when the system restarts a sticky service.
        if(intent != null) {
            String action = intent.getAction();
            Logger.d("[onStartCommand] ACTION = " + action);
            // Each start request adds one item to the queue. A new run starts only when nothing is
            // converting, from the item just added; the ones before it are done. Otherwise the
            // item waits until handleMessage reaches it after the current file ends.
            if (Constants.ACTION_CONVERTING_START.equals(action)) {
                // A start intent must carry a bundle under KEYS_INTENT_BUNDLE holding the
                // VideoData parcelable.
                Bundle bundle = intent.getBundleExtra(Constants.KEYS_INTENT_BUNDLE);
                VideoData video_data = bundle.getParcelable(Constants.KEYS_INTENT_PARCELABLE);

                if(video_data != null)
                    m_selected_list.add(video_data);

                if(!m_b_is_converting) {
                    // Starting from the last index begins the run with the item just added.
                    m_n_index = m_selected_list.size() - 1;
                    showNotification();
                    start(m_selected_list.get(m_n_index));
                }
            } else if(Constants.ACTION_CONVERTING_CANCEL.equals(action)) {
                // Cancel goes through the handler, so it is handled in the same place as worker
                // results.
                m_handler.sendEmptyMessage(HANDLER_CONVERTING_CANCEL);
            }
        }

        // START_STICKY lets the system recreate the service, which is why onStartCommand checks
        // for a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return m_binder;
    }

    @Override
    public void onDestroy() {
        Logger.d("[SERVICE][onDestroy]");

        super.onDestroy();
    }

    /**
     * Handler method
     * @param msg message
     * @return process result
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs for each code the worker or the cancel action posts. Success and failure both
        // continue with the next queued item if there is one; only the last item leads to
        // cancel().
        Logger.d("[handleMessage] WHAT = " + msg.what);

        if(msg.what == HANDLER_CONVERTING_SUCCESS) {
            // Tapping the success notification opens OutputActivity; the notification shows the
            // output file name.
            Intent intent = new Intent(ConvertingService.this, OutputActivity.class);
            // The result uses its own id, not the progress one, so it stays visible after
            // stopForeground(true) removes the progress notification.
            m_notification_manager.notify(Constants.NOTIFICATION_CONVERTING_RESULT_ID, Common.createNotification(ConvertingService.this, intent, getString(R.string.notification_convert_success), FileUtils.getNameFromPath(m_output_path)));

            Logger.d("[handleMessage] HANDLER_CONVERTING_SUCCESS INDEX = " + m_n_index);
            // Scanning makes the new file visible to the media index.
            FileUtils.scanFile(ConvertingService.this, new File(m_output_path));

            // Moving to a further item keeps the foreground state and the converting flag, and
            // returns early.
            m_n_index++;
            if(m_selected_list != null && m_selected_list.size() > m_n_index) {
                start(m_selected_list.get(m_n_index));

                if(m_listener != null)
                    m_listener.onFinished(TASK_CONVERTING_ANOTHER, m_selected_list.get(m_n_index).getvideofile().getPath(), m_selected_list.get(m_n_index).getvideofile().getDuration());

                return false;
            }

            m_b_is_converting = false;
            // Steps back so the index rests on the last item; with 3 items it reaches 3 after the
            // third and returns to 2, which getCurrentData then returns.
            m_n_index--;

            if(m_listener != null)
                m_listener.onFinished(TASK_CONVERTING_DONE, m_output_path, -1);

            cancel();
        } else if(msg.what == HANDLER_CONVERTING_FAIL) {
            // Tapping the failure notification opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
            Intent intent = new Intent(ConvertingService.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            m_notification_manager.notify(Constants.NOTIFICATION_CONVERTING_RESULT_ID, Common.createNotification(ConvertingService.this, intent, getString(R.string.notification_convert_fail), FileUtils.getNameFromPath(m_output_path)));

            Logger.e("[handleMessage] HANDLER_CONVERTING_FAIL INDEX = " + m_n_index);
            // A failed item does not stop the queue; the next one still starts.
            m_n_index++;
            if(m_selected_list != null && m_selected_list.size() > m_n_index) {
                start(m_selected_list.get(m_n_index));

                if(m_listener != null)
                    m_listener.onFail(TASK_CONVERTING_ANOTHER, m_selected_list.get(m_n_index).getvideofile().getPath(), m_selected_list.get(m_n_index).getvideofile().getDuration());

                return false;
            }

            m_b_is_converting = false;
            m_n_index--;

            if(m_listener != null)
                m_listener.onFail(TASK_CONVERTING_DONE, "", -1);

            cancel();
        } else if(msg.what == HANDLER_CONVERTING_PROGRESS) {
            // Turns the ratio into a whole percent clamped to 0–100; for example 0.734 gives 73.4
            // and then 73, and 1.2 is capped at 100.
            float f_progress = ((Float)msg.obj) * 100;
            int n_progress = (int)f_progress;
            if(n_progress > 100)
                n_progress = 100;
            else if(n_progress < 0)
                n_progress = 0;

            if(m_listener != null)
                m_listener.onProgress(n_progress);

            // The notification is only refreshed while m_b_is_converting is true, so progress that
            // arrives after a cancel does not bring the progress notification back.
            updateNotification(n_progress);
        } else if(msg.what == HANDLER_CONVERTING_CANCEL) {
            // Stops the whole run: the flag is cleared, FFmpegHelper is asked to stop and the
            // service leaves the foreground. Later queued items are not started.
            m_b_is_converting = false;
            FFmpegHelper.cancel();
            cancel();
        }

        return false;
    }

    /**
     * set values for updating current converting status to UI
     * @param listener
     */
    public void setListener(IConvertingListener listener) {
        // May be null; each callback checks m_listener before calling it.
        m_listener = listener;
    }

    /**
     * update notification manager
     * @param n_progress percent value
     */
    private void updateNotification(int n_progress) {
        Logger.d("[updateNotification] PROGRESS = " + n_progress + ", CONVERTING = " + m_b_is_converting);

        // Reuses the progress notification id, so this replaces the one shown by showNotification
        // and does not add another.
        if(m_b_is_converting && m_notification_manager != null)
            m_notification_manager.notify(Constants.NOTIFICATION_PROGRESS_ONGOING_ID, getNotification(100, n_progress, false));
    }

    /**
     * create new notification instance
     * @param n_max_count total progress count
     * @param n_current_count current progress count
     * @param b_indeterminate flag for determinate
     * @return notification
     */
    private Notification getNotification(int n_max_count, int n_current_count, boolean b_indeterminate) {
        Notification notification = null;

        // A tap on the progress notification opens ConvertingActivity; FLAG_UPDATE_CURRENT updates
        // any existing pending intent with request code 1000.
        PendingIntent contentIntent = PendingIntent.getActivity(ConvertingService.this, 1000, new Intent(ConvertingService.this, ConvertingActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "";

        if(m_selected_list != null && m_selected_list.size() > 0) {
            // The title gets the percent, the one-based item number and the queue size; for
            // example 45, index 1 and 3 items give "45%", 2 and 3.
            title = String.format(getString(R.string.notification_convert_progress), (n_current_count + "%"), (m_n_index + 1), m_selected_list.size());
        }

        // On Android O and later the builder is given the ENCODING channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, the builder is given the ENCODING notification channel id.
            notification = new NotificationCompat.Builder(this, NotificationUtils.Channel.ENCODING)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setProgress(n_max_count, n_current_count, b_indeterminate)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setContentTitle(title)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setProgress(n_max_count, n_current_count, b_indeterminate)
                    .build();
        }

        return notification;
    }

    /**
     * return current converting file
     * @return VideoData instance
     */
    public VideoData getCurrentData() {
        // Returns null for an empty queue. An index past the end is pulled back to the last item
        // and stored.
        int n_size = m_selected_list.size();
        Logger.d("[getCurrentData] SIZE = " + n_size + ", INDEX = " + m_n_index);
        if(n_size > 0) {
            if(n_size <= m_n_index)
                m_n_index = m_selected_list.size() - 1;

            return m_selected_list.get(m_n_index);
        }

        return null;
    }

    /**
     * return last converting file
     * @return VideoData instance
     */
    public VideoData getLastData() {
        // The most recently queued item, which is not always the one being converted.
        int n_size = m_selected_list.size();
        if(n_size > 0)
            return m_selected_list.get(n_size - 1);

        return null;
    }

    /**
     * return current index
     * @return index
     */
    public int getIndex() {
        return m_n_index;
    }

    /**
     * stop foreground state and the service
     */
    public void cancel() {
        // Removes the progress notification, since true is passed to stopForeground, and then asks
        // the service to stop itself.
        stopForeground(true);
        stopSelf();
    }
}
