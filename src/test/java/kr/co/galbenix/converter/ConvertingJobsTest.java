/*
 * Runs whole conversions under Robolectric and checks the results from outside the app. Each test
 * makes a real video, opens the editor, picks a codec and options on its VideoData, and hands it
 * to ConvertingActivity. It then waits until the screen shows either the player or the failure
 * view. A probe of the written file checks codec, sample rate, channels, duration and bitrate;
 * jaudiotagger reads the tags, the shadow NotificationManager the posted notifications, and the
 * MediaStore the ringtone flag. Tests that need a conversion to stay running find the ffmpeg child
 * process by its output name, then pause it with kill -STOP and resume it with -CONT.
 */
package kr.co.galbenix.converter;

import static kr.co.galbenix.converter.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.json.JSONObject;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Optional;

import kr.co.galbenix.converter.activity.ConvertingActivity;
import kr.co.galbenix.converter.activity.EditorActivity;
import kr.co.galbenix.converter.config.Constants;
import kr.co.galbenix.converter.data.VideoData;

/**
 * Jobs 12 and 13: converting through the service and Debian's ffmpeg, and acting on the result.
 */
public class ConvertingJobsTest extends HostTest {

    /**
     * Runs before every test, because each test writes a source video and reads converted files
     * from shared storage.
     */
    @Before
    public void setUp() {
        AppTestSupport.grantStorage();
    }

    /**
     * A video made in Movies and opened in the editor, with the codec entry chosen (-1 keeps the
     * one preselected).
     */
    private static EditorActivity editorFor(String name, int seconds, String audio, int codec) throws Exception {
        // openEditor opens the newest video, so the file made here is the one edited unless a
        // newer file already exists.
        AppTestSupport.makeVideo("Movies", name, seconds, audio);
        EditorActivity editor = AppTestSupport.openEditor();
        // A negative codec leaves the spinner untouched; for an aac source that keeps the copy
        // entry, which the editor preselects at index 2.
        if (codec >= 0) {
            editor.m_converting_function.m_sp_codec.setSelection(codec);
            // Idling lets the spinner's selection listener run, so the VideoData format matches
            // the chosen entry before the caller edits anything else.
            AppTestSupport.idle();
        }
        return editor;
    }

    /**
     * Starts the conversion and blocks until it ends, whichever way it ends; callers still have to
     * check whether it worked.
     */
    private static ConvertingActivity converted(EditorActivity editor) {
        ConvertingActivity activity = AppTestSupport.convert(editor);
        waitDone(activity);
        return activity;
    }

    /**
     * Success shows m_rl_player and failure shows m_tv_failed; either one ends the wait.
     */
    private static void waitDone(ConvertingActivity activity) {
        AppTestSupport.waitFor(() -> activity.m_rl_player.getVisibility() == View.VISIBLE || activity.m_tv_failed.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns every notification posted so far, read from the Robolectric shadow of the system
     * NotificationManager.
     */
    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void convertToMp3WithRangeOptionsTagsAndArtwork() throws Exception {
        // The cover image sits in a real file, because the artwork is stored on VideoData as an
        // absolute path.
        File cover = AppTestSupport.makeImage(".covers", "cover.jpg", "blue");
        AppTestSupport.makeVideo("Movies", "clip.mp4", 4, "aac");
        EditorActivity editor = AppTestSupport.openEditor();
        // Entry 0 is MP3 for this aac source, which is why the output checked below is clip.mp3.
        editor.m_converting_function.m_sp_codec.setSelection(0);
        // Bitrate entry 0 is the lowest one; the probe below expects about 32000 bit/s, with 8000
        // of slack.
        editor.m_converting_function.m_sp_bitrate.setSelection(0);
        AppTestSupport.idle();
        VideoData data = editor.m_video_data;
        // Start 1000 ms and end 3000 ms keep 2 s of the 4 s clip, which the duration check expects
        // within 0.15 s.
        data.setstart_time(1000);
        data.setend_time(3000);
        // Frequency entry 2 and channel entry 1 are indices, not values; the probe shows they
        // become 22050 Hz and one channel.
        data.setfrequency(2);
        data.setchannel(1);
        data.setvolume(50);
        data.setfadein(1);
        data.setfadeout(1);
        data.settitle("My title");
        data.setartist("Me");
        data.setalbum("Album");
        data.setgenre("Rock");
        data.setartwork(cover.getAbsolutePath());

        ConvertingActivity activity = AppTestSupport.convert(editor);
        waitDone(activity);

        // The output name is the source's base name with the extension of the chosen codec,
        // written into OUTPUT_AUDIO_DIR.
        File out = new File(Constants.OUTPUT_AUDIO_DIR, "clip.mp3");
        JSONObject probe = AppTestSupport.probe(out);
        JSONObject audio = probe.getJSONArray("streams").getJSONObject(0);
        assertEquals("mp3", audio.getString("codec_name"));
        assertEquals("22050", audio.getString("sample_rate"));
        assertEquals(1, audio.getInt("channels"));
        assertEquals(2.0, probe.getJSONObject("format").getDouble("duration"), 0.15);
        assertEquals(32000, probe.getJSONObject("format").getDouble("bit_rate"), 8000);

        Tag tag = AudioFileIO.read(out).getTag();
        assertEquals("My title", tag.getFirst(FieldKey.TITLE));
        assertEquals("Me", tag.getFirst(FieldKey.ARTIST));
        assertEquals("Album", tag.getFirst(FieldKey.ALBUM));
        assertEquals("Rock", tag.getFirst(FieldKey.GENRE));
        // Checking both the artwork field and its byte length shows that real image data was
        // embedded, not an empty frame.
        assertNotNull(tag.getFirstArtwork());
        assertTrue(tag.getFirstArtwork().getBinaryData().length > 0);

        // The screen shows the player and the boom menu; the result notification is posted.
        assertEquals(100, activity.m_spb.getProgress(), 0);
        assertEquals(View.VISIBLE, activity.m_bmb.getVisibility());
        assertEquals(View.GONE, activity.m_tv_btn_cancel.getVisibility());
        assertTrue(notifications().stream().anyMatch(n -> activity.getString(R.string.notification_convert_success).equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void aacOutputGetsAFreeNameAndSpeedAndTags() throws Exception {
        // An mp3-audio source gets only MP3 and AAC in the codec list, so entry 1 below is AAC.
        AppTestSupport.makeVideo("Movies", "clip.mp4", 2, "libmp3lame");
        new File(Constants.OUTPUT_AUDIO_DIR).mkdirs();
        // This empty file takes the name clip.m4a, so the converter has to choose clip(1).m4a for
        // its output.
        new FileOutputStream(new File(Constants.OUTPUT_AUDIO_DIR, "clip.m4a")).close();
        EditorActivity editor = AppTestSupport.openEditor();
        editor.m_converting_function.m_sp_codec.setSelection(1);
        AppTestSupport.idle();
        // Speed 2.0 halves the playing time: the 2 s source becomes about 1.0 s, as the probe
        // checks.
        editor.m_video_data.setspeed(2.0f);
        editor.m_video_data.settitle("Fast");

        ConvertingActivity activity = AppTestSupport.convert(editor);
        waitDone(activity);

        File out = new File(Constants.OUTPUT_AUDIO_DIR, "clip(1).m4a");
        JSONObject probe = AppTestSupport.probe(out);
        assertEquals("aac", probe.getJSONArray("streams").getJSONObject(0).getString("codec_name"));
        assertEquals(1.0, probe.getJSONObject("format").getDouble("duration"), 0.15);
        assertEquals("Fast", AudioFileIO.read(out).getTag().getFirst(FieldKey.TITLE));
        // m_path holds the name actually written, suffix included, so the actions on the result
        // screen use the right file.
        assertEquals(out.getAbsolutePath(), activity.m_path);
    }

    @Test
    public void anUndecodableCoverLeavesTheOtherTags() throws Exception {
        // The file has a .jpg name but text content, so it cannot be decoded as an image.
        File cover = new File(Constants.SDCARD_PATH + "/.covers", "broken.jpg");
        cover.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cover)) {
            out.write("not an image".getBytes());
        }
        EditorActivity editor = editorFor("clip.mp4", 1, "aac", 0);
        editor.m_video_data.settitle("My title");
        editor.m_video_data.setartwork(cover.getAbsolutePath());
        converted(editor);

        // The conversion still succeeds: the title is written and no artwork frame is added.
        Tag tag = AudioFileIO.read(new File(Constants.OUTPUT_AUDIO_DIR, "clip.mp3")).getTag();
        assertEquals("My title", tag.getFirst(FieldKey.TITLE));
        assertNull(tag.getFirstArtwork());
    }

    @Test
    public void defaultAacEntryCopiesTheAudioStream() throws Exception {
        // Mono at 22050 Hz: a re-encoding would give the defaults, stereo at 44100 Hz.
        converted(editorFor("clip.mp4", 2, "aac -ar 22050 -ac 1", -1));

        // The first stream of the copied file keeps the source's codec, rate and channel count
        // unchanged.
        JSONObject out = AppTestSupport.probe(new File(Constants.OUTPUT_AUDIO_DIR, "clip.m4a")).getJSONArray("streams").getJSONObject(0);
        assertEquals("aac", out.getString("codec_name"));
        assertEquals("22050", out.getString("sample_rate"));
        assertEquals(1, out.getInt("channels"));
    }

    @Test
    public void unreadableInputFailsAndLeavesNoFile() throws Exception {
        File clip = AppTestSupport.makeVideo("Movies", "clip.mp4", 2, "aac");
        EditorActivity editor = AppTestSupport.openEditor();
        editor.m_converting_function.m_sp_codec.setSelection(0);
        AppTestSupport.idle();
        // The clip is overwritten only after the editor has read it, so the editor opens normally
        // and only ffmpeg meets the bad data.
        try (FileOutputStream garbage = new FileOutputStream(clip)) {
            garbage.write("not a video".getBytes());
        }

        ConvertingActivity activity = AppTestSupport.convert(editor);
        waitDone(activity);

        assertEquals(View.VISIBLE, activity.m_tv_failed.getVisibility());
        assertEquals(View.GONE, activity.m_rl_player.getVisibility());
        // A failed run leaves no partial output file behind.
        assertFalse(new File(Constants.OUTPUT_AUDIO_DIR, "clip.mp3").exists());
        assertTrue(notifications().stream().anyMatch(n -> activity.getString(R.string.notification_convert_fail).equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    @Test
    public void cancelStopsFfmpegDeletesThePartialFileAndCloses() throws Exception {
        // A 600 s source keeps ffmpeg busy long enough to press cancel while it is still running.
        ConvertingActivity activity = AppTestSupport.convert(editorFor("long.mp4", 600, "aac", 0));
        File out = new File(Constants.OUTPUT_AUDIO_DIR, "long.mp3");
        // Waiting for progress above zero ensures the cancel happens during the ffmpeg run, not
        // before it starts.
        AppTestSupport.waitFor(() -> activity.m_spb.getProgress() > 0);
        assertEquals(View.VISIBLE, activity.m_tv_btn_cancel.getVisibility());
        // The ongoing notification follows the progress too.
        Notification ongoing = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(Constants.NOTIFICATION_PROGRESS_ONGOING_ID);
        assertTrue(ongoing.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        activity.m_tv_btn_cancel.performClick();
        // Cancelling asks for confirmation first; the positive button confirms and the activity
        // starts finishing.
        AppTestSupport.pressButton(AppTestSupport.dialog(activity, ConvertingActivity.TAG_DIALOG_CANCEL), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        AppTestSupport.deliver(activity);
        // Success is when the service clears m_b_is_converting and the partial long.mp3 has been
        // deleted.
        AppTestSupport.waitFor(() -> !AppTestSupport.service().get().m_b_is_converting && !out.exists());
        assertFalse(out.exists());
    }

    @Test
    public void aSecondVideoWaitsForTheFirst() throws Exception {
        // A 300 s source keeps the first run alive while the second video is added.
        AppTestSupport.convert(editorFor("first.mp4", 300, "aac", 0));
        // The first ffmpeg run is held, as a slow device would be, while the second video comes.
        AppTestSupport.waitFor(() -> ffmpegWriting("first.mp3").isPresent());
        // The pid of the ffmpeg child writing first.mp3 is used to pause and later resume it.
        String pid = String.valueOf(ffmpegWriting("first.mp3").get().pid());
        AppTestSupport.run(List.of("kill", "-STOP", pid));

        // Newer than the first, so the picker shows its folder first.
        AppTestSupport.makeVideo("Clips", "second.mp4", 1, "aac").setLastModified(System.currentTimeMillis() + 60_000);
        // The editor opens second.mp4 because its last-modified time was pushed 60 s into the
        // future.
        EditorActivity editor2 = AppTestSupport.openEditor();
        ConvertingActivity second = AppTestSupport.convert(editor2);
        // While the service is busy, the second screen shows m_tv_another instead of the player.
        assertEquals(View.VISIBLE, second.m_tv_another.getVisibility());
        assertEquals(View.GONE, second.m_rl_player.getVisibility());
        // Resuming the first run lets the service go on to the queued second video.
        AppTestSupport.run(List.of("kill", "-CONT", pid));

        // Both outputs exist and are not empty; the second keeps the default aac copy entry and so
        // ends in .m4a.
        waitDone(second);
        assertTrue(new File(Constants.OUTPUT_AUDIO_DIR, "first.mp3").length() > 0);
        assertTrue(new File(Constants.OUTPUT_AUDIO_DIR, "second.m4a").length() > 0);
        assertEquals(new File(Constants.OUTPUT_AUDIO_DIR, "second.m4a").getAbsolutePath(), second.m_path);
    }

    @Test
    public void resultPlaysOpensSharesAndSetsRingtone() throws Exception {
        ConvertingActivity activity = converted(editorFor("clip.mp4", 2, "aac", 0));
        String path = activity.m_path;
        // Registers the output so the player under Robolectric can play it.
        AppTestSupport.registerPlayable(path);

        activity.m_ib_toggle.performClick();
        AppTestSupport.idle();
        assertTrue(activity.m_mediaplayer.isPlaying());
        // The seek bar's maximum equals the file's length in ms, about 2000 for a 2 s clip.
        assertEquals(2000, activity.m_seekbar.getMax(), 100);

        // The open, share and ringtone actions all use the MediaStore content URI, not the file
        // path.
        Uri uri = mediaUri(path);
        // Boom entry 0 opens the result with ACTION_VIEW.
        EditorJobsTest.boom(activity.m_bmb, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(uri, open.getData());

        // Entry 1 starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the URI as
        // EXTRA_STREAM.
        EditorJobsTest.boom(activity.m_bmb, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Without the write-settings grant, the app asks for it first.
        AppTestSupport.setCanWriteSettings(false);
        // Entry 2 sets a ringtone; with the grant missing, the write-settings dialog comes first
        // and is accepted here.
        EditorJobsTest.boom(activity.m_bmb, 2);
        AppTestSupport.answerWriteSettings(activity, ConvertingActivity.TAG_DIALOG_WRITESETTINGS, true);

        // Item 0 of the ringtone dialog is the phone ringtone, as the TYPE_RINGTONE check shows;
        // the MediaStore row is also flagged IS_RINGTONE.
        AppTestSupport.chooseItem(AppTestSupport.dialog(activity, ConvertingActivity.TAG_DIALOG_RINGTONE), 0);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
        }
        assertEquals(activity.getString(R.string.toast_set_as), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void writeSettingsRefusedShowsToast() throws Exception {
        ConvertingActivity activity = converted(editorFor("clip.mp4", 1, "aac", -1));
        AppTestSupport.setCanWriteSettings(false);
        // Refusing the write-settings grant ends with a toast and no ringtone dialog.
        EditorJobsTest.boom(activity.m_bmb, 2);
        AppTestSupport.answerWriteSettings(activity, ConvertingActivity.TAG_DIALOG_WRITESETTINGS, false);
        assertEquals(activity.getString(R.string.toast_permission_deny_write_settings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newIntentQueuesTheConversionForTheService() throws Exception {
        ConvertingActivity activity = converted(editorFor("clip.mp4", 1, "aac", -1));

        EditorActivity editor2 = AppTestSupport.openEditor();
        editor2.m_converting_function.m_sp_codec.setSelection(0);
        AppTestSupport.idle();
        // Tapping convert in the second editor only records the started Intent, which the test
        // then hands to the open screen itself.
        editor2.findViewById(R.id.tv_btn_convert).performClick();
        // The Intent goes to the already open ConvertingActivity through onNewIntent instead of
        // starting a new one.
        activity.onNewIntent(shadowOf(editor2).getNextStartedActivity());
        AppTestSupport.deliver(activity);
        // Done when clip.mp3 exists and is not empty and the service reports that it is idle.
        AppTestSupport.waitFor(() -> new File(Constants.OUTPUT_AUDIO_DIR, "clip.mp3").length() > 0 && !AppTestSupport.service().get().m_b_is_converting);
        // Only the new item runs; the one converted before is not converted again.
        assertFalse(new File(Constants.OUTPUT_AUDIO_DIR, "clip(1).m4a").exists());
    }

    @Test
    public void aVideoSentToTheOpenScreenIsShownWhenItsTurnComes() throws Exception {
        // The first 300 s run is paused as soon as its ffmpeg process shows up.
        ConvertingActivity activity = AppTestSupport.convert(editorFor("first.mp4", 300, "aac", 0));
        AppTestSupport.waitFor(() -> ffmpegWriting("first.mp3").isPresent());
        String first = String.valueOf(ffmpegWriting("first.mp3").get().pid());
        AppTestSupport.run(List.of("kill", "-STOP", first));

        AppTestSupport.makeVideo("Clips", "second.mp4", 300, "aac").setLastModified(System.currentTimeMillis() + 60_000);
        EditorActivity editor2 = AppTestSupport.openEditor();
        editor2.findViewById(R.id.tv_btn_convert).performClick();
        // The second video is queued on the same open screen while the first run is paused.
        activity.onNewIntent(shadowOf(editor2).getNextStartedActivity());
        AppTestSupport.deliver(activity);
        AppTestSupport.run(List.of("kill", "-CONT", first));

        // When the second file starts, this screen shows its progress, not the busy view.
        AppTestSupport.waitFor(() -> ffmpegWriting("second.m4a").isPresent());
        String second = String.valueOf(ffmpegWriting("second.m4a").get().pid());
        // Pausing the second run holds the screen in its converting state long enough to inspect
        // it.
        AppTestSupport.run(List.of("kill", "-STOP", second));
        AppTestSupport.idle();
        // The screen has moved from the busy view to the second file's progress, with cancel
        // shown.
        assertEquals(View.GONE, activity.m_tv_another.getVisibility());
        assertEquals(View.VISIBLE, activity.m_tv_btn_cancel.getVisibility());
        AppTestSupport.run(List.of("kill", "-CONT", second));
        waitDone(activity);
    }

    /**
     * Scans the test JVM's descendant processes for an ffmpeg binary whose command line ends with
     * the output name, so it relies on the output path being the last argument. It returns empty
     * before the process starts or after it exits, so callers poll it with waitFor.
     */
    private static Optional<ProcessHandle> ffmpegWriting(String output) {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().command().orElse("").endsWith("/ffmpeg") && p.info().commandLine().orElse("").endsWith(output))
                .findFirst();
    }

    /**
     * Finds the MediaStore audio row whose DATA column equals the path and builds its content URI
     * from the _ID; the test fails if there is no row.
     */
    private static Uri mediaUri(String path) {
        try (Cursor c = app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null)) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
        }
    }
}
