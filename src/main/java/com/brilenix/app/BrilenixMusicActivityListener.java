package com.brilenix.app;

import android.service.notification.NotificationListenerService;

/**
 * Declared only so the user can grant notification-listener access, which lets BrilenixMusic list
 * other apps' media sessions.
 */
public final class BrilenixMusicActivityListener extends NotificationListenerService {
}
