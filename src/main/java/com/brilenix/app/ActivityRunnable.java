package com.brilenix.app;

/** Kind 1 is the call screen's ring timeout: the call stops ringing and the screen closes. */
public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final IncomingCallActivity activity;

    public ActivityRunnable(int kind, IncomingCallActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (kind != 1 || activity.isFinishing()) {
            return;
        }
        BrilenixCallNotifications.dismissCall(activity, activity.callId);
        activity.finish();
    }
}
