package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.media.AudioManager;
import android.os.PowerManager;

import java.lang.ref.WeakReference;

/**
 * Lazily supplies runtime services by kind: 0 is AudioManager, 1 is PowerManager, and any other
 * value is a communication-device listener.
 */
public final class RuntimeServiceSupplier implements Function0 {
    public final BrilenixCallRuntime runtime;
    public final int kind;

    public RuntimeServiceSupplier(BrilenixCallRuntime brilenixCallRuntime, int kind) {
        this.kind = kind;
        this.runtime = brilenixCallRuntime;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        BrilenixCallRuntime brilenixCallRuntime = this.runtime;
        switch (kind) {
            case 0:
                return (AudioManager) brilenixCallRuntime.activity.getSystemService(AudioManager.class);
            case 1:
                return (PowerManager) brilenixCallRuntime.activity.getSystemService(PowerManager.class);
            // Each call builds a new listener, so a caller that registers and later unregisters it
            // must keep the same instance.
            default:
                WeakReference weakReference = BrilenixCallRuntime.lastRuntime;
                return new CommunicationDeviceListener(brilenixCallRuntime);
        }
    }
}
