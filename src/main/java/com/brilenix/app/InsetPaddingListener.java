/*
 * Pads a view with fixed base margins scaled by a density factor, plus the system insets taken
 * from the applied window insets, and returns the insets unchanged.
 */
package com.brilenix.app;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import android.view.View;

public final class InsetPaddingListener implements OnApplyWindowInsetsListener {
    public final float $scale;

    public InsetPaddingListener(float scale) {
        this.$scale = scale;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets systemInsets = insets.getInsets(647);
        // Each scaled margin is truncated to int before its inset is added: with scale 2.0 and a
        // top inset of 24, the top padding is 96 + 24 = 120.
        view.setPadding(((int) (28 * this.$scale)) + systemInsets.left, ((int) (48 * this.$scale)) + systemInsets.top, ((int) (28 * this.$scale)) + systemInsets.right, ((int) (40 * this.$scale)) + systemInsets.bottom);
        return insets;
    }
}
