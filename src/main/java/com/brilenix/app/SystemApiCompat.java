/*
 * Offers static helpers for channels, audio focus, configuration, StrictMode and shortcuts. None
 * of them checks the SDK level, so callers must gate each call on API 26 or later. The
 * availability helpers share the fixed channel id "com.google.android.gms.availability":
 * createAvailabilityChannel builds it at high importance and getAvailabilityChannel looks it up.
 */
package com.brilenix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.media.AudioFocusRequest;
import android.os.StrictMode;

/**
 * Wrappers around platform APIs introduced in API level 26.
 */
public abstract class SystemApiCompat {
  /**
   * Takes importance first, unlike the platform constructor, which takes it last.
   */
  public static NotificationChannel createNotificationChannel(int importance, String channelId, String channelName) {
    return new NotificationChannel(channelId, channelName, importance);
  }

  public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
    // NotificationManager returns null when no channel with this id has been created.
    return notificationManager.getNotificationChannel("com.google.android.gms.availability");
  }

  public static NotificationChannel createAvailabilityChannel(String channelName) {
    return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
  }

  public static AudioFocusRequest.Builder createAudioFocusRequestBuilder(int audioFocusGain) {
    return new AudioFocusRequest.Builder(audioFocusGain);
  }

  public static AudioFocusRequest.Builder disablePauseWhenDucked(AudioFocusRequest.Builder builder) {
    return builder.setWillPauseWhenDucked(false);
  }

  public static void setColorMode(Configuration configuration, int colorMode) {
    configuration.colorMode = colorMode;
  }

  public static void enableUnbufferedIoDetection(StrictMode.ThreadPolicy.Builder builder) {
    builder.detectUnbufferedIo();
  }

  /**
   * Passes no IntentSender, so no callback follows a successful pin; the platform returns false
   * when the launcher does not support pinning.
   */
  public static boolean requestPinShortcut(ShortcutManager shortcutManager, ShortcutInfo shortcutInfo) {
    return shortcutManager.requestPinShortcut(shortcutInfo, null);
  }
}
