/*
 * Receives Huawei Push Kit data messages and new tokens. Message data is taken from the map form,
 * or parsed from the raw JSON string when the map is empty. A non-empty result is passed with the
 * send time to BrilenixPushDispatcher, and new non-blank tokens go to BrilenixHmsPush.store.
 * Failures are logged with their message and never rethrown.
 */
package com.brilenix.app.hms;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;
import com.brilenix.app.BrilenixPushDispatcher;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Receives Huawei Push Kit messages and hands their data to BrilenixPushDispatcher. */
public final class BrilenixHmsMessageService extends HmsMessageService {
    @Deprecated
    public static final String TAG = "BrilenixHmsPush";

    /**
     * Returns null for null, blank or malformed input. Otherwise each top-level key maps to its
     * value as a string, with nested objects turned into their JSON text, in the order the keys
     * are iterated.
     */
    private Map<String, String> parseData(String raw) {
        if (raw == null || StringsKt.isBlank(raw)) return null;
        try {
            JSONObject value = new JSONObject(raw);
            Map<String, String> out = new LinkedHashMap<>();
            Iterator<String> keys = value.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, value.optString(key, ""));
            }
            return out;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = null;
        try {
            data = message.getDataOfMap();
            if (data == null || data.isEmpty()) data = parseData(message.getData());
        } catch (Throwable error) {
            Log.w(TAG, "HMS message parse failed: " + error.getMessage());
            data = null;
        }
        // A message that yields no data is dropped without dispatching.
        if (data == null || data.isEmpty()) return;
        try {
            BrilenixPushDispatcher.dispatch(this, data, message.getSentTime());
        } catch (Throwable error) {
            Log.w(TAG, "HMS notification failed: " + error.getMessage());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Blank tokens are not stored, so a saved token is never overwritten by an empty one.
        if (StringsKt.isBlank(token)) return;
        BrilenixHmsPush.INSTANCE.store(this, token);
    }
}
