/*
 * Runs after an avatar image has loaded and puts it on a message notification that is still
 * showing. It acts only if several things still hold: the notification slot carries the same tag,
 * and the stored auth token and API base still match the values captured when the load began.
 * Checking these under the shared notification lock keeps a late image from landing on a
 * notification that now belongs to another conversation or account.
 */
package com.brilenix.app;

import androidx.core.app.NotificationCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;

import java.util.Objects;

public final class AvatarNotificationUpdate implements Function1 {
    /**
     * Notification id, tag, token and API base are captured at request time. They are compared
     * against the current state once the image arrives.
     */
    public final int notificationId;
    public final String tag;
    public final SharedPreferences prefs;
    public final String authToken;
    public final String apiBase;

    public final NotificationManager notificationManager;
    /**
     * Builder for the notification being updated; it is rebuilt with the avatar and re-posted
     * under the same id.
     */
    public final NotificationCompat.Builder notificationBuilder;

    public AvatarNotificationUpdate(
        int notificationId, String tag, SharedPreferences prefs, String authToken, String apiBase,
        NotificationManager notificationManager, NotificationCompat.Builder notificationBuilder
    ) {
        this.notificationId = notificationId;
        this.tag = tag;
        this.prefs = prefs;
        this.authToken = authToken;
        this.apiBase = apiBase;
        this.notificationManager = notificationManager;
        this.notificationBuilder = notificationBuilder;
    }

    @Override
    public final Object invoke(Object result) {
        int notificationId = this.notificationId;
        String tag = this.tag;
        SharedPreferences prefs = this.prefs;
        String authToken = this.authToken;
        String apiBase = this.apiBase;
        NotificationManager manager = this.notificationManager;
        NotificationCompat.Builder builder = this.notificationBuilder;

        // The result is the loaded bitmap, or null when loading failed; null leaves the
        // notification untouched.
        Bitmap bitmap = (Bitmap) result;

        // Блокировка для потокобезопасности

        synchronized (BrilenixMessageNotifications.lock) {
            if (bitmap != null) {
                // "Ключ по id уведомления"
                Object storedTag = BrilenixMessageNotifications.activeNotifications.get(notificationId);
                // If this id has since been reused for a different tag, or has been removed from
                // the map, the stale image is dropped.
                if (Objects.equals(storedTag, tag)) {
                    String storedToken = prefs.getString("auth_token", "");

                    // A changed or cleared token means the account changed, so the avatar is
                    // ignored.
                    if (Objects.equals(storedToken, authToken)) {
                        // The stored base is normalised the same way before comparing: all
                        // trailing slashes are removed, so a value ending in "//" matches one with
                        // none.
                        String storedApiBase = prefs.getString("api_base_url", "");

                        // Удаляем символ '/' в конце api
                        String trimmedApiBase = StringsKt.trimEnd(storedApiBase == null ? "" : storedApiBase, new char[]{'/'});

                        if (Objects.equals(trimmedApiBase, apiBase)) {
                            try {
                                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();

                                // The notification is re-posted only if it is still on screen,
                                // which avoids bringing back one the user already dismissed.
                                for (StatusBarNotification statusBarNotification : activeNotifications) {

                                    if (statusBarNotification.getId() == notificationId) {
                                        // Возвращаем картинку в форме круга

                                        Bitmap circular = BrilenixAvatar.makeCircular(bitmap);

                                        builder.setLargeIcon(circular);

                                        // Re-posting under the same id would otherwise sound or
                                        // vibrate again just because the icon changed.
                                        builder.setOnlyAlertOnce(true);

                                        Notification notification = builder.build();
                                        manager.notify(notificationId, notification);

                                        break;
                                    }
                                }
                            }catch (Exception exception) {
                            }
                            
                        }
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
