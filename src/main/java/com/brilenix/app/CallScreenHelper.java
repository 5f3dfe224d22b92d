/*
 * Static helpers that let an IncomingCallActivity show over the lock screen and turn the screen
 * on.
 */
package com.brilenix.app;

public abstract class CallScreenHelper {
    public static void enableShowWhenLocked(IncomingCallActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(IncomingCallActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
