/*
 * Posts one of two MainActivity view callbacks: kind 0 calls onStartupViewReady with the stored
 * view, and any other kind calls requestInsetsIfAttached with it.
 */
package com.brilenix.app;

import android.view.View;

public final class ViewActionRunnable implements Runnable {
    public final int kind;
    public final View view;

    public ViewActionRunnable(View view, int kind) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.onStartupViewReady(view);
                return;
            default:
                MainActivity.requestInsetsIfAttached(view);
                return;
        }
    }
}
