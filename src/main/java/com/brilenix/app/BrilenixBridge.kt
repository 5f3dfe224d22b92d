/*
 * Exposes native Android functions to a WebView page through @JavascriptInterface methods, which
 * return only strings, booleans, a double or nothing. Much of the state they share lives in the
 * "brilenix_fcm" SharedPreferences file: auth token, API base URL, active channel and public ids,
 * visibility flag and a pending notification click payload. Downloads follow a token protocol:
 * beginDownload registers a target and returns a token, appendDownload writes Base64 chunks to it,
 * and finishDownload closes and publishes it, after which openDownloadedFile accepts only recorded
 * locations. Conversation shortcuts and widgets are kept in step through ShortcutManager under ids
 * prefixed "brilenix-conversation-"; most other calls forward to the activity or its hosts.
 */
package com.brilenix.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Native capabilities exposed to the web frontend through a JavaScript interface.
 */
class BrilenixBridge(
    val activity: MainActivity,
    val shellHost: ShellHost,
    val windowHost: ShellHost,
) {

    /**
     * Holds the in-progress targets keyed by download token and the map of finished locations to
     * content URIs; every download method below reads or changes it.
     */
    val downloads = BrilenixDownloads(activity)

    companion object {
        // Preferences file shared by the auth, base URL, active-id, visibility and pending-click
        // methods, and read again by the shortcut methods.
        private const val PREFS_BRILENIX = "brilenix_fcm"
    }

    /**
     * Returns the cached token for the selected provider: "hms" reads the HMS token, any other
     * provider reads the FCM one. A blank token falls through to requestPushTokens and the page
     * gets "", so it must ask again later.
     */
    @JavascriptInterface
    fun getPushToken(): String {
        if (BrilenixPushRouting.pushProvider(activity) == "hms") {
            BrilenixPushRouting.getHmsToken(activity).takeIf { it.isNotBlank() }?.let {
                return it
            }
        } else {
            BrilenixPushRouting.getFcmToken(activity).takeIf { it.isNotBlank() }?.let {
                return it
            }
        }
        BrilenixPushRouting.requestPushTokens(activity)
        return ""
    }

    @JavascriptInterface
    fun getPushPlatform(): String {
        // Only the exact value "hms" maps to "android_hms"; every other provider value, unknown
        // ones included, is reported as "android".
        return if (BrilenixPushRouting.pushProvider(activity) == "hms") "android_hms" else "android"
    }

    @JavascriptInterface
    fun getPushTransport(): String {
        return BrilenixPushRouting.pushProvider(activity)
    }

    /**
     * Same fallback as getPushToken but always for FCM, whatever provider is selected.
     */
    @JavascriptInterface
    fun getFcmToken(): String {
        val token = BrilenixPushRouting.getFcmToken(activity)
        if (token.isNotBlank()) return token
        BrilenixPushRouting.requestPushTokens(activity)
        return ""
    }

    /**
     * Token fields carry only lengths, never token text. The outer runCatching keeps any keys
     * already put if a later step throws, so the result is always JSON object text, "{}" at worst.
     */
    @JavascriptInterface
    fun getPushDiagnostics(): String {
        val context = activity
        val json = JSONObject()
        runCatching {
            json.put("transport", BrilenixPushRouting.pushProvider(context))
            json.put("hmsSupported", BrilenixPushRouting.hmsProvider.get() != null)
            json.put("fcmToken", BrilenixPushRouting.getFcmToken(context).length)
            json.put("hmsToken", BrilenixPushRouting.getHmsToken(context).length)
            val packageManager = context.packageManager
            var installer = ""
            runCatching {
                // API 30 and later use getInstallSourceInfo, older levels the deprecated
                // getInstallerPackageName; a null or throwing lookup leaves installer as "".
                val installingPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    packageManager.getInstallerPackageName(context.packageName)
                }
                if (installingPackageName != null) installer = installingPackageName
            }
            json.put("installer", installer)
        }
        return json.toString()
    }

    /**
     * Same installer lookup as in the diagnostics; a null name or any exception yields "".
     */
    @JavascriptInterface
    fun getInstallerPackage(): String {
        val context = activity
        return try {
            val packageManager = context.packageManager
            val installingPackageName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(context.packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(context.packageName)
            }
            installingPackageName ?: ""
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * commit rather than apply, so the token is on disk before the page continues and a later read
     * of the preferences in recordConversationShortcut or refreshConversationAvatars sees it.
     */
    @JavascriptInterface
    fun setAuthToken(token: String) {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .putString("auth_token", token)
            // Synchronous write.
            .commit()
    }

    /**
     * Dismisses any call notification, wipes shortcut and widget state on API 25 and later, and
     * only then removes the token and pending click payload; that last removal runs on every API
     * level.
     */
    @JavascriptInterface
    fun clearAuthToken() {
        val context = activity
        BrilenixCallNotifications.dismissCall(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // The labeled block lets a missing ShortcutManager end the cleanup early without
            // leaving clearAuthToken, so the token removal below still runs.
            run clear@{
                BrilenixShortcuts.shortcutAvatars.clear()
                context.getSharedPreferences("brilenix_widget_metadata", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                context.getSharedPreferences("brilenix_widget_recent", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()
                val widgetOptions = context.getSharedPreferences("brilenix_widget_options", Context.MODE_PRIVATE)
                val editor = widgetOptions.edit()
                // Only option keys ending in ":target" or ":targetData" are removed; other
                // per-widget options survive the logout. Keys are collected from a snapshot before
                // removal through the editor.
                widgetOptions.all.keys
                    .filter { it.endsWith(":target") || it.endsWith(":targetData") }
                    .forEach { editor.remove(it) }
                editor.apply()
                try {
                    // Without a shortcut manager the widgets are left as they are.
                    val sm = context.getSystemService(ShortcutManager::class.java) ?: return@clear
                    val dynamicIds = sm.getDynamicShortcuts()
                        .map { it.id }
                        .filter { it.startsWith("brilenix-conversation-") }
                    // Dynamic shortcuts can be removed outright; pinned ones are disabled instead,
                    // and recordConversationShortcut re-enables those matching the same host and
                    // user.
                    sm.removeDynamicShortcuts(dynamicIds)
                    val pinnedIds = sm.getPinnedShortcuts()
                        .map { it.id }
                        .filter { it.startsWith("brilenix-conversation-") }
                    // Skips the call when no pinned conversation shortcut exists.
                    if (pinnedIds.isNotEmpty()) {
                        sm.disableShortcuts(pinnedIds)
                    }
                } catch (_: Exception) {
                }
                // Runs after the try even if a shortcut call threw, so widgets redraw from the
                // cleared preferences.
                BrilenixWidget.refreshAllWidgets(context)
            }
        }
        context.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .remove("auth_token")
            .remove("pending_click_payload")
            .commit()
    }

    @JavascriptInterface
    fun setApiBaseUrl(url: String) {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .putString("api_base_url", url)
            // Synchronous write.
            .commit()
    }

    /**
     * Read-once payload: a non-blank value is returned and removed, so a second call returns "". A
     * blank stored value is returned as it is and left in place.
     */
    @JavascriptInterface
    fun consumePendingNotificationClickPayload(): String {
        val prefs = activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
        val payload = prefs.getString("pending_click_payload", "").orEmpty()
        if (payload.isNotBlank()) prefs.edit().remove("pending_click_payload").apply()
        return payload
    }

    /**
     * apply writes asynchronously, but the in-memory value changes at once, so readers in this
     * process see it right away; the same holds for the other active-id and visibility setters.
     */
    @JavascriptInterface
    fun setActiveChannelId(channelId: String) {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .putString("active_channel_id", channelId)
            .apply()
    }

    @JavascriptInterface
    fun clearActiveChannelId() {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .remove("active_channel_id")
            .apply()
    }

    @JavascriptInterface
    fun setActivePublicId(publicId: String) {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .putString("active_public_id", publicId)
            .apply()
    }

    @JavascriptInterface
    fun clearActivePublicId() {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .remove("active_public_id")
            .apply()
    }

    @JavascriptInterface
    fun setAppVisible(visible: Boolean) {
        activity.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("app_visible", visible)
            .apply()
    }

    @JavascriptInterface
    fun hideKeyboard() {
        // Bridge methods are called off the main thread, so the work is posted to the UI thread.
        activity.runOnUiThread(ActionTask(2, activity))
    }

    /**
     * Returns false for a blank URL or when starting the activity throws, for example when no app
     * handles the link.
     */
    @JavascriptInterface
    fun openUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return try {
            val target = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, target).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK,
            )
            // Only hand the link to activities that accept links opened from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // With component and selector cleared, the system resolves the intent only by action,
            // data and category.
            intent.component = null
            intent.selector = null
            activity.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun beginDownload(fileName: String, mimeType: String): String {
        // Strip path components and control characters from the suggested name.
        val safeName = Regex("[\\u0000-\\u001f]")
            .replace(fileName.substringAfterLast('/').substringAfterLast('\\'), "")
            .trim()
            .take(180)
        // A name such as "folder/" is empty after stripping and is rejected.
        if (safeName.isBlank()) return ""
        return try {
            val target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloads.openMediaStoreTarget(safeName, mimeType)
            } else {
                downloads.openFileTarget(safeName)
            }
            // The counter keeps tokens unique even when two downloads start in the same
            // millisecond.
            val token = "dl-${downloads.tokenCounter.incrementAndGet()}-${System.currentTimeMillis()}"
            downloads.targets[token] = target
            token
        } catch (e: Exception) {
            Log.w("BrilenixDownloads", "cannot start download: ${e.javaClass.simpleName}: ${e.message}")
            ""
        }
    }

    /**
     * Chunks are written in call order, so the page must send them sequentially. An unknown token
     * returns false; bad Base64 or a failed write aborts the target, so later appends with that
     * token also return false.
     */
    @JavascriptInterface
    fun appendDownload(token: String, base64: String): Boolean {
        val target = downloads.targets[token] ?: return false
        return try {
            target.output.write(Base64.decode(base64, Base64.DEFAULT))
            true
        } catch (e: Exception) {
            Log.w("BrilenixDownloads", "download write failed: ${e.message}")
            downloads.abort(token)
            false
        }
    }

    /**
     * The token is removed first, so a target can be finished only once and no append reaches it
     * afterwards. Returns the target's location, or "" if the token is unknown or finishing fails.
     */
    @JavascriptInterface
    fun finishDownload(token: String): String {
        val context = downloads.context
        val target = downloads.targets.remove(token) ?: return ""
        return try {
            val uri = target.uri
            val output = target.output
            val location = target.location
            output.flush()
            output.close()
            if (uri != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues()
                    // Clearing is_pending publishes the MediaStore entry so other apps can see it.
                    values.put("is_pending", 0)
                    context.contentResolver.update(uri, values, null, null)
                }
                // Keep only the most recent finished files, oldest first.
                val finished = downloads.finishedFiles
                finished.remove(location)
                finished[location] = uri
                while (finished.size > 32) {
                    val oldest = finished.keys.firstOrNull() ?: break
                    finished.remove(oldest)
                }
            }
            downloads.onDownloadFinished(target.fileName, location, uri)
            location
        } catch (e: Exception) {
            // On failure the partial output is closed and deleted, the MediaStore row when there
            // is a URI and otherwise the file at location; the result is "" either way.
            Log.w("BrilenixDownloads", "download finish failed: ${e.message}")
            try {
                target.output.close()
            } catch (_: Exception) {
            }
            try {
                target.uri?.let { context.contentResolver.delete(it, null, null) }
                if (target.uri == null) {
                    File(target.location).delete()
                }
                ""
            } catch (_: Exception) {
                ""
            }
        }
    }

    @JavascriptInterface
    fun abortDownload(token: String) {
        downloads.abort(token)
    }

    /**
     * Opens only locations recorded by finishDownload; the MIME type falls back to
     * application/octet-stream when the resolver returns none or throws, and the viewer gets read
     * access to the URI.
     */
    @JavascriptInterface
    fun openDownloadedFile(location: String): Boolean {
        val context = downloads.context
        val uri = downloads.finishedFiles[location] ?: return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW)
            var type = "application/octet-stream"
            try {
                context.contentResolver.getType(uri)?.let { type = it }
            } catch (_: Exception) {
            }
            intent.setDataAndType(uri, type)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w("BrilenixDownloads", "cannot open downloaded file: ${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun markInterfaceReady() {
        activity.markInterfaceReady()
    }

    /**
     * When nothing is pending the page gets "" here, and "[]" from getPendingSharedFiles; each
     * clear method passes the value the page last read to the activity.
     */
    @JavascriptInterface
    fun getPendingSharedText(): String {
        return activity.getPendingSharedText() ?: ""
    }

    @JavascriptInterface
    fun clearPendingSharedText(expected: String) {
        activity.clearPendingSharedText(expected)
    }

    @JavascriptInterface
    fun getPendingSharedFiles(): String {
        return activity.getPendingSharedFiles() ?: "[]"
    }

    @JavascriptInterface
    fun clearPendingSharedFiles(expected: String) {
        activity.clearPendingSharedFiles(expected)
    }

    @JavascriptInterface
    fun getPendingShortcut(): String {
        return activity.getPendingShortcut() ?: ""
    }

    @JavascriptInterface
    fun clearPendingShortcut(expected: String) {
        activity.clearPendingShortcut(expected)
    }

    /**
     * Returns the version code as a double, using longVersionCode on API 28 and later; any lookup
     * failure gives 0.0.
     */
    @JavascriptInterface
    fun getVersionCode(): Double {
        return try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            code.toDouble()
        } catch (_: Exception) {
            0.0
        }
    }

    /**
     * Needs API 26, positive channel and user ids, and a non-blank title and host. True only means
     * the pin request was handed to the launcher; an unsupported launcher or any exception gives
     * false.
     */
    @JavascriptInterface
    fun pinConversationShortcut(
        channelId: Long,
        title: String,
        host: String,
        authUserId: Long,
        avatarUrl: String,
    ): Boolean {
        val ctx = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        if (channelId <= 0 || authUserId <= 0) return false
        if (title.isBlank() || host.isBlank()) return false
        return try {
            val sm = ctx.getSystemService(ShortcutManager::class.java)
            sm != null && sm.isRequestPinShortcutSupported &&
                sm.requestPinShortcut(
                    BrilenixShortcuts.buildShortcut(ctx, channelId, title, host, authUserId, avatarUrl),
                    null,
                )
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Builds the shortcut, saves it as a recent widget item with its metadata, re-enables matching
     * pinned shortcuts, fits it into the dynamic slots and starts an avatar fetch if needed. Every
     * exception is swallowed, so earlier steps such as the saved recent item stay done when a
     * later one fails.
     */
    @JavascriptInterface
    fun recordConversationShortcut(
        channelId: Long,
        title: String,
        host: String,
        authUserId: Long,
        avatarUrl: String,
        kind: String,
    ) {
        val ctx = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        if (channelId <= 0 || authUserId <= 0) return
        if (title.isBlank() || host.isBlank()) return
        try {
            val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
            val shortcut = BrilenixShortcuts.buildShortcut(
                ctx,
                channelId,
                title,
                host,
                authUserId,
                avatarUrl,
            )
            BrilenixWidget.saveRecentItem(
                ctx,
                shortcut.id,
                title,
                shortcut.intent!!,
                avatarUrl,
                kind,
            )
            BrilenixShortcuts.saveWidgetMetadata(ctx, shortcut.id, avatarUrl, kind)
            BrilenixShortcuts.shortcutAvatars[shortcut.id] = avatarUrl

            // Picks only disabled conversation shortcuts whose intent has the same host and userId
            // extras, so shortcuts disabled at logout for another account stay disabled.
            val disabled = sm.getPinnedShortcuts().mapNotNull { shortcutInfo ->
                val intent = shortcutInfo.intent ?: return@mapNotNull null
                if (!shortcutInfo.id.startsWith("brilenix-conversation-") || shortcutInfo.isEnabled) {
                    return@mapNotNull null
                }
                if (intent.getStringExtra("host") == host && intent.getLongExtra("userId", 0L) == authUserId) {
                    shortcutInfo
                } else {
                    null
                }
            }
            val disabledIds = disabled.map { it.id }
            if (disabledIds.isNotEmpty()) {
                sm.enableShortcuts(disabledIds)
            }

            // pinnedShortcuts holds the dynamic shortcuts without the conversation prefix, not
            // pinned ones; they count against the slot budget.
            val dynamicShortcuts = sm.getDynamicShortcuts()
            val pinnedShortcuts = dynamicShortcuts.filter {
                !it.id.startsWith("brilenix-conversation-")
            }
            val managedShortcuts = dynamicShortcuts.filter {
                it.id.startsWith("brilenix-conversation-")
            }
            // Each managed shortcut becomes an item with its rank, id and whether it belongs to
            // the current host and user, for computePlan to choose removals.
            val plannedShortcuts = managedShortcuts.map {
                val intent = it.intent
                BrilenixShortcutPlan.Item(
                    it.rank,
                    it.id,
                    intent != null && intent.getStringExtra("host") == host &&
                        intent.getLongExtra("userId", 0L) == authUserId,
                )
            }
            // Slots left after manifest shortcuts and the other dynamic shortcuts.
            val availableDynamicSlots =
                sm.maxShortcutCountPerActivity - sm.manifestShortcuts.size - pinnedShortcuts.size
            // Example: a limit of 5, 1 manifest shortcut and 1 other dynamic shortcut leave 3
            // slots; with 0 or fewer the new shortcut is not added below.
            val shortcutsToRemove = BrilenixShortcutPlan.computePlan(
                plannedShortcuts,
                shortcut.id,
                availableDynamicSlots,
            )
            if (shortcutsToRemove.isNotEmpty()) sm.removeDynamicShortcuts(shortcutsToRemove)
            if (availableDynamicSlots > 0) {
                sm.addDynamicShortcuts(listOf(shortcut))
            }
            BrilenixWidget.refreshAllWidgets(ctx)

            // Fetches the avatar only for a non-blank URL that is not cached yet; the stored auth
            // token, possibly "", is passed on to the update action.
            if (!avatarUrl.isBlank() && BrilenixAvatar.getCachedAvatar(ctx, avatarUrl) == null) {
                val prefs = ctx.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
                val token = prefs.getString("auth_token", "") ?: ""
                BrilenixAvatar.loadAvatar(
                    ctx,
                    avatarUrl,
                    ShortcutUpdateAction(
                        shortcut.id,
                        avatarUrl,
                        prefs,
                        token,
                        host,
                        sm,
                        ctx,
                        channelId,
                        title,
                        authUserId,
                    ),
                )
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Updates avatars of dynamic conversation shortcuts for one host and user from a JSON array.
     * Input over 256 * 1024 characters is ignored, only the first 1000 entries are read, and
     * malformed JSON ends the call silently.
     */
    @JavascriptInterface
    fun refreshConversationAvatars(
        json: String,
        host: String,
        authUserId: Long,
    ) {
        val ctx = activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        if (json.length > 256 * 1024 || authUserId <= 0) return
        try {
            val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
            val parsed = JSONArray(json)
            // channel id -> (title, avatar, kind)
            val avatarsByChannel = HashMap<Long, Triple<String, String, String>>()
            for (i in 0 until minOf(parsed.length(), 1_000)) {
                val o = parsed.getJSONObject(i)
                val channelId = o.optLong("id", 0)
                val title = o.optString("title").take(100)
                // Entries need a positive id and a non-blank title, cut to 100 characters; a later
                // entry with the same id replaces an earlier one.
                if (channelId <= 0 || title.isBlank()) continue
                avatarsByChannel[channelId] = Triple(
                    title,
                    o.optString("avatar"),
                    o.optString("kind"),
                )
            }
            val prefs = ctx.getSharedPreferences(PREFS_BRILENIX, Context.MODE_PRIVATE)
            val jwt = prefs.getString("auth_token", "") ?: ""
            if (jwt.isBlank()) return
            val storedBotHost = prefs.getString("api_base_url", "").orEmpty()
            // Runs only when logged in and the stored base URL equals host once trailing slashes
            // are trimmed, so a stored value ending in '/' matches host without it.
            if (storedBotHost.trimEnd('/') != host.trimEnd('/')) return
            for (shortcut in sm.getDynamicShortcuts()) {
                val intent = shortcut.intent ?: continue
                if (!shortcut.id.startsWith("brilenix-conversation-")) continue
                if (intent.getStringExtra("host") != host || intent.getLongExtra("userId", 0L) != authUserId) continue
                val channelId = intent.getLongExtra("channelId", 0L)
                val info = avatarsByChannel[channelId] ?: continue
                val title = info.first
                val avatarUrl = info.second
                val channelType = info.third

                // Metadata is saved before the change check, so the widget kind and avatar are
                // stored even when the shortcut itself is left alone.
                BrilenixShortcuts.saveWidgetMetadata(ctx, shortcut.id, avatarUrl, channelType)
                val previous = BrilenixShortcuts.shortcutAvatars.put(shortcut.id, avatarUrl)
                // put returns the previous URL; an unchanged avatar skips the rebuild, while a
                // first sighting has no previous value and always updates.
                if (previous == avatarUrl) continue

                val updated = BrilenixShortcuts.buildShortcut(
                    ctx,
                    channelId,
                    title,
                    host,
                    authUserId,
                    avatarUrl,
                )
                sm.updateShortcuts(listOf(updated))
                // Starts a fetch only for a non-blank, uncached avatar, so the shortcut is updated
                // again once the image arrives.
                if (avatarUrl.isBlank() || BrilenixAvatar.getCachedAvatar(ctx, avatarUrl) != null) continue
                BrilenixAvatar.loadAvatar(
                    ctx,
                    avatarUrl,
                    ShortcutUpdateAction(
                        shortcut,
                        avatarUrl,
                        prefs,
                        jwt,
                        host,
                        sm,
                        ctx,
                        channelId,
                        title,
                        authUserId,
                    ),
                )
            }
            // Widgets are refreshed once after the loop instead of once per shortcut.
            BrilenixWidget.refreshAllWidgets(ctx)
        } catch (_: Exception) {
        }
    }

    // ── Window ──────────────────────────────────────────────────────

    @JavascriptInterface
    fun getWindowInsets(): String {
        // Insets come from the shell host's activity, not the activity field.
        return MainActivity.getWindowInsetsJson(shellHost.getActivity())
    }

    @JavascriptInterface
    fun requestWindowInsets() {
        activity.requestWindowInsetsFromBridge()
    }

    @JavascriptInterface
    fun isSystemDarkTheme(): Boolean {
        return activity.isSystemDarkTheme()
    }

    // ── Theme ───────────────────────────────────────────────────────

    @JavascriptInterface
    fun setSystemBarsTheme(isDark: Boolean) {
        activity.setSystemBarsTheme(isDark)
    }

    @JavascriptInterface
    fun maybeRequestAndroidStoreReview() {
        activity.runOnUiThread(MainActivityAction(activity, 11))
    }

    /**
     * Needs API 29 and accepts at most 4096 characters of JSON and a finite positive inset in dp,
     * capped at 128. Each rectangle yields a strip along its left and right edges. Example:
     * density 2.0, inset 24 and {left 10, top 20, width 100, height 50} give Rect(20,40,68,140)
     * and Rect(172,40,220,140) when the view is at least 220 by 140 px.
     */
    @JavascriptInterface
    fun setMediaEditorGestureExclusions(json: String, sideInset: Double) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return
        }
        if (json.length > 4096 || !java.lang.Double.isFinite(sideInset) || sideInset <= 0.0) {
            return
        }
        val webView = MainActivity.getCurrentWebView(windowHost.getActivity()) ?: return
        // Views must be changed on the UI thread; a parse error is caught there and leaves the
        // previous exclusions in place.
        webView.post {
            runCatching {
                val rects = ArrayList<Rect>()
                val metrics = webView.resources.displayMetrics
                val inset = (sideInset.coerceAtMost(128.0) * metrics.density).toInt()
                // An inset under one pixel, such as 0.3 dp at density 2.0, clears all exclusions
                // instead.
                if (inset <= 0) {
                    webView.systemGestureExclusionRects = rects
                    return@post
                }
                val parsed = JSONArray(json)
                for (i in 0 until parsed.length()) {
                    val item = parsed.getJSONObject(i)
                    val left = (item.getDouble("left") * metrics.density).toInt().coerceAtLeast(0)
                    val top = (item.getDouble("top") * metrics.density).toInt().coerceAtLeast(0)
                    val width = (item.getDouble("width") * metrics.density).toInt().coerceAtLeast(0)
                    val height = (item.getDouble("height") * metrics.density).toInt().coerceAtLeast(0)
                    val right = (left + width).coerceAtMost(webView.width)
                    val bottom = (top + height).coerceAtMost(webView.height)
                    if (right <= left || bottom <= top) continue
                    rects += Rect(left, top, (left + inset).coerceAtMost(right), bottom)
                    rects += Rect((right - inset).coerceAtLeast(left), top, right, bottom)
                    // Stops at 128 rectangles, that is 64 input items.
                    if (rects.size >= 128) break
                }
                webView.systemGestureExclusionRects = rects
            }
        }
    }

    // ── Keyboard / IME ──────────────────────────────────────────────

    @JavascriptInterface
    fun setAutofillSuppressed(locked: Boolean) {
        // Posted to the WebView's thread; nothing happens when there is no current WebView.
        val webView = MainActivity.getCurrentWebView(windowHost.getActivity()) ?: return
        webView.post(DeferredAction(webView, locked, 1))
    }

    // ── Performance capabilities ─────────────────────────────────────────

    @JavascriptInterface
    fun prefersLightweightEffects(): Boolean {
        val manager = activity.getSystemService(ActivityManager::class.java) ?: return false
        val memoryInfo = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(memoryInfo)
        // Range has lower precedence than multiplication, so this is 1L..3 GiB; an unknown
        // totalMem of 0 does not count as low memory.
        return manager.isLowRamDevice ||
            memoryInfo.totalMem in 1L..3L * 1024 * 1024 * 1024
    }

    // ── Notifications and foreground call service ─────────────────────────

    @JavascriptInterface
    fun startCallService(hasVideo: Boolean) {
        val context = activity
        val intent = Intent(context, CallForegroundService::class.java).apply {
            action = "com.brilenix.app.CallForegroundService.START"
            putExtra("video_call", hasVideo)
        }
        // From API 26 a foreground service must be started with startForegroundService and must
        // then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * Overload for callers that pass no argument; it starts an audio-only call service.
     */
    @JavascriptInterface
    fun startCallService() {
        startCallService(false)
    }

    @JavascriptInterface
    fun stopCallService() {
        // The stop request goes to the service as an intent with the STOP action.
        activity.startService(
            Intent(activity, CallForegroundService::class.java).apply {
                action = "com.brilenix.app.CallForegroundService.STOP"
            },
        )
    }

    @JavascriptInterface
    fun showFullScreenCallNotification(
        initiatorName: String,
        callId: String?,
        callType: String?,
        initiatorId: Any?,
    ): String {
        // A positive, non-NaN number becomes an integer string, so 42.0 gives "42" while 0, -3 or
        // NaN give ""; other values are kept as text unless blank. A missing callType defaults to
        // "direct".
        val id = when (initiatorId) {
            null -> null
            is Number -> initiatorId
                .takeIf { !it.toDouble().isNaN() && it.toDouble() > 0 }
                ?.toInt()
                ?.toString()
            else -> initiatorId.toString().takeIf { it.isNotBlank() }
        }
        return BrilenixCallNotifications.showIncomingCall(
            activity,
            mapOf(
                "callId" to (callId ?: ""),
                "callType" to (callType ?: "direct"),
                "initiatorId" to (id ?: ""),
                "initiatorName" to initiatorName,
            ),
        )
    }

    @JavascriptInterface
    fun clearIncomingCallNotification() {
        val ctx = activity
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Dismissed through the same helper clearAuthToken uses.
        BrilenixCallNotifications.dismissCall(ctx)
    }

    @JavascriptInterface
    fun hasAndroidStoreUpdate(): Boolean {
        activity.getAndroidStore()
        return false
    }

    @JavascriptInterface
    fun getAndroidStoreUpdate(): String {
        val store = activity.getAndroidStore()
        return when {
            store == null -> ""

            else -> ""
        }
    }

    @JavascriptInterface
    fun checkAndroidStoreUpdate() {
        // Posted to the UI thread; no result reaches the page from this call.
        activity.runOnUiThread(MainActivityAction(activity, 12))
    }

    @JavascriptInterface
    fun actOnAndroidStoreUpdate() {
        activity.runOnUiThread(MainActivityAction(activity, 9))
    }

    @JavascriptInterface
    fun recordAndroidStoreActiveDay() {
        activity.runOnUiThread(MainActivityAction(activity, 10))
    }

}
