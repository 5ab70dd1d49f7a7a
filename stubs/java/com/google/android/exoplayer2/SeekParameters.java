// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2;

public class SeekParameters {
    public static final SeekParameters DEFAULT = new SeekParameters();
}
