/*
 * Builds the app's notification channels and small picture-in-picture and audio focus objects,
 * keeping channel ids, names and importance levels in one place. The create methods make an
 * unregistered NotificationChannel, which the configure and enable methods then adjust before it
 * is registered. The get methods look up a channel already registered with the NotificationManager
 * and return null if none has that id. All these types need API 26.
 */
package com.brilenix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Helpers for notification channels, picture-in-picture and audio focus. */
public abstract class NotificationChannels {
    /**
     * Low importance means no sound and no pop-up, which suits a persistent playback notification.
     */
    public static NotificationChannel createMusicChannel() {
        return new NotificationChannel("music-playback", "\u041c\u0443\u0437\u044b\u043a\u0430",
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * IMPORTANCE_NONE blocks every notification posted to the channel.
     */
    public static void markDisabled(NotificationChannel channel) {
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
    }

    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void disableBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    /**
     * Public visibility shows the full notification content on a locked screen.
     */
    public static void makeLockscreenPublic(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void configureCallsChannel(NotificationChannel channel) {
        channel.setDescription("Incoming calls");
    }

    public static void configureCallsAppOpenChannel(NotificationChannel channel) {
        channel.setDescription(
                "Incoming calls while the app is on screen: sound and vibration, no pop-up over the call window");
    }

    /**
     * getCallsChannel reads "brilenix_calls_v2" back, so the two ids must change together. High
     * importance lets incoming calls show as heads-up pop-ups.
     */
    public static NotificationChannel createCallsChannel() {
        return new NotificationChannel("brilenix_calls_v2", "Входящие звонки",
                NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureMessagesChannel(NotificationChannel channel) {
        channel.setDescription("Message notifications, mentions and replies");
    }

    /**
     * "messages" is also the id that getExistingMessagesChannel reads back.
     */
    public static NotificationChannel createMessagesChannel() {
        return new NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Default importance makes a sound but shows no heads-up pop-up, matching the description set
     * in configureCallsAppOpenChannel.
     */
    public static NotificationChannel createCallsAppOpenChannel() {
        return new NotificationChannel("brilenix_calls_app_open", "Входящие звонки при открытом приложении",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createDownloadsChannel() {
        return new NotificationChannel("brilenix_downloads", "Скачанные файлы",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeDownloadsChannel(NotificationChannel channel) {
        channel.setDescription("Notifications about files saved from Brilenix");
    }

    /**
     * Low importance keeps the ongoing call service notification quiet.
     */
    public static NotificationChannel createActiveCallChannel() {
        return new NotificationChannel("brilenix_call_foreground", "Active call",
                NotificationManager.IMPORTANCE_LOW);
    }

    public static void configureActiveCallChannel(NotificationChannel channel) {
        channel.setDescription("Foreground service for active call");
    }

    public static NotificationChannel getIncomingCallChannel(NotificationManager manager) {
        return manager.getNotificationChannel("brilenix_incoming_call");
    }

    public static NotificationChannel getExistingMessagesChannel(NotificationManager manager) {
        return manager.getNotificationChannel("messages");
    }

    public static NotificationChannel getExistingCallsChannel(NotificationManager manager) {
        return manager.getNotificationChannel("brilenix_calls_v2");
    }

    /**
     * The id must match the one in createMusicChannel, because on API 26 and later a notification
     * sent to an unregistered channel is not shown.
     */
    public static Notification.Builder createMusicNotificationBuilder(BrilenixMusicService service) {
        return new Notification.Builder(service, "music-playback");
    }

    public static void abandonAudioFocus(AudioManager audioManager,
            AudioFocusRequest request) {
        // The request must be the same AudioFocusRequest object that was used to request focus;
        // otherwise focus is not released.
        audioManager.abandonAudioFocusRequest(request);
    }

    public static PictureInPictureParams.Builder createPictureInPictureParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void enterPictureInPicture(MainActivity activity, PictureInPictureParams params) {
        // This throws when the activity cannot enter picture-in-picture, so callers wrap it in a
        // catch.
        activity.enterPictureInPictureMode(params);
    }

    public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
        // Transient exclusive gain asks other apps to go silent, not just lower their volume,
        // until focus is abandoned.
        int focusGain = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        return new AudioFocusRequest.Builder(focusGain);
    }
}
