package com.brilenix.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class WryCallback implements ActivityResultCallback {
    public final int kind;
    public final WryActivity activity;

    public WryCallback(WryActivity wryActivity, int i) {
        this.kind = i;
        this.activity = wryActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int i = this.kind;
        WryActivity wryActivity = this.activity;
        // Kind 0 expects a Map, and any other kind expects an ActivityResult. A mismatched argument throws
        // ClassCastException.
        switch (i) {
            case 0:
                WryActivity.onPermissionsResult(wryActivity, (Map) obj);
                return;
            default:
                WryActivity.onLaunchResult(wryActivity, (ActivityResult) obj);
                return;
        }
    }
}
