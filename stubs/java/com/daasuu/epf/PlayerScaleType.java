// Stand-in for ExoPlayerFilter (not served by any registry here): a plain view that draws no video; see README, "Stand-ins".
package com.daasuu.epf;

public enum PlayerScaleType {
    RESIZE_FIT_WIDTH, RESIZE_FIT_HEIGHT
}
