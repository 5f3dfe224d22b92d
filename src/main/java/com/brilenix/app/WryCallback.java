/*
 * Forwards activity result callbacks to static WryActivity handlers, with a kind fixed at
 * construction, so one callback class serves both the permission request and the activity launch.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class WryCallback implements ActivityResultCallback {
    public final int kind;
    public final WryActivity activity;

    public WryCallback(WryActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Kind 0 expects a Map, and any other kind expects an ActivityResult. A mismatched argument throws
        // ClassCastException.
        switch (kind) {
            case 0:
                WryActivity.onPermissionsResult(activity, (Map) result);
                return;
            default:
                WryActivity.onLaunchResult(activity, (ActivityResult) result);
                return;
        }
    }
}
