package com.brilenix.app;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kotlin.text.StringsKt;

/** Receives FCM messages and hands their data to BrilenixPushDispatcher. */
public final class BrilenixFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "BrilenixPush";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Messages without data are dropped without dispatch.
        if (data.isEmpty()) {
            return;
        }
        try {
            BrilenixPushDispatcher.dispatch(this, data, message.getSentTime());
        } catch (Exception error) {
            Log.w(TAG, "FCM notification failed: " + error.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (StringsKt.isBlank(token)) {
            return;
        }
        getSharedPreferences("brilenix_fcm", 0).edit().putString("fcm_token", token).apply();
    }
}
