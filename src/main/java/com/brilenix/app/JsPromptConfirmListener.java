/*
 * OK-button handler for a JavaScript prompt. It dismisses the dialog and confirms the prompt with
 * the EditText's text trimmed at both ends, so "  hi " returns "hi" to the page.
 */
package com.brilenix.app;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;


public final class JsPromptConfirmListener implements DialogInterface.OnClickListener {
    public final EditText editText;
    public final JsPromptResult result;

    public JsPromptConfirmListener(EditText editText, JsPromptResult result) {
        this.editText = editText;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.result.confirm(this.editText.getText().toString().trim());
    }
}
