package com.brilenix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import kotlin.text.StringsKt;
import org.json.JSONObject;

/** Declines a call from its notification or screen: the ringing stops and the server is told. */
public final class IncomingCallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.brilenix.app.ACTION_REJECT_CALL".equals(intent.getAction())) {
            return;
        }
        String callId = intent.getStringExtra("callId");
        if (callId == null || StringsKt.isBlank(callId)) {
            return;
        }
        BrilenixCallNotifications.dismissCall(context, callId);
        SharedPreferences prefs = context.getSharedPreferences("brilenix_fcm", 0);
        String baseUrl = StringsKt.trimEnd(prefs.getString("api_base_url", ""), '/');
        String authToken = prefs.getString("auth_token", "");
        if (StringsKt.isBlank(baseUrl) || authToken == null || StringsKt.isBlank(authToken)) {
            storePayload(context, intent.getExtras());
            return;
        }
        CallRejectTask task = new CallRejectTask(baseUrl, callId, this, context.getApplicationContext(), intent, goAsync(), authToken);
        new Thread(task::invoke, "brilenix-call-reject").start();
    }

    /**
     * Keeps the extras' strings as the pending click payload, which the page reads once, so it
     * learns of a call or notification it could not be told about directly.
     */
    public static void storePayload(Context context, Bundle extras) {
        if (extras == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value != null) payload.put(key, value.toString());
            }
        } catch (Exception e) {
            return;
        }
        context.getSharedPreferences("brilenix_fcm", 0).edit()
                .putString("pending_click_payload", payload.toString())
                .commit();
    }
}
