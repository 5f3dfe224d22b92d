package com.brilenix.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

/** The web view the Rust core drives. Loads always run on the UI thread. */
public class RustWebView extends WebView {
    public final String id;

    @SuppressLint("SetJavaScriptEnabled")
    public RustWebView(Context context, String id) {
        super(context);
        this.id = id;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    public final String getWebViewId() {
        return id;
    }

    @Override
    public void loadUrl(String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.loadUrl(url);
        } else {
            post(new WebViewLoadRunnable(this, url, 0));
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.loadUrl(url, additionalHttpHeaders);
        } else {
            post(new BackgroundTask(this, additionalHttpHeaders, url, 0));
        }
    }

    /** Evaluates a script for the Rust core, which gets the result under the same id. */
    public final void evalScript(int id, String script) {
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, id)));
    }
}
