package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a captured camera file into a media item, granting its URI first.
 */
public final class MediaItemSupplier implements Function0 {
    public final BrilenixMediaPicker picker;
    public final Uri uri;
    public final File file;

    public MediaItemSupplier(BrilenixMediaPicker brilenixMediaPicker, Uri uri, File file) {
        this.picker = brilenixMediaPicker;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        BrilenixMediaPicker brilenixMediaPicker = this.picker;
        ConcurrentHashMap.KeySetView grantedUris = brilenixMediaPicker.grantedUris;
        Uri uri = this.uri;
        String uriString = uri.toString();
        grantedUris.add(uriString);
        File file = this.file;
        String name = file.getName();
        // The MIME type is always image/jpeg; size and timestamp come from the file on disk at the
        // time of the call.
        return brilenixMediaPicker.buildItemJson(uri, name, "image/jpeg", file.length(), 0, file.lastModified(), 0, 0, "", "", "");
    }
}
