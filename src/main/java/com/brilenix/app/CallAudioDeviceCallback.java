/*
 * Listens for audio devices being added or removed and answers both alike by asking the runtime to
 * refresh its audio route, which is queued on the main thread.
 */
package com.brilenix.app;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class CallAudioDeviceCallback extends AudioDeviceCallback {
    public final BrilenixCallRuntime runtime;

    public CallAudioDeviceCallback(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        runtime.refreshAudioRoute();
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        runtime.refreshAudioRoute();
    }
}
