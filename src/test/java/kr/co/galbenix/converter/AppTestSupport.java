/*
 * Drives the app's real activities and service inside Robolectric and prepares media files on the
 * host disk for them. Tests call setUpHost before each case and tearDownHost after it. Every
 * activity built here goes through track so teardown can destroy it, and one ConvertingService
 * controller is created on first use and shared until teardown. Robolectric only records
 * startActivity and startService calls, so moving between screens means reading the recorded
 * intent and building the next component from it. Media is made and inspected with the host's
 * ffmpeg and ffprobe binaries, which must be on the PATH.
 */
package kr.co.galbenix.converter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.arthenica.mobileffmpeg.FFprobe;
import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.galbenix.converter.activity.ConvertingActivity;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.activity.MainActivity;
import kr.co.galbenix.converter.activity.VideoPickActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.service.ConvertingService;
import standin.media.MediaStoreProvider;

/**
 * Sets the app's host up the way the start does: external storage at the one path Constants
 * read, the media-provider stand-in, and helpers to make media with ffmpeg and to wait for work
 * that runs off the main thread.
 */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static Application app() {
        // The application Robolectric created for the current test from the manifest.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Empties external storage and registers the media provider stand-in.
     */
    public static void setUpHost() {
        File sdcard = new File(Constants.SDCARD_PATH);
        // The path is a fixed directory on the host disk, so files left by an earlier test are
        // removed first.
        deleteTree(sdcard);
        sdcard.mkdirs();
        // Environment.getExternalStorageDirectory then returns the same path that
        // Constants.SDCARD_PATH holds, so app code using either one agrees.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Constants.SDCARD_PATH));
        // Registers MediaStoreProvider under the media authority, so the app's MediaStore queries
        // reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Ends what the test started: its activities (as leaving the app would) and the service.
     * AppCompat keeps every live activity in a static list, and would recreate the ones of past
     * tests when a later test changes the night mode.
     */
    public static void tearDownHost() {
        // Goes backwards so the activity started last is destroyed first, as a back stack unwinds.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            // An activity the app already finished and destroyed is skipped.
            if (!controller.get().isDestroyed()) {
                // finish comes before the lifecycle calls, so isFinishing is true while the
                // activity's onPause, onStop and onDestroy run.
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        controllers.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
        // Runs what the destroy calls posted before Glide is torn down.
        idle();
        // Glide keeps one instance for the whole process; tearing it down keeps one test's image
        // requests out of the next test.
        Glide.tearDown();
    }

    public static void grantStorage() {
        // Through the shadow application, so checkSelfPermission reports both permissions as
        // granted.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Starts the activity that the manifest's launcher intent names, as the device's launcher does.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        // Loaded by name because the class is only known from the manifest; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup runs create, start, postCreate, resume and visible in that order.
        return track(Robolectric.buildActivity(cls, intent)).setup();
    }

    /**
     * Every controller built here, in start order, so tearDownHost can destroy them.
     */
    private static final List<ActivityController<?>> controllers = new ArrayList<>();

    private static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        controllers.add(controller);
        return controller;
    }

    /**
     * Creates, starts and resumes an activity, as the system does for the intent.
     */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return track(Robolectric.buildActivity(cls, intent)).setup().get();
    }

    /**
     * Starts the activity the given one asked for last, with that intent.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // The recorded intent is taken out of the shadow's list, so the same request is never
        // started twice.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Compares class names, so an intent for another screen fails with both names in the
        // message.
        assertTrue("expected " + expected.getSimpleName() + ", got " + intent, intent != null && expected.getName().equals(intent.getComponent().getClassName()));
        return start(expected, intent);
    }

    /**
     * From the main screen through the video picker, tapping the first video shown.
     */
    public static EditorActivity openEditor() throws Exception {
        MainActivity main = (MainActivity) launch().get();
        main.findViewById(R.id.tv_to_audio).performClick();
        VideoPickActivity picker = next(main, VideoPickActivity.class);
        // The list fills only after the picker's media query finishes, so it is polled. With no
        // video under external storage this times out after 60 s.
        waitFor(() -> picker.m_videos_list.size() > 0);
        tapRow(picker.m_rv, 0);
        EditorActivity editor = next(picker, EditorActivity.class);
        idle();
        return editor;
    }

    /**
     * The converting service as the host runs it: created once, bound to whoever binds, and
     * handed every intent the app starts it with (deliver).
     */
    public static ServiceController<ConvertingService> service() {
        // The first call creates the service and registers its binder. Every later bindService for
        // ConvertingService, from any activity, then connects to this one instance.
        if (service == null) {
            service = Robolectric.buildService(ConvertingService.class).create();
            // onBind is called once with null, and the binder it returns is what every connection
            // gets, whatever intent the binding used.
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ConvertingService.class), service.get().onBind(null));
        }
        return service;
    }

    private static ServiceController<ConvertingService> service;

    public static void deliver(Activity from) {
        Intent intent;
        // Hands every recorded startService intent to the shared service until none is left. Each
        // one gets flags 0 and startId 1.
        while ((intent = shadowOf(from).getNextStartedService()) != null) {
            service().withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    /**
     * Opens the converting screen the editor asked for. As on a device, the service takes the
     * start request the screen makes in onCreate before the screen's binding connects.
     */
    public static ConvertingActivity convert(EditorActivity editor) {
        // The click makes the editor ask for ConvertingActivity; only that activity's intent is
        // read here.
        editor.findViewById(R.id.tv_btn_convert).performClick();
        // The service must exist before the screen does, so the screen's bindService finds a
        // registered binder.
        service();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertTrue(intent != null && ConvertingActivity.class.getName().equals(intent.getComponent().getClassName()));
        // Only create runs before deliver, so the start request made in onCreate reaches the
        // service first. The remaining lifecycle steps follow after it.
        ActivityController<ConvertingActivity> controller = track(Robolectric.buildActivity(ConvertingActivity.class, intent)).create();
        deliver(controller.get());
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    /**
     * What ffprobe says of a file: its format and streams.
     */
    public static JSONObject probe(File file) throws Exception {
        // Runs the host's ffprobe. stderr is never read and -v quiet keeps it empty, while
        // -print_format json makes stdout a single JSON object.
        Process p = new ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", file.getAbsolutePath())
                .redirectInput(new File("/dev/null")).start();
        // stdout is read to its end before waitFor, so a long report cannot fill the pipe and
        // stall the process.
        String out = new String(p.getInputStream().readAllBytes());
        // The exit code is not checked; a probe that prints nothing makes new JSONObject throw
        // JSONException.
        p.waitFor();
        return new JSONObject(out);
    }

    /**
     * Grants or takes back the app's write-settings access (the app-op behind Settings.System.canWrite).
     */
    public static void setCanWriteSettings(boolean allowed) {
        // The mode is set for the test process's uid and the app's package name, which is the pair
        // the app's own check uses.
        shadowOf((AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * OK on the app's write-settings dialog, then the system's settings screen comes back with
     * the access granted or not.
     */
    public static void answerWriteSettings(FragmentActivity activity, String tag, boolean grant) {
        // The dialog must already be showing under tag, which dialog() asserts.
        pressButton(dialog(activity, tag), DialogInterface.BUTTON_POSITIVE);
        // Expects the app to open the settings screen with startActivityForResult. If nothing was
        // started for a result, the lookup is null and reading intent throws NullPointerException.
        Intent manage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(manage.getAction()));
        // The access changes before the result arrives, so the app sees the new value if it checks
        // again in onActivityResult.
        setCanWriteSettings(grant);
        // RESULT_OK for a grant and RESULT_CANCELED otherwise, with no data.
        shadowOf(activity).receiveResult(manage, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    public static void idle() {
        // Runs every task on the main looper that is due now, without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock 20 ms on every turn, until the condition holds; background
     * work runs on real threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The 60 s limit is wall-clock time, separate from the looper's clock, which moves only
        // through idleFor.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Moving the looper clock fires delayed posts; a post delayed by 100 ms runs on the
            // fifth turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met on the last turn still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The real sleep gives background threads time to post their results.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Becomes an AssertionError so the test fails rather than the wait carrying on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A test video from ffmpeg's test sources; with sound when audioCodec (the codec, then any
     * audio options) is not null.
     */
    public static File makeVideo(String folder, String name, int seconds, String audioCodec) throws Exception {
        // For example, makeVideo("Movies", "a.mp4", 3, "aac") writes SDCARD_PATH/Movies/a.mp4,
        // under the storage the app scans.
        File file = new File(Constants.SDCARD_PATH + "/" + folder, name);
        file.getParentFile().mkdirs();
        // -y overwrites a file already at the path, and -v error cuts ffmpeg's output down to
        // errors, which run shows when a command fails.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=" + seconds));
        if (audioCodec != null) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a"));
            // Split on spaces, so "aac -b:a 64k" adds -c:a aac -b:a 64k. The codec must come
            // first, because -c:a is already in the list.
            cmd.addAll(Arrays.asList(audioCodec.split(" ")));
        }
        // -shortest ends the file with the shorter input; both inputs last seconds, so the video
        // is that long either way.
        cmd.addAll(Arrays.asList("-c:v", "mpeg4", "-shortest", file.getAbsolutePath()));
        run(cmd);
        return file;
    }

    /**
     * A one-colour 64 x 64 image made with ffmpeg, in the format its name gives.
     */
    public static File makeImage(String folder, String name, String color) throws Exception {
        File file = new File(Constants.SDCARD_PATH + "/" + folder, name);
        file.getParentFile().mkdirs();
        // color goes straight into the lavfi source, so it takes ffmpeg's colour syntax, such as
        // red; -frames:v 1 writes a single frame.
        run(Arrays.asList("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=" + color + ":size=64x64", "-frames:v", "1", file.getAbsolutePath()));
        return file;
    }

    public static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout and read in full, so ffmpeg cannot block on a full pipe and
        // its messages end up in the assertion text.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit fails the test, with the command and ffmpeg's output as the message.
        assertTrue(cmd + ": " + out, p.waitFor() == 0);
    }

    /**
     * Tells Robolectric's media player the real duration of a file, the host's part of playing it.
     */
    public static void registerPlayable(String path) {
        // The duration comes from the app's FFprobe library. The second MediaInfo argument, 0, is
        // the preparation delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) FFprobe.getMediaInformation(path).getDuration(), 0));
    }

    /**
     * The texts of the visible TextViews, in layout order.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, even children that are themselves
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Buttons are TextViews, so their labels count too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first: a view's own text comes before its children's, and children follow in index
        // order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Lays a list out on a 480 x 800 screen, so its rows are bound and placed.
     */
    public static void layOut(RecyclerView rv) {
        // EXACTLY specs fix the size whatever the layout params say, so the layout manager creates
        // rows for 800 px of height.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
    }

    /**
     * A finger's tap on a row of a RecyclerView, as the item click listener sees it.
     */
    public static void tapRow(RecyclerView rv, int position) {
        // A pause first, as a person makes between taps: two quick taps would be a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        layOut(rv);
        // Null when the position is not among the rows laid out in those 800 px; the next line
        // then throws.
        View row = rv.getLayoutManager().findViewByPosition(position);
        // The centre of the row in the RecyclerView's own coordinates, which is what
        // findChildViewUnder expects.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share one downTime. The up comes 50 ms later, well short of a long press, so
        // the detector sees a single tap.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs work the click posted to the main looper.
        idle();
    }

    /**
     * The AlertDialog of the dialog fragment shown under the tag.
     */
    public static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Idles first because DialogFragment.show commits its transaction later, so the dialog
        // appears only after the looper runs.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue("no dialog " + tag, fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing());
        // The dialogs here are built with AppCompat's AlertDialog.Builder, so the cast holds for
        // them.
        return (AlertDialog) fragment.getDialog();
    }

    public static void chooseItem(AlertDialog dialog, int position) {
        // A null view still reaches the list's item listener. AlertDialog passes position on as
        // which to the setItems or setSingleChoiceItems handler.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    public static void pressButton(AlertDialog dialog, int which) {
        // A button press posts the dialog's dismissal to the looper, so idle makes it happen
        // before the test continues.
        dialog.getButton(which).performClick();
        idle();
    }

    public static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Children go first because a non-empty directory cannot be deleted. The result is
        // ignored, so anything that cannot be deleted stays.
        file.delete();
    }
}
