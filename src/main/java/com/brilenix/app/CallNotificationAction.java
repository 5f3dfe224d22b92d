/*
 * Runs one of two incoming-call button actions for an IncomingCallActivity, chosen by kind. Kind 0
 * broadcasts a reject intent to IncomingCallActionReceiver with the call extras. Any other kind
 * dismisses the call notification and starts the accept intent that BrilenixCallNotifications
 * builds. Both paths then finish the activity and return Unit, as a Kotlin Function0 callback
 * must.
 */
package com.brilenix.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CallNotificationAction implements Function0 {
    public final IncomingCallActivity activity;
    /**
     * 0 selects reject; every other value selects accept.
     */
    public final int kind;
    public final LinkedHashMap extras;

    public CallNotificationAction(IncomingCallActivity activity, LinkedHashMap extras, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.extras = extras;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                Intent action = new Intent(activity, IncomingCallActionReceiver.class).setAction("com.brilenix.app.ACTION_REJECT_CALL");
                // Each entry is copied as a string extra, so a key or value that is not a String
                // fails the cast before anything is sent.
                for (Map.Entry entry : (Set<Map.Entry>) extras.entrySet()) {
                    action.putExtra((String) entry.getKey(), (String) entry.getValue());
                }
                // Put after the copied extras, so it replaces any "action" key the map carried.
                action.putExtra("action", "reject");
                activity.sendBroadcast(action);
                activity.finish();
                return unit;
            default:
                // The notification is dismissed before the accept screen is launched.
                BrilenixCallNotifications.dismissCall(activity, activity.callId);
                Intent acceptIntent = BrilenixCallNotifications.buildActionIntent(activity, extras, "accept");
                activity.startActivity(acceptIntent);
                activity.finish();
                return unit;
        }
    }
}
