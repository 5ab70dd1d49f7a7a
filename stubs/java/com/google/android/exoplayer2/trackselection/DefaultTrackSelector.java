// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory factory) {
    }

    public void setParameters(Parameters parameters) {
    }

    public static class Parameters {
    }

    public static class ParametersBuilder {
        public Parameters build() {
            return new Parameters();
        }
    }
}
