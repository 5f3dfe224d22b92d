/*
 * Lazy supplier over a MainActivity that calls a MainActivity helper again on every invoke. Kind 0
 * returns createAndroidStore's result, kind 1 returns the window insets JSON, and any other kind
 * returns the current WebView.
 */
package com.brilenix.app;

import kotlin.jvm.functions.Function0;

public final class ActivityValueSupplier implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public ActivityValueSupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainActivity.createAndroidStore(this.activity);
            case 1:
                return MainActivity.getWindowInsetsJson(this.activity);
            default:
                return MainActivity.getCurrentWebView(this.activity);
        }
    }
}
