/*
 * Runs one of two video export steps for the editor, picked by which constructor built it. Kind 0
 * reports a job's status: it looks up the job by the request's token, reads the transformer's
 * progress, and sends either a JSON status or an error message through the editor's result
 * callback. Kind 1 prepares an export: when an output height is requested for a URI the editor
 * allows, it reads the source's width, height and rotation. It then hands the request and those
 * sizes to a VideoExportTask on the UI thread.
 */
package com.brilenix.app;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;

import java.io.File;

import org.json.JSONObject;

public final class VideoEditTask implements Runnable {
    public final int kind;
    public final BrilenixVideoEditor editor;
    public final JSONObject request;
    public final String callbackId;

    /**
     * Parameter order alone selects the kind: editor first builds the status-report task, and
     * request first (below) builds the export-preparation task.
     */
    public VideoEditTask(BrilenixVideoEditor editor, JSONObject request, String callbackId) {
        this.kind = 0;
        this.editor = editor;
        this.request = request;
        this.callbackId = callbackId;
    }

    public VideoEditTask(JSONObject request, BrilenixVideoEditor editor, String callbackId) {
        this.kind = 1;
        this.request = request;
        this.editor = editor;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        int rotation = 0;
        if (this.kind == 0) {
            BrilenixVideoEditor editor = this.editor;
            JSONObject request = this.request;
            String callbackId = this.callbackId;
            try {
                // A token with no job, like any exception thrown while parsing the request, ends
                // in the catch below and is sent back as an error result.
                BrilenixVideoEditor.Job job = (BrilenixVideoEditor.Job) editor.jobs.get(BrilenixVideoEditor.parseToken(request));
                if (job == null) {
                    throw new IllegalStateException("Export is closed");
                }
                File file = job.file;
                ProgressHolder progressHolder = new ProgressHolder();
                Transformer transformer = job.transformer;
                if (transformer != null) {
                    // Progress may only be read on the transformer's application looper, so a
                    // status task run on another thread fails with this message as its error.
                    if (Looper.myLooper() != transformer.getApplicationLooper()) {
                        throw new IllegalStateException("Transformer is accessed on the wrong thread.");
                    }
                    transformer.getProgress(progressHolder);
                }
                // A job in state done always reports 100; otherwise the holder's progress is used,
                // which stays at its initial value when the job has no transformer.
                JSONObject status = new JSONObject().put("state", job.state).put("progress", job.state.equals("done") ? 100 : progressHolder.progress);
                String error = job.error;
                if (error != null) {
                    status.put("error", error);
                }
                String uri = job.uri;
                if (uri != null) {
                    status.put("item", new JSONObject().put("uri", uri).put("name", file.getName()).put("mime", "video/mp4").put("size", file.length()).put("thumbnail", ""));
                }
                BrilenixVideoEditor.sendResult(editor, callbackId, status, null, 4);
                return;
            } catch (Exception e) {
                String message = e.getMessage();
                BrilenixVideoEditor.sendResult(editor, callbackId, null, message == null ? "Export is closed" : message, 2);
                return;
            }
        }
        BrilenixVideoEditor editor = this.editor;
        Activity activity = editor.activity;
        Ref.IntRef width = new Ref.IntRef();
        Ref.IntRef height = new Ref.IntRef();
        JSONObject request = this.request;
        // Metadata is read only when a positive output height is asked for and the URI is in the
        // editor's allowed set; otherwise width and height stay 0 for the export task.
        if (request.optInt("outputHeight") > 0 && editor.allowedTokens.contains(request.optString("uri"))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    retriever.setDataSource(activity, Uri.parse(request.getString("uri")));
                    // A missing or non-integer value becomes 0, and any exception while reading
                    // keeps whatever values were read before it.
                    String widthText = retriever.extractMetadata(18);
                    Integer widthValue = widthText != null ? StringsKt.toIntOrNull(widthText) : null;
                    width.element = widthValue != null ? widthValue.intValue() : 0;
                    String heightText = retriever.extractMetadata(19);
                    Integer heightValue = heightText != null ? StringsKt.toIntOrNull(heightText) : null;
                    height.element = heightValue != null ? heightValue.intValue() : 0;
                    String rotationText = retriever.extractMetadata(24);
                    Integer rotationValue = rotationText != null ? StringsKt.toIntOrNull(rotationText) : null;
                    if (rotationValue != null) {
                        rotation = rotationValue.intValue();
                    }
                    // a rotated video reports its dimensions swapped
                    if (rotation % 180 != 0) {
                        // For a 1920x1080 source at rotation 90, width becomes 1080 and height
                        // 1920; rotations 0 and 180 keep the order.
                        int previousWidth = width.element;
                        width.element = height.element;
                        height.element = previousWidth;
                    }
                } catch (Exception ignored) {
                }
            } finally {
                try {
                    // Release runs in finally so the retriever is freed even when reading fails,
                    // and a failing release is ignored.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        // Width and height go to the export task as mutable refs, holding 0 when they were not
        // read.
        activity.runOnUiThread(new VideoExportTask(editor, request, height, width, this.callbackId));
    }
}
