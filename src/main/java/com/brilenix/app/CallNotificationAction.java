package com.brilenix.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Kind 0 rejects the call through a broadcast. Any other kind dismisses the call notification and
 * opens the accept intent.
 */
public final class CallNotificationAction implements Function0 {
    public final IncomingCallActivity activity;
    public final int kind;
    public final LinkedHashMap extras;

    public CallNotificationAction(IncomingCallActivity incomingCallActivity, LinkedHashMap extras, int kind) {
        this.kind = kind;
        this.activity = incomingCallActivity;
        this.extras = extras;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        int i = this.kind;
        LinkedHashMap callExtras = this.extras;
        IncomingCallActivity incomingCallActivity = this.activity;
        switch (i) {
            case 0:
                int defaultFlags = IncomingCallActivity.DEFAULT_FLAGS;
                Intent action = new Intent(incomingCallActivity, IncomingCallActionReceiver.class).setAction("com.brilenix.app.ACTION_REJECT_CALL");
                // Every extra is copied as a string first. The "action" extra is put last, so
                // "reject" overrides any extra with the same key.
                for (Map.Entry entry : (Set<Map.Entry>) callExtras.entrySet()) {
                    action.putExtra((String) entry.getKey(), (String) entry.getValue());
                }
                action.putExtra("action", "reject");
                incomingCallActivity.sendBroadcast(action);
                incomingCallActivity.finish();
                return unit;
            default:
                // The notification for callId is dismissed before the accept screen starts. The
                // activity finishes in both branches.
                BrilenixCallNotifications.dismissCall(incomingCallActivity, incomingCallActivity.callId);
                Intent acceptIntent = BrilenixCallNotifications.buildActionIntent(incomingCallActivity, callExtras, "accept");
                incomingCallActivity.startActivity(acceptIntent);
                incomingCallActivity.finish();
                return unit;
        }
    }
}
