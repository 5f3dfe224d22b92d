package com.brilenix.app;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns a captured camera file into a media item, granting its URI first.
 */
public final class MediaItemSupplier implements e4.a_2 {
    public final BrilenixMediaPicker picker;
    public final Uri uri;
    public final File file;

    public MediaItemSupplier(BrilenixMediaPicker brilenixMediaPicker, Uri uri, File file) {
        this.picker = brilenixMediaPicker;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public final Object a() {
        BrilenixMediaPicker brilenixMediaPicker = this.picker;
        ConcurrentHashMap.KeySetView grantedUris = brilenixMediaPicker.grantedUris;
        Uri uri = this.uri;
        String uriString = uri.toString();
        f4.e_2.d(uriString, "toString(...)");
        grantedUris.add(uriString);
        File file = this.file;
        String name = file.getName();
        f4.e_2.d(name, "getName(...)");
        // The MIME type is always image/jpeg; size and timestamp come from the file on disk at the
        // time of the call.
        return brilenixMediaPicker.buildMediaItem(uri, name, "image/jpeg", file.length(), 0, file.lastModified(), 0, 0, "", "", "");
    }
}
