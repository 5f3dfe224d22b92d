/*
 * Fetches a Huawei Push Kit token and saves it in shared preferences. requestToken moves the work
 * to one background thread. There, the app id is read from the agconnect-services.json asset, or
 * from the AGConnect configuration if that fails, and the token is then requested for the "HCM"
 * scope and stored. Every failure is logged as a warning and leaves any saved token unchanged.
 * BrilenixHmsMessageService also calls store when a new token arrives.
 */
package com.brilenix.app.hms;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import kotlin.io.TextStreamsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/** Requests and stores a Huawei Push Kit token for the app's agconnect-services.json project. */
public final class BrilenixHmsPush {
    private static final String TAG = "BrilenixHmsPush";
    private static final String SCOPE = "HCM";

    /**
     * The single instance, reached through INSTANCE, is shared by the message service and by
     * callers of requestToken.
     */
    public static final BrilenixHmsPush INSTANCE = new BrilenixHmsPush();
    private BrilenixHmsPush() {}

    /**
     * One thread runs requests in arrival order, so two token requests never run at once, and the
     * blocking token call stays off the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final void requestToken(Context context) {
        // The application context is captured so the queued task does not keep an Activity alive.
        Context appContext = context.getApplicationContext();
        executor.execute(() -> start(appContext));
    }

    public final void store(Context context, String token) {
        // The token goes into the "brilenix_fcm" file under "hms_token", and only a notice is
        // logged, never the token.
        context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
                .edit()
                .putString("hms_token", token)
                .apply();
        Log.d(TAG, "Huawei push token stored");
    }

    public static void start(Context context) {
        fetchToken(context);
    }

    /**
     * Returns the app id, or an empty string, and never null.
     */
    private final String appId(Context context) {
        String value = null;
        try {
            InputStream stream =
                    context.getAssets().open("agconnect-services.json");
            String text;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192)) {
                text = TextStreamsKt.readText(reader);
            }
            JSONObject client = new JSONObject(text).optJSONObject("client");
            // optString yields an empty string for a missing "app_id", so null here means the
            // "client" object itself was missing. Example: {"client":{"app_id":"123"}} gives
            // "123".
            value = client != null ? client.optString("app_id") : null;
        } catch (Throwable ignored) {}
        if (value == null) value = "";
        // Any failure reading the asset, including a missing file, leads to the configuration
        // lookup below.
        if (!StringsKt.isBlank(value)) return value;
        String runtime = "";
        try {
            // reading a static field loads the AGConnect class before the reflective calls
            int loaded = AGConnectServicesConfig.i;
            // The reflective lookup asks the AGConnect configuration for the "client/app_id" path.
            // If that fails or returns something other than a string, the empty string is
            // returned.
            Object instance =
                    AGConnectServicesConfig.class.getMethod("fromContext", Context.class).invoke(null, context);
            Object result = AGConnectServicesConfig.class.getMethod("getString", String.class).invoke(instance, "client/app_id");
            String configValue = result instanceof String ? (String) result : null;
            if (configValue != null) runtime = configValue;
        } catch (Throwable ignored) {}
        return runtime;
    }

    private static final void fetchToken(Context appContext) {
        try {
            String appId = BrilenixHmsPush.INSTANCE.appId(appContext);
            // A blank app id means no project is configured, so no token is requested.
            if (StringsKt.isBlank(appId)) {
                Log.w(TAG, "Huawei push disabled: app_id not found in agconnect-services.json");
                return;
            }
            // getToken blocks, which is why this runs on the executor thread.
            String token = HmsInstanceId.getInstance(appContext).getToken(appId, SCOPE);
            // An empty token is not stored, so any previously saved one stays in place.
            if (token == null || StringsKt.isBlank(token)) {
                Log.w(TAG, "Huawei push token is empty for app " + appId);
                return;
            }
            BrilenixHmsPush.INSTANCE.store(appContext, token);
        } catch (Throwable error) {
            Log.w(TAG, "Huawei push token request failed: " + error.getMessage());
        }
    }
}
