package com.brilenix.app

import android.content.Context
import android.os.Build
import android.util.Log
import com.brilenix.app.hms.BrilenixHmsPush
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.function.Supplier

/**
 * Chooses the push transport ("hms" or "fcm") and keeps its tokens in the brilenix_fcm
 * preferences.
 */
object BrilenixPushRouting {
    private const val TAG = "BrilenixPush"
    private const val HUAWEI_STORE = "com.huawei.appmarket"

    /** The HMS push class, or null when it is not packaged. */
    @JvmField
    val hmsPushClass: Lazy<Any?> = lazy(LazyHmsLookup(0))

    /** The HMS push instance, or null when HMS push is unavailable. */
    @JvmField
    val hmsProvider: Supplier<Any?> = Supplier { LazyHmsLookup(1).invoke() }

    @JvmStatic
    fun getFcmToken(context: Context): String =
        context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE).getString("fcm_token", "").orEmpty()

    @JvmStatic
    fun getHmsToken(context: Context): String =
        context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE).getString("hms_token", "").orEmpty()

    /**
     * "hms" when HMS push is packaged and either holds the only token or the app came from
     * Huawei's store without an FCM token; "fcm" otherwise.
     */
    @JvmStatic
    fun pushProvider(context: Context): String {
        if (hmsProvider.get() == null) return "fcm"
        val hmsToken = getHmsToken(context)
        val fcmToken = getFcmToken(context)
        if (hmsToken.isNotBlank() && fcmToken.isBlank()) return "hms"
        if (fcmToken.isNotBlank()) return "fcm"
        return if (installer(context) == HUAWEI_STORE) "hms" else "fcm"
    }

    /** Asks each available transport for a token; the answers are stored when they arrive. */
    @JvmStatic
    fun requestPushTokens(context: Context) {
        try {
            if (FirebaseApp.getApps(context).isNotEmpty()) {
                FirebaseMessaging.getInstance().token
                    .addOnCompleteListener(RoutingCallback(2, context.applicationContext) as OnCompleteListener<String>)
            }
        } catch (e: Exception) {
            Log.w(TAG, "FCM token request failed: ${e.message}")
        }
        if (hmsProvider.get() != null) BrilenixHmsPush.INSTANCE.requestToken(context)
    }

    private fun installer(context: Context): String = try {
        val packageManager = context.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(context.packageName).orEmpty()
        }
    } catch (_: Exception) {
        ""
    }
}
