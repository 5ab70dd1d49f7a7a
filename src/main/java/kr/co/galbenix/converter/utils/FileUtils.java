/*
 * Helpers for file path strings and for the MediaStore external audio table. The path helpers cut
 * at the last "/" or "." without touching the disk, and return their input when the separator is
 * missing or sits at index 0. The MediaStore helpers find, rename or delete audio rows by _ID or
 * by DATA path, and scanFile asks the media scanner to add a file so that later path lookups can
 * find its row.
 */
package kr.co.galbenix.converter.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class FileUtils {
    /**
     * Deletes the file if present; the boolean result of File.delete is ignored, so a failed
     * delete goes unreported.
     */
    public static void delete(String filePathString) {
        File target = new File(filePathString);
        if (target.exists() == true) {
            target.delete();
        }
    }
    /**
     * Text after the last dot: "a.b.mp3" gives "mp3"; with no dot, or only a leading one as in
     * ".nomedia", the whole name comes back.
     */
    public static String getExt(String fileName) {
        String ext;
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex > 0) ext = fileName.substring(dotIndex + 1);
        else ext = fileName;
        return ext;
    }

    /**
     * Last path segment: "/sdcard/Music" gives "Music", a trailing slash gives "", and a string
     * without a slash is returned as is.
     */
    public static String getFolderName(String filePathString) {
        int nameIndex = filePathString.lastIndexOf("/") + 1;
        if (nameIndex > 0) filePathString = filePathString.substring(nameIndex);
        return filePathString;
    }

    /**
     * Everything before the last slash: "/sdcard/Music/a.mp3" gives "/sdcard/Music"; a slash only
     * at index 0, as in "/a.mp3", leaves the input unchanged.
     */
    public static String getFolderPath(String filePathString) {
        int slashIndex = filePathString.lastIndexOf("/");
        if (slashIndex > 0) filePathString = filePathString.substring(0, slashIndex);
        return filePathString;
    }

    /**
     * Picks the unit by thresholds at powers of 1024 and prints two decimals; e.g. 1536 gives
     * "1.50KB" and 5242880 gives "5.00MB". String.format uses the default locale, so the decimal
     * mark can be a comma, and a negative count stays in the byte branch.
     */
    public static String getFormatFileSize(long sourceSize) {
        String result;
        double size = sourceSize;

        if (size < 1024) {
            result = String.format("%.2fbyte", size);
        } else if (size < 1048576) {
            size = size / 1024.0;
            result = String.format("%.2fKB", size);
        } else if (size < 1073741824) {
            size = size / 1048576.0;
            result = String.format("%.2fMB", size);
        } else {
            size = size / 1073741824.0;
            if (size < 0) size = 0;
            result =  String.format("%.2fGB", size);
        }
        return result;
    }
    /**
     * File name with extension after the last slash; the same cut as getFolderName.
     */
    public static String getNameExtFromPath(String filePathString) {
        String name;
        int nameIndex = filePathString.lastIndexOf("/") + 1;
        if (nameIndex > 0) name = filePathString.substring(nameIndex);
        else name = filePathString;
        return name;
    }

    /**
     * Name between the last slash and the last dot: "/a/b/song.mp3" gives "song", "/a/.hidden"
     * keeps ".hidden" because the dot is not after the name start, and a string without a slash is
     * returned whole, dot included.
     */
    public static String getNameFromPath(String filePathString) {
        String name;
        int nameIndex = filePathString.lastIndexOf("/") + 1;
        int dotIndex = filePathString.lastIndexOf(".");

        if ((dotIndex > nameIndex) && (nameIndex > 0)) {
            name = filePathString.substring(nameIndex, dotIndex);
        } else if (nameIndex > 0) {
            name = filePathString.substring(nameIndex);
        } else {
            name = filePathString;
        }
        return name;
    }
    /**
     * Name of the folder holding the path's last entry: "/sdcard/Music/a.mp3" cuts to
     * "/sdcard/Music" and then to "Music".
     */
    public static String getParentFolder(String folderPath) {
        String resultTitle = folderPath;
        int slashIndex = folderPath.lastIndexOf("/");
        if (slashIndex > 0) {
            resultTitle = folderPath.substring(0, slashIndex);
            slashIndex = resultTitle.lastIndexOf("/") + 1;
            if (slashIndex > 0) {
                resultTitle = resultTitle.substring(slashIndex);
            }
        }
        return resultTitle;
    }
    /**
     * The audio row with exactly this DATA path, or null while no such row exists (not scanned
     * yet).
     */
    public static Uri getUriFromPath(Context context, String filePathString) {
        ContentResolver contentResolver = context.getContentResolver();

        String selection = MediaStore.Audio.Media.DATA + " = ?";
        String[] selectionArgs = {filePathString};
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            return null;
        }
        // Only the first match's _ID is used, read as int and appended to EXTERNAL_CONTENT_URI.
        @SuppressLint("Range") int idx = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
        cursor.close();

        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, idx);
    }
    /**
     * Name before the last dot: "a.b.mp3" gives "a.b"; ".nomedia" or a name with no dot is
     * returned unchanged.
     */
    public static String removeExt(String fileName) {
        String name;
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex > 0) name = fileName.substring(0, dotIndex);
        else name = fileName;
        return name;
    }

    public static void scanFile(Context context, File scanFile) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(scanFile);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }
    /**
     * Renames audio rows: ids[i] selects a row and mediaPaths[i] supplies its new DATA,
     * DISPLAY_NAME and TITLE, the name without extension. mediaPaths must be at least as long as
     * ids, and empty or null paths are skipped.
     */
    public static void updatePaths(Context context, int[] ids, final String[] mediaPaths) {
        try {
            ContentResolver resolver = context.getContentResolver();
            File tempFile;
            if (ids == null || mediaPaths == null) return;
            for (int i = 0; i < ids.length; i++) {
                if (TextUtils.isEmpty(mediaPaths[i])) continue;
                String where = MediaStore.Audio.Media._ID + " = ?";
                final String[] args = {String.valueOf(ids[i])};
                final ContentValues values = new ContentValues();
                tempFile = new File(mediaPaths[i]);
                values.put(MediaStore.Audio.Media.TITLE, removeExt(tempFile.getName()));
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, tempFile.getName());
                values.put(MediaStore.Audio.Media.DATA, mediaPaths[i]);
                // The try wraps the whole loop, so a SQLiteConstraintException silently ends every
                // remaining update, not just this one.
                resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, args);
            }
        } catch (SQLiteConstraintException e) {
        }
    }
    /**
     * Deletes every external audio row the selection matches; the overloads below build the
     * selection.
     */
    public static void delete(Context context, String where, String[] selectionArgs) {
        context.getContentResolver().delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where,
                selectionArgs);
    }

    /**
     * Joins one "_id = ?" clause per id with OR; ids {3, 7} give "_id = ? OR _id = ?" with args
     * {"3", "7"}.
     */
    public static void delete(Context context, int... ids) {
        String where = "";
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            where += MediaStore.Audio.Media._ID + " = ?";
            if (i < ids.length - 1) {
                where += " OR ";
            }
            args[i] = String.valueOf(id);
        }
        delete(context, where, args);
    }

    /**
     * Same as the id version, but old_paths holds old DATA paths that select the rows to rename.
     */
    public static void updatePaths(Context context, String[] old_paths, final String[] new_paths) {
        ContentResolver resolver = context.getContentResolver();
        File tempFile;
        if (old_paths == null || new_paths == null) return;

        try {
            for (int i = 0; i < old_paths.length; i++) {
                // Pairs entries by index as in the id version; a SQLiteConstraintException here
                // also ends the remaining updates.
                if (TextUtils.isEmpty(new_paths[i])) continue;

                String where = MediaStore.Audio.Media.DATA + " = ?";
                final String[] args = {String.valueOf(old_paths[i])};
                final ContentValues values = new ContentValues();
                tempFile = new File(new_paths[i]);
                values.put(MediaStore.Audio.Media.TITLE, removeExt(tempFile.getName()));
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, tempFile.getName());
                values.put(MediaStore.Audio.Media.DATA, new_paths[i]);

                resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, where, args);
            }
        } catch (SQLiteConstraintException e) {
        }
    }

    /**
     * Builds the same OR-joined selection as the id overload, matching DATA paths instead; paths
     * with no row match nothing.
     */
    public static void delete(Context context, String... mediaPaths) {
        String where = "";
        String[] args = new String[mediaPaths.length];
        for (int i = 0; i < mediaPaths.length; i++) {
            String mediaPath = mediaPaths[i];
            where += MediaStore.Audio.Media.DATA + " = ?";
            if (i < mediaPaths.length - 1) {
                where += " OR ";
            }
            args[i] = String.valueOf(mediaPath);
        }
        delete(context, where, args);
    }
}
