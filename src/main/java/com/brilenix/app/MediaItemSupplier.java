/*
 * Builds the JSON item for a captured camera photo and records its URI in the picker's granted
 * set; MediaPermissionCallback runs it on the picker's executor after a successful capture.
 */
package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import android.net.Uri;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaItemSupplier implements Function0 {
    public final BrilenixMediaPicker picker;
    public final Uri uri;
    public final File file;

    public MediaItemSupplier(BrilenixMediaPicker picker, Uri uri, File file) {
        this.picker = picker;
        this.uri = uri;
        this.file = file;
    }

    @Override
    public final Object invoke() {
        ConcurrentHashMap.KeySetView grantedUris = picker.grantedUris;
        Uri uri = this.uri;
        String uriString = uri.toString();
        // The URI is stored in string form, the same key form MediaPickerSupplier adds for shared
        // files.
        grantedUris.add(uriString);
        File file = this.file;
        String name = file.getName();
        // The MIME type is fixed to image/jpeg, size and modification time come from the file on
        // disk, and the remaining fields are zero or empty.
        return picker.buildItemJson(uri, name, "image/jpeg", file.length(), 0, file.lastModified(), 0, 0, "", "", "");
    }
}
