/*
 * Runs a foreground service that keeps an active call going with a partial wake lock and an
 * ongoing call notification. onCreate takes the wake lock and starts renewTask on the main-looper
 * handler; onDestroy cancels the handler, releases the lock and drops the notification.
 * onStartCommand handles three kinds of intent. A STOP action stops the service, and a CONTROL
 * action forwards the control extra to the last BrilenixCallRuntime as a brilenix:call-control
 * event. Any other intent builds the notification and enters the foreground with microphone and
 * camera types chosen from granted permissions.
 */
package com.brilenix.app;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;


import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.lang.ref.Reference;
import java.util.Objects;

import org.json.JSONObject;

public final class CallForegroundService extends Service {

    public static final class Companion {
    }
    /**
     * The main-looper handler is shared by renewTask and onDestroy, whose
     * removeCallbacksAndMessages(null) ends the renewal loop.
     */
    public final Handler handler;
    public final Runnable renewTask;
    public PowerManager.WakeLock wakeLock;

    public CallForegroundService() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        this.handler = mainHandler;
        // 600000 ms is ten minutes and 300000 ms is five, so each renewal lands halfway through
        // the previous timeout and the lock does not lapse while the loop runs.
        this.renewTask = new Runnable() {
            @Override
            public void run() {
                PowerManager.WakeLock wakeLock = CallForegroundService.this.wakeLock;
                if (wakeLock != null) {
                    wakeLock.acquire(600000);
                }
                CallForegroundService.this.handler.postDelayed(this, 300000);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BrilenixPlatform.createNotificationChannels(this);
        // A partial wake lock keeps the CPU on while the screen may turn off.
        PowerManager.WakeLock newWakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Brilenix::ActiveCall");
        // With reference counting off, each acquire from renewTask refreshes one single hold, and
        // one release frees it.
        newWakeLock.setReferenceCounted(false);
        this.wakeLock = newWakeLock;
        this.handler.post(this.renewTask);
    }

    @Override
    public void onDestroy() {
        // The renewal loop is cancelled before the lock is released, so renewTask cannot acquire
        // it again afterwards.
        this.handler.removeCallbacksAndMessages(null);
        PowerManager.WakeLock currentLock = this.wakeLock;
        if (currentLock != null && currentLock.isHeld()) {
            PowerManager.WakeLock heldLock = this.wakeLock;
            if (heldLock != null) {
                heldLock.release();
            }
        }
        // Removing the foreground state also removes the call notification.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Every path returns START_NOT_STICKY, so the system does not restart the service
            // without a new intent.
            if (Objects.equals(intent != null ? intent.getAction() : null, "com.brilenix.app.CallForegroundService.STOP")) {
                stopSelf();
                return START_NOT_STICKY;
            }
            if (Objects.equals(intent != null ? intent.getAction() : null, "com.brilenix.app.CallForegroundService.CONTROL")) {
                // lastRuntime is a Reference whose target may already be gone; a null at either
                // step drops the control without an event.
                Reference reference = BrilenixCallRuntime.lastRuntime;
                if (reference != null) {
                    BrilenixCallRuntime runtime = (BrilenixCallRuntime) reference.get();
                    if (runtime != null) {
                        // The notification actions built below send "mute" or "end" as the control
                        // extra.
                        JSONObject event = new JSONObject().put("action", intent.getStringExtra("control"));
                        runtime.postEvent("brilenix:call-control", event);
                    }
                }
                return START_NOT_STICKY;
            }
            int serviceTypes = 0;
            // A null intent yields an audio-only, unmuted notification titled Brilenix.
            boolean videoCall = intent != null && intent.getBooleanExtra("video_call", false);
            boolean muted = intent != null && intent.getBooleanExtra("muted", false);
            // A single-top launch reuses a running MainActivity.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 610,
                    new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "brilenix_call_foreground");
            builder.setSmallIcon(R.drawable.ic_stat_brilenix);
            String title;
            if (intent == null || (title = intent.getStringExtra("title")) == null) {
                title = "Brilenix";
            }
            builder.setContentTitle(title);
            // The status text is picked by videoCall alone.
            builder.setContentText(videoCall
                    ? "\u0412\u0438\u0434\u0435\u043e\u0437\u0432\u043e\u043d\u043e\u043a \u00b7 \u043a\u0430\u043c\u0435\u0440\u0430 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430"
                    : "\u0417\u0432\u043e\u043d\u043e\u043a \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0430\u0435\u0442\u0441\u044f");
            builder.setOngoing(true);
            builder.setOnlyAlertOnce(true);
            builder.setContentIntent(contentIntent);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            // The first action's label follows the muted flag from the intent. Request codes 611
            // and 612 keep the two service PendingIntents apart: the intents differ only in
            // extras, so with one shared code FLAG_UPDATE_CURRENT would make them match and
            // overwrite each other.
            builder.addAction(0, muted
                    ? "\u0412\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d"
                    : "\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043c\u0438\u043a\u0440\u043e\u0444\u043e\u043d",
                    PendingIntent.getService(this, 611,
                    new Intent(this, CallForegroundService.class)
                    .setAction("com.brilenix.app.CallForegroundService.CONTROL").putExtra("control", "mute"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            builder.addAction(0, "\u0417\u0430\u0432\u0435\u0440\u0448\u0438\u0442\u044c",
                    PendingIntent.getService(this, 612,
                    new Intent(this, CallForegroundService.class)
                    .setAction("com.brilenix.app.CallForegroundService.CONTROL").putExtra("control", "end"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            Notification notification = builder.build();
            try {
                // From API 29 the foreground types are passed explicitly. Microphone needs
                // RECORD_AUDIO, and camera is added only for video calls with CAMERA granted. For
                // example, a video call with only CAMERA granted gets the camera type alone. With
                // neither permission, serviceTypes stays 0 and the service stops instead of
                // entering the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    }
                    if (videoCall && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                        serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                    }
                    if (serviceTypes == 0) {
                        stopSelf();
                        return START_NOT_STICKY;
                    }
                    startForeground(45324, notification, serviceTypes);
                    return START_NOT_STICKY;
                }
                // Below API 29 no type is passed, so no permission checks are made before going
                // foreground.
                startForeground(45324, notification);
                return START_NOT_STICKY;
            } catch (Exception e) {
                Reference reference = BrilenixCallRuntime.lastRuntime;
                if (reference != null) {
                    BrilenixCallRuntime runtime = (BrilenixCallRuntime) reference.get();
                    if (runtime != null) {
                        BrilenixCallRuntime.postEventByRuntime(runtime, "brilenix:call-background-error");
                    }
                }
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to the type parameter erases to Throwable, so any Throwable is rethrown as it is;
     * the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
