// Stand-in for ExoPlayerFilter (not served by any registry here): a plain view that draws no video; see README, "Stand-ins".
package com.daasuu.epf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Holds the player and the scale type it is given.
 */
public class EPlayerView extends View {
    public SimpleExoPlayer player;
    public PlayerScaleType playerScaleType;

    public EPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the player here; the library's view also hooks the player up to draw its video.
     */
    public EPlayerView setSimpleExoPlayer(SimpleExoPlayer player) {
        this.player = player;
        return this;
    }

    public void setPlayerScaleType(PlayerScaleType playerScaleType) {
        this.playerScaleType = playerScaleType;
    }
}
