/*
 * Turns an activity result into the Uri array that a WebView file chooser callback expects. Kind 0
 * handles pickers that may return several files through ClipData. Any other kind expects a single
 * file in the result Intent's data. The callback always receives either the array or null.
 */
package com.brilenix.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FileChooserResultHandler implements Function1 {
    public final int kind;
    public final ValueCallback callback;

    public FileChooserResultHandler(ValueCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object result) {
        Uri[] uris;
        switch (this.kind) {
            case 0:
                ActivityResult activityResult = (ActivityResult) result;
                Intent data = activityResult != null ? activityResult.getData() : null;
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    // Multi-select results arrive as ClipData. Each item's Uri is copied in order,
                    // so three picked files give a three-element array.
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        uris = new Uri[clipData.getItemCount()];
                        int length = uris.length;
                        for (int i = 0; i < length; i++) {
                            uris[i] = clipData.getItemAt(i).getUri();
                        }
                    } else {
                        // Without ClipData, the platform parser takes the single data Uri from the
                        // Intent.
                        uris = WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), data);
                    }
                } else {
                    // A null result is passed as RESULT_CANCELED.
                    uris = WebChromeClient.FileChooserParams.parseResult(activityResult != null ? activityResult.getResultCode() : Activity.RESULT_CANCELED, data);
                }
                this.callback.onReceiveValue(uris);
                return Unit.INSTANCE;
            default:
                ActivityResult singleResult = (ActivityResult) result;
                // Only RESULT_OK yields a one-element array. Any other result code, or a null
                // result, gives null.
                uris = singleResult != null && singleResult.getResultCode() == Activity.RESULT_OK ? new Uri[]{singleResult.getData().getData()} : null;
                this.callback.onReceiveValue(uris);
                return Unit.INSTANCE;
        }
    }
}
