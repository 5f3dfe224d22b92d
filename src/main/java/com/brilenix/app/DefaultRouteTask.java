/*
 * Runs on the runtime's main handler and, for a voice call with no headset listed, moves audio to
 * the built-in earpiece. A run acts only when the audio is on some other device, and then calls
 * refreshAudioRoute. It reschedules itself every 700 ms until routeRetryCount reaches 3.
 * selectAudioRoute stops the series by setting routeSelectedByUser and removing pending runs.
 */
package com.brilenix.app;

import android.media.AudioDeviceInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

// For calls without video and without a headset, routes audio to the earpiece; retried a few times.
public final class DefaultRouteTask implements Runnable {
    public final BrilenixCallRuntime runtime;

    public DefaultRouteTask(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void run() {
        // These early returns skip the counter and do not reschedule, so a user choice, a video
        // call or an ended session stops the retries.
        if (runtime.activeSessionId == null || runtime.videoCall || runtime.routeSelectedByUser) return;
        boolean headsetConnected = false;
        try {
            List availableDevices = runtime.getAvailableDevices();
            for (Object device : availableDevices) {
                if (!BrilenixCallRuntime.headsetDeviceTypes.contains(((AudioDeviceInfo) device).getType())) continue;
                headsetConnected = true;
                break;
            }
            if (!headsetConnected) {
                AudioDeviceInfo earpiece = null;
                for (Object device : availableDevices) {
                    if (((AudioDeviceInfo) device).getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        earpiece = (AudioDeviceInfo) device;
                        break;
                    }
                }
                if (earpiece != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AudioDeviceInfo current = runtime.getAudioManager().getCommunicationDevice();
                        // Skipped when the earpiece is already the current device; the refresh
                        // runs only if setCommunicationDevice succeeded.
                        if ((current == null || current.getId() != earpiece.getId()) && runtime.getAudioManager().setCommunicationDevice(earpiece)) {
                            Log.i("BrilenixCall", "call without video: default audio route is the earpiece");
                            runtime.refreshAudioRoute();
                        }
                    } else if (runtime.getAudioManager().isSpeakerphoneOn() || runtime.getAudioManager().isBluetoothScoOn()) {
                        runtime.getAudioManager().stopBluetoothSco();
                        runtime.getAudioManager().setBluetoothScoOn(false);
                        runtime.getAudioManager().setSpeakerphoneOn(false);
                        Log.i("BrilenixCall", "call without video: default audio route is the earpiece");
                        runtime.refreshAudioRoute();
                    }
                }
            }
        } catch (Exception e) {
        }
        // Counts even after an error. Starting from 0, the first two runs bring it to 1 and 2 and
        // reschedule; the third makes it 3 and stops.
        runtime.routeRetryCount++;
        if (runtime.routeRetryCount < 3) {
            runtime.mainHandler.postDelayed(this, 700L);
        }
    }
}
