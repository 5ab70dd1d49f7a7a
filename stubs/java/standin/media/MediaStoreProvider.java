// Stand-in for the device's media provider (MediaStore), which Robolectric lacks: see README,
// "Stand-ins". The start and the tests register it for the "media" authority.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.arthenica.mobileffmpeg.FFprobe;
import com.arthenica.mobileffmpeg.MediaInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Answers the external files, video, images and audio tables from the files under external
 * storage. Each query first indexes the files not seen before; updates and deletes are kept, so
 * later queries see renamed paths and ringtone flags.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_AUDIO = 2;
    private static final int TYPE_VIDEO = 3;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, title TEXT,"
                + " _display_name TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT,"
                + " media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT, duration INTEGER,"
                + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
                + " is_music INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Indexes new files on every query, whereas the device's provider learns of files through
        // its media scanner.
        scan(Environment.getExternalStorageDirectory());
        List<String> args = new ArrayList<>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.update("files", values, where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>();
        return db.delete("files", where(uri, selection, selectionArgs, args), args.toArray(new String[0]));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and null is returned here, whereas the device's provider adds a row
        // and returns its uri.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // This is always null here, whereas the device's provider answers a MIME type for its
        // media uris.
        return null;
    }

    /**
     * Narrows the caller's selection to the uri's table (content://media/external/video/media,
     * .../images/media, .../audio/media, .../file) and to its row id when one is appended.
     */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> terms = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        // The volume segment is ignored, so internal and external uris read the same table here,
        // unlike the device's provider.
        int type = segments.contains("video") ? TYPE_VIDEO : segments.contains("images") ? TYPE_IMAGE : segments.contains("audio") ? TYPE_AUDIO : 0;
        if (type != 0) {
            terms.add("media_type = ?");
            args.add(String.valueOf(type));
        }
        String last = uri.getLastPathSegment();
        if (last != null && TextUtils.isDigitsOnly(last)) {
            terms.add("_id = ?");
            args.add(last);
        }
        if (!TextUtils.isEmpty(selection)) {
            terms.add("(" + selection + ")");
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return terms.isEmpty() ? null : TextUtils.join(" AND ", terms);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Hidden files and folders (such as the thumbnail caches) are not media.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                scan(file);
            } else {
                index(file);
            }
        }
    }

    private void index(File file) {
        String path = file.getAbsolutePath();
        try (Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[]{path})) {
            if (c.moveToFirst()) {
                return;
            }
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = mimeType(ext);
        int type = mime == null ? 0 : mime.startsWith("video/") ? TYPE_VIDEO : mime.startsWith("image/") ? TYPE_IMAGE : mime.startsWith("audio/") ? TYPE_AUDIO : 0;
        File parent = file.getParentFile();

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        values.put("_display_name", name);
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("mime_type", mime);
        values.put("media_type", type);
        values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        values.put("bucket_display_name", parent.getName());
        values.put("is_music", type == TYPE_AUDIO ? 1 : 0);
        if (type == TYPE_VIDEO || type == TYPE_AUDIO) {
            MediaInformation info = FFprobe.getMediaInformation(path);
            values.put("duration", info == null ? 0 : info.getDuration());
        }
        db.insert("files", null, values);
    }

    /**
     * Only these extensions get a MIME type, unlike the device's provider, which recognises many
     * more. Other files are still indexed, with a null MIME type and media type 0.
     */
    private static String mimeType(String ext) {
        switch (ext) {
            case "mp4": case "m4v": return "video/mp4";
            case "mkv": return "video/x-matroska";
            case "webm": return "video/webm";
            case "3gp": return "video/3gpp";
            case "mov": return "video/quicktime";
            case "avi": return "video/x-msvideo";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "mp3": return "audio/mpeg";
            case "m4a": return "audio/mp4";
            case "aac": return "audio/aac";
            case "wav": return "audio/x-wav";
            case "ogg": return "audio/ogg";
            default: return null;
        }
    }
}
