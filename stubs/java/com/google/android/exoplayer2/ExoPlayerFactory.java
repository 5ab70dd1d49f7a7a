// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2;

import android.content.Context;

public class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
