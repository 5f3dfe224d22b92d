package com.brilenix.app;

import androidx.core.content.ContextCompat;
import androidx.core.os.ExecutorCompat;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

/**
 * Starts or switches the call's audio session. Device listeners are registered only when no
 * session is active, so switching sessions never registers them twice.
 */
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
        // Cached locals refer to the same runtime objects, so writes through brilenixCallRuntime
        // remain visible to other users of the runtime.
        BrilenixCallRuntime brilenixCallRuntime = this.runtime;
        String activeSessionId = brilenixCallRuntime.activeSessionId;
        Context activity = brilenixCallRuntime.activity;
        Runnable runnable = brilenixCallRuntime.routeDefaultTask;
        Handler mainHandler = brilenixCallRuntime.mainHandler;
        if (activeSessionId == null) {
            brilenixCallRuntime.routeSelectedByUser = false;
            mainHandler.removeCallbacks(runnable);
            // The current mode must be saved before setMode, otherwise the saved value would
            // already be 3 (MODE_IN_COMMUNICATION).
            brilenixCallRuntime.callMode = brilenixCallRuntime.getAudioManager().getMode();
            brilenixCallRuntime.getAudioManager().setMode(3);
            brilenixCallRuntime.getAudioManager().registerAudioDeviceCallback(brilenixCallRuntime.deviceCallback, mainHandler);
            if (Build.VERSION.SDK_INT >= 31) {
                brilenixCallRuntime.getAudioManager().addOnCommunicationDeviceChangedListener(Build.VERSION.SDK_INT >= 28 ? ContextCompat.getMainExecutor(activity) : ExecutorCompat.create(new Handler(activity.getMainLooper())), (AudioManager.OnCommunicationDeviceChangedListener) brilenixCallRuntime.audioFocusLazy.getValue());
            } else {
                // Before API 31 route changes come from SCO state and wired-headset broadcasts
                // instead of a communication-device listener.
                IntentFilter intentFilter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                intentFilter.addAction("android.intent.action.HEADSET_PLUG");
                ContextCompat.registerReceiver(activity, brilenixCallRuntime.legacyRouteReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                brilenixCallRuntime.routeListenersRegistered = true;
            }
        }
        brilenixCallRuntime.activeSessionId = this.sessionId;
        brilenixCallRuntime.videoCall = this.videoCall;
        brilenixCallRuntime.muted = this.muted;
        brilenixCallRuntime.routingPending = this.routingPending;
        // For voice calls the default-route task is removed and reposted, so only one is ever
        // pending and it runs 700 ms after the latest start.
        if (!this.videoCall) {
            mainHandler.removeCallbacks(runnable);
            brilenixCallRuntime.routeRetryCount = 0;
            mainHandler.postDelayed(runnable, 700);
        }
        brilenixCallRuntime.updateProximityLock();
        brilenixCallRuntime.startCallService();
        brilenixCallRuntime.updatePipParams();
    }
}
