/*
 * Bridges the web page to native code: text that the page's script posts is passed on, together
 * with the web view's id and the client's current URL.
 */
package com.brilenix.app;

import android.webkit.JavascriptInterface;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    /**
     * The annotation makes this method callable from the page's JavaScript. A null message is
     * dropped and never forwarded.
     */
    @JavascriptInterface
    public final void postMessage(String message) {
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
        }
    }
}
