// Stand-in for the Rust core, the native library the host loads. It logs what it receives and,
// as the host does for each activity, creates the activity's web view.
package com.brilenix.app;

import android.util.Log;

public final class Rust {
    private static final String TAG = "Rust";

    private Rust() {
    }

    /** Creates the activity's RustWebView with its clients and the Ipc interface. */
    public static RustWebView create(WryActivity activity) {
        RustWebView webView = new RustWebView(activity, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new RustWebChromeClient(activity));
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        activity.onWebViewCreate(webView);
        Log.i(TAG, "web view created for " + activity.getClass().getSimpleName());
        return webView;
    }

    public static void ipc(String webViewId, String url, String message) {
        Log.i(TAG, "ipc from " + webViewId + " at " + url + ": " + message);
    }

    public static void onEval(String webViewId, int callbackId, String result) {
        Log.i(TAG, "eval " + callbackId + " in " + webViewId + ": " + result);
    }

    public static void onFirstActivityCreate() {
        Log.i(TAG, "first activity created");
    }

    public static void onFirstActivityCreateWry() {
        Log.i(TAG, "first wry activity created");
    }
}
