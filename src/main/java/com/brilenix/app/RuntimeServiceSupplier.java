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

    public RuntimeServiceSupplier(BrilenixCallRuntime runtime, int kind) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                return (AudioManager) runtime.activity.getSystemService(AudioManager.class);
            case 1:
                return (PowerManager) runtime.activity.getSystemService(PowerManager.class);
            // Each call builds a new listener, so a caller that registers and later unregisters it
            // must keep the same instance.
            default:
                WeakReference weakReference = BrilenixCallRuntime.lastRuntime;
                return new CommunicationDeviceListener(runtime);
        }
    }
}
