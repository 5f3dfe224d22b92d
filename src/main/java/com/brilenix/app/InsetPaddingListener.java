package com.brilenix.app;

import L.A0_2;

import android.view.View;

public final class InsetPaddingListener implements L.s_2 {
    public final float $scale;

    public InsetPaddingListener(float scale) {
        this.$scale = scale;
    }

    @Override // L.s_2
    public final A0_2 n(View view, A0_2 insets) {
        D.c_2 systemInsets = insets.a.f(647);
        // Padding is a fixed base scaled by $scale plus each system inset. With scale 2, left
        // padding is 56 plus the left inset.
        view.setPadding(((int) (28 * this.$scale)) + systemInsets.a, ((int) (48 * this.$scale)) + systemInsets.b, ((int) (28 * this.$scale)) + systemInsets.c, ((int) (40 * this.$scale)) + systemInsets.d);
        return insets;
    }
}
