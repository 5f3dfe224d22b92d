/*
 * Hosts the app's one screen around the web view and links the native helpers to the page.
 * onCreate builds the bridge, call runtime, media picker, music and screen-capture objects, and
 * onAttachBridge gives each the current WebView and registers each as a JavaScript interface.
 * Incoming intents are turned into pending shared text, shared files, a shortcut and notification
 * payloads, which the page reads through the getters and clears with compare-and-clear calls.
 * Lifecycle callbacks switch music listening on and off, pass picture-in-picture changes to the
 * call runtime and tear down media work on destroy.
 */
package com.brilenix.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the Rust core's web view with the native parts added to it as JavaScript
 * interfaces.
 */
public class MainActivity extends TauriActivity {
    private static final String TAG = "MainActivity";
    /**
     * Upper bound on push token requests: attempts 0, 1 and 2 request a token and attempt 3 stops,
     * so at most three requests are made.
     */
    private static final int FCM_TOKEN_ATTEMPTS = 3;

    /**
     * Built on the first getAndroidStore call and reused after that.
     */
    private final Lazy androidStore = LazyKt.lazy(new ActivityValueSupplier(this, 0));
    private BrilenixBridge bridge;
    private BrilenixCallRuntime callRuntime;
    private BrilenixMediaPicker mediaPicker;
    private BrilenixMusic music;
    private BrilenixScreenCapture screenCapture;
    /**
     * The WebView that last received the interfaces; onBridgeCheck compares it by reference with
     * the current one to notice a replaced view.
     */
    private WebView attachedWebView;
    /**
     * Set once by onInterfaceReady and never cleared, so its posts happen at most once per
     * activity.
     */
    private boolean interfaceReady;
    private String pendingSharedText;
    private String pendingSharedFiles;
    /**
     * Guarded by its own monitor: readSharedContent replaces it and sharedFileUris copies it under
     * the same lock.
     */
    private final List<String> sharedUris = new ArrayList<>();
    private String pendingShortcut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each of these registers result launchers, which is only allowed while creating.
        ShellHost host = new ShellHost(this);
        bridge = new BrilenixBridge(this, host, host);
        callRuntime = new BrilenixCallRuntime(this);
        mediaPicker = new BrilenixMediaPicker(this);
        music = new BrilenixMusic(this);
        screenCapture = new BrilenixScreenCapture(this);
        // On the UI thread, runOnUiThread runs the action at once instead of queuing it, so it
        // finishes before the launch intent is handled.
        runOnUiThread(new MainActivityAction(this, 2));
        handleIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, which the static handlers read; without it
        // they would see the launch intent again.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        readSharedContent(intent);
        runOnUiThread(new MainActivityAction(this, 1));
        runOnUiThread(new MainActivityAction(this, 3));
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnUiThread(new MainActivityAction(this, 0));
        // Listening is switched on after super.onResume and off before super.onPause, so it is
        // active only while the activity is in the foreground.
        music.updateListening(true);
    }

    @Override
    public void onPause() {
        music.updateListening(false);
        super.onPause();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Both calls get the same flag: the runtime records the mode first, then the presentation
        // is adjusted for it.
        callRuntime.onPictureInPictureChanged(isInPictureInPictureMode);
        callRuntime.applyPipPresentation(isInPictureInPictureMode);
    }

    @Override
    public void onDestroy() {
        releaseMedia();
        music.clearState();
        // With suspended set, queued RequestTask and MusicActivityChangedTask runs return without
        // acting.
        music.suspended = true;
        // The capture ends and its frame thread quits after the work queued there.
        screenCapture.released = true;
        screenCapture.frameHandler.post(new CaptureFailureTask(screenCapture, 2));
        super.onDestroy();
    }

    /** Ends the picker's streams and the video editor's jobs, imports and executor. */
    private void releaseMedia() {
        BrilenixMediaPicker picker = mediaPicker;
        picker.closed = true;
        // The close task is queued before shutdown, and shutdown still runs tasks already
        // submitted, so the streams are closed on the executor after any earlier work there.
        picker.executor.execute(() -> {
            for (BrilenixMediaPicker.ReadStream stream : picker.pendingRequests.values()) {
                try {
                    // A failing close is ignored so the remaining streams still get closed.
                    stream.input.close();
                } catch (Exception ignored) {
                }
            }
            picker.pendingRequests.clear();
        });
        picker.executor.shutdown();
        // Checking isInitialized avoids creating the editor only to release it.
        if (picker.editorHolder.isInitialized()) {
            BrilenixVideoEditor editor = (BrilenixVideoEditor) picker.editorHolder.getValue();
            editor.cancelled = true;
            // One release task runs here on the caller's thread; the other is queued on the
            // editor's executor ahead of its shutdown, so it runs after the jobs already queued.
            new VideoEditorReleaseTask(editor, 1).run();
            editor.executor.execute(new VideoEditorReleaseTask(editor, 0));
            editor.executor.shutdown();
        }
    }

    private void readSharedContent(Intent intent) {
        String action = intent.getAction();
        // Only share intents are read; other actions leave every pending value untouched.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return;
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        // Blank text is ignored and keeps any earlier pending text; text is kept even when no
        // stream comes with it.
        if (text != null && !text.trim().isEmpty()) pendingSharedText = text;
        ArrayList<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) uris.addAll(streams);
        } else {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream != null) uris.add(stream);
        }
        // With no streams, the earlier file list and pending JSON stay as they were.
        if (uris.isEmpty()) {
            return;
        }
        JSONArray files = new JSONArray();
        // The list is replaced, not appended to: sharing two URIs after an earlier share leaves
        // exactly those two, and pendingSharedFiles becomes a JSON array of their two strings.
        synchronized (sharedUris) {
            sharedUris.clear();
            for (Uri uri : uris) {
                sharedUris.add(uri.toString());
                files.put(uri.toString());
            }
        }
        pendingSharedFiles = files.toString();
    }

    public final List<String> sharedFileUris() {
        synchronized (sharedUris) {
            // Returns a copy, so callers can iterate while a new share replaces the list.
            return new ArrayList<>(sharedUris);
        }
    }

    public final String getPendingSharedText() {
        return pendingSharedText;
    }

    public final void clearPendingSharedText(String expected) {
        // Clears only if the value is still the one the caller read, so a newer share stored in
        // between survives; Objects.equals also treats two nulls as equal.
        if (Objects.equals(pendingSharedText, expected)) pendingSharedText = null;
    }

    public final String getPendingSharedFiles() {
        return pendingSharedFiles;
    }

    public final void clearPendingSharedFiles(String expected) {
        // Same compare-and-clear as for shared text.
        if (Objects.equals(pendingSharedFiles, expected)) pendingSharedFiles = null;
    }

    public final String getPendingShortcut() {
        return pendingShortcut;
    }

    public final void clearPendingShortcut(String expected) {
        // Same compare-and-clear as for shared text.
        if (Objects.equals(pendingShortcut, expected)) pendingShortcut = null;
    }

    public final BrilenixCallRuntime getCallRuntime() {
        return callRuntime;
    }

    public final BrilenixAndroidStore getAndroidStore() {
        // The lazy holder computes the store on the first call and returns that same object
        // afterwards.
        return (BrilenixAndroidStore) androidStore.getValue();
    }

    public final void markInterfaceReady() {
        // The work is handed to the UI thread, so this can be called from any thread.
        runOnUiThread(new MainActivityAction(this, 4));
    }

    public final void requestWindowInsetsFromBridge() {
        WebView webView = getCurrentWebView(this);
        // Does nothing when there is no web view yet; otherwise the work is posted to the view's
        // queue.
        if (webView != null) webView.post(new ViewActionRunnable(webView, 1));
    }

    public final boolean isSystemDarkTheme() {
        // Masks uiMode down to its night bits, so only UI_MODE_NIGHT_YES counts as dark; NO and
        // UNDEFINED give false.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public final void setSystemBarsTheme(boolean dark) {
        runOnUiThread(new DeferredAction(this, dark, 0));
    }

    public static final void applySystemBarsTheme(MainActivity activity, boolean dark) {
        Window window = activity.getWindow();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
        // A light appearance draws dark bar icons, so a dark theme turns it off to keep the icons
        // light.
        controller.setAppearanceLightStatusBars(!dark);
        controller.setAppearanceLightNavigationBars(!dark);
    }

    public static final BrilenixAndroidStore createAndroidStore(MainActivity activity) {
        // Returns a new BrilenixAppGallery on each call, whatever the activity.
        return new BrilenixAppGallery();
    }

    /** The system-bar insets in CSS pixels, as {"top", "right", "bottom", "left"}. */
    public static final String getWindowInsetsJson(MainActivity activity) {
        JSONObject json = new JSONObject();
        try {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
            // Without root insets, as before the view is attached, all four sides are zero.
            Insets bars = insets == null ? Insets.NONE : insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Pixels are divided by density to give CSS pixels; a 63 px status bar at density
            // 2.625 becomes 24.0.
            float density = activity.getResources().getDisplayMetrics().density;
            json.put("top", bars.top / density).put("right", bars.right / density)
                    .put("bottom", bars.bottom / density).put("left", bars.left / density);
        } catch (Exception e) {
            // On an exception, the keys put so far are returned, down to an empty object.
            Log.w(TAG, "insets unavailable: " + e.getMessage());
        }
        return json.toString();
    }

    public static final WebView getCurrentWebView(MainActivity activity) {
        return activity.getWebView();
    }

    /** Adds the native interfaces to the web view again when the Rust core has replaced it. */
    public static final void onBridgeCheck(MainActivity activity) {
        // The same view returns at once; a different or null view goes to onAttachBridge, which
        // ignores null.
        if (getCurrentWebView(activity) != activity.attachedWebView) onAttachBridge(activity);
    }

    public static final void onAttachBridge(MainActivity activity) {
        WebView webView = getCurrentWebView(activity);
        if (webView == null) {
            return;
        }
        // Each helper is given the view before the interfaces are added, so it holds the same view
        // it is exposed on.
        activity.attachedWebView = webView;
        activity.callRuntime.webView = webView;
        activity.mediaPicker.webView = webView;
        activity.music.webView = webView;
        activity.screenCapture.webView = webView;
        // Each object becomes a JavaScript global under the given name; under the WebView API,
        // added interfaces reach the page only after its next load.
        webView.addJavascriptInterface(activity.bridge, "BrilenixAndroid");
        webView.addJavascriptInterface(activity.callRuntime, "BrilenixCall");
        webView.addJavascriptInterface(activity.mediaPicker, "BrilenixMedia");
        webView.addJavascriptInterface(activity.music, "BrilenixMusic");
        webView.addJavascriptInterface(activity.screenCapture, "BrilenixScreenCapture");
    }

    /** Keeps the conversation a shortcut or widget row opened, for the page to read. */
    public static final void onShortcutIntent(MainActivity activity) {
        Intent intent = activity.getIntent();
        // Other actions leave any earlier pendingShortcut in place.
        if (!"com.brilenix.app.OPEN_CONVERSATION_SHORTCUT".equals(intent.getAction())) {
            return;
        }
        try {
            // Missing ids default to 0, and a missing host leaves its key out, because
            // JSONObject.put with a null value removes the key.
            activity.pendingShortcut = new JSONObject()
                    .put("channelId", intent.getLongExtra("channelId", 0L))
                    .put("host", intent.getStringExtra("host"))
                    .put("userId", intent.getLongExtra("userId", 0L))
                    .toString();
        } catch (Exception e) {
            Log.w(TAG, "shortcut intent unreadable: " + e.getMessage());
        }
    }

    /** Keeps the payload of a tapped notification, which the page consumes once. */
    public static final void onNotificationClick(MainActivity activity) {
        Intent intent = activity.getIntent();
        Bundle click = intent.getBundleExtra("brilenix_fcm_click");
        if (click == null) {
            return;
        }
        // The extra is removed before use, so a later run on the same intent finds nothing and
        // does not store the payload twice.
        intent.removeExtra("brilenix_fcm_click");
        // An accepted call stops ringing as the app opens with it.
        if ("call".equals(click.getString("type")) && "accept".equals(click.getString("action"))) {
            BrilenixCallNotifications.dismissCall(activity, click.getString("callId"));
        }
        // Every click, call or not, is stored as the pending payload.
        IncomingCallActionReceiver.storePayload(activity, click);
    }

    public static final void onInterfaceReady(MainActivity activity) {
        if (activity.interfaceReady) {
            return;
        }
        activity.interfaceReady = true;
        WebView webView = getCurrentWebView(activity);
        if (webView == null) {
            return;
        }
        webView.post(new ViewActionRunnable(webView, 1));
        webView.post(new ViewActionRunnable(webView, 0));
    }

    /** Once the page is up: the web view takes focus and the push token is checked. */
    public static final void onStartupViewReady(View view) {
        view.requestFocus();
        ((MainActivity) view.getContext()).runOnUiThread(new MainActivityAction((MainActivity) view.getContext(), 5));
    }

    public static final void requestInsetsIfAttached(View view) {
        // A detached view is skipped and gets no insets request.
        if (view.isAttachedToWindow()) ViewCompat.requestApplyInsets(view);
    }

    public static final void onInterfaceFinished(MainActivity activity) {
        activity.runOnUiThread(new MainActivityAction(activity, 6));
    }

    /** Push tokens are asked for again when none arrived at start. */
    public static final void onPlayServicesCheck(MainActivity activity) {
        onFcmTokenRetry(activity, 0);
    }

    public static final void onFcmTokenRetry(MainActivity activity, int attempt) {
        // The provider decides which token counts: HMS when it reports "hms", FCM otherwise.
        String token = "hms".equals(BrilenixPushRouting.pushProvider(activity))
                ? BrilenixPushRouting.getHmsToken(activity)
                : BrilenixPushRouting.getFcmToken(activity);
        // Stops once a token exists, after FCM_TOKEN_ATTEMPTS attempts, or when the activity is
        // destroyed.
        if (!token.isEmpty() || attempt >= FCM_TOKEN_ATTEMPTS || activity.isDestroyed()) {
            return;
        }
        BrilenixPushRouting.requestPushTokens(activity);
        // The posted action carries attempt + 1 and waits 5000 ms times that number: 5 s after
        // attempt 0, 10 s after attempt 1 and 15 s after attempt 2.
        activity.getWindow().getDecorView().postDelayed(new MainActivityIntAction(activity, attempt + 1, 1), 5000L * (attempt + 1));
    }

    // The store declares no calls: its steps only check that one is attached.
    public static final void onStoreRetry(MainActivity activity) {
        activity.getAndroidStore().getClass();
    }

    public static final void onStoreInstall(MainActivity activity) {
        activity.getAndroidStore().getClass();
    }

    public static final void onStoreResult(MainActivity activity, int resultCode) {
        // Only logs the result code; nothing else here reacts to the end of the store flow.
        Log.i(TAG, "store flow ended with " + resultCode);
    }

    public static final void onGalleryReviewResult(MainActivity activity, ActivityResult result) {
        // Only the result code is passed on; any returned intent data is dropped.
        onStoreResult(activity, result.getResultCode());
    }
}
