/*
 * Finishes starting a capture session once its capture service exists. It first checks that the
 * session is still the active one, then turns the granted result code and intent into a
 * MediaProjection. It mirrors the display into the capture's ImageReader surface, with callbacks
 * on frameHandler, and reports "started". The fields are untyped holders filled by the single
 * constructor with kind 0 and cast back in run. Any exception during setup becomes stopCapture
 * with one fixed reason.
 */
package com.brilenix.app;


import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Pair;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Starts screen projection for a session once the capture service is running.
 */
public final class CaptureStartTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object subject;
    public final Object source;
    public final int number;
    public final Object payload;

    public CaptureStartTask(BrilenixScreenCapture capture, String sessionId, ScreenCaptureService screenCaptureService, int resultCode, Intent intent) {
        this.kind = 0;
        this.target = capture;
        this.subject = sessionId;
        this.source = screenCaptureService;
        this.number = resultCode;
        this.payload = intent;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BrilenixScreenCapture capture = (BrilenixScreenCapture) this.target;
                String sessionId = (String) this.subject;
                ScreenCaptureService screenCaptureService = (ScreenCaptureService) this.source;
                int resultCode = this.number;
                Intent intent = (Intent) this.payload;
                // If activeId no longer equals this session id, the service is stopped and nothing
                // else is set up; Objects.equals also counts two nulls as equal.
                if (!Objects.equals(capture.activeId, sessionId)) {
                    screenCaptureService.stopSelf();
                    return;
                }
                try {
                    // Stored first, so the service is already attached to the capture if any later
                    // step throws.
                    capture.captureService = screenCaptureService;
                    MediaProjectionManager systemService = capture.activity.getSystemService(MediaProjectionManager.class);
                    MediaProjection mediaProjection = systemService.getMediaProjection(resultCode, intent);
                    // A null projection is turned into an exception so it takes the same catch and
                    // stopCapture path as other setup failures.
                    if (mediaProjection == null) {
                        throw new IllegalStateException("Screen capture permission unavailable");
                    }
                    capture.projection = mediaProjection;
                    mediaProjection.registerCallback(capture.projectionCallback, capture.frameHandler);
                    // resize runs before frameWidth, frameHeight and imageReader are read, so the
                    // virtual display is created with the values it leaves.
                    capture.resize();
                    int width = capture.frameWidth;
                    int height = capture.frameHeight;
                    int densityDpi = capture.activity.getResources().getConfiguration().densityDpi;
                    ImageReader imageReader = capture.imageReader;
                    // Frames are delivered to the imageReader surface on the capture handler.
                    capture.virtualDisplay = mediaProjection.createVirtualDisplay("Brilenix screen", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, capture.frameHandler);
                    ((DisplayManager) capture.displayManagerLazy.getValue()).registerDisplayListener(capture.displayListener, capture.frameHandler);
                    // Playback audio is set up only when it was requested and the device runs
                    // Android 10 (API 29) or later; otherwise capture goes ahead with video only.
                    if (capture.audioRequested && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        capture.audioPlayback = new BrilenixPlaybackAudio(mediaProjection, new ActionContinuation(2, capture, sessionId), new MediaPickerResultSupplier(capture, sessionId, 1));
                    }
                    capture.sendEvent(new JSONObject(), "started", sessionId);
                    return;
                } catch (Exception ignored) {
                    capture.stopCapture("Could not capture the screen");
                    return;
                }
        }
    }

}
