/*
 * Applies a call's audio settings to a shared BrilenixCallRuntime when run. On the first run with
 * no active session, it saves the audio mode, switches the mode, and registers route listeners.
 * From API 31 it uses a communication-device listener; below that it uses a receiver for SCO and
 * headset broadcasts. Every run then copies the session id and flags into the runtime and
 * reschedules the default-route task for audio-only calls. Last, it refreshes the proximity lock,
 * the call service and the picture-in-picture parameters, in that order.
 */
package com.brilenix.app;

import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

public final class CallAudioStartTask implements Runnable {
    public final BrilenixCallRuntime runtime;
    public final String sessionId;
    public final boolean videoCall;
    public final boolean muted;
    public final boolean routingPending;

    public CallAudioStartTask(BrilenixCallRuntime runtime, String sessionId, boolean videoCall, boolean muted, boolean routingPending) {
        this.runtime = runtime;
        this.sessionId = sessionId;
        this.videoCall = videoCall;
        this.muted = muted;
        this.routingPending = routingPending;
    }

    @Override
    public final void run() {
        // Cached locals refer to the same runtime objects, so writes through runtime
        // remain visible to other users of the runtime.
        String activeSessionId = runtime.activeSessionId;
        Context activity = runtime.activity;
        Runnable runnable = runtime.routeDefaultTask;
        Handler mainHandler = runtime.mainHandler;
        // A null activeSessionId marks a call start, so listeners and the mode switch are applied
        // only while no session is active; a later run for another session skips them.
        if (activeSessionId == null) {
            runtime.routeSelectedByUser = false;
            mainHandler.removeCallbacks(runnable);
            // The mode in force before the call is stored in callMode before setMode changes it.
            runtime.callMode = runtime.getAudioManager().getMode();
            runtime.getAudioManager().setMode(3);
            runtime.getAudioManager().registerAudioDeviceCallback(runtime.deviceCallback, mainHandler);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runtime.getAudioManager().addOnCommunicationDeviceChangedListener(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ContextCompat.getMainExecutor(activity) : ExecutorCompat.create(new Handler(activity.getMainLooper())), (AudioManager.OnCommunicationDeviceChangedListener) runtime.deviceListenerLazy.getValue());
            } else {
                IntentFilter intentFilter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                intentFilter.addAction("android.intent.action.HEADSET_PLUG");
                ContextCompat.registerReceiver(activity, runtime.legacyRouteReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                // Only the receiver path sets this flag; the API 31 listener path leaves it as it
                // was.
                runtime.routeListenersRegistered = true;
            }
        }
        // The session fields are written after the null check above, so that check always sees the
        // state from before this run.
        runtime.activeSessionId = this.sessionId;
        runtime.videoCall = this.videoCall;
        runtime.muted = this.muted;
        runtime.routingPending = this.routingPending;
        // For audio-only calls, the default-route task restarts with a zero retry count 700 ms
        // from now. Removing any pending copy first keeps just one scheduled.
        if (!this.videoCall) {
            mainHandler.removeCallbacks(runnable);
            runtime.routeRetryCount = 0;
            mainHandler.postDelayed(runnable, 700);
        }
        runtime.updateProximityLock();
        runtime.startCallService();
        runtime.updatePipParams();
    }
}
