package com.brilenix.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Sends a reply typed into a message notification, or marks the message read, then removes the
 * notification while it is still the one the action belongs to.
 */
class BrilenixNotificationReplyReceiver : BroadcastReceiver() {
    companion object {
        /** The session fingerprint: the SHA-256 of the token in lowercase hex. */
        @JvmStatic
        fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action.orEmpty()
        val reply = action.startsWith("com.brilenix.app.REPLY.")
        if (!reply && !action.startsWith("com.brilenix.app.MARK_READ.")) return
        val channelId = intent.getLongExtra("channelId", 0L)
        val prefs = context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", "").orEmpty()
        val apiBase = prefs.getString("api_base_url", "").orEmpty().trimEnd('/')
        // Only for the session and server the notification was posted for.
        if (channelId <= 0L || token.isBlank() || apiBase.isBlank()) return
        if (intent.getStringExtra("sessionFingerprint") != sha256Hex(token)) return
        if (intent.getStringExtra("sourceApiBase").orEmpty().trimEnd('/') != apiBase) return
        val body = JSONObject()
        if (reply) {
            val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("brilenix_reply_text")?.toString()?.trim().orEmpty()
            if (text.isEmpty()) return
            body.put("content", text)
        } else {
            val messageId = intent.getLongExtra("messageId", 0L)
            if (messageId <= 0L) return
            body.put("messageId", messageId)
        }
        val url = "$apiBase/api/channels/$channelId/" + if (reply) "messages" else "read"
        val notificationId = intent.getIntExtra("notificationId", 0)
        val generation = intent.getStringExtra("generation").orEmpty()
        val pending = goAsync()
        Thread {
            try {
                if (send(url, token, body.toString())) removeNotification(context, notificationId, generation)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private fun send(url: String, token: String, body: String): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    // A newer notification under the same id has another generation and stays.
    private fun removeNotification(context: Context, notificationId: Int, generation: String) {
        synchronized(BrilenixMessageNotifications.lock) {
            if (BrilenixMessageNotifications.activeNotifications.remove(notificationId, generation)) {
                context.getSystemService(NotificationManager::class.java)?.cancel(notificationId)
            }
        }
    }
}
