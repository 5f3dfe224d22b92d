package com.brilenix.app;


import java.util.Objects;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Pair;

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

    public CaptureStartTask(BrilenixScreenCapture brilenixScreenCapture, String sessionId, ScreenCaptureService screenCaptureService, int resultCode, Intent intent) {
        this.kind = 0;
        this.target = brilenixScreenCapture;
        this.subject = sessionId;
        this.source = screenCaptureService;
        this.number = resultCode;
        this.payload = intent;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BrilenixScreenCapture brilenixScreenCapture = (BrilenixScreenCapture) this.target;
                String sessionId = (String) this.subject;
                ScreenCaptureService screenCaptureService = (ScreenCaptureService) this.source;
                int resultCode = this.number;
                Intent intent = (Intent) this.payload;
                // If the session changed or was stopped while the service was starting, the
                // service stops itself and no projection is created.
                if (!Objects.equals(brilenixScreenCapture.activeId, sessionId)) {
                    screenCaptureService.stopSelf();
                    return;
                }
                try {
                    brilenixScreenCapture.captureService = screenCaptureService;
                    MediaProjectionManager systemService = brilenixScreenCapture.activity.getSystemService(MediaProjectionManager.class);
                    MediaProjection mediaProjection = systemService.getMediaProjection(resultCode, intent);
                    if (mediaProjection == null) {
                        throw new IllegalStateException("Screen capture permission unavailable");
                    }
                    brilenixScreenCapture.projection = mediaProjection;
                    // The callback is registered before createVirtualDisplay, which newer Android
                    // versions require for a MediaProjection.
                    mediaProjection.registerCallback(brilenixScreenCapture.projectionCallback, brilenixScreenCapture.frameHandler);
                    // This fills in width and height, which are read right below for the virtual
                    // display.
                    brilenixScreenCapture.resize();
                    int width = brilenixScreenCapture.frameWidth;
                    int height = brilenixScreenCapture.frameHeight;
                    int densityDpi = brilenixScreenCapture.activity.getResources().getConfiguration().densityDpi;
                    ImageReader imageReader = brilenixScreenCapture.imageReader;
                    // Frames are delivered to the imageReader surface on the capture handler.
                    brilenixScreenCapture.virtualDisplay = mediaProjection.createVirtualDisplay("Brilenix screen", width, height, densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, brilenixScreenCapture.frameHandler);
                    ((DisplayManager) brilenixScreenCapture.displayManagerLazy.getValue()).registerDisplayListener(brilenixScreenCapture.displayListener, brilenixScreenCapture.frameHandler);
                    // Playback audio capture exists only from API 29, so on older devices the
                    // capture runs without audio.
                    if (brilenixScreenCapture.audioRequested && Build.VERSION.SDK_INT >= 29) {
                        brilenixScreenCapture.audioPlayback = new BrilenixPlaybackAudio(mediaProjection, new ActionContinuation(2, brilenixScreenCapture, sessionId), new MediaPickerResultSupplier(brilenixScreenCapture, sessionId, 1));
                    }
                    // "started" is sent only after every step above succeeded; any exception stops
                    // the capture with a single generic message.
                    brilenixScreenCapture.sendEvent(new JSONObject(), "started", sessionId);
                    return;
                } catch (Exception ignored) {
                    brilenixScreenCapture.stopCapture("Could not capture the screen");
                    return;
                }
        }
    }

}
