/*
 * Passes audio focus changes on to the web side as events. This happens only while at least one
 * focus owner is registered with the music component.
 */
package com.brilenix.app;

import android.media.AudioManager;

import org.json.JSONObject;

public final class RecordingFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final BrilenixMusic music;

    public RecordingFocusListener(BrilenixMusic music) {
        this.music = music;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        try {

            // With no owners, focus changes are dropped and no event is dispatched.
            if (!music.focusOwners.isEmpty()) {

                JSONObject event = new JSONObject();
                // The event carries the raw `AudioManager` focus change code, unchanged.
                event.put("change", focusChange);

                music.dispatchEvent("brilenix:recording-focus-change", event);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows a checked exception without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
