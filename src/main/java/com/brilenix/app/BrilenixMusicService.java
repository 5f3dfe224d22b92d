package com.brilenix.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the page's playback in the foreground with the media notification, and turns the
 * notification's buttons into brilenix:music-action events.
 */
public final class BrilenixMusicService extends Service {
    private static final int NOTIFICATION_ID = 45326;
    private static final String ACTION_PREFIX = "com.brilenix.app.MUSIC_";

    private BrilenixMusic music;

    @Override
    public void onCreate() {
        super.onCreate();
        music = BrilenixMusic.active;
        if (music == null) {
            stopSelf();
            return;
        }
        music.service = this;
        music.serviceStarting = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, music.buildNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, music.buildNotification(this));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (music != null && action != null && action.startsWith(ACTION_PREFIX)) {
            music.dispatchMediaAction(intent.getStringExtra("musicAction"), null);
        }
        return START_NOT_STICKY;
    }

    /** Redraws the notification with the current state. */
    public final void refreshNotification() {
        if (music != null) {
            getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, music.buildNotification(this));
        }
    }

    @Override
    public void onDestroy() {
        if (music != null && music.service == this) music.service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
