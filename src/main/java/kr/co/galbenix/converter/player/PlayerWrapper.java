/*
 * Wraps one SimpleExoPlayer to play a list of VideoData files one at a time. setDataSource(list)
 * builds a ConcatenatingMediaSource from the files but prepares only the first child.
 * changeTrackIndex then prepares any other child and applies that item's speed and volume.
 * m_video_list is read by the same index as the concatenated source, so both must stay in the same
 * order. The other list methods dereference concatenatingMediaSource, so setDataSource(list) must
 * run first on a live player. Player state changes are forwarded to one external listener and
 * errors are only logged. After release the player is null, and every method that checks it does
 * nothing.
 */
package kr.co.galbenix.converter.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import kr.co.galbenix.converter.data.VideoData;

public class PlayerWrapper implements Player.EventListener, VideoListener {
    /**
     * Kept for the data source factory and for the AudioManager lookup in release.
     */
    public Context m_context = null;
    /**
     * Only read and written through isLoop and setLoop; the player's own repeat mode is set
     * separately through setRepeatMode.
     */
    public boolean m_b_is_loop = false;
    /**
     * False until the first setDataSource(list) call with a live player, and set back to false by
     * stop; it decides whether a later list replaces the playlist or is appended to it.
     */
    public boolean m_b_is_prepared;

    public SimpleExoPlayer simpleExoPlayer;
    public DataSource.Factory dataSourceFactory;

    public View m_surfaceview = null;
    /**
     * Null until setDataSource(list) runs with a non-null player.
     */
    public ConcatenatingMediaSource concatenatingMediaSource;
    public ArrayList<VideoData> m_video_list;

    /**
     * Last index passed to changeTrackIndex.
     */
    public int mCurrentIndex = 0;
    /**
     * Holds a single forwarded listener; addListener replaces any earlier one.
     */
    public Player.EventListener m_player_eventlistener;

    public PlayerWrapper(Context context) {
        m_context = context;

        this.dataSourceFactory = new DefaultDataSourceFactory(m_context, Util.getUserAgent(m_context, "videotomp3converter"));

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
        trackSelector.setParameters(trackSelectorParameters);

        // The player is created from the context alone, with default renderers and track
        // selection.
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(context);
        simpleExoPlayer.setSeekParameters(SeekParameters.DEFAULT);
        // Registering this object routes player state, error and first-frame events to the
        // overrides below.
        simpleExoPlayer.addListener(this);
        simpleExoPlayer.addVideoListener(this);
    }

    /**
     * Builds sources for items fromIndex up to but excluding toIndex and inserts them starting at
     * fromIndex. For example, fromIndex 2 and toIndex 5 puts items 2, 3 and 4 at positions 2, 3
     * and 4. The runnable is posted to the handler once the insertion completes. m_video_list is
     * replaced by mediaItems even when the player is null.
     */
    public void addDataSource(ArrayList<VideoData> mediaItems, int fromIndex, int toIndex, Handler actionOnCompletionHandler, Runnable actionOnCompletionRunnable) {
        m_video_list = mediaItems;
        if (simpleExoPlayer == null)
            return;

        MediaSource mediaSource = null;
        List<MediaSource> mediaSources = new ArrayList<>();
        for(int i = fromIndex; i < toIndex; i++) {
            VideoData videoData = mediaItems.get(i);
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // Both MP4 extractor kinds are told to ignore edit lists, the same setting every
            // source in this class uses.
            extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
            extractorsFactory.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
            // DefaultDataSourceFactory reads a Uri without a scheme as a local file, so a plain
            // path works here.
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(videoData.getvideofile().getPath()));
            mediaSources.add(mediaSource);
        }

        concatenatingMediaSource.addMediaSources(fromIndex, mediaSources, actionOnCompletionHandler, actionOnCompletionRunnable);

    }

    public void addListener(Player.EventListener l) {
        m_player_eventlistener = l;
    }

    public void changeSeekMode(SeekParameters seekParameters) {
        if(simpleExoPlayer != null) {
            simpleExoPlayer.setSeekParameters(seekParameters);
        }
    }

    /**
     * Prepares only the chosen child, so the player's timeline holds a single item. Passing false
     * for both resetPosition and resetState keeps the current window index and playback position
     * instead of rewinding. The item's own speed and volume are then applied. For example, index 2
     * prepares child 2 and uses the speed of m_video_list.get(2).
     */
    public void changeTrackIndex(int index) {
        mCurrentIndex = index;
        Logger.v("[changeTrackIndex] index = " + index);

        MediaSource mediaSource = concatenatingMediaSource.getMediaSource(index);
        if(mediaSource != null) {
            simpleExoPlayer.prepare(mediaSource, false, false);
        }

        // Looked up by the same index as the source, which relies on m_video_list matching the
        // concatenation order.
        float speed = m_video_list.get(index).getspeed();
        float volume = m_video_list.get(index).getvolume();

        setSpeed(speed);
        setVolume(volume);
    }

    public void clear() {
        // Removes every child source; m_video_list and m_b_is_prepared are left as they are.
        concatenatingMediaSource.clear();
    }

    /**
     * The position in milliseconds is narrowed to int; after release the result is 0.
     */
    public int getCurrentPosition() {
        if (simpleExoPlayer != null) {
            return (int) simpleExoPlayer.getCurrentPosition();
        }
        return 0;
    }

    public int getDuration() {
        if (simpleExoPlayer != null) {
            return (int) simpleExoPlayer.getDuration();
        }
        return 0;
    }

    public SimpleExoPlayer getPlayer() {
        return simpleExoPlayer;
    }

    /**
     * Counts the children of the concatenated source, not only the prepared one. With 3 children,
     * index 1 gives 2 > 1 and returns true, while index 2 returns false.
     */
    public boolean hasNext(int currentIndex) {
        return concatenatingMediaSource.getSize()-1 > currentIndex;
    }

    public boolean isEnded() {
        return (simpleExoPlayer != null && simpleExoPlayer.getPlaybackState() == Player.STATE_ENDED);
    }

    /**
     * Only a READY state with playWhenReady set counts, so buffering or paused playback reports
     * false.
     */
    public boolean isPlaying() {
        return (simpleExoPlayer != null && simpleExoPlayer.getPlaybackState() == Player.STATE_READY && simpleExoPlayer.getPlayWhenReady());
    }

    public boolean isLoop() {
        return m_b_is_loop;
    }

    /**
     * Reorders only the concatenated source; m_video_list must be moved to match by the caller.
     */
    public void moveDataSource(int fromIndex, int toIndex) {
        concatenatingMediaSource.moveMediaSource(fromIndex, toIndex);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Errors are only logged, and any exception thrown while building the log text is caught
        // so the callback never throws back into the player.
        try {
            Logger.e("[onPlayerError] " + error.toString());
            switch (error.type) {
                case ExoPlaybackException.TYPE_SOURCE:
                    Logger.e("[onPlayerError][TYPE_SOURCE] " + error.getSourceException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_RENDERER:
                    Logger.e("[onPlayerError][TYPE_RENDERER] " + error.getRendererException().getMessage());
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    Logger.e("[onPlayerError][TYPE_UNEXPECTED] " + error.getUnexpectedException().getMessage());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Forwarded only when a listener has been set through addListener.
        if(m_player_eventlistener != null)
            m_player_eventlistener.onPlayerStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onRenderedFirstFrame() {
        Logger.v("[onRenderedFirstFrame]");
    }

    public void pause() {
        Logger.d("[PlayerWrapper][pause]");
        if (simpleExoPlayer != null) {
            // Keeps the prepared source and position, so start resumes from the same point.
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    public void release() {

        // The surface, surface view and listener are detached before stop and release. The field
        // is then nulled so later calls hit the null guards.
        if (simpleExoPlayer != null) {
            simpleExoPlayer.clearVideoSurface();

            if(m_surfaceview != null) {
                if(m_surfaceview instanceof SurfaceView) {
                    simpleExoPlayer.clearVideoSurfaceView((SurfaceView) m_surfaceview);
                }
            }

            simpleExoPlayer.removeListener(this);

            simpleExoPlayer.stop();
            simpleExoPlayer.release();
            simpleExoPlayer = null;

        }

        // Audio focus is abandoned even if the player was already released earlier.
        AudioManager am = (AudioManager) m_context.getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
    }

    /**
     * Like moveDataSource, this leaves m_video_list unchanged.
     */
    public void removeDataSource(int index) {
        concatenatingMediaSource.removeMediaSource(index);
    }

    public void removeListener(Player.EventListener l) {
        m_player_eventlistener = null;
    }

    public void seekTo(long positionMs) {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.seekTo(positionMs);
        }
    }

    /**
     * Plays a single path directly, without the concatenated source or m_video_list, and leaves
     * m_b_is_prepared untouched. It is prepared paused, so playback waits for start.
     */
    public void setDataSource(String path) {
        if (simpleExoPlayer != null) {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
            extractorsFactory.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(path));
            simpleExoPlayer.prepare(videoSource);
            simpleExoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Builds the concatenated source from the list and prepares its first item,
     * or appends the list to the existing source and to m_video_list once prepared.
     * @param videoDatas
     */
    public void setDataSource(ArrayList<VideoData> videoDatas) {
        // Once prepared, the old list is kept and the new items are added after it. For example,
        // [A, B] plus [C] gives [A, B, C]; otherwise the new list replaces the old one.
        ArrayList<VideoData> items = new ArrayList<>();
        if (m_b_is_prepared)
            items.addAll(m_video_list);
        items.addAll(videoDatas);
        m_video_list = items;

        // With no player, m_video_list is still updated, but no sources are built and the flag
        // stays false.
        if (simpleExoPlayer != null) {

            if(!m_b_is_prepared) {
                m_b_is_prepared = true;

                // A new concatenation is built here, so a call after stop discards the earlier
                // children.
                concatenatingMediaSource = new ConcatenatingMediaSource();
                for(VideoData videoData: videoDatas) {
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
                    extractorsFactory.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
                    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(videoData.getvideofile().getPath()));
                    concatenatingMediaSource.addMediaSource(videoSource);
                }

                // Only child 0 is prepared, so the list must not be empty. The other children stay
                // idle until changeTrackIndex selects them.
                simpleExoPlayer.setPlayWhenReady(false);
                simpleExoPlayer.prepare(concatenatingMediaSource.getMediaSource(0));

                // The first item's speed and volume are applied, matching what changeTrackIndex
                // does for other indexes.
                float speed = m_video_list.get(0).getspeed();
                float volume = m_video_list.get(0).getvolume();
                setSpeed(speed);
                setVolume(volume);
            } else {
                // Every item is appended at the end, as it was to m_video_list above.
                for(VideoData videoData: videoDatas) {
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                    extractorsFactory.setMp4ExtractorFlags(Mp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
                    extractorsFactory.setFragmentedMp4ExtractorFlags(FragmentedMp4Extractor.FLAG_WORKAROUND_IGNORE_EDIT_LISTS);
                    ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(videoData.getvideofile().getPath()));
                    concatenatingMediaSource.addMediaSource(videoSource);
                }
            }
        }
    }

    public void setLoop(boolean is_loop) {
        m_b_is_loop = is_loop;
    }

    /**
     * Takes one of the Player.REPEAT_MODE_* values. With only one child prepared, the repeat
     * covers that single item.
     */
    public void setRepeatMode(int repeatMode) {
        if(simpleExoPlayer != null) {
            simpleExoPlayer.setRepeatMode(repeatMode);
        }
    }

    /**
     * 1.0 is normal speed, 0.5 halves it and 2.0 doubles it.
     */
    public void setSpeed(float factor) {
        if(simpleExoPlayer != null) {
            PlaybackParameters params = new PlaybackParameters(factor);
            simpleExoPlayer.setPlaybackParameters(params);
        }
    }

    public void setSurface(Surface surface) {
        if (simpleExoPlayer != null) {
            simpleExoPlayer.setVideoSurface(surface);
        }
    }

    /**
     * Views that are not a SurfaceView are remembered but not attached to the player. Either way,
     * the stored view lets release clear it.
     */
    public void setSurfaceView(View surfaceView) {
        if (simpleExoPlayer != null && surfaceView != null) {
            if(surfaceView instanceof SurfaceView) {
                simpleExoPlayer.setVideoSurfaceView((SurfaceView) surfaceView);
            }
            m_surfaceview = surfaceView;
        }
    }

    /**
     * Player gain, where 0 is silent and 1 is full volume.
     */
    public void setVolume(float volume) {
        if(simpleExoPlayer != null) {
            simpleExoPlayer.setVolume(volume);
        }
    }

    public void start() {
        Logger.d("[PlayerWrapper][start]");

        if (simpleExoPlayer != null) {
            // Playback begins only once a source is prepared and ready; before that, the flag just
            // waits.
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Resetting the flag makes the next setDataSource(list) build a new concatenation instead of
     * appending to the old one.
     */
    public void stop() {
        if(simpleExoPlayer != null) {
            simpleExoPlayer.stop();
            m_b_is_prepared = false;
        }
    }
}
