/*
 * Adds a duration to BaseFile and makes the whole row Parcelable, writing its seven fields as a
 * flat run of longs and strings.
 */
package kr.co.galbenix.converter.filter.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video row with its duration in milliseconds. Parcelable, so it travels in a Bundle to the
 * editor and inside VideoData to the converting service.
 */
public class VideoFile extends BaseFile implements Parcelable {

    public static final Creator<VideoFile> CREATOR = new Creator<VideoFile>() {
        @Override
        public VideoFile createFromParcel(Parcel in) {
            // The values are read in constructor order, which must match writeToParcel field for
            // field. Moving one write or read shifts every later value, so that size, for example,
            // would land in another field.
            return new VideoFile(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readString(), in.readLong(), in.readLong());
        }

        @Override
        public VideoFile[] newArray(int size) {
            return new VideoFile[size];
        }
    };

    public long duration;

    public VideoFile(long id, String name, String path, long size, String bucket_id, long date, long duration) {
        super(id, name, path, size, bucket_id, date);
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special content flags to report.
        return 0;
    }

    /**
     * Written in the order CREATOR reads: id, name, path, size, bucket id, date, duration.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(bucket_id);
        dest.writeLong(date);
        dest.writeLong(duration);
    }
}
