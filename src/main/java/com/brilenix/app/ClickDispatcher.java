package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.view.View;
import android.widget.Spinner;

/**
 * Kind 0 calls a() on the target, and any other kind opens the target as a Spinner. A mismatched
 * target type throws ClassCastException.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                ((Function0) obj).invoke();
                return;
            default:
                ((Spinner) obj).performClick();
                return;
        }
    }
}
