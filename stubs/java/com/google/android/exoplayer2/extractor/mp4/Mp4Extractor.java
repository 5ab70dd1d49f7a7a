// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2.extractor.mp4;

public class Mp4Extractor {
    public static final int FLAG_WORKAROUND_IGNORE_EDIT_LISTS = 1;
}
