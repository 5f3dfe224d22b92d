package com.brilenix.app;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Pair;

import org.json.JSONObject;

/**
 * Runnable with two uses chosen by the constructor. Kind 0 starts screen projection for a session,
 * and kind 1 passes a stored request to captureHandler.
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

    @Override // java.lang.Runnable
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
                if (!f4.e_2.a(brilenixScreenCapture.sessionId, sessionId) || brilenixScreenCapture.stopped) {
                    screenCaptureService.stopSelf();
                    return;
                }
                try {
                    brilenixScreenCapture.service = screenCaptureService;
                    MediaProjectionManager systemService = brilenixScreenCapture.context.getSystemService(MediaProjectionManager.class);
                    MediaProjection mediaProjection = systemService.getMediaProjection(resultCode, intent);
                    if (mediaProjection == null) {
                        throw new IllegalStateException("Screen capture permission unavailable");
                    }
                    brilenixScreenCapture.mediaProjection = mediaProjection;
                    // The callback is registered before createVirtualDisplay, which newer Android
                    // versions require for a MediaProjection.
                    mediaProjection.registerCallback(brilenixScreenCapture.projectionCallback, brilenixScreenCapture.handler);
                    // This fills in width and height, which are read right below for the virtual
                    // display.
                    brilenixScreenCapture.updateSize();
                    int width = brilenixScreenCapture.width;
                    int height = brilenixScreenCapture.height;
                    int densityDpi = brilenixScreenCapture.context.getResources().getConfiguration().densityDpi;
                    ImageReader imageReader = brilenixScreenCapture.imageReader;
                    // Flag 16 is VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR; frames are delivered to the
                    // imageReader surface on the capture handler.
                    brilenixScreenCapture.virtualDisplay = mediaProjection.createVirtualDisplay("Brilenix screen", width, height, densityDpi, 16, imageReader.getSurface(), null, brilenixScreenCapture.handler);
                    ((DisplayManager) brilenixScreenCapture.displayManager.a()).registerDisplayListener(brilenixScreenCapture.displayListener, brilenixScreenCapture.handler);
                    // Playback audio capture exists only from API 29, so on older devices the
                    // capture runs without audio.
                    if (brilenixScreenCapture.captureAudio && Build.VERSION.SDK_INT >= 29) {
                        brilenixScreenCapture.playbackAudio = new BrilenixPlaybackAudio(mediaProjection, new ErrorCallback(2, brilenixScreenCapture, sessionId), new StopCallback(brilenixScreenCapture, sessionId, 1));
                    }
                    // "started" is sent only after every step above succeeded; any exception stops
                    // the capture with a single generic message.
                    brilenixScreenCapture.sendEvent(new JSONObject(), "started", sessionId);
                    return;
                } catch (Exception ignored) {
                    brilenixScreenCapture.stopCapture("Could not capture the screen");
                    return;
                }
            default:
                k0.O_2 captureController = (k0.O_2) this.target;
                Pair pair = (Pair) this.subject;
                o0.s_2 captureRequest = (o0.s_2) this.source;
                o0.x_2 captureSettings = (o0.x_2) this.payload;
                int value = this.number;
                l0.c_2 captureHandler = (l0.c_2) captureController.b.j;
                captureHandler.n((Integer) pair.first, (o0.B_2) pair.second, captureRequest, captureSettings, value);
                return;
        }
    }

    /**
     * Kind 1 stores the controller, the pair, the request, the settings and the value, which are
     * then forwarded unchanged to captureHandler.n.
     */
    public CaptureStartTask(k0.O_2 captureController, Pair pair, o0.s_2 captureRequest, o0.x_2 captureSettings, int value) {
        this.kind = 1;
        this.target = captureController;
        this.subject = pair;
        this.source = captureRequest;
        this.payload = captureSettings;
        this.number = value;
    }
}
