/*
 * Posts one of two MainActivity callbacks that take an int: kind 0 passes the stored value to
 * onStoreResult, and any other kind passes it to onFcmTokenRetry.
 */
package com.brilenix.app;

public final class MainActivityIntAction implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;

    public MainActivityIntAction(MainActivity activity, int value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.onStoreResult(this.activity, this.value);
                return;
            default:
                MainActivity.onFcmTokenRetry(this.activity, this.value);
                return;
        }
    }
}
