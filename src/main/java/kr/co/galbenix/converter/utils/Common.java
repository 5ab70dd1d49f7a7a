/*
 * Gathers static helpers for a media converter app: theme switching, notification building, intent
 * resolution, storage space, content and display queries, duration and MIME formatting, app
 * version lookup, video thumbnails, writing audio tags and cover art, and making a scanned audio
 * file the system ringtone, alarm or notification sound. The helpers share no state beyond the
 * time constants, and storage sizes are turned into text by FileUtils.getFormatFileSize. Both tag
 * writers read a file with jaudiotagger, change only the fields given non-empty values, then write
 * it back, logging and swallowing each listed jaudiotagger failure. setRingtone needs the file to
 * be in MediaStore already, since it finds the row by its DATA path.
 */
package kr.co.galbenix.converter.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import kr.co.galbenix.converter.R;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.NoWritePermissionsException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.valuepair.ImageFormats;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.jaudiotagger.tag.reference.PictureTypes;

public class Common {
    /**
     * Millisecond counts per unit, kept as float so getFormatDuration divides in floating point
     * and then casts the quotient down; e.g. 90500 / MINUTE is about 1.508, cast to 1.
     */
    public static final float SECOND = 1000;
    public static final float MINUTE = 1000 * 60;
    public static final float HOUR = 1000 * 60 * 60;
    public static void applyTheme(int pos) {
        if (pos == 0) {                //라이트 테마 선택 시
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);               //라이트 테마 적용
        } else if (pos == 1) {         //다크 테마 선택 시
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);              //다크 테마 적용
        } else {
            // Any value other than 0 or 1 lands here; on API 28 (P) and below nothing is set, so
            // the night mode already in force stays.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);        //시스템 테마 적용
            }
        }
    }
    /**
     * Builds but does not post a notification that opens mIntent when tapped and dismisses itself;
     * the caller has to hand the result to a NotificationManager.
     */
    public static Notification createNotification(Context mContext, Intent mIntent, String title, String message) {
        Notification notification;
        // Request code 0 means calls whose intents compare equal under Intent.filterEquals share
        // one PendingIntent, and FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent, PendingIntent.FLAG_ONE_SHOT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {// 26
            // On API 26 and up, a notification is only shown if a channel with the id MESSAGE
            // exists when it is posted.
            notification = new NotificationCompat.Builder(mContext, NotificationUtils.Channel.MESSAGE)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(mPendingIntent).build();
        } else {
            // Below API 26 channels do not exist, so the builder without a channel id is used;
            // both branches set the same title, text, icon and tap behaviour.
            notification = new NotificationCompat.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setAutoCancel(true)
                    .setContentIntent(mPendingIntent).build();
        }
        return notification;
    }

    /**
     * True when the package manager finds one or more activities for the intent under
     * MATCH_DEFAULT_ONLY, that is, activities whose filters also accept CATEGORY_DEFAULT, as
     * startActivity requires for implicit intents.
     */
    public static boolean detectIntent(Context context, Intent intent) {
        final List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() > 0) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True only in the MEDIA_MOUNTED state; a read-only mount, removed storage or unmounted
     * storage all give false.
     */
    public static boolean externalMemoryAvailable() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Free space on primary external storage as formatted text rather than a number; the literal
     * "ERROR" marks storage that is not mounted.
     */
    public static String getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // The product is computed in long; e.g. 262144 free blocks of 4096 bytes give
            // 1073741824 bytes, formatted as "1.00GB".
            return FileUtils.getFormatFileSize(availableBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Unlike the other size helpers, returns the raw byte count of the data partition's free
     * blocks, with no formatting and no mount check.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Resolves a content URI to the file path held in its DATA column, or "" when the provider
     * returns no cursor, no rows, or lacks that column.
     */
    public static String getContentPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return "";
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the DATA column is
            // absent; the catch below turns that into "".
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read; any further matching rows are ignored.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (IllegalArgumentException iae) {
            Logger.e("[getContentPathFromURI] IllegalArgumentException = " + iae);
            return "";
        } finally {
            // The finally block also runs for the early returns, so every cursor opened here is
            // closed.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Converts dp to pixels with the current display density; e.g. 16dp at density 2.0 gives 32.0,
     * unrounded.
     */
    public static float getDimensionToPixel(Context context, float dp) {

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
    /**
     * Width in pixels of the default display, as filled in by WindowManager's getMetrics.
     */
    public static int getDisplayWidth(Context mContext) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);        //디바이스 화면크기를 구해와야해

        return displayMetrics.widthPixels;
    }
    /**
     * Splits a millisecond count into hours, minutes, seconds and tenths, and the flag adds the
     * tenth digit. Trace 3725400: hour 1, remainder 125400 gives 2 minutes, then 5400 gives 5
     * seconds and 4 tenths, so "1:02:05.4" or "1:02:05". Under an hour the hour field is dropped,
     * e.g. "2:05".
     */
    public static String getFormatDuration(long duration, boolean upperCase) {
        int hour = (int) (duration / HOUR);
        int min = (int) ((duration % HOUR) / MINUTE);
        int second = (int) (((duration % HOUR) % MINUTE ) / SECOND);
        // Leftover milliseconds below one second divided by 100 and truncated, so 999 ms gives 9
        // and never rounds up into the next second.
        int tenthOfSec = (int)((((duration % HOUR) % MINUTE ) % SECOND) / 100);

        if (hour == 0) {
            if(upperCase ) {
                return String.format(Locale.getDefault(), "%01d:%02d.%01d", min, second, tenthOfSec);
            } else    return String.format(Locale.getDefault(), "%01d:%02d", min, second);
        } else if(upperCase ) {
                return String.format(Locale.getDefault(), "%01d:%02d:%02d.%01d", hour, min, second, tenthOfSec);
        } else     return String.format(Locale.getDefault(), "%01d:%02d:%02d", hour, min, second);
    }

    /**
     * Takes the text after the last dot, lower-cased, and asks MimeTypeMap; e.g. "Song.MP3" gives
     * "mp3" and then "audio/mpeg". A name with no dot uses the whole name as the extension, and an
     * unknown extension yields null.
     */
    public static String getMimeType(String filename) {
        String ext = filename.split("\\.")[filename.split("\\.").length - 1].toLowerCase();
        return ext!=null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
    }
    /**
     * Total size of primary external storage, formatted, counting all blocks rather than free
     * ones; "ERROR" when not mounted.
     */
    public static String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return FileUtils.getFormatFileSize(totalBlocks * blockSize);
        } else {
            return "ERROR";
        }
    }

    /**
     * Total size of the data partition, formatted as text, unlike getAvailableInternalMemorySize
     * which returns bytes.
     */
    public static String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return FileUtils.getFormatFileSize(totalBlocks * blockSize);
    }

    /**
     * Returns this package's versionName as the package manager holds it; a null context or any
     * exception from the lookup yields "" instead.
     */
    public static String getVersion(Context context) {
        if (context != null) {
            try {
                PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return i.versionName;
            } catch (Exception e) {
            }
        }
        return "";
    }

    /**
     * Delegates to ThumbnailUtils with MINI_KIND for a reduced-size frame of the video at path.
     */
    public static Bitmap getVideoThumbnail(String path) {
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Writes title, album, artist and genre into any format jaudiotagger reads; each field is set
     * only for a non-empty value, so passing null keeps what the file already holds. Failures are
     * logged, never thrown to the caller.
     */
    public static void setID3tag(String filePath, String convertedTitle, String artist, String album, String genre) {
        try {
            AudioFile f = AudioFileIO.read(new File(filePath));
            Tag tag = f.getTag();

            if (tag != null) {
                Logger.d("[setID3tag] " + convertedTitle + ", " + album + ", " + artist + ", " + genre);
                // Title is tested after trimming, so "  " is skipped, but an accepted title is
                // written untrimmed.
                if (convertedTitle != null && convertedTitle.trim().length() > 0) tag.setField(FieldKey.TITLE, convertedTitle);

                if (album != null && album.length() > 0) tag.setField(FieldKey.ALBUM, album);
                if (artist != null && artist.length() > 0) tag.setField(FieldKey.ARTIST, artist);

                // A genre of "UnKnown" in any letter case counts as absent and is not written.
                if (genre != null && genre.length() > 0 && false == "UnKnown".equalsIgnoreCase(genre)) {
                    Logger.d("[setID3tag] genre " + genre);
                    tag.setField(FieldKey.GENRE, genre);
                }
            }
            // Runs whether or not a tag was found.
            AudioFileIO.write(f);
        } catch(CannotReadException e) {
            Logger.e("[setID3tag]jAudioTagger CannotReadException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(NoWritePermissionsException e) {
            Logger.e("[setID3tag]jAudioTagger NoWritePermissions|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(FieldDataInvalidException e){
            Logger.e("[setID3tag]jAudioTagger FieldDataInvalidException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(TagException e){
            Logger.e("[setID3tag]jAudioTagger TagException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(InvalidAudioFrameException e){
            Logger.e("[setID3tag]jAudioTagger InvalidAudioFrameException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(ReadOnlyFileException e){
            Logger.e("[setID3tag]jAudioTagger ReadOnlyFileException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(CannotWriteException e){
            Logger.e("[setID3tag]jAudioTagger CannotWriteException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(IOException e){
            Logger.e("[setID3tag]IOException = " + e);
        }
    }
    /**
     * MP3-only variant that also embeds a cover image. filePath has to be an MP3, since the cast
     * of AudioFileIO's result throws ClassCastException, which none of the catches handle. Nothing
     * is written unless the file already has an ID3v2 tag, because setTag and commit sit inside
     * that check.
     */
    public static void setID3tag_mp3(String filePath, String convertedTitle, String artist, String album, String genre, String imagePath) {
        try {
            File file = new File(filePath);
            MP3File f = (MP3File) AudioFileIO.read(file);

            AbstractID3v2Tag tag = f.getID3v2Tag();
            if (tag != null) {
                if (convertedTitle != null && convertedTitle.trim().length() > 0) tag.setField(FieldKey.TITLE, convertedTitle);
                if (album != null && album.length() > 0) tag.setField(FieldKey.ALBUM, album);
                if (artist != null && artist.length() > 0) tag.setField(FieldKey.ARTIST, artist);
                if (genre != null && genre.length() > 0 && false == "UnKnown".equalsIgnoreCase(genre)) tag.setField(FieldKey.GENRE, genre);

                if (imagePath != null && imagePath.length() > 0) {
                    File imageFile = new File(imagePath);
                    if (imageFile.exists() == true) {

                        Logger.i("[setID3tag] COVER PATH = " + imageFile.getPath());

                        int THUMBNAIL_SIZE = 384;
                        Bitmap imageBitmap = null;

                        // Read only the bounds first to pick a sample size for the cover image
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // RGB_565 uses two bytes per pixel and has no alpha, half the memory of
                        // ARGB_8888.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        // Bounds-only pass: fills outWidth and outHeight without allocating
                        // pixels, and decodeFile returns null.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(imageFile.getPath(), options);
                        // Integer division truncates before the float is stored; e.g. a 1600 x
                        // 1200 image gives 4 and 3, so sampleSize is 4.
                        float widthSampleSize = options.outWidth / THUMBNAIL_SIZE;
                        float heightSampleSize = options.outHeight / THUMBNAIL_SIZE;
                        float sampleSize = widthSampleSize > heightSampleSize ? widthSampleSize : heightSampleSize;
                        // Maps the ratio to the power of two at or below it, capped at 8: the 1600
                        // x 1200 example decodes at 400 x 300, and an image under 768 pixels on
                        // both sides decodes at full size.
                        if (sampleSize >= 8) options.inSampleSize = 8;
                        else if (sampleSize >= 4) options.inSampleSize = 4;
                        else if (sampleSize >= 2) options.inSampleSize = 2;
                        else options.inSampleSize = 1;
                        // Has to be reset, or the second decode would again return only bounds and
                        // a null bitmap.
                        options.inJustDecodeBounds = false;
                        imageBitmap = BitmapFactory.decodeFile(imageFile.getPath(), options);

                        // An image that cannot be decoded gives no cover; the other tags are
                        // still written.
                        if (imageBitmap != null) {
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            // Re-encodes the decoded, downsampled bitmap as quality-100 JPEG, so
                            // the embedded bytes are JPEG whatever the source format was.
                            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                            byte[] art = bos.toByteArray();
                            Logger.e("[setID3tag_mp3] BITMAP BYTE SIZE = " + bos.size());

                            Artwork artwork = null;

                            try {
                                // Artwork built from the original file keeps its other fields,
                                // while its image data is swapped for the JPEG bytes below.
                                artwork = ArtworkFactory.createArtworkFromFile(imageFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (artwork != null) {
                                artwork.setBinaryData(art);
                                // Existing artwork fields are removed first so the new cover is
                                // not added beside an old one.
                                tag.deleteArtworkField();
                                tag.setField(artwork);
                            } else {
                                // Without an artwork read from the file, a new front cover
                                // carries the JPEG.
                                artwork = ArtworkFactory.getNew();
                                artwork.setMimeType(ImageFormats.MIME_TYPE_JPEG);
                                artwork.setPictureType(PictureTypes.DEFAULT_ID);
                                artwork.setBinaryData(art);
                                tag.addField(artwork);
                                tag.setField(artwork);
                            }
                        }
                    }
                }
                // commit writes the changed tag back into filePath; a write failure raises
                // CannotWriteException, which is logged below.
                f.setTag(tag);
                f.commit();
            }
        } catch(CannotReadException e) {
            Logger.e("[setID3tag]jAudioTagger CannotReadException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(NoWritePermissionsException e) {
            Logger.e("[setID3tag]jAudioTagger NoWritePermissions|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(FieldDataInvalidException e){
            Logger.e("[setID3tag]jAudioTagger FieldDataInvalidException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(TagException e){
            Logger.e("[setID3tag]jAudioTagger TagException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(InvalidAudioFrameException e){
            Logger.e("[setID3tag]jAudioTagger InvalidAudioFrameException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(ReadOnlyFileException e){
            Logger.e("[setID3tag]jAudioTagger ReadOnlyFileException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(CannotWriteException e){
            Logger.e("[setID3tag]jAudioTagger CannotWriteException|File = " + filePath + ", |Message = " + e.getMessage());
        } catch(IOException e){
            Logger.e("[setID3tag]IOException = " + e);
        }
    }

    /**
     * Flags the audio row for filePath for the chosen type and makes it the system default for
     * that type, then shows a toast. TYPE_RINGTONE and TYPE_ALARM are matched, and any other value
     * is handled as a notification sound.
     */
    public static void setRingtone(Context context, int ringtoneType, String filePath) {
        ContentResolver contentResolver = context.getContentResolver();

        long idx = 0;
        int is_ringtone = 0;
        int is_notification = 0;
        int is_alarm = 0;

        String where = MediaStore.Audio.Media.DATA + " = ?";
        String[] target_file_path = {String.valueOf(filePath)};
        // All columns are read for rows whose DATA equals filePath; a null cursor leaves idx and
        // all flags at 0, so the steps below still run, with a default URI ending in /0.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, target_file_path, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                // No media row holds this path (not scanned yet), so there is nothing to set.
                cursor.close();
                return;
            }
            // Only the first matching row's id and flags are used.
            idx = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            is_ringtone = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE));
            is_alarm = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM));
            is_notification = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION));
            cursor.close();
        }
        ContentValues values = new ContentValues();
        if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // Only the flag for the chosen type is set, and only when it reads 0, so an already
            // flagged file leaves values empty and skips the update.
            if (is_ringtone == 0) values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        } else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
            if (is_alarm == 0) values.put(MediaStore.Audio.Media.IS_ALARM, true);
        } else {
            if (is_notification == 0) values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        }
        if (values.size() > 0) {
            // Uses the same path selection as the query, so every row with that DATA path is
            // flagged.
            contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, target_file_path);
        }
        Uri newUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(idx));
        // Writes the system setting for ringtoneType, which on API 23 and up requires the
        // WRITE_SETTINGS permission.
        RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newUri);
        Toast.makeText(context, R.string.toast_set_as, Toast.LENGTH_SHORT).show();
    }
}
