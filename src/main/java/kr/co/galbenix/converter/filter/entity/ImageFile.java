/*
 * Adds nothing to BaseFile; the distinct type lets image results be told apart from video ones in
 * FileFilter and its callbacks.
 */
package kr.co.galbenix.converter.filter.entity;

/**
 * An image row.
 */
public class ImageFile extends BaseFile {

    public ImageFile(long id, String name, String path, long size, String bucket_id, long date) {
        super(id, name, path, size, bucket_id, date);
    }
}
