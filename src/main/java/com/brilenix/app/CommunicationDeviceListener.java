package com.brilenix.app;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.lang.ref.WeakReference;

public final class CommunicationDeviceListener implements AudioManager.OnCommunicationDeviceChangedListener {
    public final BrilenixCallRuntime runtime;

    public CommunicationDeviceListener(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void onCommunicationDeviceChanged(AudioDeviceInfo audioDeviceInfo) {
        // The reported device is ignored; the runtime re-reads the current route itself.
        WeakReference weakReference = BrilenixCallRuntime.lastRuntime;
        this.runtime.refreshAudioRoute();
    }
}
