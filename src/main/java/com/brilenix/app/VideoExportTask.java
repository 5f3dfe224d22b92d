/*
 * Validates one export request and starts a Media3 Transformer that writes the clipped, cropped,
 * flipped, rotated and possibly downscaled video to a cache file. The editor must be open, the
 * token must not be in activeTokens, the URI must be in allowedTokens and no other export may be
 * active; the clip range, crop, rotation and output height are then checked. The job is stored in
 * editor.jobs before its Transformer starts, and BrilenixVideoEditorTransformerListener follows it
 * from there. On success sendResult gets {"ok":true} with code 4; on any exception the job this
 * task stored is cancelled and its file deleted, and sendResult gets the message with code 2.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Ref;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Crop;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class VideoExportTask implements Runnable {
    public final BrilenixVideoEditor editor;
    public final JSONObject request;
    /**
     * Source dimensions used only to decide whether downscaling is needed.
     */
    public final Ref.IntRef videoHeight;
    public final Ref.IntRef videoWidth;
    public final String callbackId;

    public VideoExportTask(BrilenixVideoEditor editor, JSONObject request, Ref.IntRef videoHeight, Ref.IntRef videoWidth, String callbackId) {
        this.editor = editor;
        this.request = request;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        JSONObject jsonRequest = this.request;
        Ref.IntRef sourceHeight = this.videoHeight;
        Ref.IntRef sourceWidth = this.videoWidth;
        String callback = this.callbackId;
        BrilenixVideoEditor.Job job = null;
        try {
            if (editor.cancelled) {
                throw new IllegalArgumentException("Video editor closed");
            }
            String token = BrilenixVideoEditor.parseToken(jsonRequest);
            // A token found in activeTokens fails as cancelled before any work starts.
            if (editor.activeTokens.contains(token)) {
                throw new IllegalArgumentException("Export cancelled");
            }
            String uriString = jsonRequest.getString("uri");
            if (!editor.allowedTokens.contains(uriString)) {
                throw new IllegalArgumentException("Video is not in the selected gallery");
            }
            // At most two jobs may exist, and only when none of them is still "working".
            if (editor.jobs.size() >= 2) {
                throw new IllegalArgumentException("An export is already active");
            }
            for (Object existingJob : editor.jobs.values()) {
                if (((BrilenixVideoEditor.Job) existingJob).state.equals("working")) {
                    throw new IllegalArgumentException("An export is already active");
                }
            }
            if (editor.jobs.containsKey(token)) {
                throw new IllegalArgumentException("An export is already active");
            }
            long startMs = jsonRequest.getLong("startMs");
            long endMs = jsonRequest.getLong("endMs");
            // Start must be at least 0, end after start, and the clip no longer than 86400000 ms
            // (24 hours).
            if (startMs < 0L || endMs <= startMs || endMs - startMs > 86400000L) {
                throw new IllegalArgumentException("Invalid clip range");
            }
            JSONObject crop = jsonRequest.getJSONObject("crop");
            double x = crop.getDouble("x");
            double y = crop.getDouble("y");
            double width = crop.getDouble("width");
            double height = crop.getDouble("height");
            for (double cropValue : new double[]{x, y, width, height}) {
                // Rejects infinite and NaN values.
                if (!(Math.abs(cropValue) <= Double.MAX_VALUE)) {
                    throw new IllegalArgumentException("Invalid crop");
                }
            }
            // The crop is given as fractions of the frame, each side at least 0.04, with 0.00001
            // slack at the right and bottom edges, so x 0.3 with width 0.700001 still passes.
            if (x < 0.0d || y < 0.0d || width < 0.04d || height < 0.04d || x + width > 1.00001d || y + height > 1.00001d) {
                throw new IllegalArgumentException("Invalid crop");
            }
            int rotation = jsonRequest.optInt("rotation");
            if (!CollectionsKt.listOf(new Integer[]{0, 90, 180, 270}).contains(rotation)) {
                throw new IllegalArgumentException("Invalid rotation");
            }
            List effects = new ArrayList();
            // A full-frame crop of 0, 0, 1, 1 adds no effect.
            if (x > 0.0d || y > 0.0d || width < 1.0d || height < 1.0d) {
                // The normalized crop rectangle is mapped to [-1, 1] coordinates.
                effects.add(new Crop((float) ((x * 2.0d) - 1.0d), (float) (((x + width) * 2.0d) - 1.0d), (float) (1.0d - ((y + height) * 2.0d)), (float) (1.0d - (y * 2.0d))));
            }
            boolean flipX = jsonRequest.optBoolean("flipX");
            boolean flipY = jsonRequest.optBoolean("flipY");
            if (flipX || flipY) {
                // A scale of -1 mirrors that axis.
                effects.add(new ScaleAndRotateTransformation.Builder().setScale(flipX ? -1.0f : 1.0f, flipY ? -1.0f : 1.0f).build());
            }
            if (rotation != 0) {
                // The angle is negated and brought back into 0 to 360, so 90 becomes 270 and 270
                // becomes 90.
                float degrees = -(float) rotation % 360.0f;
                if (degrees < 0.0f) {
                    degrees += 360.0f;
                }
                effects.add(new ScaleAndRotateTransformation.Builder().setRotationDegrees(degrees).build());
            }
            int outputHeight = jsonRequest.optInt("outputHeight");
            // 0 keeps the cropped size; the other values are target heights in pixels.
            if (!CollectionsKt.listOf(new Integer[]{0, 480, 720, 1080}).contains(outputHeight)) {
                throw new IllegalArgumentException("Invalid output resolution");
            }
            // For 90 or 270 the output height comes from the source width: a 1920x1080 source
            // cropped to width 0.5 and rotated 90 gives 960, so 720 adds a downscale while 1080
            // leaves it, and the video is never upscaled.
            int croppedHeight = (int) (rotation % 180 == 0 ? sourceHeight.element * height : sourceWidth.element * width);
            if (outputHeight > 0 && croppedHeight > outputHeight) {
                effects.add(Presentation.createForHeight(outputHeight));
            }
            Uri uri = Uri.parse(uriString);
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(startMs)
                            .setEndPositionMs(endMs)
                            .build())
                    .build();
            EditedMediaItem editedItem = new EditedMediaItem.Builder(mediaItem)
                    .setRemoveAudio(jsonRequest.optBoolean("muted"))
                    .setEffects(new Effects(Collections.emptyList(), effects))
                    .build();
            File outputFile = File.createTempFile("brilenix-video-edited-", ".mp4", editor.activity.getCacheDir());
            // The temp file only reserves a unique name; it is deleted so the Transformer writes
            // the output itself.
            outputFile.delete();
            job = new BrilenixVideoEditor.Job(outputFile);
            // Stored before the Transformer exists, so a release pass can meet a job whose
            // transformer is still null.
            editor.jobs.put(token, job);
            BrilenixVideoEditorTransformerListener listener = new BrilenixVideoEditorTransformerListener(editor, token, job, outputFile);
            job.transformer = new Transformer.Builder(editor.activity)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(listener)
                    .build();
            job.transformer.start(editedItem, outputFile.getAbsolutePath());
            JSONObject started = new JSONObject().put("ok", true);
            BrilenixVideoEditor.sendResult(editor, callback, started, null, 4);
        } catch (Exception e) {
            // Cleanup runs only if this task created a job that the map still holds under that
            // token; failures before the job exists clean up nothing.
            if (job != null && editor.jobs.get(jsonRequest.optString("token")) == job) {
                BrilenixVideoEditor.Job removedJob = (BrilenixVideoEditor.Job) editor.jobs.remove(jsonRequest.optString("token"));
                if (removedJob != null) {
                    Transformer transformer = removedJob.transformer;
                    if (transformer != null) {
                        transformer.cancel();
                    }
                    removedJob.file.delete();
                }
            }
            String message = e.getMessage();
            // A message-less exception is reported as "Video export failed".
            BrilenixVideoEditor.sendResult(editor, callback, null, message == null ? "Video export failed" : message, 2);
        }
    }
}
