/*
 * Turns push data maps into Android notifications for new publications and for channel messages.
 * Both show methods first call resolveSettings, which returns the merged notification settings or
 * null to drop the push. They then build a click intent with buildClickIntent and post on a
 * channel chosen by BrilenixPlatform.ensureChannel. Message notifications are keyed by channel and
 * tagged with a random generation, which is recorded in activeNotifications under the shared lock.
 * They get reply and mark-read actions when the push comes from the logged-in server, and an
 * avatar loader may repost them after the first post.
 */
package com.brilenix.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * forceShow lets a push through while the app is visible, unless the user chose onlyWhenMinimized;
 * the Service constructor always passes false.
 */
class BrilenixMessageNotifications(
    context: Context,
    @JvmField val forceShow: Boolean,
) : ContextWrapper(context) {
    /**
     * Shared by every instance. lock serializes resolveSettings and each message post, so settings
     * reads, duplicate checks and activeNotifications updates from concurrent pushes do not
     * interleave.
     */
    companion object {
        @JvmField
        val lock = Any()

        // Notification id -> generation of the notification currently posted under that id
        @JvmField
        val activeNotifications = ConcurrentHashMap<Int, String>()
    }

    constructor(service: Service) : this(service as Context, forceShow = false)

    @Throws(JSONException::class)
    fun showPublicNotification(data: LinkedHashMap<String, String>) {
        // A null from resolveSettings means settings or app state suppress this push; a push
        // without publicId is also dropped.
        val settings = resolveSettings(data) ?: return
        val publicId = data["publicId"] ?: return
        val preferences = getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
        // resolveSettings already drops visible-app pushes unless forceShow is set, so this check
        // matters only under forceShow, where it hides the publication the user is already looking
        // at; a blank stored id never matches.
        if (preferences.getBoolean("app_visible", false) &&
            preferences.getString("active_public_id", "")?.takeIf { it.isNotBlank() } == publicId
        ) {
            return
        }
        val title = data["title"] ?: getString(R.string.app_name)
        val body = if (settings.optBoolean("showPreview", true)) {
            data["body"].orEmpty()
        } else {
            "Новая публикация"
        }
        val intent = buildClickIntent(
            mapOf(
                "type" to "public",
                "publicId" to publicId,
            ),
        )
        // Masking with 0x7fff keeps the id in 0..32767 even for negative hash codes, and the same
        // publication always yields the same value, so a repeat push reuses both the PendingIntent
        // slot and the notification.
        val notificationId = "public-$publicId".hashCode() and 0x7fff
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Offset by 0x5000 and masked again so it wraps inside 0..32767; for example 0x4000
        // becomes 0x9000, then 0x1000.
        val systemNotificationId = (notificationId + 0x5000) and 0x7fff
        val channelId = BrilenixPlatform.ensureChannel(
            this,
            isCall = false,
            sound = settings.optBoolean("sound", true),
            vibration = settings.optBoolean("vibration", true),
        )
        // Defaults follow the per-push sound and vibration flags; before Android O, where
        // ensureChannel returns the base channel, these defaults are what control sound and
        // vibration.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_brilenix)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(
                (if (settings.optBoolean("sound", true)) NotificationCompat.DEFAULT_SOUND else 0) or
                    (if (settings.optBoolean("vibration", true)) NotificationCompat.DEFAULT_VIBRATE else 0),
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A refused post is logged instead of propagating out of the push handler.
        try {
            manager.notify(systemNotificationId, builder.build())
        } catch (e: Exception) {
            Log.w(
                "BrilenixNotify",
                "public notification refused: ${e::class.java.simpleName}: ${e.message}",
            )
        }
    }

    @Throws(JSONException::class)
    fun showMessageNotification(data: LinkedHashMap<String, String>) {
        val settings = resolveSettings(data) ?: return
        val channelId = data["channelId"] ?: return
        val preferences = getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
        // Same visible-app check as for publications, keyed by the channel the app has open.
        if (preferences.getBoolean("app_visible", false) &&
            preferences.getString("active_channel_id", "")?.takeIf { it.isNotBlank() } == channelId
        ) {
            return
        }
        val messageId = data["messageId"].orEmpty()
        val title = data["title"] ?: getString(R.string.app_name)
        val rawText = data["body"].orEmpty()
        // The label becomes summary text only when it adds something; a blank label, the default
        // message label or a copy of the title is dropped.
        val label = data["notificationLabel"]
            ?.takeIf { label ->
                label.isNotBlank() && label != "Новое сообщение" && label != title
            }
        val guildId = data["guildId"].orEmpty()
        val dmUserId = data["dmUserId"].orEmpty()
        val body = if (settings.optBoolean("showPreview", true)) {
            // Drop a leading "<title>:" that would repeat the title
            val prefix = "$title:"
            // Compared case-insensitively: title "Anna" and text "anna: hi" give "hi".
            if (rawText.startsWith(prefix, ignoreCase = true)) {
                rawText.substring(prefix.length).trimStart()
            } else {
                rawText
            }
        } else {
            "Новое сообщение"
        }
        val avatarUrl = data["avatarUrl"] ?: data["avatar_url"]
        val intent = buildClickIntent(
            mapOf(
                "type" to "message",
                "channelId" to channelId,
                "messageId" to messageId,
                "guildId" to guildId,
                "dmUserId" to dmUserId,
            ),
        )
        // The request code mixes channel and message ids so different messages get separate
        // PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras when codes coincide.
        val pendingIntent = PendingIntent.getActivity(
            this,
            ("$channelId$messageId").hashCode() and 0x7fff,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // A fresh generation per post lets code holding an older generation tell that the
        // notification under this id has since been replaced.
        val generation = UUID.randomUUID().toString()
        // Derived from the channel alone, so each new message in a channel replaces that channel's
        // previous notification; offset and mask work as for publications.
        val systemNotificationId = (channelId.hashCode() + 0x5000) and 0x7fff
        val cachedAvatar = BrilenixAvatar.getCachedAvatar(this, avatarUrl)
        // The cached avatar is used right away; without one, an avatar built from the title is
        // shown until loadAvatar below finishes.
        val displayAvatar = cachedAvatar ?: BrilenixAvatar.createInitialAvatar(title)
        val authToken = preferences.getString("auth_token", "").orEmpty()
        // Trailing slashes are trimmed on both bases so a stored base and a push base that differ
        // only by a final slash still match below.
        val apiBase = preferences.getString("api_base_url", "").orEmpty().trimEnd('/')
        val sourceApiBase = data["sourceApiBase"].orEmpty().trimEnd('/')

        val channelIdToUse = BrilenixPlatform.ensureChannel(
            this,
            isCall = false,
            sound = settings.optBoolean("sound", true),
            vibration = settings.optBoolean("vibration", true),
        )
        val builder = NotificationCompat.Builder(this, channelIdToUse)
            .setSmallIcon(R.drawable.ic_stat_brilenix)
            .setContentTitle(title)
            .setContentText(body)
            .setLargeIcon(BrilenixAvatar.makeCircular(displayAvatar))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(body)
                    .also { if (label != null) it.setSummaryText(label) },
            )
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(
                (if (settings.optBoolean("sound", true)) NotificationCompat.DEFAULT_SOUND else 0) or
                    (if (settings.optBoolean("vibration", true)) NotificationCompat.DEFAULT_VIBRATE else 0),
            )
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .addExtras(Bundle().apply { putString("brilenix_generation", generation) })
        // Reply and mark-read actions only for numeric channels of the current server
        val replyChannelId = channelId.toLongOrNull()
        // The actions also need a logged-in session and a push whose sourceApiBase equals the
        // stored server; a channel id such as "abc" or "0" gets no actions.
        if (
            replyChannelId != null &&
            replyChannelId > 0L &&
            authToken.isNotBlank() &&
            apiBase.isNotBlank() &&
            sourceApiBase == apiBase
        ) {
            val replyIntent = Intent(this, BrilenixNotificationReplyReceiver::class.java).apply {
                // Putting the generation in the action makes every reply Intent distinct, so
                // PendingIntents of earlier notifications are not overwritten with this one's
                // extras.
                action = "com.brilenix.app.REPLY.$generation"
                putExtra("channelId", replyChannelId)
                putExtra("sourceApiBase", apiBase)
                // Only the value from sha256Hex of the token is attached, never the token itself.
                putExtra(
                    "sessionFingerprint",
                    BrilenixNotificationReplyReceiver.sha256Hex(authToken),
                )
                putExtra("notificationId", systemNotificationId)
                putExtra("generation", generation)
            }
            // Mutable on Android 12 and later because the system must write the typed RemoteInput
            // text into the Intent, and mutability has to be declared explicitly there.
            val replyPendingIntent = PendingIntent.getBroadcast(
                this,
                generation.hashCode(),
                replyIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    },
            )
            val replyLabel = getString(R.string.brilenix_reply_label)
            val remoteInput = RemoteInput.Builder("brilenix_reply_text")
                .setLabel(replyLabel)
                .build()
            builder.addAction(
                NotificationCompat.Action.Builder(
                    0,
                    getString(R.string.brilenix_reply_action),
                    replyPendingIntent,
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build(),
            )
            val messageIdLong = messageId.toLongOrNull()
            // Mark-read needs a positive numeric message id; otherwise only Reply is offered.
            if (messageIdLong != null && messageIdLong > 0L) {
                // Copies the reply Intent, so mark-read carries the same channel, server, session,
                // notification id and generation extras plus the message id, under its own action
                // and request code.
                val readIntent = Intent(replyIntent).apply {
                    action = "com.brilenix.app.MARK_READ.$generation"
                    putExtra("messageId", messageIdLong)
                }
                val readPendingIntent = PendingIntent.getBroadcast(
                    this,
                    ("$generation:read").hashCode(),
                    readIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                builder.addAction(
                    NotificationCompat.Action.Builder(
                        0,
                        getString(R.string.brilenix_mark_read_action),
                        readPendingIntent,
                    ).build(),
                )
            }
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The generation is recorded before notify, under lock. On failure, remove(key, value)
        // deletes the entry only if it still holds this generation, leaving a newer post's entry
        // in place.
        synchronized(lock) {
            activeNotifications[systemNotificationId] = generation
            try {
                manager.notify(systemNotificationId, builder.build())
            } catch (e: Exception) {
                activeNotifications.remove(systemNotificationId, generation)
                Log.w("BrilenixNotify", "message notification refused: ${e::class.java.simpleName}: ${e.message}")
                return
            }
        }

        // Runs after the first post so the notification appears without waiting for the download;
        // the update object gets the same id, generation, builder and session values.
        if (!avatarUrl.isNullOrBlank() && cachedAvatar == null) {
            BrilenixAvatar.loadAvatar(
                this,
                avatarUrl,
                AvatarNotificationUpdate(systemNotificationId, generation, preferences, authToken, apiBase, manager, builder),
            )
        }
    }

    /**
     * The payload is nested as one bundle under brilenix_fcm_click. The action embeds channelId,
     * else publicId, else "message" (for example "com.brilenix.app.NOTIFICATION.42"), so intents
     * for different targets do not count as the same Intent.
     */
    fun buildClickIntent(payload: Map<String, String>): Intent {
        val click = Bundle().apply {
            payload.forEach { (key, value) -> putString(key, value) }
        }
        return Intent(this, MainActivity::class.java).apply {
            action = "com.brilenix.app.NOTIFICATION.${payload["channelId"] ?: payload["publicId"] ?: "message"}"
            addCategory(Intent.CATEGORY_LAUNCHER)
            // With SINGLE_TOP and CLEAR_TOP, a running MainActivity is reused and receives the
            // click instead of a new copy being stacked.
            addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            putExtra("brilenix_fcm_click", click)
        }
    }

    /**
     * Returns the loaded settings with sound narrowed for this push, or null when the push must be
     * dropped; the checks run in order and the first failing one returns.
     */
    @Throws(JSONException::class)
    fun resolveSettings(data: LinkedHashMap<String, String>): JSONObject? = synchronized(lock) {
        val settings = BrilenixCallNotifications.loadNotificationSettings(this)
        val preferences = getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
        val token = preferences.getString("auth_token", "").orEmpty()
        if (token.isBlank()) return null
        // Missing keys default to enabled and to not in do-not-disturb.
        if (!settings.optBoolean("enabled", true) || settings.optBoolean("dnd", false)) return null
        val appVisible = preferences.getBoolean("app_visible", false)
        if (!forceShow && appVisible) return null
        // Even with forceShow, a push is dropped while the app is visible if onlyWhenMinimized is
        // on.
        if (forceShow && appVisible && settings.optBoolean("onlyWhenMinimized", false)) return null
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannels.getExistingMessagesChannel(manager)
            // A user-blocked messages channel suppresses every push that reaches this check on
            // Android O and later.
            if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) return null
        }
        val channels = settings.optJSONObject("channels")
        val channelSettings =
            channels?.optJSONObject(data["channelId"] ?: data["channel_id"].orEmpty())
        val guildSettings = settings.optJSONObject("guilds")
            ?.optJSONObject(data["guildId"].orEmpty())
        val level = channelSettings?.optString("level", "use_guild") ?: "use_guild"
        // A channel at use_guild, or with no settings, inherits the guild level, which defaults to
        // all. Example: channel use_guild with guild mentions and notificationType "message"
        // returns null, while type "reply" passes.
        val effectiveLevel = if (level == "use_guild") {
            guildSettings?.optString("level", "all") ?: "all"
        } else {
            level
        }
        if (effectiveLevel == "none") return null
        if (effectiveLevel == "mentions" &&
            data["notificationType"] !in listOf("mention", "reply")
        ) {
            return null
        }
        val channelSound = channelSettings?.opt("sound")
        // A boolean channel sound wins over the guild value; any other value, or none, falls back
        // to the guild sound, default true. The result is ANDed into the global flag, so global
        // true with channel false gives false.
        val soundEnabled = when (channelSound) {
            is Boolean -> channelSound
            else -> guildSettings?.optBoolean("sound", true) ?: true
        }
        settings.put("sound", settings.optBoolean("sound", true) && soundEnabled)
        // Skip a push whose message was already shown for this channel
        val messageId = data["messageId"].orEmpty()
        if (messageId.isNotBlank()) {
            // Keyed per channel, or per publication when no channelId is present. The id is stored
            // only after every filter above has passed, so a suppressed push is not recorded, and
            // a push without messageId is never deduplicated.
            val key = "last_push_${data["channelId"] ?: data["publicId"] ?: ""}"
            if (preferences.getString(key, "") == messageId) return null
            preferences.edit().putString(key, messageId).apply()
        }
        return settings
    }
}
