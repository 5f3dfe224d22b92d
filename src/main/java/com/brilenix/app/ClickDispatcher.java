package com.brilenix.app;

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
                ((e4.a_2) obj).a();
                return;
            default:
                ((Spinner) obj).performClick();
                return;
        }
    }
}
