/*
 * Cancel listener for JavaScript dialogs. A cancelled dialog, such as one closed with back, is
 * dismissed and its pending JsResult cancelled, so the page's script is released with a cancel
 * answer.
 */
package com.brilenix.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;


public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final JsResult result;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                this.result.cancel();
                return;
            case 1:
                dialog.dismiss();
                this.result.cancel();
                return;
            default:
                // This branch expects a JsPromptResult; any other JsResult throws
                // ClassCastException at the cast.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialog.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
