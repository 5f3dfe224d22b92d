package app.task;

import analytics.CaptureHandler;

import android.view.View;

import audio.FocusRequest;

import com.google.android.material.sidesheet.SideSheetBehavior;

import events.EventInvoker;

import export.AudioFocusListener;

import player.PlayerComponents;

import source.CaptureResult;

/**
 * Runs one of several actions that take an int value, chosen by kind.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Which class owner is cast to depends on kind; the int is passed to the chosen action.
     */
    public final Object owner;
    public final int index;
    public final int kind;

    public ActionRunnable(int index, int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
    }

    /**
     * Always builds kind 3. The boolean only tells this constructor apart from the other one and
     * is never read.
     */
    public ActionRunnable(PlayerComponents components, int index, boolean unused) {
        this.kind = 3;
        this.owner = components;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((TypefaceCallback) this.owner).onTypefaceFailed(this.index);
                return;
            case 1:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.owner;
                // If get returns null there is no view, and the action is dropped without error.
                View view = (View) sideSheetBehavior.p.get();
                if (view != null) {
                    sideSheetBehavior.t(this.index, view, false);
                    return;
                }
                return;
            case 2:
                ((FocusRequest) this.owner).listener.onAudioFocusChange(this.index);
                return;
            // Every kind other than 0 to 2 is handled here. index must be valid for slots, or the
            // array access throws.
            default:
                PlayerComponents components = (PlayerComponents) this.owner;
                CaptureHandler handler = components.captureHandler;
                int value = ((AudioFocusListener) components.slots[this.index].payload).value;
                handler.sendEvent(handler.eventTime((CaptureResult) handler.tracker.currentPeriodId), 1033, new EventInvoker(16));
                return;
        }
    }
}
