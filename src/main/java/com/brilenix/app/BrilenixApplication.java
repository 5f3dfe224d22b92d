/*
 * On process start, resets the stored app_visible flag to false, then calls
 * BrilenixPlatform.releaseIfIdle, creates notification channels and requests push tokens, in that
 * order.
 */
package com.brilenix.app;

import android.app.Application;

public final class BrilenixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("brilenix_fcm", 0).edit().putBoolean("app_visible", false).apply();
        BrilenixPlatform.releaseIfIdle(this);
        BrilenixPlatform.createNotificationChannels(this);
        BrilenixPushRouting.requestPushTokens(this);
    }
}
