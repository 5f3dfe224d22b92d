/*
 * Maps each MediaSession transport callback to an action name and hands it to dispatchMediaAction,
 * which dispatches it in the WebView as a JavaScript CustomEvent.
 */
package com.brilenix.app;

import android.media.session.MediaSession;

/**
 * Transport controls from the system are only forwarded to the page as brilenix:music-action events.
 * Playback itself is left to the page.
 */
public final class MusicSessionCallback extends MediaSession.Callback {

    public final BrilenixMusic music;

    public MusicSessionCallback(BrilenixMusic music) {
        this.music = music;
    }

    @Override
    public final void onPlay() {
        this.music.dispatchMediaAction("play", null);
    }

    @Override
    public final void onPause() {
        this.music.dispatchMediaAction("pause", null);
    }

    @Override
    public final void onSkipToNext() {
        this.music.dispatchMediaAction("next", null);
    }

    @Override
    public final void onSkipToPrevious() {
        this.music.dispatchMediaAction("previous", null);
    }

    /**
     * applyState advertises fast forward, rewind and seeking only when the page reports a positive
     * duration.
     */
    @Override
    public final void onFastForward() {
        this.music.dispatchMediaAction("seekforward", null);
    }

    @Override
    public final void onRewind() {
        this.music.dispatchMediaAction("seekbackward", null);
    }

    @Override
    public final void onStop() {
        this.music.dispatchMediaAction("stop", null);
    }

    @Override
    public final void onSeekTo(long position) {
        // The session gives milliseconds, and dividing by 1000.0 yields fractional seconds for the
        // page, so 90500 becomes 90.5.
        this.music.dispatchMediaAction("seekto", position / 1000.0);
    }
}
