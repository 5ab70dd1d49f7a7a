/*
 * Tests the two pickers with media files that AppTestSupport writes before each activity opens.
 * VideoPickActivity is reached from MainActivity's audio button, and ImagePickActivity is started
 * directly. Storage is granted before every test so the pickers open without the permission
 * dialog. The pickers fill their lists in the background, so each test waits for a list to fill
 * and lays out the RecyclerView so rows exist. It then taps a row and reads the started intent,
 * the activity result or the latest toast. A video with sound goes on to EditorActivity with its
 * file, codec and size in a bundle; one without sound only gets a toast.
 */
package kr.co.galbenix.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.activity.ImagePickActivity;
import kr.co.galbenix.converter.activity.MainActivity;
import kr.co.galbenix.converter.activity.VideoPickActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.filter.entity.VideoFile;

/**
 * Jobs 5 and 11: picking a video, and picking an image for the artwork.
 */
public class PickerJobsTest extends HostTest {

    @Before
    public void setUp() {
        AppTestSupport.grantStorage();
    }

    private VideoPickActivity openPicker() throws Exception {
        MainActivity main = (MainActivity) AppTestSupport.launch().get();
        main.findViewById(R.id.tv_to_audio).performClick();
        VideoPickActivity picker = AppTestSupport.next(main, VideoPickActivity.class);
        // Waits on m_videos_all_list, which holds the folders, not the videos of the folder shown.
        AppTestSupport.waitFor(() -> picker.m_videos_all_list.size() > 0);
        return picker;
    }

    @Test
    public void pickVideoByFolderAndOpenEditor() throws Exception {
        // clip is given an aac track and silent none. clip is dated a minute back, so silent's
        // folder, Camera, holds the newest file.
        File clip = AppTestSupport.makeVideo("Movies", "clip.mp4", 2, "aac");
        File silent = AppTestSupport.makeVideo("Camera", "silent.mp4", 2, null);
        clip.setLastModified(System.currentTimeMillis() - 60_000);

        VideoPickActivity picker = openPicker();
        // The newest file's folder comes first and is shown.
        assertEquals(2, picker.m_videos_all_list.size());
        assertEquals("Camera", picker.m_videos_all_list.get(0).getName());
        // The folder shown, Camera, holds only silent.mp4.
        assertEquals(1, picker.m_videos_list.size());
        // With videos present the empty text is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, picker.findViewById(R.id.tv_empty).getVisibility());

        // The grid binds the row: Glide can't decode a video here, so FFmpeg makes the thumbnail.
        AppTestSupport.layOut(picker.m_rv);
        // The row is bound only after layout, and the thumbnail is written in the background, so
        // this waits for a non-empty silent.jpg.
        AppTestSupport.waitFor(() -> new File(Constants.THUMBNAIL_DEFAULT_DIR, "silent.jpg").length() > 0);
        View row = picker.m_rv.getLayoutManager().findViewByPosition(0);
        assertEquals("silent", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // A 2-second video shows as 0:02: minutes, then seconds padded to two digits.
        assertEquals("0:02", ((TextView) row.findViewById(R.id.tv_duration)).getText().toString());

        // A video without sound only gets a toast.
        AppTestSupport.tapRow(picker.m_rv, 0);
        assertEquals(picker.getString(R.string.toast_error_not_include_audio_stream), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        // The folder popup switches to the other folder.
        picker.m_tv_title.performClick();
        assertTrue(picker.m_folder_helper.m_popup_window.isShowing());
        AppTestSupport.layOut(picker.m_folder_helper.m_rv);
        // Row 1 of the folder popup is Movies, the older folder.
        picker.m_folder_helper.m_rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Movies", picker.m_tv_title.getText().toString());
        // After the switch, the first video listed is clip.mp4.
        assertEquals(clip.getAbsolutePath(), picker.m_videos_list.get(0).getPath());

        // A video with sound opens the editor with its file, codec and size; the picker closes.
        AppTestSupport.tapRow(picker.m_rv, 0);
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra(Constants.KEYS_INTENT_BUNDLE);
        assertEquals(clip.getAbsolutePath(), ((VideoFile) bundle.getParcelable(Constants.KEYS_INTENT_PARCELABLE)).getPath());
        assertEquals("aac", bundle.getString(Constants.KEYS_INTENT_AUDIO_CODEC));
        assertEquals(160, bundle.getInt(Constants.KEYS_INTENT_VIDEO_WIDTH));
        assertEquals(120, bundle.getInt(Constants.KEYS_INTENT_VIDEO_HEIGHT));
        // Opening the editor also closes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void emptyStorageShowsEmptyText() throws Exception {
        MainActivity main = (MainActivity) AppTestSupport.launch().get();
        main.findViewById(R.id.tv_to_audio).performClick();
        VideoPickActivity picker = AppTestSupport.next(main, VideoPickActivity.class);
        // With no videos the folder list never fills, so the wait is for m_folder_helper to be set
        // instead.
        AppTestSupport.waitFor(() -> picker.m_folder_helper != null);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void pickImageReturnsItsPath() throws Exception {
        File image = AppTestSupport.makeImage("Pictures", "cover.png", "red");
        AppTestSupport.makeVideo("Movies", "clip.mp4", 1, "aac");

        ImagePickActivity picker = AppTestSupport.start(ImagePickActivity.class, null);
        AppTestSupport.waitFor(() -> picker.m_images_list.size() > 0);
        // Only images are listed, not the video.
        assertEquals(1, picker.m_images_all_list.size());
        assertEquals("Pictures", picker.m_images_all_list.get(0).getName());

        AppTestSupport.tapRow(picker.m_rv, 0);
        // The tap ends the picker with RESULT_OK and puts the image path in the result under
        // KEYS_INTENT_IMAGE_PATH.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(image.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra(Constants.KEYS_INTENT_IMAGE_PATH));
        assertTrue(picker.isFinishing());
    }
}
