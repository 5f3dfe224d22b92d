package com.brilenix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public final class BrilenixCallRuntime$legacyRouteReceiver$1 extends BroadcastReceiver {
    public final BrilenixCallRuntime runtime;

    public BrilenixCallRuntime$legacyRouteReceiver$1(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // The intent contents are ignored; any broadcast this receiver is registered for starts a
        // full route refresh.
        WeakReference activeInstance = BrilenixCallRuntime.lastRuntime;
        this.runtime.refreshAudioRoute();
    }
}
