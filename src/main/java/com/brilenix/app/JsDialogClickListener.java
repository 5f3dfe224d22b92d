/*
 * Button listener for JavaScript dialogs. Kinds 0 and 1 confirm the pending JsResult, kind 2
 * cancels it, and any other kind treats it as a JsPromptResult and cancels it. Each branch
 * dismisses the dialog before answering the page.
 */
package com.brilenix.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;


public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final JsResult result;

    public JsDialogClickListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                dialog.dismiss();
                this.result.confirm();
                return;
            case 1:
                dialog.dismiss();
                this.result.confirm();
                return;
            case 2:
                dialog.dismiss();
                this.result.cancel();
                return;
            default:
                // The cast needs a JsPromptResult; any other JsResult throws ClassCastException
                // here.
                JsPromptResult jsPromptResult = (JsPromptResult) this.result;
                dialog.dismiss();
                jsPromptResult.cancel();
                return;
        }
    }
}
