/*
 * Creates and picks Android notification channels and starts Firebase. ensureChannel maps a call
 * or message push plus its sound and vibration flags to a channel id, creating a variant channel
 * when either flag is off. createNotificationChannels registers the four base channels built by
 * NotificationChannels and adjusts their options, and getCallSoundUri supplies the ringtone used
 * by call channels.
 */
package com.brilenix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import com.google.firebase.FirebaseApp

object BrilenixPlatform {
    // Returns the channel id to post on; sound/vibration variants get their own channel
    @JvmStatic
    fun ensureChannel(context: Context, isCall: Boolean, sound: Boolean, vibration: Boolean): String {
        val baseId = if (isCall) "brilenix_calls_v2" else "messages"
        // Before Android O channels do not exist, and with both flags on the base channel is used
        // as is. Example: a message with sound off and vibration on gets "messages_vibrate".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (sound && vibration)) return baseId
        val mode = when {
            sound -> "sound"
            vibration -> "vibrate"
            else -> "silent"
        }
        val channelId = "${baseId}_$mode"
        val manager = context.getSystemService(NotificationManager::class.java)
        // The base channel is read so the variant copies its importance and, when sound is on, its
        // sound and audio attributes; IMPORTANCE_HIGH and a default sound apply only if the base
        // channel does not exist yet.
        val existing =
            manager.getNotificationChannel(
                baseId,
            )
        val channel = NotificationChannel(
            channelId,
            (if (isCall) "Звонки" else "Сообщения") + when {
                sound -> " · без вибрации"
                vibration -> " · вибрация"
                else -> " · тихо"
            },
            existing?.importance ?: NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            setSound(
                if (sound) {
                    if (existing != null) {
                        existing.sound
                    } else if (isCall) {
                        getCallSoundUri(context)
                    } else {
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    }
                } else {
                    null
                },
                existing?.audioAttributes,
            )
            enableVibration(vibration)
            lockscreenVisibility = if (isCall) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE
        }
        // Called on every post; for an id that already exists, the system keeps the stored sound
        // and vibration and applies only limited updates such as the name.
        manager.createNotificationChannel(channel)
        return channelId
    }

    // Initializes Firebase when no app instance exists yet; failures are ignored
    @JvmStatic
    fun releaseIfIdle(wrapper: ContextWrapper) {
        try {
            // getApps is empty only before initialization, so repeated calls initialize Firebase
            // at most once.
            if (FirebaseApp.getApps(wrapper).isEmpty()) {
                FirebaseApp.initializeApp(wrapper)
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun createNotificationChannels(context: ContextWrapper) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val messagesChannel = NotificationChannels.createMessagesChannel().apply {
            NotificationChannels.configureMessagesChannel(this)
            setShowBadge(true)
            enableVibration(true)
        }
        val callsChannel = NotificationChannels.createCallsChannel().apply {
            NotificationChannels.configureCallsChannel(this)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
            enableVibration(true)
            // Both call channels ring with the call sound as a ringtone-usage stream.
            setSound(
                getCallSoundUri(context),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        val callsAppOpenChannel = NotificationChannels.createCallsAppOpenChannel().apply {
            NotificationChannels.configureCallsAppOpenChannel(this)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setShowBadge(false)
            enableVibration(true)
            setSound(
                getCallSoundUri(context),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        val activeCallChannel = NotificationChannels.createActiveCallChannel().apply {
            NotificationChannels.configureActiveCallChannel(this)
            setShowBadge(false)
        }
        // The messages channel is created first. The calls channel is checked before it is
        // registered, and if the user has turned it off it is passed to markDisabled before
        // re-registration.
        manager.createNotificationChannel(messagesChannel)
        val existingCallsChannel = NotificationChannels.getExistingCallsChannel(manager)
        if (existingCallsChannel != null && existingCallsChannel.importance == NotificationManager.IMPORTANCE_NONE) {
            NotificationChannels.markDisabled(callsChannel)
        }
        manager.createNotificationChannel(callsChannel)
        manager.createNotificationChannel(callsAppOpenChannel)
        manager.createNotificationChannel(activeCallChannel)
    }

    /**
     * Requires a raw resource named brilenix_call in this package.
     */
    @JvmStatic
    fun getCallSoundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/raw/brilenix_call")
}
