/*
 * Supplies the call runtime's dependencies by kind: AudioManager for 0, PowerManager for 1, and a
 * new CommunicationDeviceListener for any other kind. Each invoke does a fresh lookup or
 * allocation, so any caching is left to the caller.
 */
package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.media.AudioManager;
import android.os.PowerManager;

public final class RuntimeServiceSupplier implements Function0 {
    public final BrilenixCallRuntime runtime;
    public final int kind;

    public RuntimeServiceSupplier(BrilenixCallRuntime runtime, int kind) {
        this.kind = kind;
        this.runtime = runtime;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return runtime.activity.getSystemService(AudioManager.class);
            case 1:
                return runtime.activity.getSystemService(PowerManager.class);
            default:
                return new CommunicationDeviceListener(runtime);
        }
    }
}
