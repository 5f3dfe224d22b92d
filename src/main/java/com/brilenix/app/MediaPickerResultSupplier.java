/*
 * Supplies work for two callers, chosen by kind. Kind 0 runs a gallery query on
 * BrilenixMediaPicker with the options from a pending-load pair. Any other kind posts a
 * DeferredCaptureTask for the given string to the screen capture's frame handler and returns Unit.
 */
package com.brilenix.app;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import java.io.Serializable;

import org.json.JSONObject;

public final class MediaPickerResultSupplier implements Function0 {
    public final int kind;
    public final Object target;
    public final Serializable argument;

    public MediaPickerResultSupplier(Object target, Serializable argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Only the pair's second element is used here; the request id in the first is not
                // read.
                return ((BrilenixMediaPicker) this.target).queryGallery((JSONObject) ((Pair) this.argument).getSecond());
            default:
                BrilenixScreenCapture capture = (BrilenixScreenCapture) this.target;
                capture.frameHandler.post(new DeferredCaptureTask(capture, (String) this.argument, 1));
                return Unit.INSTANCE;
        }
    }
}
