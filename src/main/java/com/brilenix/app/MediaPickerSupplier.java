/*
 * Produces one of three picker results on demand, chosen by kind: a BrilenixVideoEditor bound to
 * the picker, a JSON list of media folders, or JSON descriptions of the files the activity reports
 * as shared. The folder and file paths query the content resolver and close each cursor on both
 * success and failure. Any Throwable, including a checked JSONException, leaves invoke unchanged.
 * Each shared file's URI is added to grantedUris as it is described.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaPickerSupplier implements Function0 {
    public final BrilenixMediaPicker picker;
    public final int kind;

    public MediaPickerSupplier(BrilenixMediaPicker picker, int kind) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public final Object invoke() {
        try {
            switch (kind) {
                case 0:
                    // The editor shares the picker's grantedUris set and reports back through a
                    // MediaPickerCallback.
                    return new BrilenixVideoEditor(picker.activity, picker.grantedUris, new MediaPickerCallback(picker));
                case 1:
                    {
                        // Groups image and video files by bucket and counts the entries of each
                        LinkedHashMap folders = new LinkedHashMap();
                        // When media access is denied, the query is skipped and an empty folders
                        // array is returned.
                        if (!picker.getMediaAccess().equals("denied")) {
                            // relative_path exists only from API 29, so it is appended as column 2
                            // only there; the reads below rely on bucket_id and
                            // bucket_display_name staying at columns 0 and 1.
                            ArrayList columns = CollectionsKt.arrayListOf(new String[]{"bucket_id", "bucket_display_name"});
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                columns.add("relative_path");
                            }
                            Cursor cursor = picker.activity.getContentResolver()
                                    .query(MediaStore.Files.getContentUri("external"),
                                    (String[]) columns.toArray(new String[0]), "media_type IN (?, ?)",
                                    new String[]{"1", "3"}, "bucket_display_name ASC");
                            if (cursor != null) {
                                try {
                                    while (cursor.moveToNext()) {
                                        String bucketId = cursor.getString(0);
                                        // Rows without a bucket id are skipped, not counted.
                                        if (bucketId == null) {
                                            continue;
                                        }
                                        Object folder = folders.get(bucketId);
                                        // The first row of a bucket creates its entry with count
                                        // 0, with name and path defaulting to empty strings. Every
                                        // row, including that first one, then adds one, so three
                                        // rows with bucket id 42 yield one folder with count 3.
                                        if (folder == null) {
                                            JSONObject withId = new JSONObject().put("id", bucketId);
                                            String name = cursor.getString(1);
                                            String path = "";
                                            if (name == null) {
                                                name = "";
                                            }
                                            JSONObject withName = withId.put("name", name);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                String relativePath = cursor.getString(2);
                                                if (relativePath != null) {
                                                    path = relativePath;
                                                }
                                            }
                                            folder = withName.put("path", path).put("count", 0);
                                            folders.put(bucketId, folder);
                                        }
                                        JSONObject entry = (JSONObject) folder;
                                        entry.put("count", entry.optInt("count") + 1);
                                    }
                                } catch (Throwable thrown) {
                                    // closeFinally closes the cursor while keeping the original
                                    // exception, which is then rethrown; the normal path closes it
                                    // after the loop.
                                    CloseableKt.closeFinally(cursor, thrown);
                                    throw thrown;
                                }
                                cursor.close();
                            }
                        }
                        // The folder objects are copied into a list in insertion order to build
                        // the array.
                        return new JSONObject().put("folders", new JSONArray((Collection) CollectionsKt.toList((Iterable) folders.values())));
                    }
                default:
                    {
                        JSONArray items = new JSONArray();
                        // Each shared URI is looked up for _display_name and _size; a null cursor,
                        // an empty result or a null column keeps the defaults "file" and 0.
                        for (String uriString : picker.activity.sharedFileUris()) {
                            Uri uri = Uri.parse(uriString);
                            String displayName = "file";
                            long size = 0;
                            Cursor cursor = picker.activity.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                            if (cursor != null) {
                                try {
                                    if (cursor.moveToFirst()) {
                                        if (!cursor.isNull(0)) {
                                            displayName = cursor.getString(0);
                                        }
                                        if (!cursor.isNull(1)) {
                                            size = cursor.getLong(1);
                                        }
                                    }
                                } catch (Throwable thrown) {
                                    CloseableKt.closeFinally(cursor, thrown);
                                    throw thrown;
                                }
                                cursor.close();
                            }
                            // A null MIME type from the resolver falls back to
                            // application/octet-stream.
                            String type = picker.activity.getContentResolver().getType(uri);
                            if (type == null) {
                                type = "application/octet-stream";
                            }
                            // Every listed URI is recorded in grantedUris, even when no metadata
                            // row was found.
                            picker.grantedUris.add(uriString);
                            items.put(new JSONObject().put("uri", uriString).put("name", displayName).put("mime", type).put("size", size)
                                    .put("thumbnail", ""));
                        }
                        return new JSONObject().put("items", items);
                    }
            }
        } catch (Throwable thrown) {
            // sneakyThrow lets checked exceptions such as JSONException leave invoke without being
            // declared.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
