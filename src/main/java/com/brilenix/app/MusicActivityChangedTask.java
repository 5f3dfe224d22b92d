package com.brilenix.app;

import kotlin.Pair;

import android.media.session.MediaController;
import android.media.session.PlaybackState;

import org.json.JSONObject;

public final class MusicActivityChangedTask implements Runnable {

    public final BrilenixMusic music;

    public MusicActivityChangedTask(BrilenixMusic music) {
        this.music = music;
    }

    @Override
    public final void run() {
        // Stops once suspended or once another instance has taken over listening, so a stale run
        // neither dispatches nor reposts itself.
        if (!this.music.suspended && BrilenixMusic.listening == this.music) {
            this.music.dispatchEvent("brilenix:music-activity-changed", new JSONObject());
            for (Pair binding : this.music.callbackBindings) {
                PlaybackState playbackState = ((MediaController) binding.getFirst()).getPlaybackState();
                // Positions drift without callbacks while a bound external player plays, so the
                // page is refreshed every minute. Otherwise the chain ends here.
                if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                    this.music.handler.postDelayed(this, 60000L);
                    break;
                }
            }
        }
    }
}
