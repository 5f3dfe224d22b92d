package com.brilenix.app;

public final class CallRuntimeTask implements Runnable {
    public final BrilenixCallRuntime runtime;
    public final int action;

    public CallRuntimeTask(BrilenixCallRuntime brilenixCallRuntime, int action) {
        this.action = action;
        this.runtime = brilenixCallRuntime;
    }

    @Override
    public final void run() {
        int action = this.action;
        BrilenixCallRuntime brilenixCallRuntime = this.runtime;
        // Action codes: 0 refreshes picture-in-picture params, 1 refreshes the proximity lock and
        // announces a route change, 2 requests Bluetooth connect permission. Any other value only
        // refreshes the proximity lock.
        switch (action) {
            case 0:
                brilenixCallRuntime.updatePipParams();
                return;
            case 1:
                brilenixCallRuntime.updateProximityLock();
                BrilenixCallRuntime.postEventByRuntime(brilenixCallRuntime, "brilenix:audio-routes");
                return;
            case 2:
                brilenixCallRuntime.permissionLauncher.launch("android.permission.BLUETOOTH_CONNECT");
                return;
            default:
                brilenixCallRuntime.updateProximityLock();
                return;
        }
    }
}
