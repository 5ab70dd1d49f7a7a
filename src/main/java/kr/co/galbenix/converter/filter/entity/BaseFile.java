/*
 * Holds the fields every media entity shares; subclasses add their own fields and pass these
 * through this constructor. FileFilter copies bucket_id into the id of the Directory the file is
 * placed in, but groups files by folder path.
 */
package kr.co.galbenix.converter.filter.entity;

/**
 * One media row: its id, display name, path, size in bytes, bucket (folder) id and the date it was
 * added.
 */
public class BaseFile {
    public long id;
    public String name;
    public String path;
    public long size;
    public String bucket_id;
    public long date;

    public BaseFile(long id, String name, String path, long size, String bucket_id, long date) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.bucket_id = bucket_id;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
