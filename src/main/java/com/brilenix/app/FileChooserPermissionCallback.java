/*
 * Runs once a permission request for a file chooser has finished. If granted, it asks the chrome
 * client to launch the chooser with the saved callback, params and multiple flag. Otherwise it
 * completes the callback with null, which ends the page's file request.
 */
package com.brilenix.app;

import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class FileChooserPermissionCallback implements Function1 {
    public final RustWebChromeClient client;
    public final ValueCallback callback;
    public final WebChromeClient.FileChooserParams params;
    public final boolean multiple;

    public FileChooserPermissionCallback(RustWebChromeClient client, ValueCallback callback, WebChromeClient.FileChooserParams params, boolean multiple) {
        this.client = client;
        this.callback = callback;
        this.params = params;
        this.multiple = multiple;
    }

    @Override
    public final Object invoke(Object granted) {
        // Only Boolean.TRUE passes, so a null result counts as denied.
        if (Objects.equals((Boolean) granted, true)) {
            this.client.launchFileChooser(this.callback, this.params, this.multiple);
        } else {
            this.callback.onReceiveValue(null);
        }
        return Unit.INSTANCE;
    }
}
