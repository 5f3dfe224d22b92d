/*
 * Applies one boolean flag to a target chosen by kind. Kind 0 applies the system bar theme on a
 * MainActivity, kind 1 sets a WebView's autofill importance, and any other kind stores the
 * picture-in-picture state on a call runtime and then updates its PiP parameters.
 */
package com.brilenix.app;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public DeferredAction(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity.applySystemBarsTheme((MainActivity) this.target, this.flag);
                return;
            case 1:
                ((android.webkit.WebView) this.target).setImportantForAutofill(this.flag ? android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS : android.view.View.IMPORTANT_FOR_AUTOFILL_AUTO);
                return;
            default:
                BrilenixCallRuntime runtime = (BrilenixCallRuntime) this.target;
                runtime.inPip = this.flag;
                runtime.updatePipParams();
                return;
        }
    }
}
