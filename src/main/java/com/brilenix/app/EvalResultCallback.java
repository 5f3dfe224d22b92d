/*
 * Forwards the string result of a WebView JavaScript evaluation to Rust.onEval, tagged with the
 * view's id and the callback id given at construction.
 */
package com.brilenix.app;

import android.webkit.ValueCallback;

import java.util.Objects;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView view;
    public final int callbackId;

    public EvalResultCallback(RustWebView view, int callbackId) {
        this.view = view;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String result = (String) value;
        String id = this.view.id;
        // A null result throws here instead of reaching onEval.
        Objects.requireNonNull(result);
        Rust.onEval(id, this.callbackId, result);
    }
}
