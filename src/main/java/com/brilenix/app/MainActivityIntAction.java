package com.brilenix.app;

public final class MainActivityIntAction implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int value;

    /**
     * The value comes before kind, and both are ints, so swapping them compiles but runs the wrong
     * handler.
     */
    public MainActivityIntAction(MainActivity mainActivity, int i, int i2) {
        this.kind = i2;
        this.activity = mainActivity;
        this.value = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 handles a store result with the value, and any other kind retries the FCM token
        // with it.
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
