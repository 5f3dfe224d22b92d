/*
 * Answers the page's browser prompts with native UI. JavaScript alerts, confirms and prompts
 * become AlertDialogs whose buttons and cancel listener resolve the pending result. File choosers
 * become camera or picker intents launched through the activity. Geolocation, camera and
 * microphone requests become runtime permission requests whose callbacks give the page its answer.
 * Each handled callback returns true, so this class is responsible for resolving every result.
 */
package com.brilenix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

/** The page's prompts: JavaScript dialogs, file chooser, geolocation and media permissions. */
public class RustWebChromeClient extends WebChromeClient {
    /**
     * Provides the dialogs' context and the permission and activity-result launchers.
     */
    public final WryActivity context;

    public RustWebChromeClient(WryActivity activity) {
        this.context = activity;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 0))
                .setOnCancelListener(new JsDialogCancelListener(result, 0))
                .show();
        // Returning true tells the WebView the dialog is handled here; script waits until the
        // result is resolved, so the cancel listener also resolves it when the dialog is dismissed
        // with back.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new JsDialogClickListener(result, 1))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 2))
                .setOnCancelListener(new JsDialogCancelListener(result, 1))
                .show();
        // OK, Cancel and dismissal each have their own listener on the result, so every way of
        // closing the dialog answers the page.
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The field starts with the page's default value, and the confirm listener reads the input
        // from it.
        EditText input = new EditText(context);
        input.setText(defaultValue);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new JsPromptConfirmListener(input, result))
                .setNegativeButton(android.R.string.cancel, new JsDialogClickListener(result, 3))
                .setOnCancelListener(new JsDialogCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        boolean captureVideo = false;
        for (String type : params.getAcceptTypes()) {
            captureVideo |= type != null && type.startsWith("video/");
        }
        // Capturing needs the camera first; the permission result continues the chooser.
        if (params.isCaptureEnabled() && PermissionHelper.hasPermission(context, "android.permission.CAMERA")) {
            context.requestPermissions(new String[]{"android.permission.CAMERA"},
                    new FileChooserPermissionCallback(this, callback, params, captureVideo));
        } else {
            launchFileChooser(callback, params, captureVideo);
        }
        // Returning true keeps the callback here; under the WebView API it must be answered once,
        // with null on failure.
        return true;
    }

    /** Opens the camera when the page asks for a capture, else the system picker. */
    public final void launchFileChooser(ValueCallback callback, FileChooserParams params, boolean captureVideo) {
        try {
            if (params.isCaptureEnabled() && captureVideo) {
                // Video capture returns its result through the handler, with no preset output
                // file.
                context.launchForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), new FileChooserResultHandler(callback, 1));
            } else if (params.isCaptureEnabled()) {
                // Each photo gets its own timestamped file in a cache subfolder; mkdirs does
                // nothing when the folder already exists.
                File dir = new File(context.getCacheDir(), "composer-camera");
                dir.mkdirs();
                // The authority is the package name plus .fileprovider; with no matching provider
                // getUriForFile throws, which lands in the catch below.
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                        new File(dir, "capture-" + System.currentTimeMillis() + ".jpg"));
                // The grant flags let the camera app write the photo to that URI.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                context.launchForResult(intent, new ActionContinuation(0, uri, callback));
            } else {
                Intent intent = params.createIntent();
                // Multiple selection is added to the picker intent only when the page allows it.
                if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                context.launchForResult(intent, new FileChooserResultHandler(callback, 0));
            }
        } catch (Exception e) {
            // With nothing to handle the intent the chooser ends, so the page can open it again.
            callback.onReceiveValue(null);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Both location permissions are requested together, and the callback answers for this
        // origin.
        context.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
                new GeolocationPermissionCallback(callback, origin, this));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        ArrayList<String> permissions = new ArrayList<>();
        ArrayList<String> resources = new ArrayList<>();
        // Only video and audio capture map to permissions; any other resource is left out of what
        // can be granted.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.CAMERA");
                resources.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add("android.permission.RECORD_AUDIO");
                resources.add(resource);
            }
        }
        // With no mappable resource, such as a request made only of other resources, the request
        // is denied at once.
        if (resources.isEmpty()) {
            request.deny();
            return;
        }
        // The permission and resource arrays keep the same order; for camera plus microphone they
        // hold CAMERA, RECORD_AUDIO and both capture resources.
        context.requestPermissions(permissions.toArray(new String[0]),
                new ActionContinuation(1, request, resources.toArray(new String[0])));
    }
}
