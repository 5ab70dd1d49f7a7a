/*
 * Callback that hands over the video file a user selected.
 */
package kr.co.galbenix.converter.listener;

import kr.co.galbenix.converter.filter.entity.VideoFile;

public interface IFileSelectedListener {
    void onSelected(VideoFile file);
}
