/*
 * Handles three kinds of activity result for BrilenixMediaPicker, chosen by kind. Kind 0 resumes a
 * gallery load that was waiting on permission, and kind 1 reacts to the camera permission answer.
 * Any other kind handles the photo capture result. The kind 0 and capture paths clear the picker's
 * pending state before acting on it, and kind 1 clears the camera request on denial.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResultCallback;

import kotlin.Pair;

import android.net.Uri;

import java.io.File;

import org.json.JSONObject;

public final class MediaPermissionCallback implements ActivityResultCallback {
    public final BrilenixMediaPicker picker;
    public final int kind;

    public MediaPermissionCallback(BrilenixMediaPicker picker, int kind) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                {
                    BrilenixMediaPicker picker = this.picker;
                    Pair pendingLoad = picker.pendingLoad;
                    // The pending load is cleared before use, so a second result with no new
                    // request does nothing. The result value is ignored, and the query runs
                    // whatever the answer.
                    picker.pendingLoad = null;
                    if (pendingLoad != null) {
                        // The pair's first element is the request id given to runOnExecutor;
                        // MediaPickerResultSupplier kind 0 queries with the second element.
                        picker.runOnExecutor((String) pendingLoad.getFirst(), new MediaPickerResultSupplier(picker, pendingLoad, 0));
                        return;
                    }
                    return;
                }
            case 1:
                {
                    boolean granted = (Boolean) result;
                    BrilenixMediaPicker picker = this.picker;
                    String requestId = picker.cameraRequestId;
                    // On grant, cameraRequestId stays set so the capture result can find it; on
                    // denial it is cleared and an error goes back with code 2.
                    if (requestId != null) {
                        if (granted) {
                            picker.openCamera(requestId);
                            return;
                        }
                        picker.cameraRequestId = null;
                        BrilenixMediaPicker.sendResult(picker, requestId, null, "Camera permission denied", 2);
                        return;
                    }
                    return;
                }
            default:
                {
                    boolean captured = (Boolean) result;
                    BrilenixMediaPicker picker = this.picker;
                    String requestId = picker.cameraRequestId;
                    Uri uri = picker.cameraUri;
                    File file = picker.cameraFile;
                    // All three camera fields are cleared before they are checked, so every
                    // outcome ends the pending capture.
                    picker.cameraRequestId = null;
                    picker.cameraUri = null;
                    picker.cameraFile = null;
                    if (requestId != null) {
                        // A cancelled capture, or a missing uri or file, deletes any created file
                        // and returns JSON null with code 4 instead of an error message.
                        if (!captured || uri == null || file == null) {
                            if (file != null) {
                                file.delete();
                            }
                            BrilenixMediaPicker.sendResult(picker, requestId, JSONObject.NULL, null, 4);
                            return;
                        }
                        picker.runOnExecutor(requestId, new MediaItemSupplier(picker, uri, file));
                        return;
                    }
                    return;
                }
        }
    }
}
