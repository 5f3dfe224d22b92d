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
import kotlin.jvm.internal.Intrinsics;

/**
 * Turns a picker result into the Uri array a WebView file chooser expects. The callback is invoked
 * on every path, with null on cancel, so the chooser can open again.
 */
public final class FileChooserResultHandler implements Function1 {
    public final int kind;
    public final ValueCallback callback;

    public FileChooserResultHandler(ValueCallback valueCallback, int kind) {
        this.kind = kind;
        this.callback = valueCallback;
    }

    @Override
    public final Object invoke(Object obj) {
        Uri[] parseResult;
        switch (this.kind) {
            case 0:
                ActivityResult activityResult = (ActivityResult) obj;
                Intent data = activityResult != null ? activityResult.getData() : null;
                if (activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intrinsics.checkNotNull(data);
                    // Multi-selection arrives as ClipData, and each item's Uri is copied in order.
                    // For example, three picked files give a three-element array.
                    if (data.getClipData() != null) {
                        ClipData clipData = data.getClipData();
                        Intrinsics.checkNotNull(clipData);
                        parseResult = new Uri[clipData.getItemCount()];
                        int length = parseResult.length;
                        for (int i = 0; i < length; i++) {
                            ClipData clipData2 = data.getClipData();
                            Intrinsics.checkNotNull(clipData2);
                            parseResult[i] = clipData2.getItemAt(i).getUri();
                        }
                    } else {
                        // A single selection falls back to the platform parser, which reads the
                        // data Uri.
                        parseResult = WebChromeClient.FileChooserParams.parseResult(activityResult.getResultCode(), data);
                    }
                } else {
                    // A null result is passed as result code 0, RESULT_CANCELED.
                    parseResult = WebChromeClient.FileChooserParams.parseResult(activityResult != null ? activityResult.getResultCode() : 0, data);
                }
                this.callback.onReceiveValue(parseResult);
                return Unit.INSTANCE;
            default:
                // Single-item mode: an OK result gives a one-element array holding the data Uri,
                // and anything else gives null.
                ActivityResult activityResult2 = (ActivityResult) obj;
                parseResult = activityResult2 != null && activityResult2.getResultCode() == -1 ? new Uri[]{activityResult2.getData().getData()} : null;
                this.callback.onReceiveValue(parseResult);
                return Unit.INSTANCE;
        }
    }
}
