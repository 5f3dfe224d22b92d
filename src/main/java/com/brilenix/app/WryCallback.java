package com.brilenix.app;

import java.util.Map;

public final class WryCallback implements d.b_2 {
    public final int kind;
    public final WryActivity activity;

    public WryCallback(WryActivity wryActivity, int i) {
        this.kind = i;
        this.activity = wryActivity;
    }

    @Override // d.b_2
    public final void a(Object obj) {
        int i = this.kind;
        WryActivity wryActivity = this.activity;
        // Kind 0 expects a Map, and any other kind expects a d.a_2. A mismatched argument throws
        // ClassCastException.
        switch (i) {
            case 0:
                WryActivity.onCreate$lambda$2(wryActivity, (Map) obj);
                return;
            default:
                WryActivity.requestPermissions$lambda$3(wryActivity, (d.a_2) obj);
                return;
        }
    }
}
