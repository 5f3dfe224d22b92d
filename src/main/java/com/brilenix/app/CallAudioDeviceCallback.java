package com.brilenix.app;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import java.lang.ref.WeakReference;

public final class BrilenixCallRuntime$deviceCallback$1 extends AudioDeviceCallback {
    public final BrilenixCallRuntime runtime;

    public BrilenixCallRuntime$deviceCallback$1(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        // Device changes may arrive off the main thread; refreshAudioRoute posts its work to the
        // main looper.
        WeakReference activeInstance = BrilenixCallRuntime.lastRuntime;
        runtime.refreshAudioRoute();
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        WeakReference activeInstance = BrilenixCallRuntime.lastRuntime;
        runtime.refreshAudioRoute();
    }
}
