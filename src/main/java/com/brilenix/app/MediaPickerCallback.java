package com.brilenix.app;

/**
 * Keeps only the picker reference for later use.
 */
public final class MediaPickerCallback implements T3.a_2 {
    public final BrilenixMediaPicker picker;

    public MediaPickerCallback(BrilenixMediaPicker picker) {
        this.picker = picker;
    }
}
