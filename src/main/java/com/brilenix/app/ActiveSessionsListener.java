/*
 * Reacts to changes in the set of active media sessions by handing the current controllers to the
 * music component and then asking it to schedule an activity poll.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;

import android.media.session.MediaSessionManager;

import java.util.List;

public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final BrilenixMusic music;

    public ActiveSessionsListener(BrilenixMusic music) {
        this.music = music;
    }

    @Override
    public final void onActiveSessionsChanged(List controllers) {
        List sessions;

        // A null list is replaced with an empty one, so the binding step always receives a list.
        if (controllers == null) {
            sessions = CollectionsKt.emptyList();
        } else {
            sessions = controllers;
        }

        music.bindActivityControllers(sessions);
        music.scheduleActivityPoll();
    }
}
