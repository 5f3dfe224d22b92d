/*
 * Starts MainActivity under Robolectric the way a new process would, then drives the page-facing
 * BrilenixBridge calls and checks what they change: the brilenix_fcm preferences, pending intent
 * payloads, the WebView, the keyboard and started activities. Every start clears FileProvider's
 * static root cache, runs the androidx startup provider and only then builds the activity. Because
 * of this order, a test that starts more than once gets the same clean state each time. The static
 * helpers are shared: VideoTest calls freshProcess, and WidgetTest calls start, bridge and prefs.
 * Log checks read ShadowLog by tag, so one test clears it before it counts messages.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's start and the page's shell calls on BrilenixBridge. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Robolectric keeps library statics between tests while each test gets new app folders, so
     * FileProvider's cached roots are dropped as a new process would not have them.
     */
    static void freshProcess() {
        // FileProvider keeps its roots in a private static map named sCache, so the code reaches
        // it by reflection. setAccessible is needed to read it, and get(null) works because the
        // field is static.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // If the field is missing or renamed, the test fails at once instead of later tests
            // running against stale roots.
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity as the system does, after the app's content providers. */
    static MainActivity start(Intent intent) {
        // The cache is cleared first, so any later FileProvider lookup computes roots against this
        // test's app folders.
        freshProcess();
        // The system creates content providers before any activity, so InitializationProvider is
        // run here under its androidx-startup authority. ProcessLifecycleOwner, which the first
        // test checks, is initialised through androidx.startup.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilenix.app.androidx-startup");
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // when it is returned.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Uses an explicit launch intent with no action and no extras, as a plain app start.
     */
    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /**
     * Gets the bridge by the JavaScript interface name BrilenixAndroid on the current WebView. The
     * cast fails if another object is registered under that name.
     */
    static BrilenixBridge bridge(MainActivity activity) {
        return (BrilenixBridge) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixAndroid");
    }

    /**
     * Opens the brilenix_fcm file in private mode (0) through the application. The session test
     * shows that the bridge writes this same store.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("brilenix_fcm", 0);
    }

    /**
     * Keeps only the message text of each entry under the tag, in the order logged, so tests can
     * match exact strings with contains or frequency.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The first start makes the process lifecycle live. The observer is then removed and the log
     * cleared, and two more starts must together log each first-activity message exactly once, so
     * the third start adds no repeat.
     */
    @Test
    public void startRunsTheRustHooksOncePerProcess() {
        start();
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Checks the premise: after the first start the process lifecycle must already be at least
        // CREATED.
        assertTrue(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED));
        // As in a new process: the observer is not yet registered.
        lifecycle.removeObserver(WryLifecycleObserver.INSTANCE);
        ShadowLog.clear();
        start();
        start();
        // frequency counts exact matches among every Rust-tagged message since the clear, across
        // both starts.
        assertEquals(1, Collections.frequency(logs("Rust"), "first activity created"));
        assertEquals(1, Collections.frequency(logs("Rust"), "first wry activity created"));
    }

    /**
     * The expected ipc log names the URL passed to onPageStarted, so that call has to come before
     * postMessage. The eval part checks that a result is logged against the id it was sent with.
     */
    @Test
    public void pageMessagesAndEvalResultsReachRust() {
        MainActivity activity = start();
        RustWebView webView = (RustWebView) MainActivity.getCurrentWebView(activity);
        RustWebViewClient client = (RustWebViewClient) shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://app.example/chat", null);
        ((Ipc) shadowOf(webView).getJavascriptInterface("ipc")).postMessage("{\"cmd\":1}");
        assertTrue(logs("Rust").contains("ipc from main at https://app.example/chat: {\"cmd\":1}"));

        webView.evalScript(7, "1+1");
        // Idling the main looper runs any work that evalScript posted there, and only after that
        // does the shadow hold the last evaluate callback.
        shadowOf(Looper.getMainLooper()).idle();
        ValueCallback<String> callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
        // Delivering "2" through the callback must produce a log line that pairs that value with
        // id 7.
        callback.onReceiveValue("2");
        assertTrue(logs("Rust").contains("eval 7 in main: 2"));
    }

    @Test
    public void loadsFromOtherThreadsRunOnTheUiThread() throws Exception {
        MainActivity activity = start();
        RustWebView webView = (RustWebView) MainActivity.getCurrentWebView(activity);
        Thread thread = new Thread(() -> webView.loadUrl("https://app.example/a", Collections.singletonMap("X-A", "1")));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals("1", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-A"));
    }

    @Test
    public void sessionCallsWriteThePreferencesAndLogoutClearsThem() {
        // Each setter writes its own key in brilenix_fcm. The clear calls are checked with
        // contains, so they must remove keys rather than store blanks.
        BrilenixBridge bridge = bridge(start());
        bridge.setAuthToken("t1");
        bridge.setApiBaseUrl("https://api.example");
        bridge.setActiveChannelId("42");
        bridge.setActivePublicId("p1");
        bridge.setAppVisible(true);
        SharedPreferences prefs = prefs();
        assertEquals("t1", prefs.getString("auth_token", ""));
        assertEquals("https://api.example", prefs.getString("api_base_url", ""));
        assertEquals("42", prefs.getString("active_channel_id", ""));
        assertTrue(prefs.getBoolean("app_visible", false));
        bridge.clearActiveChannelId();
        bridge.clearActivePublicId();
        // The OR makes both keys count: either one still present fails the test.
        assertFalse(prefs.contains("active_channel_id") || prefs.contains("active_public_id"));
        // commit writes synchronously. A click payload is planted by hand to show that
        // clearAuthToken also removes it along with the token.
        prefs.edit().putString("pending_click_payload", "{}").commit();
        bridge.clearAuthToken();
        assertFalse(prefs.contains("auth_token") || prefs.contains("pending_click_payload"));
    }

    /**
     * The click arrives as a Bundle under brilenix_fcm_click and comes back to the page as JSON
     * that keeps channelId. A second consume gives the empty string, so each tap is handed over
     * only once.
     */
    @Test
    public void aTappedNotificationIsHandedToThePageOnce() throws Exception {
        Bundle click = new Bundle();
        click.putString("channelId", "5");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("brilenix_fcm_click", click);
        MainActivity activity = start(intent);
        BrilenixBridge bridge = bridge(activity);
        assertEquals("5", new JSONObject(bridge.consumePendingNotificationClickPayload()).optString("channelId"));
        assertEquals("", bridge.consumePendingNotificationClickPayload());

        // The same Bundle is reused with channelId 6. onNewIntent on the running activity must
        // make a new payload pending after the first was consumed.
        click.putString("channelId", "6");
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("brilenix_fcm_click", click));
        assertEquals("6", new JSONObject(bridge.consumePendingNotificationClickPayload()).optString("channelId"));
    }

    /**
     * A clear removes the pending share only when the page passes back the exact value it read. A
     * clear with any other string, such as "other" or "[]", leaves the pending value as it is.
     */
    @Test
    public void sharedTextAndFilesWaitForThePageAndClearOnlyWhenUnchanged() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        MainActivity activity = start(text);
        BrilenixBridge bridge = bridge(activity);
        assertEquals("hello", bridge.getPendingSharedText());
        bridge.clearPendingSharedText("other");
        assertEquals("hello", bridge.getPendingSharedText());
        bridge.clearPendingSharedText("hello");
        assertEquals("", bridge.getPendingSharedText());

        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.parse("content://files/1"), Uri.parse("content://files/2")));
        // The second share is ACTION_SEND_MULTIPLE with a list of content URIs. The page reads
        // them as a JSON array in the same order, and sharedFileUris reports the same two strings.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        String files = bridge.getPendingSharedFiles();
        assertEquals("content://files/2", new JSONArray(files).getString(1));
        assertEquals(List.of("content://files/1", "content://files/2"), activity.sharedFileUris());
        bridge.clearPendingSharedFiles("[]");
        assertEquals(files, bridge.getPendingSharedFiles());
        // Once the exact string is passed back, the pending files become "[]" rather than the
        // empty string that cleared text and shortcuts give.
        bridge.clearPendingSharedFiles(files);
        assertEquals("[]", bridge.getPendingSharedFiles());
    }

    @Test
    public void aConversationShortcutIsHandedToThePage() throws Exception {
        // channelId and userId are put as long extras, and the page gets them back as JSON
        // numbers, while host stays a string.
        Intent shortcut = new Intent("com.brilenix.app.OPEN_CONVERSATION_SHORTCUT").setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("channelId", 12L).putExtra("host", "https://api.example").putExtra("userId", 3L);
        BrilenixBridge bridge = bridge(start(shortcut));
        String pending = bridge.getPendingShortcut();
        JSONObject json = new JSONObject(pending);
        assertEquals(12L, json.getLong("channelId"));
        assertEquals("https://api.example", json.getString("host"));
        assertEquals(3L, json.getLong("userId"));
        bridge.clearPendingShortcut("{}");
        assertEquals(pending, bridge.getPendingShortcut());
        bridge.clearPendingShortcut(pending);
        assertEquals("", bridge.getPendingShortcut());
    }

    /**
     * Most calls here have no assertion and pass as long as they do not throw. Idling the looper
     * afterwards runs anything they posted before the autofill and keyboard checks.
     */
    @Test
    public void windowAndInputCalls() throws Exception {
        MainActivity activity = start();
        BrilenixBridge bridge = bridge(activity);
        JSONObject insets = new JSONObject(bridge.getWindowInsets());
        assertTrue(insets.has("top") && insets.has("bottom") && insets.has("left") && insets.has("right"));
        // Robolectric's default configuration is not in night mode, so false is expected.
        assertFalse(bridge.isSystemDarkTheme());
        bridge.setSystemBarsTheme(true);
        bridge.requestWindowInsets();
        bridge.setAutofillSuppressed(true);
        bridge.setMediaEditorGestureExclusions("[]", 16.0);
        bridge.markInterfaceReady();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The soft keyboard is shown first, so hideKeyboard has something to hide. The shadow
        // input method manager tracks whether it is visible.
        keyboard.showSoftInput(MainActivity.getCurrentWebView(activity), 0);
        bridge.hideKeyboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, MainActivity.getCurrentWebView(activity).getImportantForAutofill());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void appFactsLinksAndStoreCalls() {
        MainActivity activity = start();
        BrilenixBridge bridge = bridge(activity);
        // getVersionCode returns a double here, so it is compared with zero tolerance.
        assertEquals(1.0, bridge.getVersionCode(), 0.0);
        // With no installer recorded, the call gives the empty string rather than null.
        assertEquals("", bridge.getInstallerPackage());
        bridge.prefersLightweightEffects();
        // The blank URL must be refused without starting anything. That way the next started
        // activity read below is the one opened for the real link.
        assertFalse(bridge.openUrl("  "));
        assertTrue(bridge.openUrl("https://example.org/x"));
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/x"), opened.getData());
        // These store calls have no direct assertion. After idling, no update may be reported and
        // the update string must be empty.
        bridge.maybeRequestAndroidStoreReview();
        bridge.checkAndroidStoreUpdate();
        bridge.actOnAndroidStoreUpdate();
        bridge.recordAndroidStoreActiveDay();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bridge.hasAndroidStoreUpdate());
        assertEquals("", bridge.getAndroidStoreUpdate());
        assertNotNull(activity.getAndroidStore());
    }
}
