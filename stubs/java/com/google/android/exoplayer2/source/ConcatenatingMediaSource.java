// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2.source;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of media sources.
 */
public class ConcatenatingMediaSource implements MediaSource {
    private final List<MediaSource> sources = new ArrayList<>();

    public void addMediaSource(MediaSource source) {
        sources.add(source);
    }

    public void addMediaSources(int index, List<MediaSource> list, Handler handler, Runnable onCompletion) {
        sources.addAll(index, list);
        // Posted at once here, and no player hears of the change; ExoPlayer runs onCompletion only
        // after the playlist update has reached the player.
        if (handler != null && onCompletion != null) {
            handler.post(onCompletion);
        }
    }

    public MediaSource getMediaSource(int index) {
        return sources.get(index);
    }

    public int getSize() {
        return sources.size();
    }

    public void moveMediaSource(int from, int to) {
        sources.add(to, sources.remove(from));
    }

    public void removeMediaSource(int index) {
        sources.remove(index);
    }

    public void clear() {
        sources.clear();
    }
}
