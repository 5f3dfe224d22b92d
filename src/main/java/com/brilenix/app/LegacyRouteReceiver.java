/*
 * Receives broadcasts, ignores their content, and for each one asks the runtime to refresh the
 * audio route, which is queued on the main thread.
 */
package com.brilenix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class LegacyRouteReceiver extends BroadcastReceiver {
    public final BrilenixCallRuntime runtime;

    public LegacyRouteReceiver(BrilenixCallRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.runtime.refreshAudioRoute();
    }
}
