/*
 * Runs one of several BrilenixCallRuntime actions chosen by an integer code, so one Runnable class
 * serves several posted tasks.
 */
package com.brilenix.app;

public final class CallRuntimeTask implements Runnable {
    public final BrilenixCallRuntime runtime;
    public final int action;

    public CallRuntimeTask(BrilenixCallRuntime runtime, int action) {
        this.action = action;
        this.runtime = runtime;
    }

    @Override
    public final void run() {
        int action = this.action;
        // Code 0 refreshes picture-in-picture parameters, and 1 refreshes the proximity lock and
        // posts brilenix:audio-routes. Code 2 requests BLUETOOTH_CONNECT, and any other code
        // refreshes only the proximity lock.
        switch (action) {
            case 0:
                runtime.updatePipParams();
                return;
            case 1:
                runtime.updateProximityLock();
                BrilenixCallRuntime.postEventByRuntime(runtime, "brilenix:audio-routes");
                return;
            case 2:
                runtime.permissionLauncher.launch("android.permission.BLUETOOTH_CONNECT");
                return;
            default:
                runtime.updateProximityLock();
                return;
        }
    }
}
