/*
 * Carries out one deferred call action against a BrilenixCallRuntime, picked by an integer code: 0
 * opens a system notification settings screen, 1 updates the notification title, 2 tears down the
 * call session, and any other code asks for picture-in-picture. The task reads and writes the
 * runtime's fields directly, so it relies on running on the thread that owns that state. Both
 * constructors store the same three values and differ only in argument order. Action 2 and the
 * default act only when the argument equals runtime.activeSessionId, so a stale session id does
 * nothing.
 */
package com.brilenix.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import java.util.Objects;

import kotlin.text.StringsKt;

/** Runs one of the call runtime's deferred actions, selected by {@code action}. */
public final class CallActionTask implements Runnable {
    public final int action;
    public final BrilenixCallRuntime runtime;
    public final String argument;

    public CallActionTask(BrilenixCallRuntime runtime, String argument, int action) {
        this.action = action;
        this.runtime = runtime;
        this.argument = argument;
    }

    public CallActionTask(String argument, BrilenixCallRuntime runtime, int action) {
        this.action = action;
        this.argument = argument;
        this.runtime = runtime;
    }

    @Override
    public final void run() {
        int action = this.action;
        String argument = this.argument;
        BrilenixCallRuntime runtime = this.runtime;
        switch (action) {
            case 0: {
                // Opens the system settings screen for the requested notification kind
                Context context = runtime.activity;
                Intent intent;
                // The full-screen intent settings screen exists only from API 34. On API 26 to 33,
                // "fullscreen" falls through to the channel branch and, not being "messages",
                // opens the call channel's settings.
                if (argument.equals("fullscreen") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                            Uri.parse("package:" + context.getPackageName()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // ensureChannel gets !messages as its second flag, along with the saved sound
                    // and vibration preferences, which default to true when missing. For
                    // "messages" the sound key is "sound"; for any other argument it is
                    // "callSound". The return value is used as the channel id to open.
                    intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName())
                            .putExtra("android.provider.extra.CHANNEL_ID",
                                    BrilenixPlatform.ensureChannel(context, !argument.equals("messages"),
                                            runtime.loadNotificationSettings().optBoolean(
                                                    argument.equals("messages") ? "sound" : "callSound", true),
                                            runtime.loadNotificationSettings().optBoolean("vibration", true)));
                } else {
                    // Before API 26 there are no notification channels, so the app details page is
                    // the screen opened instead.
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.parse("package:" + context.getPackageName()));
                }
                context.startActivity(intent);
                return;
            }
            case 1: {
                // take keeps at most the first 160 characters, so a 200-character title is cut to
                // 160 and a shorter one is kept whole.
                String title = StringsKt.take(argument, 160);
                // Comparing first avoids restarting the foreground service when the same title is
                // sent again. The service is refreshed only while a session is active.
                if (!Objects.equals(runtime.notificationTitle, title)) {
                    runtime.notificationTitle = title;
                    if (runtime.activeSessionId != null) {
                        runtime.startCallService();
                    }
                }
                return;
            }
            case 2: {
                String activeSessionId = runtime.activeSessionId;
                final MainActivity mainActivity = runtime.activity;
                if (argument.equals(activeSessionId)) {
                    // Session flags are cleared before the audio teardown, so they end up reset
                    // even if a later step throws.
                    runtime.activeSessionId = null;
                    runtime.videoCall = false;
                    runtime.routingPending = false;
                    runtime.routeSelectedByUser = false;
                    runtime.mainHandler.removeCallbacks(runtime.routeDefaultTask);
                    runtime.releaseProximityLock();
                    runtime.updatePipParams();
                    runtime.applyPipPresentation(false);
                    // All audio steps share one try, so a failure skips the rest of the audio
                    // cleanup but still lets the service stop and the picture-in-picture exit
                    // below run.
                    try {
                        runtime.getAudioManager().unregisterAudioDeviceCallback(runtime.deviceCallback);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            runtime.getAudioManager().removeOnCommunicationDeviceChangedListener((AudioManager.OnCommunicationDeviceChangedListener) runtime.deviceListenerLazy.getValue());
                        }
                        // The flag guards unregisterReceiver, which throws for a receiver that is
                        // not registered. It is reset so a second teardown skips this step.
                        if (runtime.routeListenersRegistered) {
                            mainActivity.unregisterReceiver(runtime.legacyRouteReceiver);
                            runtime.routeListenersRegistered = false;
                        }
                        // From API 31, routing is undone through the communication-device API.
                        // Older versions stop Bluetooth SCO and turn the speakerphone off instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            runtime.getAudioManager().clearCommunicationDevice();
                        } else {
                            runtime.getAudioManager().stopBluetoothSco();
                            runtime.getAudioManager().setSpeakerphoneOn(false);
                        }
                        runtime.getAudioManager().setMode(runtime.callMode);
                    } catch (Exception ignored) {
                    }
                    mainActivity.stopService(new Intent(mainActivity, CallForegroundService.class));
                    runtime.updatePipParams();
                    // Sends the task to the background so that a picture-in-picture window left
                    // over from the call closes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mainActivity.isInPictureInPictureMode()) {
                        mainActivity.moveTaskToBack(false);
                    }
                }
                return;
            }
            default:
                // Enters picture-in-picture only for the active session and only if not already in
                // it. A failure is posted as the "brilenix:pip-unavailable" event.
                if (Objects.equals(runtime.activeSessionId, argument) && runtime.activeSessionId != null && !runtime.inPip) {
                    try {
                        // enterPictureInPictureMode throws when picture-in-picture cannot be
                        // entered, which sends control to the catch below.
                        NotificationChannels.enterPictureInPicture(runtime.activity, runtime.buildPipParams());
                    } catch (Exception e) {
                        BrilenixCallRuntime.postEventByRuntime(runtime, "brilenix:pip-unavailable");
                    }
                }
                return;
        }
    }
}
