// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
    /**
     * Both flag setters ignore their flags here; ExoPlayer applies them to the MP4 extractors it
     * creates.
     */
    public DefaultExtractorsFactory setMp4ExtractorFlags(int flags) {
        return this;
    }

    public DefaultExtractorsFactory setFragmentedMp4ExtractorFlags(int flags) {
        return this;
    }
}
