package com.brilenix.app;

import kotlin.Pair;

import android.media.session.MediaController;
import android.media.session.PlaybackState;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class BrilenixMusic$activityChanged$1 implements Runnable {

    public final BrilenixMusic music;

    public BrilenixMusic$activityChanged$1(BrilenixMusic musicapp) {
        super();
        this.music = musicapp;
    }
    @Override
    public final void run() {
        // Stops once suspended or once another instance has taken over listening, so a stale run
        // neither dispatches nor reposts itself.
        if (!this.music.suspended && BrilenixMusic.listening == this.music) {
            this.music.dispatchEvent("brilenix:music-activity-changed", new JSONObject());
            final ArrayList arrayList = this.music.callbackBindings;
            if (!arrayList.isEmpty()) {
                final Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    final PlaybackState playbackState = ((MediaController) ((Pair) iterator.next()).getFirst())
                        .getPlaybackState();
                    // 3 is PlaybackState.STATE_PLAYING. Positions drift without callbacks while a
                    // bound external player plays, so the page is refreshed every minute.
                    // Otherwise the chain ends here.
                    if (playbackState != null && playbackState.getState() == 3) {
                        this.music.handler.postDelayed((Runnable) this, 60000L);
                        break;
                    }
                }
            }
        }
    }
}
