package com.brilenix.app;

import androidx.lifecycle.f_2;
import androidx.lifecycle.v_2;

public final class WryLifecycleObserver implements f_2 {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    // Lifecycle callback for the first activity; notifies the native side.
    @Override
    public final void b(v_2 owner) {
        // Both native hooks run on every call, always in this order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
