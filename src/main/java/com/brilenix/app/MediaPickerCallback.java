/*
 * Holds a reference to a media picker. It declares no methods of its own.
 */
package com.brilenix.app;

import kotlin.Function;

public final class MediaPickerCallback implements Function {
    public final BrilenixMediaPicker picker;

    public MediaPickerCallback(BrilenixMediaPicker picker) {
        this.picker = picker;
    }
}
