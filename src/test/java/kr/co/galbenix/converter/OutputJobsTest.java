/*
 * Tests OutputActivity, the list of converted audio files in Constants.OUTPUT_AUDIO_DIR, through
 * the moves a user makes. Before each test the folder gets two playable one-second tones made by
 * the machine's ffmpeg, one dated a minute older. It also gets a zero-byte mp3 and a text file
 * that the list must leave out. open() reaches the screen from MainActivity's output button and
 * waits for the list to load. option() taps a row and picks from its menu by index: 0 play, 1 set
 * as sound, 2 share, 3 rename, 4 delete. Results are checked on disk, in the MediaStore rows for
 * each path, and on the activity's fields.
 */
package kr.co.galbenix.converter;

import static kr.co.galbenix.converter.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import kr.co.galbenix.converter.activity.MainActivity;
import kr.co.galbenix.converter.activity.OutputActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.OutputData;
import kr.co.galbenix.converter.dlg.DialogInput;

/**
 * Jobs 14 and 15: the list of outputs, the actions on one, and deleting several.
 */
public class OutputJobsTest extends HostTest {
    /**
     * The two playable files made in setUp; tests check them on disk after renames and deletes.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // Storage is granted up front so the output button opens the list without the permission
        // dialog.
        AppTestSupport.grantStorage();
        File dir = new File(Constants.OUTPUT_AUDIO_DIR);
        // The folder must exist before ffmpeg writes into it, since ffmpeg does not create missing
        // directories.
        dir.mkdirs();
        older = audio("older.mp3");
        newer = audio("newer.m4a");
        // Dating older 60 000 ms back fixes the newest-first order: newer.m4a is row 0 and
        // older.mp3 is row 1.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        // A zero-byte mp3: the list must not show it, and the first test also expects it to be
        // deleted from disk.
        new FileOutputStream(new File(dir, "empty.mp3")).close();
        // A non-empty file that is not audio, which must not be listed either; the list holds 2
        // entries, not 3.
        try (FileOutputStream other = new FileOutputStream(new File(dir, "notes.txt"))) {
            other.write("text".getBytes());
        }
    }

    private static File audio(String name) throws Exception {
        File file = new File(Constants.OUTPUT_AUDIO_DIR, name);
        // -v error limits ffmpeg's log to errors. The lavfi source sine makes a 440 Hz tone that
        // lasts 1 second. The container and codec follow the file's extension, mp3 or m4a.
        AppTestSupport.run(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=1", file.getAbsolutePath()));
        return file;
    }

    private static OutputActivity open() throws Exception {
        MainActivity main = (MainActivity) AppTestSupport.launch().get();
        main.findViewById(R.id.tv_to_output).performClick();
        OutputActivity activity = AppTestSupport.next(main, OutputActivity.class);
        // The list fills in the background, so this waits for at least one row. A folder with no
        // valid files would never satisfy the wait, which is why the empty-folder test does not
        // use this helper.
        AppTestSupport.waitFor(() -> activity.m_output_list.size() > 0);
        return activity;
    }

    private static OutputData row(OutputActivity activity, int position) {
        return (OutputData) activity.m_output_list.get(position);
    }

    /**
     * Counts the MediaStore audio rows whose DATA column equals the path. The result is 1 when the
     * media store knows the file and 0 when its row is gone or was never made.
     */
    private static int mediaRows(String path) {
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null)) {
            return c.getCount();
        }
    }

    private static void option(OutputActivity activity, int position, int which) {
        AppTestSupport.tapRow(activity.m_recyclerview, position);
        AppTestSupport.chooseItem(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_OPTIONMENU), which);
    }

    @Test
    public void listsOutputsNewestFirstAndPlaysOne() throws Exception {
        OutputActivity activity = open();
        // Two of the four files are listed; empty.mp3 and notes.txt are left out.
        assertEquals(2, activity.m_output_list.size());
        assertEquals("newer.m4a", row(activity, 0).getname());
        assertEquals("older.mp3", row(activity, 1).getname());
        // Loading removes the empty file from disk instead of only hiding it.
        assertFalse(new File(Constants.OUTPUT_AUDIO_DIR, "empty.mp3").exists());
        assertEquals(View.VISIBLE, activity.m_rl_player.getVisibility());
        assertEquals(View.GONE, activity.m_tv_empty.getVisibility());

        // The path is registered as playable with AppTestSupport before row 1 is played.
        AppTestSupport.registerPlayable(older.getAbsolutePath());
        option(activity, 1, 0);
        assertTrue(activity.m_mediaplayer.isPlaying());
        // The seek bar's maximum is the track length in ms: the 1 s tone gives about 1000, and 100
        // either way is accepted.
        assertEquals(1000, activity.m_seekbar.getMax(), 100);
        View played = activity.m_recyclerview.getLayoutManager().findViewByPosition(1);
        assertEquals("older.mp3", ((TextView) played.findViewById(R.id.tv_name)).getText().toString());
        // The row that is playing is drawn with the bg_selected colour.
        assertEquals(ContextCompat.getColor(activity, R.color.bg_selected), ((ColorDrawable) played.findViewById(R.id.rl_root).getBackground()).getColor());

        // While the track plays, the toggle button pauses it.
        activity.m_ib_toggle.performClick();
        assertFalse(activity.m_mediaplayer.isPlaying());

        // A drag while playing, then the track ends: a later drag has no player to restart.
        activity.m_ib_toggle.performClick();
        SeekBar.OnSeekBarChangeListener bar = shadowOf(activity.m_seekbar).getOnSeekBarChangeListener();
        bar.onStartTrackingTouch(activity.m_seekbar);
        bar.onStopTrackingTouch(activity.m_seekbar);
        // Two seconds of main-looper time outlast the 1 s tone, and the activity then drops its
        // player to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(activity.m_mediaplayer);
        bar.onStartTrackingTouch(activity.m_seekbar);
        bar.onStopTrackingTouch(activity.m_seekbar);
        assertNull(activity.m_mediaplayer);
    }

    @Test
    public void emptyFolderShowsEmptyText() throws Exception {
        // The whole folder is removed, so there is nothing to list.
        AppTestSupport.deleteTree(new File(Constants.OUTPUT_AUDIO_DIR));
        MainActivity main = (MainActivity) AppTestSupport.launch().get();
        main.findViewById(R.id.tv_to_output).performClick();
        OutputActivity activity = AppTestSupport.next(main, OutputActivity.class);
        // The wait itself is the check here: it passes once the empty text shows.
        AppTestSupport.waitFor(() -> activity.m_tv_empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void setAsShareRenameAndDelete() throws Exception {
        OutputActivity activity = open();

        // WRITE_SETTINGS is not allowed at first, so set-as shows the write-settings dialog before
        // anything else. Answering it true lets the sound-type dialog follow.
        AppTestSupport.setCanWriteSettings(false);
        option(activity, 0, 1);
        AppTestSupport.answerWriteSettings(activity, OutputActivity.TAG_DIALOG_WRITESETTINGS, true);
        // Type item 1 sets the alarm, and the alarm uri must point into the MediaStore audio
        // table.
        AppTestSupport.chooseItem(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_RINGTONE), 1);
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));

        option(activity, 0, 2);
        // The started intent carries the ACTION_SEND under EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared stream is the same MediaStore uri just set as the alarm, so the share hands
        // on the media uri, not a file path.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Rename keeps the extension and renames the media row too.
        option(activity, 0, 3);
        androidx.appcompat.app.AlertDialog input = AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_RENAME);
        DialogInput fragment = (DialogInput) activity.getSupportFragmentManager().findFragmentByTag(OutputActivity.TAG_DIALOG_RENAME);
        // The rename field is prefilled with the name without its extension.
        assertEquals("newer", fragment.m_edt_input.getText().toString());
        fragment.m_edt_input.setText("renamed");
        AppTestSupport.pressButton(input, DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(Constants.OUTPUT_AUDIO_DIR, "renamed.m4a");
        assertTrue(renamed.exists());
        assertFalse(newer.exists());
        assertEquals("renamed.m4a", row(activity, 0).getname());
        // After the rename there is one media row at the new path and none left at the old one.
        assertEquals(1, mediaRows(renamed.getAbsolutePath()));
        assertEquals(0, mediaRows(newer.getAbsolutePath()));

        // Deleting both leaves the empty text.
        for (int i = 0; i < 2; i++) {
            // Each pass deletes row 0, so the second pass takes the file that was row 1. The path
            // is read before the delete so it can be checked afterwards.
            String path = row(activity, 0).getpath();
            option(activity, 0, 4);
            AppTestSupport.pressButton(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_DELETE), DialogInterface.BUTTON_POSITIVE);
            assertFalse(new File(path).exists());
            assertEquals(0, mediaRows(path));
        }
        assertEquals(0, activity.m_output_list.size());
        assertEquals(View.VISIBLE, activity.m_tv_empty.getVisibility());
        // The last toast is the one from the final delete.
        assertEquals(activity.getString(R.string.toast_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renameToTheSameNameChangesNothing() throws Exception {
        OutputActivity activity = open();
        option(activity, 0, 3);
        // Confirming the unchanged, prefilled name leaves both the file and the row as they were.
        AppTestSupport.pressButton(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_RENAME), DialogInterface.BUTTON_POSITIVE);
        assertTrue(newer.exists());
        assertEquals("newer.m4a", row(activity, 0).getname());

        // Nor does a name another file has: that file is not replaced.
        long taken = audio("taken.m4a").length();
        // taken.m4a was made after the list loaded, so it is not a row. Its length, kept before
        // the rename, shows afterwards that it was not overwritten.
        option(activity, 0, 3);
        DialogInput fragment = (DialogInput) activity.getSupportFragmentManager().findFragmentByTag(OutputActivity.TAG_DIALOG_RENAME);
        fragment.m_edt_input.setText("taken");
        AppTestSupport.pressButton(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_RENAME), DialogInterface.BUTTON_POSITIVE);
        assertTrue(newer.exists());
        assertEquals(taken, new File(Constants.OUTPUT_AUDIO_DIR, "taken.m4a").length());
        assertEquals("newer.m4a", row(activity, 0).getname());
    }

    @Test
    public void aFileTheMediaStoreHasNotIndexedIsNotSetAsASound() throws Exception {
        // The media store leaves hidden files out, as it leaves out files not scanned yet.
        File hidden = audio(".hidden.mp3");
        // Dating it a minute ahead makes it row 0, which also shows that the list includes hidden
        // files.
        hidden.setLastModified(System.currentTimeMillis() + 60_000);
        OutputActivity activity = open();
        assertEquals(".hidden.mp3", row(activity, 0).getname());
        option(activity, 0, 1);
        // Sound type 0 is chosen. With no media row for the file, no ringtone gets set and no
        // toast is shown.
        AppTestSupport.chooseItem(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_RINGTONE), 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(ShadowToast.getTextOfLatestToast());

        // Shared, it has no media uri to hand on.
        option(activity, 0, 2);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void multiSelectDeletesTheCheckedFiles() throws Exception {
        OutputActivity activity = open();
        // Multi-select is entered from the options menu. Queued work then runs so that the action
        // mode exists before its title is read.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_multi));
        AppTestSupport.idle();
        // The title starts with a count of 0 checked files.
        assertEquals(activity.getString(R.string.label_selected, 0), activity.m_actionmode.getTitle().toString());
        assertEquals(View.VISIBLE, activity.m_ll_button.getVisibility());

        // Nothing checked: a toast.
        activity.findViewById(R.id.tv_btn_delete).performClick();
        assertEquals(activity.getString(R.string.toast_select_files), ShadowToast.getTextOfLatestToast());

        // The close button selects all, then clears all.
        activity.m_cb_all.performClick();
        assertEquals(2, activity.m_output_adapter.checkedCount());
        activity.m_cb_all.performClick();
        assertEquals(0, activity.m_output_adapter.checkedCount());

        // In multi-select mode a row tap checks that row, and the title count becomes 1.
        AppTestSupport.tapRow(activity.m_recyclerview, 1);
        assertEquals(activity.getString(R.string.label_selected, 1), activity.m_actionmode.getTitle().toString());
        activity.findViewById(R.id.tv_btn_delete).performClick();
        // Only the checked file, older.mp3, is deleted once the confirm dialog's positive button
        // is pressed.
        AppTestSupport.pressButton(AppTestSupport.dialog(activity, OutputActivity.TAG_DIALOG_DELETES), DialogInterface.BUTTON_POSITIVE);

        assertFalse(older.exists());
        assertEquals(0, mediaRows(older.getAbsolutePath()));
        assertTrue(newer.exists());
        assertEquals(1, activity.m_output_list.size());
        // Finishing the delete also ends multi-select: the action mode field is cleared and the
        // button bar is hidden.
        assertNull(activity.m_actionmode);
        assertEquals(View.GONE, activity.m_ll_button.getVisibility());
    }
}
