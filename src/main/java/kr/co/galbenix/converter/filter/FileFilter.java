/*
 * Loads media rows through the activity's LoaderManager and hands them to a FilterResultCallback
 * grouped into Directory objects. getVideos and getImages each register an anonymous
 * FileLoaderCallbacks under their own loader id. The subclass supplies the loader and a toFile
 * that turns one cursor row into an entity. The shared onLoadFinished walks the cursor and sorts
 * the files into folders. Results always arrive later through onLoadFinished, never as a return
 * value. When a loader already exists under that id, initLoader reuses it and attaches the new
 * callbacks.
 */
package kr.co.galbenix.converter.filter;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.filter.callback.FilterResultCallback;
import kr.co.galbenix.converter.filter.entity.BaseFile;
import kr.co.galbenix.converter.filter.entity.Directory;
import kr.co.galbenix.converter.filter.entity.ImageFile;
import kr.co.galbenix.converter.filter.entity.VideoFile;
import kr.co.galbenix.converter.filter.loader.FileLoader;
import kr.co.galbenix.converter.filter.loader.VideoLoader;
import kr.co.galbenix.converter.utils.FileUtils;

/**
 * Runs the media loaders through the activity's LoaderManager and hands the rows on grouped by
 * folder, one Directory per folder in the loader's order (newest first).
 */
public class FileFilter {
    /**
     * The two loaders need distinct ids because they share one LoaderManager. With the same id,
     * initLoader would hand back the loader of the other media kind.
     */
    public static final int LOADER_VIDEO = 0;
    public static final int LOADER_IMAGE = 1;

    public static void getVideos(FragmentActivity activity, final FilterResultCallback<VideoFile> callback) {
        LoaderManager.getInstance(activity).initLoader(LOADER_VIDEO, null, new FileLoaderCallbacks<VideoFile>(callback) {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return new VideoLoader(activity);
            }

            @Override
            public VideoFile toFile(Cursor c) {
                // getColumnIndexOrThrow throws IllegalArgumentException if any of these columns is
                // missing from the loader's cursor. DURATION becomes VideoFile.duration.
                return new VideoFile(
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
            }
        });
    }

    /**
     * Only the rows whose MIME type is an image type.
     */
    public static void getImages(FragmentActivity activity, final FilterResultCallback<ImageFile> callback) {
        LoaderManager.getInstance(activity).initLoader(LOADER_IMAGE, null, new FileLoaderCallbacks<ImageFile>(callback) {
            @NonNull
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                FileLoader loader = new FileLoader(activity);
                // With LIKE, image/% matches any MIME type that starts with image/, such as
                // image/jpeg or image/png.
                loader.setSelection(MediaStore.Files.FileColumns.MIME_TYPE + " LIKE ?");
                loader.setSelectionArgs(new String[]{"image/%"});
                return loader;
            }

            @Override
            public ImageFile toFile(Cursor c) {
                // For images the bucket id is the folder path taken from DATA, not a MediaStore
                // bucket column, so image folders are keyed by their path string.
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                return new ImageFile(
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)),
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)),
                        path,
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)),
                        FileUtils.getFolderPath(path),
                        c.getLong(c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)));
            }
        });
    }

    /**
     * Subclasses supply onCreateLoader and toFile. This class does the grouping that both media
     * kinds share.
     */
    public abstract static class FileLoaderCallbacks<T extends BaseFile> implements LoaderManager.LoaderCallbacks<Cursor> {
        public final FilterResultCallback<T> m_callback;

        public FileLoaderCallbacks(FilterResultCallback<T> callback) {
            m_callback = callback;
        }

        public abstract T toFile(Cursor cursor);

        /**
         * A null or empty cursor gives an empty list. The loader owns the cursor and closes it.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            List<Directory<T>> directories = new ArrayList<>();
            // moveToFirst is false for an empty cursor, which skips the loop. The loop ends when
            // moveToNext moves past the last row.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    T file = toFile(cursor);
                    // A new Directory is built for every row only so it can be looked up.
                    // Directory.equals compares paths, so indexOf finds a folder already in the
                    // list. Example: rows in folders A, B, A give two directories, A holding the
                    // first and third files and then B holding the second. The first row seen in a
                    // folder fixes that folder's id and name.
                    Directory<T> directory = new Directory<>();
                    directory.setId(file.bucket_id);
                    directory.setName(FileUtils.getParentFolder(file.getPath()));
                    directory.setPath(FileUtils.getFolderPath(file.getPath()));
                    // indexOf is a linear search, so grouping takes time in proportion to rows
                    // times folders.
                    int index = directories.indexOf(directory);
                    if (index < 0) {
                        directories.add(directory);
                    } else {
                        directory = directories.get(index);
                    }
                    directory.addFile(file);
                } while (cursor.moveToNext());
            }
            // Also called when nothing was found, with an empty list.
            if (m_callback != null) {
                m_callback.onResult(directories);
            }
        }

        /**
         * There is nothing to release, because the directories hold entities and not the cursor.
         */
        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        }
    }
}
