package com.brilenix.app;

/** Hands the bridge the activity that hosts the web view. */
public final class ShellHost {
    private final MainActivity activity;

    public ShellHost(MainActivity activity) {
        this.activity = activity;
    }

    public final MainActivity getActivity() {
        return activity;
    }
}
