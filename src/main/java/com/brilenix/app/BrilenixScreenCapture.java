/*
 * Captures the device screen through MediaProjection into a VirtualDisplay, whose frames arrive in
 * an ImageReader served on a dedicated frame thread, and reports capture events to a WebView. Page
 * script calls start, stop and the acknowledge methods: start and sendEvent move to the UI thread,
 * while stop is queued on the frame thread. Frame size follows the display, through the
 * projection's resize callback on newer systems and the display listener on older ones, and each
 * size change swaps in a new reader. stopCapture tears everything down once per session, keyed on
 * activeId, and ends by sending an ended event.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import kotlin.Lazy;
import kotlin.LazyKt;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrilenixScreenCapture {
    /**
     * Points at the capture instance in use; stopCapture clears it only while it still refers to
     * this instance, so a newer instance is left alone.
     */
    public static volatile BrilenixScreenCapture current;

    public final MainActivity activity;
    public final ActivityResultLauncher captureLauncher;
    public final ActivityResultLauncher permissionLauncher;
    public final HandlerThread frameThread = new HandlerThread("BrilenixScreenFrames");
    public final Handler frameHandler;
    /**
     * Upper bound in pixels for the longer side of captured frames; see resizeFrames.
     */
    public int maxDimension = 1280;
    public int frameRate = 12;
    public final MediaProjection.Callback projectionCallback;

    public WebView webView;
    /**
     * Id of the running session, or null when idle; stopCapture uses it as its once-only guard and
     * the acknowledge calls match against it.
     */
    public volatile String activeId;
    public volatile boolean starting;
    public volatile boolean released;
    /**
     * Cleared when the page acknowledges the active id, and reset by stopCapture.
     */
    public volatile boolean awaitingAck;

    public MediaProjection projection;
    public ScreenCaptureService captureService;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public Bitmap frameBitmap;
    public ByteBuffer frameBuffer;
    public long lastFrameTime;
    /**
     * Current reader dimensions, compared in resizeFrames to skip rebuilding when the target size
     * has not changed.
     */
    public int frameWidth;
    public int frameHeight;
    public String lastId;

    public BrilenixPlaybackAudio audioPlayback;
    public boolean audioRequested;

    public final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int id) {
        }

        public void onDisplayRemoved(int id) {
        }

        @SuppressWarnings("deprecation")
        public void onDisplayChanged(int id) {
            // From Android 14 the projection's onCapturedContentResize callback reports size
            // changes, so this listener only drives resizing on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
            MediaProjection active = projection;
            if (active != null) resize();
        }
    };
    public final Lazy displayManagerLazy;

    /**
     * The frame thread must be started before its looper is read for the handler.
     * registerForActivityResult must run before the activity reaches STARTED, so this object has
     * to be built early in the activity's life; the consent result and the permission result go to
     * two variants of the same handler class.
     */
    public BrilenixScreenCapture(MainActivity activity) {
        this.activity = activity;
        frameThread.start();
        frameHandler = new Handler(frameThread.getLooper());
        displayManagerLazy = LazyKt.lazy(new ComponentFactory(2, this));
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onCapturedContentResize(int width, int height) {
                resizeFrames(width, height);
            }

            // A projection stopped by the system ends the session the same way as an explicit
            // stop.
            @Override
            public void onStop() {
                stopCapture("stopped");
            }
        };
        captureLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ScreenCaptureResultHandler(this, 0));
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ScreenCaptureResultHandler(this, 1));
    }

    /**
     * Measures the full display size, including system areas, and passes it to resizeFrames; it
     * uses maximum window metrics from Android 11 and the real metrics of the default display
     * before that.
     */
    public final void resize() {
        WindowManager windowManager = activity.getSystemService(WindowManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
            resizeFrames(bounds.width(), bounds.height());
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            @SuppressWarnings("deprecation") Display display = windowManager.getDefaultDisplay();
            display.getRealMetrics(metrics);
            resizeFrames(metrics.widthPixels, metrics.heightPixels);
        }
    }

    @SuppressWarnings("deprecation")
    public final void resizeFrames(int width, int height) {
        MediaProjection active = projection;
        // Ignored when no projection is running or the reported size is zero or negative.
        if (active == null || width <= 0 || height <= 0) return;
        ImageReader reader;
        // Scale the longest side down to maxDimension, keeping both sides even and at least 2.
        int maxSide = maxDimension;
        int longest = Math.max(width, height);
        double scale = Math.min(1.0, maxSide / (double) longest);
        // For a 1080x2340 screen with maxDimension 1280, scale is 1280/2340 ≈ 0.547, so width is
        // 590.8, rounded to 591 and halved down to 590, and height is 1280; a screen already
        // within the limit keeps scale 1.0.
        int targetWidth = Math.max(2, (int) Math.round(width * scale) / 2 * 2);
        int targetHeight = Math.max(2, (int) Math.round(height * scale) / 2 * 2);
        ImageReader currentReader = imageReader;
        // Keeps the existing reader when the computed size already matches.
        if (currentReader != null && frameWidth == targetWidth) {
            int heightFirst = frameHeight;
            if (heightFirst == targetHeight) return;
        }
        frameWidth = targetWidth;
        frameHeight = targetHeight;
        // A fresh reader holding up to two images replaces the old one, and its frames are
        // delivered on the frame thread.
        reader = ImageReader.newInstance(targetWidth, targetHeight, 1, 2);
        reader.setOnImageAvailableListener(new FrameAvailableListener(this), frameHandler);
        imageReader = reader;
        VirtualDisplay vdisplay = virtualDisplay;
        if (vdisplay != null) {
            // The virtual display is resized at the device density before its output moves to the
            // new reader's surface.
            vdisplay.resize(targetWidth, targetHeight, activity.getResources().getConfiguration().densityDpi);
        }
        VirtualDisplay current = virtualDisplay;
        if (current != null) current.setSurface(reader.getSurface());
        // The old reader is closed only after the display has moved to the new surface, so the
        // display never writes into a closed one.
        if (currentReader != null) currentReader.close();
    }

    /**
     * Adds type and id to the given object, serializes it and hands the string to a task run on
     * the UI thread; the caller's object is changed in place.
     */
    public final void sendEvent(JSONObject object, String gate, String id) throws JSONException {
        String data = object.put("type", gate).put("id", id).toString();
        DeferredCaptureTask runnable = new DeferredCaptureTask(this, data, 3);
        activity.runOnUiThread(runnable);
    }

    @JavascriptInterface
    public final boolean supportsAudio() {
        // Audio playback capture needs Android 10 or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @JavascriptInterface
    public final void start(String id, String text) {
        // Requests are dropped while a start is in progress, when id is not 1 to 100 characters
        // long, or when text exceeds 1024 characters; accepted ones continue on the UI thread.
        if (!starting) {
            if (id.length() >= 1 && id.length() < 101 && text.length() <= 1024) {
                activity.runOnUiThread(new BackgroundTask((Object) this, id, (Object) text, 7));
            }
        }
    }

    @JavascriptInterface
    public final void acknowledge(String id) {
        // Acknowledgements for an earlier or ended session are ignored.
        if (id.equals(activeId)) {
            awaitingAck = false;
        }
    }

    @JavascriptInterface
    public final void acknowledgeAudio(String id) {
        if (id.equals(activeId)) {
            BrilenixPlaybackAudio playback = audioPlayback;
            if (playback != null) playback.stopRequested = false;
        }
    }

    @JavascriptInterface
    public final void stop(String id) {
        // Queued on the frame thread so the stop runs after any frame work already posted there.
        DeferredCaptureTask runnable = new DeferredCaptureTask(this, id, 2);
        frameHandler.post(runnable);
    }

    @SuppressWarnings("deprecation")
    public final void stopCapture(String reason) {
        String id = activeId;
        // Clearing activeId first makes repeated calls return here, such as an explicit stop
        // followed by the projection's onStop.
        if (id == null) return;
        activeId = null;
        activity.getCallRuntime().setScreenSharing(false);
        BrilenixPlaybackAudio audio = audioPlayback;
        if (audio != null) {
            audio.active = false;
            // Failures while stopping the audio recorder are ignored so teardown continues.
            try {
                audio.recorder.stop();
            } catch (Exception ignored) {
            }
        }
        audioPlayback = null;
        awaitingAck = false;
        lastFrameTime = 0;
        ((DisplayManager) displayManagerLazy.getValue()).unregisterDisplayListener(displayListener);
        VirtualDisplay active = virtualDisplay;
        if (active != null) active.release();
        virtualDisplay = null;
        ImageReader reader = imageReader;
        if (reader != null) reader.close();
        imageReader = null;
        Bitmap bitmap = frameBitmap;
        if (bitmap != null) bitmap.recycle();
        frameBitmap = null;
        frameBuffer = null;
        MediaProjection proj = projection;
        // The field is cleared and the callback unregistered before the projection stops, so
        // resize paths see no projection and onStop does not run this method again.
        projection = null;
        if (proj != null) proj.unregisterCallback(projectionCallback);
        if (proj != null) proj.stop();
        ScreenCaptureService service = captureService;
        if (service != null) service.stopSelf();
        captureService = null;
        if (current == this) current = null;
        try {
            JSONObject json = new JSONObject().put("reason", reason);
            // The ended event carries the session id read before activeId was cleared.
            sendEvent(json, "ended", id);
        } catch (JSONException error) {
            throw rethrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
