package com.brilenix.app;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the URL of the page being shown, which Ipc sends with each message. */
public class RustWebViewClient extends WebViewClient {
    public String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        currentUrl = url;
        super.doUpdateVisitedHistory(view, url, isReload);
    }
}
