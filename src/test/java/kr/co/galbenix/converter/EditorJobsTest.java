/*
 * Drives EditorActivity's panels directly under Robolectric, on a 4 s clip with mp3 audio made
 * before each test. Panels are switched through the boom menu, and values are entered by touch
 * events, seek-bar listener calls or widget setters. Each test then reads back the shared
 * VideoData, the player position, the visible panel and the latest toast. The convert button is
 * checked by the Intent it starts, whose bundle carries the VideoData parcel. Player time moves
 * only when the test runs the main looper forward, so positions are compared with tolerances. OK
 * stores a panel's values and returns to the convert panel; cancel or back puts back what the
 * panel opened with.
 */
package kr.co.galbenix.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.nightonke.boommenu.BoomMenuButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import kr.co.galbenix.converter.activity.ConvertingActivity;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.activity.ImagePickActivity;
import kr.co.galbenix.converter.activity.VideoPickActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.VideoData;
import kr.co.galbenix.converter.utils.Common;
import kr.co.galbenix.converter.view.CutView;

/**
 * Jobs 6 to 10: the editor's preview and its panels.
 */
public class EditorJobsTest extends HostTest {
    /**
     * The source made in setUp: 4 s with mp3 audio, replaced by the test that needs an aac source.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.grantStorage();
        clip = AppTestSupport.makeVideo("Movies", "clip.mp4", 4, "libmp3lame");
    }

    /**
     * Moves the paused main looper clock forward by ms, running the player's progress callbacks
     * that fall due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Taps the boom menu, then its button at index.
     */
    static void boom(BoomMenuButton bmb, int index) {
        ((ViewGroup) bmb).getChildAt(0).performClick();
        ((ViewGroup) ((ViewGroup) bmb).getChildAt(1)).getChildAt(index).performClick();
        // Idling lets the click handlers finish before the caller asserts; ConvertingJobsTest uses
        // this for the result menu too.
        AppTestSupport.idle();
    }

    @Test
    public void previewPlaysInsideTheRangeAndSeeks() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        // The range starts as the whole clip, and the seek bar's maximum is the range length,
        // about 4000 ms.
        assertEquals(0, editor.m_video_data.getstart_time());
        assertEquals(4000, editor.m_video_data.getend_time(), 100);
        assertEquals(4000, editor.m_seekbar.getMax(), 100);

        editor.m_ib_toggle.performClick();
        assertTrue(editor.m_player_wrapper.isPlaying());
        // One second of looper time moves the bar about 1000 ms, and the current-time label shows
        // the same value, formatted.
        advance(1000);
        assertEquals(1000, editor.m_seekbar.getProgress(), 150);
        assertEquals(Common.getFormatDuration(editor.m_seekbar.getProgress(), true), editor.m_tv_current.getText().toString());

        // Past the range end, playback goes back to the start and pauses.
        advance(3500);
        // 3500 ms more passes the 4000 ms end, so the player is back at 0 and paused.
        assertFalse(editor.m_player_wrapper.isPlaying());
        assertEquals(0, editor.m_player_wrapper.getCurrentPosition());

        // Dragging the bar seeks from the range start.
        editor.m_video_data.setstart_time(1000);
        SeekBar.OnSeekBarChangeListener bar = shadowOf(editor.m_seekbar).getOnSeekBarChangeListener();
        bar.onStartTrackingTouch(editor.m_seekbar);
        // The drag is replayed as start, progress change and stop calls on the listener, in the
        // order a real touch produces.
        editor.m_seekbar.setProgress(1500);
        bar.onProgressChanged(editor.m_seekbar, 1500, true);
        bar.onStopTrackingTouch(editor.m_seekbar);
        assertEquals(2500, editor.m_player_wrapper.getCurrentPosition());

        // A speed change reaches the player, which then runs faster and plays.
        editor.onSpeed(2.0f);
        advance(500);
        // From 2500 ms, 500 ms at double speed plays 1000 ms of video, so the position is about
        // 3500.
        assertEquals(3500, editor.m_player_wrapper.getCurrentPosition(), 150);
    }

    @Test
    public void convertPanelStoresNameCodecBitrateAndOpensConverting() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        assertEquals("clip", editor.m_converting_function.m_edt_name.getText().toString());
        // Bitrate entry 2 is the one preselected.
        assertEquals(2, editor.m_converting_function.m_sp_bitrate.getSelectedItemPosition());
        // An mp3 source gets MP3 and AAC only, MP3 first.
        assertEquals(2, editor.m_converting_function.m_sp_codec.getCount());
        assertEquals("MP3", editor.m_video_data.getformat());

        editor.m_converting_function.m_sp_codec.setSelection(1);
        editor.m_converting_function.m_sp_bitrate.setSelection(4);
        AppTestSupport.idle();
        // The name field holds only the base name; the extension comes from the codec, so "song"
        // with AAC gives song.m4a.
        editor.m_converting_function.m_edt_name.setText("song");
        editor.findViewById(R.id.tv_btn_convert).performClick();

        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(ConvertingActivity.class.getName(), intent.getComponent().getClassName());
        VideoData data = intent.getBundleExtra(Constants.KEYS_INTENT_BUNDLE).getParcelable(Constants.KEYS_INTENT_PARCELABLE);
        assertEquals("song.m4a", data.getoutput());
        assertEquals("AAC", data.getformat());
        // The bitrate is passed on as the spinner index, not as a rate.
        assertEquals(4, data.getbitrate());
        assertEquals(clip.getAbsolutePath(), data.getvideofile().getPath());
        // The editor finishes after starting ConvertingActivity.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void aacSourceOffersTheCopyEntryPreselected() throws Exception {
        // The mp3-audio clip is replaced so that the editor sees an aac source.
        AppTestSupport.deleteTree(clip);
        AppTestSupport.makeVideo("Movies", "clip.mp4", 2, "aac");
        EditorActivity editor = AppTestSupport.openEditor();

        // An aac source adds a third, copy entry at index 2 and selects it; the VideoData format
        // is that entry's label string.
        assertEquals(3, editor.m_converting_function.m_sp_codec.getCount());
        assertEquals(2, editor.m_converting_function.m_sp_codec.getSelectedItemPosition());
        assertEquals(editor.getString(R.string.label_default_aac_codec), editor.m_video_data.getformat());
        // With the copy entry, the bitrate spinner is disabled and boom entry 2 (the advanced
        // panel) is marked unable.
        assertFalse(editor.m_converting_function.m_sp_bitrate.isEnabled());
        assertTrue(editor.m_converting_function.m_bmb.getBuilder(2).unable);

        editor.findViewById(R.id.tv_btn_convert).performClick();
        VideoData data = shadowOf(editor).getNextStartedActivity().getBundleExtra(Constants.KEYS_INTENT_BUNDLE).getParcelable(Constants.KEYS_INTENT_PARCELABLE);
        assertEquals("clip.m4a", data.getoutput());
    }

    @Test
    public void cutPanelDragsHandlesAndOkResetsFades() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        // Fades of 2 s each still fit the full 4 s range; the cut below shrinks the range until
        // they no longer fit.
        editor.m_video_data.setfadein(2);
        editor.m_video_data.setfadeout(2);
        boom(editor.m_converting_function.m_bmb, 0);
        assertEquals(View.VISIBLE, editor.m_video_cutter_function.getVisibility());

        CutView cut = editor.m_video_cutter_function.m_cutview;
        // Waits until the strip is laid out and its first thumbnail bitmap is loaded, since handle
        // positions depend on both.
        AppTestSupport.waitFor(() -> cut.getWidth() > 0 && cut.m_bmp_list.size() > 0 && cut.m_bmp_list.valueAt(0) != null);
        // Glide can't decode frames here, so the strip comes from FFmpeg tiles.
        assertTrue(new File(Constants.THUMBNAIL_TRAILER_DIR, "clip0.jpg").exists());

        // Drag the left handle to about the middle of the strip.
        float y = cut.m_rect_handle_left.centerY();
        float from = cut.m_rect_handle_left.centerX();
        // Moving by half the strip width maps to half of the 4000 ms clip, so the start should
        // land near 2000.
        float to = from + cut.m_n_width_thumbnail_trailer / 2f;
        touch(cut, MotionEvent.ACTION_DOWN, from, y);
        touch(cut, MotionEvent.ACTION_MOVE, to, y);
        touch(cut, MotionEvent.ACTION_UP, to, y);
        long start = editor.m_video_data.getstart_time();
        assertEquals(2000, start, 200);
        // After the drag, the player seeks to the new start and the start label shows it.
        assertEquals(start, editor.m_player_wrapper.getCurrentPosition(), 100);
        assertEquals(Common.getFormatDuration(start, true), editor.m_video_cutter_function.m_tv_start.getText().toString());

        // The handles never come closer than one second.
        touch(cut, MotionEvent.ACTION_DOWN, cut.m_rect_handle_left.centerX(), y);
        // The handle is dragged a whole view width to the right, but it stops one second before
        // the end handle.
        touch(cut, MotionEvent.ACTION_MOVE, cut.m_rect_handle_left.centerX() + cut.getWidth(), y);
        touch(cut, MotionEvent.ACTION_UP, cut.m_rect_handle_left.centerX() + cut.getWidth(), y);
        assertEquals(1000, editor.m_video_data.getend_time() - editor.m_video_data.getstart_time(), 100);

        // OK: 2 s of fades no longer fit in the 1 s range, so both are reset.
        editor.m_video_cutter_function.findViewById(R.id.tv_btn_ok).performClick();
        assertEquals(editor.getString(R.string.toast_reset_fade_value), ShadowToast.getTextOfLatestToast());
        assertEquals(0, editor.m_video_data.getfadein());
        assertEquals(0, editor.m_video_data.getfadeout());
        // After OK the cutter closes and the convert panel is visible again.
        assertEquals(View.VISIBLE, editor.m_converting_function.getVisibility());
    }

    @Test
    public void cutPanelCancelRestoresTheRange() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        // The end before the cut is kept so cancel can be checked against it exactly.
        long end = editor.m_video_data.getend_time();
        boom(editor.m_converting_function.m_bmb, 0);
        CutView cut = editor.m_video_cutter_function.m_cutview;
        AppTestSupport.waitFor(() -> cut.getWidth() > 0);
        float y = cut.m_rect_handle_right.centerY();
        float x = cut.m_rect_handle_right.centerX();
        touch(cut, MotionEvent.ACTION_DOWN, x, y);
        // Pulling the right handle half the strip width to the left moves the end to about 2000
        // ms, well below end - 1000.
        touch(cut, MotionEvent.ACTION_MOVE, x - cut.m_n_width_thumbnail_trailer / 2f, y);
        touch(cut, MotionEvent.ACTION_UP, x - cut.m_n_width_thumbnail_trailer / 2f, y);
        assertTrue(editor.m_video_data.getend_time() < end - 1000);

        // Cancel puts back both ends of the range as they were when the panel opened.
        editor.m_video_cutter_function.findViewById(R.id.tv_btn_cancel).performClick();
        assertEquals(0, editor.m_video_data.getstart_time());
        assertEquals(end, editor.m_video_data.getend_time());
    }

    private static void touch(View view, int action, float x, float y) {
        // The event carries the current uptime and one pointer at x, y; idling afterwards lets the
        // view's redraw and callbacks run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        AppTestSupport.idle();
    }

    @Test
    public void tagPanelStoresTagsAndArtworkOrRestoresOnCancel() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        boom(editor.m_converting_function.m_bmb, 1);
        assertEquals(View.VISIBLE, editor.m_id3tag_function.getVisibility());
        // The genre spinner starts on its "UnKnown" item.
        assertEquals("UnKnown", editor.m_id3tag_function.m_sp_genre.getSelectedItem());

        editor.m_id3tag_function.m_edt_title.setText("Title");
        editor.m_id3tag_function.m_edt_artist.setText("Artist");
        editor.m_id3tag_function.m_edt_album.setText("Album");
        // Genre index 10 is "Rock", as the stored value below shows.
        editor.m_id3tag_function.m_sp_genre.setSelection(10);

        // The artwork comes back from the image picker.
        editor.m_id3tag_function.m_iv_artwork.performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickActivity.class.getName(), pick.getComponent().getClassName());
        // The picker's result is simulated by sending an OK result with the image path to the
        // editor.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(Constants.KEYS_INTENT_IMAGE_PATH, "/sdcard/cover.png"));
        assertEquals("/sdcard/cover.png", editor.m_video_data.getartwork());

        // OK copies the fields into VideoData and returns to the convert panel.
        editor.m_id3tag_function.findViewById(R.id.tv_btn_ok).performClick();
        assertEquals("Title", editor.m_video_data.gettitle());
        assertEquals("Artist", editor.m_video_data.getartist());
        assertEquals("Album", editor.m_video_data.getalbum());
        assertEquals("Rock", editor.m_video_data.getgenre());
        assertEquals(View.VISIBLE, editor.m_converting_function.getVisibility());

        // Opened again, a cancel puts back the values it opened with.
        boom(editor.m_converting_function.m_bmb, 1);
        editor.m_id3tag_function.m_edt_title.setText("Other");
        // A second picked image during this opening is also undone by the cancel below.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(Constants.KEYS_INTENT_IMAGE_PATH, "/sdcard/other.png"));
        editor.m_id3tag_function.findViewById(R.id.tv_btn_cancel).performClick();
        assertEquals("Title", editor.m_video_data.gettitle());
        assertEquals("/sdcard/cover.png", editor.m_video_data.getartwork());

        // A genre picked and then left with back is neither shown nor stored when it opens again.
        boom(editor.m_converting_function.m_bmb, 1);
        editor.m_id3tag_function.m_sp_genre.setSelection(2);
        // Back leaves the panel like cancel does, so genre 2 is not kept.
        editor.onBackPressed();
        boom(editor.m_converting_function.m_bmb, 1);
        assertEquals("Rock", editor.m_id3tag_function.m_sp_genre.getSelectedItem());
        editor.m_id3tag_function.findViewById(R.id.tv_btn_ok).performClick();
        assertEquals("Rock", editor.m_video_data.getgenre());
    }

    @Test
    public void advancedPanelStoresAudioOptions() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        boom(editor.m_converting_function.m_bmb, 2);
        assertEquals(View.VISIBLE, editor.m_advanced_function.getVisibility());
        // Volume starts at 100 and speed at 1.0.
        assertEquals(100f, editor.m_advanced_function.m_isb_vol.getProgressFloat(), 0);
        assertEquals(1.0f, editor.m_advanced_function.m_isb_speed.getProgressFloat(), 0);

        // Volume is set directly, while speed and fades go through drag so that their tracking
        // callbacks run.
        editor.m_advanced_function.m_isb_vol.setProgress(150f);
        drag(editor.m_advanced_function.m_isb_speed, 1.5f);
        drag(editor.m_advanced_function.m_isb_fadein, 1f);
        drag(editor.m_advanced_function.m_isb_fadeout, 2f);
        // Frequency and channel are stored as spinner indices, 4 and 1.
        editor.m_advanced_function.m_sp_freq.setSelection(4);
        editor.m_advanced_function.m_sp_channel.setSelection(1);
        editor.m_advanced_function.findViewById(R.id.tv_btn_ok).performClick();

        VideoData data = editor.m_video_data;
        assertEquals(150, data.getvolume());
        assertEquals(1.5f, data.getspeed(), 0);
        assertEquals(1, data.getfadein());
        assertEquals(2, data.getfadeout());
        assertEquals(4, data.getfrequency());
        assertEquals(1, data.getchannel());
        assertEquals(View.VISIBLE, editor.m_converting_function.getVisibility());
    }

    @Test
    public void advancedPanelRefusesFadesLongerThanTheRangeAndCancelRestores() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        boom(editor.m_converting_function.m_bmb, 2);
        // Fade-in 3 s plus fade-out 2 s is 5 s, more than the 4 s range, so the fade-out is
        // refused with a toast and set back to 0.
        drag(editor.m_advanced_function.m_isb_fadein, 3f);
        drag(editor.m_advanced_function.m_isb_fadeout, 2f);
        assertEquals(editor.getString(R.string.toast_invalid_fade_value), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, editor.m_advanced_function.m_isb_fadeout.getProgressFloat(), 0);
        assertEquals(0, editor.m_video_data.getfadeout());

        // These changes, and the accepted 3 s fade-in, are all undone by cancel.
        editor.m_advanced_function.m_isb_vol.setProgress(50f);
        drag(editor.m_advanced_function.m_isb_speed, 2f);
        editor.m_advanced_function.findViewById(R.id.tv_btn_cancel).performClick();
        assertEquals(100, editor.m_video_data.getvolume());
        assertEquals(1.0f, editor.m_video_data.getspeed(), 0);
        assertEquals(0, editor.m_video_data.getfadein());
    }

    private static void drag(com.warkiz.widget.IndicatorSeekBar bar, float value) {
        // The tracking calls go to the bar itself, which acts as its own listener, around
        // setProgress, as a user's drag would.
        bar.onStartTrackingTouch(bar);
        bar.setProgress(value);
        bar.onStopTrackingTouch(bar);
        AppTestSupport.idle();
    }

    @Test
    public void backReturnsToTheConvertPanelThenToThePicker() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        boom(editor.m_converting_function.m_bmb, 2);
        // The first back closes the advanced panel and shows the convert panel; the editor stays
        // open.
        editor.onBackPressed();
        assertEquals(View.VISIBLE, editor.m_converting_function.getVisibility());
        assertEquals(View.GONE, editor.m_advanced_function.getVisibility());
        assertFalse(editor.isFinishing());

        // A back from the convert panel opens VideoPickActivity and finishes the editor.
        editor.onBackPressed();
        assertEquals(VideoPickActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    @Test
    public void upOpensThePicker() throws Exception {
        EditorActivity editor = AppTestSupport.openEditor();
        // The home menu item acts like back from the convert panel.
        editor.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(VideoPickActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }
}
