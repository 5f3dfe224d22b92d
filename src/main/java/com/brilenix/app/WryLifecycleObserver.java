package com.brilenix.app;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    // Lifecycle callback for the first activity; notifies the native side.
    @Override
    public final void onCreate(LifecycleOwner owner) {
        // Both native hooks run on every call, always in this order.
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
