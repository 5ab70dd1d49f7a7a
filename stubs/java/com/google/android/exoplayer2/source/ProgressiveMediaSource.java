// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Carries the uri of one media file.
 */
public class ProgressiveMediaSource implements MediaSource {
    public final Uri uri;

    private ProgressiveMediaSource(Uri uri) {
        this.uri = uri;
    }

    public static class Factory {
        /**
         * Both factories are ignored here; the source keeps only the uri, and nothing is ever read
         * from it.
         */
        public Factory(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
        }

        public ProgressiveMediaSource createMediaSource(Uri uri) {
            return new ProgressiveMediaSource(uri);
        }
    }
}
