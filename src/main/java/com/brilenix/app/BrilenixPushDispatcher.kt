/*
 * Turns an incoming push payload into notification work, chosen by its "type" field. Notification
 * channels are created first, then the map is copied and call pushes get a default expiry. A
 * "call" push checks with the server whether the call is still ringing before it shows the
 * incoming-call UI or dismisses it. Dismissal pushes clear the call notification and forward an
 * event to a JS runtime if one is still referenced. Every other type goes to message
 * notifications.
 */
package com.brilenix.app

import android.app.Service
import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal object BrilenixPushDispatcher {
  @JvmStatic
  fun dispatch(service: Service, data: Map<String, String>, receivedAt: Long) {
    BrilenixPlatform.createNotificationChannels(service)
    // The copy leaves the caller's map unchanged. A call without expiresAt gets one 60 s after
    // receipt, so receivedAt 1_000_000 gives "1060000".
    val normalizedData =
        LinkedHashMap(data).apply {
          if (get("type") == "call" && get("expiresAt") == null) {
            put("expiresAt", (receivedAt + 60_000L).toString())
          }
        }

    // A payload with no type is handled as a plain message.
    when (normalizedData["type"] ?: "message") {
      "call" -> {
        // Either key spelling is accepted, and a call with no id is dropped without any
        // notification.
        val callId = normalizedData["callId"] ?: normalizedData["call_id"] ?: return
        val prefs = service.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE)
        val baseUrl = prefs.getString("api_base_url", "").orEmpty().trimEnd('/')
        val authToken = prefs.getString("auth_token", "").orEmpty()
        // null means unknown. Only an explicit false suppresses the call, so skipped checks,
        // errors, timeouts and unexpected HTTP codes all still ring.
        var serverAlive: Boolean? = null
        if (baseUrl.isNotBlank() && authToken.isNotBlank()) {
          var connection: HttpURLConnection? = null
          try {
            connection = URL("$baseUrl/api/calls/${Uri.encode(callId)}").openConnection() as HttpURLConnection
            // Short timeouts cap how long push handling blocks before it falls back to showing the
            // call.
            connection.connectTimeout = 2_500
            connection.readTimeout = 2_500
            connection.setRequestProperty("Authorization", "Bearer $authToken")
            serverAlive =
                when (val code = connection.responseCode) {
                  404, 410 -> false
                  200 -> {
                    val payload = connection.inputStream.bufferedReader().use { it.readText() }
                    val call = JSONObject(payload)
                    val status = call.optString("status", "active")
                    // Both spellings of cancelled are matched as finished states.
                    if (status in setOf("missed", "rejected", "canceled", "ended", "cancelled")) {
                      false
                    } else {
                      // A missing ringExpiresAt counts as one minute from now, so an active call
                      // without it is treated as alive.
                      val ringExpiresAt = call.optLong("ringExpiresAt", System.currentTimeMillis() + 60_000L)
                      val alive = ringExpiresAt > System.currentTimeMillis()
                      Log.i("BrilenixCall", "server check: status=$status alive=$alive")
                      alive
                    }
                  }
                  else -> {
                    Log.i("BrilenixCall", "server check inconclusive: HTTP $code")
                    null
                  }
                }
          } catch (error: Exception) {
            Log.i("BrilenixCall", "server check failed: ${error.message}")
            serverAlive = null
          } finally {
            connection?.disconnect()
          }
        } else {
          Log.i("BrilenixCall", "server check skipped: api base url or auth token is not synced to the native side")
        }
        if (serverAlive == false) {
          BrilenixCallNotifications.dismissCall(service, callId = callId)
        } else {
          BrilenixCallNotifications.showIncomingCall(service, normalizedData)
        }
      }
      "call-dismissed", "call-ended" -> {
        val callId = normalizedData["callId"] ?: normalizedData["call_id"] ?: return
        BrilenixCallNotifications.dismissCall(service, callId = callId)
        // Forward the dismissal to the JS runtime, if one is alive.
        val runtime = BrilenixCallRuntime.lastRuntime?.get()
        if (runtime != null) {
          val event =
              JSONObject()
                  .put("callId", callId)
                  .put("ended", normalizedData["type"] == "call-ended")
          runtime.postEvent("brilenix:call-dismissed", event)
        }
      }
      "public" -> BrilenixMessageNotifications(service).showPublicNotification(normalizedData)
      else -> BrilenixMessageNotifications(service).showMessageNotification(normalizedData)
    }
  }
}
