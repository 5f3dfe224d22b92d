/*
 * Rejects an incoming call by POSTing to the call's end endpoint, as a no-argument function run
 * outside the broadcast receiver's main thread. A non-2xx reply or any exception stores the intent
 * extras through IncomingCallActionReceiver.storePayload. The pending broadcast result is finished
 * in every case.
 */
package com.brilenix.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal class CallRejectTask(
    private val baseUrl: String,
    private val callId: String,
    receiver: IncomingCallActionReceiver,
    private val context: Context,
    private val intent: Intent,
    private val pendingResult: BroadcastReceiver.PendingResult,
    private val authToken: String
) : () -> Unit {
  override fun invoke() {
    try {
      val connection = URL("$baseUrl/api/calls/${Uri.encode(callId)}/end").openConnection() as HttpURLConnection
      connection.requestMethod = "POST"
      connection.connectTimeout = 5_000
      connection.readTimeout = 5_000
      connection.doOutput = true
      connection.setRequestProperty("Content-Type", "application/json")
      connection.setRequestProperty("Authorization", "Bearer $authToken")
      // An empty JSON object is sent as the body, and writing it happens before responseCode reads
      // the reply.
      connection.outputStream.use { stream ->
        stream.write("{}".toByteArray(Charsets.UTF_8))
      }

      val code = connection.responseCode
      // A non-2xx code throws so the catch block stores the payload, just as it does for a network
      // failure.
      if (code !in 200..299) {
        connection.errorStream?.close()
        throw IllegalStateException("Reject call failed with HTTP $code")
      }
      connection.inputStream?.close()
      connection.disconnect()
    } catch (error: Exception) {
      IncomingCallActionReceiver.storePayload(context, intent.extras)
    } finally {
      // Running in finally ends the async broadcast on success and on failure alike.
      pendingResult.finish()
    }
  }
}
