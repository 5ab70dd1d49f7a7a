/*
 * Builds a CursorLoader over MediaStore's external files collection. The one-argument constructor
 * fills in the URI, the six-column projection and a newest-first sort. The six-argument
 * constructor passes a caller-built query to CursorLoader unchanged.
 */
package kr.co.galbenix.converter.filter.loader;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

public class FileLoader extends CursorLoader {
    /**
     * Columns the default constructor requests; cursor column indexes follow this array's order,
     * so reordering it shifts every index a reader uses.
     */
    public static final String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.MIME_TYPE};

    public FileLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    public FileLoader(Context context) {
        super(context);
        setProjection(FILE_PROJECTION);
        setUri(MediaStore.Files.getContentUri("external"));
        // "DESC" on DATE_ADDED puts the most recently added files first.
        setSortOrder(MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
    }
}
