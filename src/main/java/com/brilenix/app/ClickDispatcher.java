/*
 * Routes a view click by kind: kind 0 invokes the target as a no-argument function, and every
 * other kind opens the target Spinner's dropdown by performing a click on it.
 */
package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.view.View;
import android.widget.Spinner;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                ((Function0) target).invoke();
                return;
            default:
                ((Spinner) target).performClick();
                return;
        }
    }
}
