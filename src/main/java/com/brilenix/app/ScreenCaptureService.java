/*
 * Runs a screen-capture session as a foreground service. A start intent with a session id and a
 * consent intent attaches to BrilenixScreenCapture.current, shows an ongoing notification with a
 * Stop action, then posts a CaptureStartTask on the capture's frameHandler. A "stop" intent, a
 * failed start, or destruction posts a DeferredCaptureTask for the session on that same handler,
 * so start and teardown run on the handler's thread in posting order. The capture and sessionId
 * fields carry the session between these calls.
 */
package com.brilenix.app;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;


import java.util.Locale;

public final class ScreenCaptureService extends Service {
    /**
     * Set only from BrilenixScreenCapture.current on a valid start, and cleared in onDestroy after
     * teardown is posted.
     */
    public BrilenixScreenCapture capture;
    public String sessionId;

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding yields no interface.
        return null;
    }

    @Override
    public final void onDestroy() {
        if (capture != null) {
            // Teardown is posted rather than run here, so it runs after any start task already
            // queued on the handler.
            capture.frameHandler.post(new DeferredCaptureTask(this.sessionId, capture));
        }
        this.capture = null;
        // 1 is STOP_FOREGROUND_REMOVE, so the notification is removed as well.
        stopForeground(1);
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // The notification's Stop action sends this intent; it needs no extras and reuses the
        // stored session id.
        if ("stop".equals(action)) {
            BrilenixScreenCapture current = this.capture;
            if (current != null) {
                current.frameHandler.post(new DeferredCaptureTask(this.sessionId, current));
            }
            stopSelf();
            // START_NOT_STICKY keeps the system from restarting the service with a null intent
            // after the process is killed.
            return START_NOT_STICKY;
        }
        String session = intent != null ? intent.getStringExtra("session") : null;
        Intent consent = intent != null ? (Intent) intent.getParcelableExtra("consent") : null;
        // All three are required; if any is missing, control falls through to the final stopSelf.
        if (session != null && consent != null && BrilenixScreenCapture.current != null) {
            this.capture = BrilenixScreenCapture.current;
            this.sessionId = session;
            try {
                // The escaped strings are used only when the default language is ru; every other
                // locale gets English text.
                boolean russian = "ru".equals(Locale.getDefault().getLanguage());
                String title = russian
                        ? "\u0414\u0435\u043c\u043e\u043d\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u044d\u043a\u0440\u0430\u043d\u0430"
                        : "Screen sharing";
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 26) {
                    // Channels exist only from API 26; on earlier versions NotificationCompat
                    // ignores the channel id passed to the builder.
                    notificationManager.createNotificationChannel(SystemApiCompat.createNotificationChannel(NotificationManager.IMPORTANCE_LOW, "screen-sharing", title));
                }
                // Request codes 741 and 742 keep the two PendingIntents apart; FLAG_IMMUTABLE is
                // required when targeting API 31 or later.
                PendingIntent stopIntent = PendingIntent.getService(this, 741,
                        new Intent(this, ScreenCaptureService.class).setAction("stop"),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                PendingIntent openIntent = PendingIntent.getActivity(this, 742,
                        new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "screen-sharing");
                builder.setSmallIcon(android.R.drawable.ic_menu_slideshow);
                builder.setContentTitle(title);
                builder.setContentText(russian
                        ? "\u042d\u043a\u0440\u0430\u043d \u043f\u0435\u0440\u0435\u0434\u0430\u0451\u0442\u0441\u044f \u0443\u0447\u0430\u0441\u0442\u043d\u0438\u043a\u0430\u043c \u0437\u0432\u043e\u043d\u043a\u0430"
                        : "Sharing your screen with call participants");
                builder.setOngoing(true);
                builder.setContentIntent(openIntent);
                builder.addAction(android.R.drawable.ic_media_pause,
                        russian ? "\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c" : "Stop", stopIntent);
                Notification notification = builder.build();
                // Android 10+ goes through a separate foreground start path
                if (sdk >= 29) {
                    startForeground(741, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
                } else {
                    startForeground(741, notification);
                }
                BrilenixScreenCapture started = this.capture;
                if (started != null) {
                    // Defaults to -1 when the extra is absent; it is handed to the start task
                    // together with the consent intent.
                    int resultCode = intent != null ? intent.getIntExtra("resultCode", -1) : -1;
                    started.frameHandler.post(new CaptureStartTask(started, session, this, resultCode, consent));
                    return START_NOT_STICKY;
                }
                return START_NOT_STICKY;
            } catch (Exception e) {
                // A failure while building the notification or entering the foreground posts
                // teardown for the session and stops the service, so the capture is not left half
                // started.
                BrilenixScreenCapture failed = this.capture;
                if (failed != null) {
                    failed.frameHandler.post(new DeferredCaptureTask(this.sessionId, failed));
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // Reached when a start intent lacks a session or consent, or no shared capture exists;
        // capture state is left untouched.
        stopSelf();
        return START_NOT_STICKY;
    }
}
