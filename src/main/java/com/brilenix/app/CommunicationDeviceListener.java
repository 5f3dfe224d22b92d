/*
 * Forwards each communication-device change from AudioManager to
 * BrilenixCallRuntime.refreshAudioRoute, ignoring which device was reported.
 */
package com.brilenix.app;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public final BrilenixCallRuntime runtime;

    public CommunicationDeviceListener(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
        this.runtime.refreshAudioRoute();
    }
}
