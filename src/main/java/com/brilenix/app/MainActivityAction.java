/*
 * Lets one Runnable class post any of several MainActivity callbacks, chosen by the kind fixed at
 * construction. Kinds 0 through 8 each call one static MainActivity handler with the stored
 * activity, and any other kind only dereferences the activity's store.
 */
package com.brilenix.app;

public final class MainActivityAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public MainActivityAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The kind comes from whoever constructs this runnable; a value outside 0 to 8 falls to
        // the default branch instead of failing.
        switch (this.kind) {
            case 0:
                MainActivity.onBridgeCheck(activity);
                return;
            case 1:
                MainActivity.onShortcutIntent(activity);
                return;
            case 2:
                MainActivity.onAttachBridge(activity);
                return;
            case 3:
                MainActivity.onNotificationClick(activity);
                return;
            case 4:
                MainActivity.onInterfaceReady(activity);
                return;
            case 5:
                MainActivity.onInterfaceFinished(activity);
                return;
            case 6:
                MainActivity.onPlayServicesCheck(activity);
                return;
            case 7:
                MainActivity.onStoreRetry(activity);
                return;
            case 8:
                MainActivity.onStoreInstall(activity);
                return;
            default:
                // fails when no store is attached
                activity.getAndroidStore().getClass();
                return;
        }
    }
}
