/*
 * Drives MainActivity and SettingActivity through the storage permission flow, the two-press exit
 * and the settings screen, and checks each result through Robolectric's shadows of the activity
 * and of toasts. Each test launches MainActivity fresh through AppTestSupport.launch. It then
 * clicks a view or calls a lifecycle or callback method directly. Finally it reads the next
 * started intent, the last permission request or the latest toast. Permission answers are fed in
 * by calling onRequestPermissionsResult with request code 400. Where a grant must be visible,
 * AppTestSupport.grantStorage runs before the result is delivered or before the launch. Theme
 * choices are stored through Prefs and then read back by a second SettingActivity.
 */
package kr.co.galbenix.converter;

import static kr.co.galbenix.converter.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.galbenix.converter.activity.MainActivity;
import kr.co.galbenix.converter.activity.OutputActivity;
import kr.co.galbenix.converter.activity.SettingActivity;
import kr.co.galbenix.converter.activity.VideoPickActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.config.Prefs;

/**
 * Jobs 2 to 4: the storage permission, leaving the app, and the settings screen.
 */
public class MainScreenJobsTest extends HostTest {
    /**
     * The permissions handed back to onRequestPermissionsResult; each result array lists a value
     * for each entry, in this order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * The launch result is cast, so anything other than a MainActivity fails the test with a
     * ClassCastException.
     */
    private MainActivity start() throws Exception {
        return (MainActivity) AppTestSupport.launch().get();
    }

    @Test
    public void storagePermissionAskedThenTappedScreenOpens() throws Exception {
        MainActivity activity = start();
        // No grant has been set up yet, so this tap leads to the dialog tagged
        // TAG_DIALOG_PERMISSION instead of opening the list.
        activity.findViewById(R.id.tv_to_output).performClick();

        // The dialog's positive button is what makes the system request: code 400, asking for both
        // storage permissions.
        AppTestSupport.pressButton(AppTestSupport.dialog(activity, MainActivity.TAG_DIALOG_PERMISSION), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(400, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        // Both the host grant and the granted results are given. The screen that then opens is the
        // one the earlier tap chose, OutputActivity.
        AppTestSupport.grantStorage();
        activity.onRequestPermissionsResult(400, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(OutputActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionShowsMustAcceptToast() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tv_to_audio).performClick();
        // The denied result is delivered straight after the tap, without any answer to the dialog.
        activity.onRequestPermissionsResult(400, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.toast_must_accept_required), ShadowToast.getTextOfLatestToast());
        // A null intent means that nothing was started, so a denial opens neither screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancellingThePermissionDialogStillRequests() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.tv_to_audio).performClick();
        // The dialog is cancelled instead of answered by a button, and the request is still made.
        AppTestSupport.dialog(activity, MainActivity.TAG_DIALOG_PERMISSION).cancel();
        // Queued work is let run before the request is read, so that the request the cancel leads
        // to is there to check.
        AppTestSupport.idle();

        assertEquals(400, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedToAudioMakesThumbnailFolderAndOpensPicker() throws Exception {
        // The grant comes before launch, so the tap goes straight on: no dialog, the folder is
        // created and the picker opens.
        AppTestSupport.grantStorage();
        MainActivity activity = start();
        activity.findViewById(R.id.tv_to_audio).performClick();

        // The thumbnail folder must exist on disk once the tap returns.
        assertTrue(new File(Constants.THUMBNAIL_TRAILER_DIR).isDirectory());
        assertEquals(VideoPickActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceWithinThreeSecondsLeaves() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        // The first press only warns with a toast and leaves the activity running.
        assertEquals(activity.getString(R.string.toast_backpressed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumeDisarmsTheFirstBack() throws Exception {
        MainActivity activity = start();
        activity.onBackPressed();
        // A pause and a resume between the presses disarm the first one, so the second press acts
        // as a new first press and only warns again.
        activity.onPause();
        activity.onResume();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingsThemePolicyVersionAndUp() throws Exception {
        MainActivity main = start();
        // The menu item is built by hand and passed in directly; no menu is inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_setting));
        SettingActivity settings = AppTestSupport.next(main, SettingActivity.class);
        assertEquals("1.0.0", ((TextView) settings.findViewById(R.id.settings_tv_buildversion)).getText().toString());

        settings.findViewById(R.id.settings_ll_theme).performClick();
        androidx.appcompat.app.AlertDialog dialog = AppTestSupport.dialog(settings, SettingActivity.TAG_DIALOG_THEME_SELECTION);
        // The theme dialog opens with the stored theme's index already checked.
        assertEquals(Prefs.getTheme(settings), dialog.getListView().getCheckedItemPosition());
        // Choosing item 1 both stores theme 1 and switches the app-wide default night mode to
        // MODE_NIGHT_YES.
        AppTestSupport.chooseItem(dialog, 1);
        assertEquals(1, Prefs.getTheme(app()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A fresh SettingActivity must read the stored theme back and show the night label.
        settings = AppTestSupport.start(SettingActivity.class, null);
        assertEquals(settings.getString(R.string.label_theme_night), ((TextView) settings.findViewById(R.id.settings_tv_theme)).getText().toString());

        settings.findViewById(R.id.settings_rl_policy).performClick();
        Intent browse = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Only the scheme is checked: the policy page is opened with ACTION_VIEW on an https link.
        assertTrue(browse.getData().toString().startsWith("https://"));

        // The up button, android.R.id.home, closes the settings screen.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
