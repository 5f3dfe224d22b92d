/*
 * Turns screen images from the ImageReader into base64 JPEG "frame" events for the active session,
 * with simple flow control. It shares awaitingAck, lastFrameTime, frameBitmap and frameBuffer with
 * BrilenixScreenCapture. Sending a frame sets awaitingAck, and while that stays set, new images
 * are dropped; once the wait passes 15 seconds, capture is stopped. Frames are also throttled to
 * frameRate per second. The bitmap and staging buffer are reused until the image size changes.
 */
package com.brilenix.app;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public final class FrameAvailableListener implements ImageReader.OnImageAvailableListener {

    public final BrilenixScreenCapture capture;

    public FrameAvailableListener(BrilenixScreenCapture capture) {
        this.capture = capture;
    }

    @Override
    public final void onImageAvailable(ImageReader imageReader) {
        Image image;
        try {
            // A failed acquire is treated like having no new image.
            image = imageReader.acquireLatestImage();
        } catch (Exception ignored) {
            image = null;
        }
        if (image == null) {
            return;
        }
        try {
            // Returning here still runs the finally block, so the image is closed even with no
            // active session.
            String sessionId = capture.activeId;
            if (sessionId == null) {
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            if (capture.awaitingAck) {
                // A frame is still pending; stop once it has been pending for over 15 seconds.
                if (elapsedRealtime - capture.lastFrameTime <= 15000) {
                    return;
                }
                capture.stopCapture("Screen stream stopped responding");
                return;
            }
            // Example: frameRate 10 gives a minimum gap of 1000 / 10 = 100 ms; with integer
            // division a frameRate above 1000 gives 0, and frameRate 0 throws ArithmeticException,
            // which the catch turns into stopCapture.
            if (elapsedRealtime - capture.lastFrameTime < 1000 / capture.frameRate) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            // Only 4 bytes per pixel match the ARGB_8888 bitmap below; any other stride throws and
            // ends capture through the catch.
            if (plane.getPixelStride() != 4) {
                throw new IllegalStateException("Check failed.");
            }
            Bitmap bitmap = capture.frameBitmap;
            if (bitmap == null || bitmap.getWidth() != image.getWidth() || bitmap.getHeight() != image.getHeight()) {
                if (bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                capture.frameBitmap = bitmap;
                // The direct buffer holds exactly the packed pixels, e.g. 1080 x 2400 x 4 =
                // 10,368,000 bytes, with no row padding.
                capture.frameBuffer = ByteBuffer.allocateDirect(image.getWidth() * image.getHeight() * 4);
            }
            ByteBuffer byteBuffer = capture.frameBuffer;
            byteBuffer.clear();
            ByteBuffer buffer = plane.getBuffer();
            // The original limit is kept because each row narrows it.
            int limit = buffer.limit();
            int width = image.getWidth() * 4;
            int height = image.getHeight();
            // Copy row by row to drop the row padding.
            for (int row = 0; row < height; row++) {
                // The limit is restored first because position cannot be set past the previous
                // row's narrowed limit; e.g. with rowStride 2944 and 720-pixel rows, row 1 copies
                // 2880 bytes starting at 2944.
                buffer.limit(limit);
                buffer.position(plane.getRowStride() * row);
                buffer.limit((plane.getRowStride() * row) + width);
                byteBuffer.put(buffer);
            }
            // flip makes the buffer read from 0 to the number of bytes just written, which
            // copyPixelsFromBuffer needs.
            byteBuffer.flip();
            bitmap.copyPixelsFromBuffer(byteBuffer);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 84, byteArrayOutputStream);
            // Set only after compression succeeds, so a failed frame leaves the throttle as it
            // was; lastFrameTime also starts the 15-second wait checked above.
            capture.awaitingAck = true;
            capture.lastFrameTime = elapsedRealtime;
            // NO_WRAP keeps line breaks out of the encoded frame.
            JSONObject frame = new JSONObject().put("jpeg", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
            capture.sendEvent(frame, "frame", sessionId);
        } catch (Exception ignored) {
            capture.stopCapture("Could not read a screen frame");
        } finally {
            // Runs on every path, returning the image to the reader so later images can be
            // acquired.
            image.close();
        }
    }
}
