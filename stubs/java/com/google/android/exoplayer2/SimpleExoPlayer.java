// Stand-in for ExoPlayer (not served by any registry here): keeps the player state and clock, renders nothing; see README, "Stand-ins".
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the state of a player: prepared, playing or not, and a position that advances with the
 * Android clock times the speed while playing. Listeners hear every state change on the main
 * thread.
 */
public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float speed = 1f;
    private long basePosition;
    private long baseTime;

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
    }

    public void setSeekParameters(SeekParameters seekParameters) {
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        if (resetPosition) {
            seekTo(0);
        }
        // Goes straight to STATE_READY, skipping the STATE_BUFFERING that ExoPlayer passes
        // through. STATE_ENDED is never reached, so while playing the position keeps growing past
        // the media's end.
        setState(STATE_READY);
    }

    public long getCurrentPosition() {
        if (isRunning()) {
            return basePosition + (long) ((SystemClock.elapsedRealtime() - baseTime) * speed);
        }
        return basePosition;
    }

    public long getDuration() {
        // Always 0 here; ExoPlayer gives the media's duration once it is known, and C.TIME_UNSET
        // before.
        return 0;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            rebase();
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    public void seekTo(long positionMs) {
        basePosition = Math.max(0, positionMs);
        baseTime = SystemClock.elapsedRealtime();
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        rebase();
        speed = parameters.speed;
    }

    public void setVolume(float volume) {
    }

    public void setRepeatMode(int repeatMode) {
    }

    public void setVideoSurface(Surface surface) {
    }

    public void clearVideoSurface() {
    }

    public void setVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void clearVideoSurfaceView(SurfaceView surfaceView) {
    }

    public void stop() {
        rebase();
        setState(STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        playbackState = STATE_IDLE;
        playWhenReady = false;
    }

    private boolean isRunning() {
        return playWhenReady && playbackState == STATE_READY;
    }

    private void rebase() {
        basePosition = getCurrentPosition();
        baseTime = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        if (playbackState != state) {
            rebase();
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        final boolean when = playWhenReady;
        final int state = playbackState;
        handler.post(() -> {
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(when, state);
            }
        });
    }
}
