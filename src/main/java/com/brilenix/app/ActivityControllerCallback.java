/*
 * Forwards session teardown, metadata and playback-state changes from one external media
 * controller into BrilenixMusic's activity poll.
 */
package com.brilenix.app;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

public final class ActivityControllerCallback extends MediaController.Callback {

    public final BrilenixMusic music;

    public ActivityControllerCallback(BrilenixMusic music) {
        this.music = music;
    }

    @Override
    public final void onSessionDestroyed() {
        // Each call cancels any pending poll and restarts its 350 ms delay, so a burst of
        // callbacks collapses into one page event.
        this.music.scheduleActivityPoll();
    }

    @Override
    public final void onMetadataChanged(MediaMetadata mediaMetadata) {
        this.music.scheduleActivityPoll();
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        this.music.scheduleActivityPoll();
    }
}
