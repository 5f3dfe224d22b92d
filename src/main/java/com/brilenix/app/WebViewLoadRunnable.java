/*
 * Loads content into a RustWebView. Kind 0 treats url as an address to load. Any other kind treats
 * it as an HTML string, loaded as UTF-8 with no base URL and no history URL.
 */
package com.brilenix.app;

public final class WebViewLoadRunnable implements Runnable {
    public final RustWebView view;
    public final String url;
    public final int kind;

    public WebViewLoadRunnable(RustWebView view, String url, int kind) {
        this.kind = kind;
        this.view = view;
        this.url = url;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.view.loadUrl(this.url);
                return;
            default:
                this.view.loadDataWithBaseURL(null, this.url, "text/html", "UTF-8", null);
                return;
        }
    }
}
