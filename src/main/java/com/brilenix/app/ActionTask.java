package com.brilenix.app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/** A step the bridge runs on the activity's UI thread. Kind 2 hides the soft keyboard. */
public final class ActionTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActionTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (kind != 2) {
            return;
        }
        View focus = activity.getCurrentFocus();
        View view = focus != null ? focus : activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (focus != null) focus.clearFocus();
    }
}
