/*
 * Exercises BrilenixScreenCapture through the interface the page uses: start asks for consent, a
 * granted answer starts ScreenCaptureService, and the capture reports started, frame, audio and
 * ended events to the page as brilenix:screen-capture scripts. The event helper runs the main
 * looper task by task and records every event it passes, so count() can tell how many of a type
 * were sent. Frames and audio chunks go one at a time: another is sent only after the page
 * acknowledges with the capture's session id. A shadow image supplies padded pixel rows so the
 * frame tests can check that the padding never reaches the JPEG.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Screen capture: consent, the capture service, frames, playback audio, stop and refusals. The
 * test stands in for the system's parts only: the consent answer's projection token, the screen's
 * pixels and the audio service's policy registration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowImageReader.class, CaptureTest.ShadowScreenImage.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    private MainActivity activity;
    private BrilenixScreenCapture capture;
    // Every event the helper has parsed, in order, over the whole test, including those of types
    // nobody waited for.
    private final List<JSONObject> events = new ArrayList<>();
    // The last script parsed, so the same script is not handled twice.
    private String seenScript;

    @Before
    public void setUp() {
        activity = ShellTest.start();
        // The capture is the object registered on the web view under the page's interface name, so
        // the test calls it exactly as the page would.
        capture = (BrilenixScreenCapture) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixScreenCapture");
    }

    /**
     * Waits for the next brilenix:screen-capture event of that type, running the main looper one
     * task at a time so that no event is passed over.
     */
    private JSONObject event(String type) throws Exception {
        String marker = "'brilenix:screen-capture',{detail:";
        // Gives up after 500 rounds, each ending with a 10 ms sleep so the capture's own threads
        // can post more work.
        for (int i = 0; i < 500; i++) {
            do {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                String script = shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
                // Compared by reference, so the same script object seen again is not parsed a
                // second time; events of other types found on the way are still kept.
                if (script != seenScript && script != null && script.contains(marker)) {
                    seenScript = script;
                    // The detail JSON lies between the marker and the final "}))" that closes the
                    // event call.
                    JSONObject detail = new JSONObject(script.substring(script.indexOf(marker) + marker.length(), script.lastIndexOf("}))")));
                    events.add(detail);
                    if (type.equals(detail.getString("type"))) {
                        return detail;
                    }
                }
            } while (!shadowOf(Looper.getMainLooper()).isIdle());
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " event; last: " + shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript());
    }

    private long count(String type) {
        return events.stream().filter(e -> type.equals(e.optString("type"))).count();
    }

    private Intent consent() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the consent intent the capture started for a result; when none was started the
        // lookup is null and this call fails.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Waits until the capture's frame thread has run what was posted to it so far. */
    private void frameThreadIdle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The frame handler runs its messages in order, so once this task runs everything posted
        // before it has run too.
        capture.frameHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The system's media projection service: hands out the token and calls back on stop. */
    private final List<IMediaProjectionCallback> projectionCallbacks = new ArrayList<>();
    private boolean projectionStopped;

    /** The consent answer, as the system's screen gives it: the projection token's binder. */
    private Intent granted() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "start":
                            // The capture registers its callback through start; stop below calls
                            // each registered callback, so the capture learns that the projection
                            // ended.
                            projectionCallbacks.add((IMediaProjectionCallback) args[0]);
                            return null;
                        case "stop":
                            projectionStopped = true;
                            for (IMediaProjectionCallback callback : projectionCallbacks) {
                                callback.onStop();
                            }
                            return null;
                        case "canProjectAudio":
                        case "canProjectVideo":
                        case "isValid":
                            return true;
                        case "canProjectSecureVideo":
                            return false;
                        case "applyVirtualDisplayFlags":
                            // The virtual display flags come back unchanged.
                            return args[0];
                        case "getTaskId":
                            return -1;
                        default:
                            return null;
                    }
                });
        // attachInterface makes queryLocalInterface on this binder return the proxy, so the app
        // gets this object back from the binder in the intent.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Starts the capture service as the system does when the app asks for it. */
    private ScreenCaptureService startService(String session) {
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
        // The session extra ties the started service to the capture that asked for consent.
        assertEquals(session, start.getStringExtra("session"));
        return Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
    }

    /** Plays the compositor: draws the screen into the virtual display's surface. */
    private void drawScreen() {
        Surface surface = capture.virtualDisplay.getSurface();
        // Posting an empty canvas queues a buffer on the reader's surface, which the capture
        // receives as a new screen image.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** The screen is grey, the same in RGBA and BGRA; each row's padding is red (or blue). */
    private static final int SCREEN_GREY = 0x80;

    /**
     * Robolectric's images have no planes: this one gives a plane of the screen's pixels, RGBA,
     * each row padded beyond the image's width, as a real screen buffer pads.
     */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowScreenImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation(minSdk = 33)
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage) throws Exception {
            int width = getWidth();
            int height = getHeight();
            // 64 bytes of padding per row, 16 pixels; for a 576-pixel frame the stride is 2368 and
            // bytes 2304 to 2367 of each row are padding.
            int rowStride = width * 4 + 64;
            ByteBuffer pixels = ByteBuffer.allocateDirect(rowStride * height);
            for (int i = 0; i < rowStride * height; i += 4) {
                boolean padding = i % rowStride >= width * 4;
                // Padding bytes are 0xFF, 0, 0, 0xFF: red when read as RGBA, blue when read as
                // BGRA, while the grey reads the same either way.
                pixels.put((byte) (padding ? 0xFF : SCREEN_GREY)).put((byte) (padding ? 0 : SCREEN_GREY))
                        .put((byte) (padding ? 0 : SCREEN_GREY)).put((byte) 0xFF);
            }
            pixels.rewind();
            // SurfacePlane is a hidden nested class, so it is built reflectively from the image,
            // the row stride, a pixel stride of 4 and the buffer.
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", true, image.getClass().getClassLoader());
            Constructor<?> constructor = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            constructor.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, constructor.newInstance(image, rowStride, 4, pixels));
            return planes;
        }
    }

    private static Bitmap jpeg(JSONObject frame) throws Exception {
        byte[] data = Base64.getDecoder().decode(frame.getString("jpeg"));
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Every pixel of the frame is the screen's grey: no row padding was taken for pixels. */
    private static void assertScreenOnly(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            // JPEG is lossy, so each channel may differ from the grey by up to 15; a padding pixel
            // differs by far more in red or blue.
            if (Math.abs(Color.red(pixel) - SCREEN_GREY) >= 16 || Math.abs(Color.green(pixel) - SCREEN_GREY) >= 16
                    || Math.abs(Color.blue(pixel) - SCREEN_GREY) >= 16) {
                fail(Integer.toHexString(pixel));
            }
        }
    }

    @Test
    @Config(qualifiers = "w540dp-h1200dp-xhdpi")
    public void aGrantedCaptureSendsFramesOneAtATimeAndEndsOnceWhenStopped() throws Exception {
        capture.start("s1", "{\"maxDimension\":5000,\"fps\":30}");
        Intent consent = consent();
        // The requested 5000 is clamped to 1280 and 30 fps to 15 as soon as start is called.
        assertEquals(1280, capture.maxDimension);
        assertEquals(15, capture.frameRate);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the call runtime knows a system screen is open", activity.getCallRuntime().externalActivityPending);
        assertTrue(activity.getCallRuntime().screenSharing);

        // Answers the consent intent with RESULT_OK and the projection token, in the form the
        // system's consent screen returns it.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, granted());
        ScreenCaptureService service = startService("s1");
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("screen-sharing", notification.getChannelId());
        assertEquals(1, notification.actions.length);
        event("started");
        assertFalse(activity.getCallRuntime().externalActivityPending);

        // A 1080x2400 screen, its longest side clamped to 1280.
        drawScreen();
        // The screen is 1080x2400 (540x1200 dp at xhdpi); scaling the longest side to 1280 gives a
        // width of 1080 × 1280 / 2400 = 576.
        Bitmap frame = jpeg(event("frame"));
        assertEquals(576, frame.getWidth());
        assertEquals(1280, frame.getHeight());
        assertScreenOnly(frame);

        // One frame in flight: the next drawn screen waits for the page's acknowledgement.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The clock has moved a full second, well past one 15 fps interval, so only the missing
        // acknowledgement can hold this frame back.
        drawScreen();
        frameThreadIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("frame"));
        // An acknowledgement naming another session does not release the frame in flight.
        capture.acknowledge("other");
        drawScreen();
        frameThreadIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("frame"));

        // Acknowledged, and the captured content resized: frames follow at the new size.
        capture.acknowledge("s1");
        // The callback registered through the projection's start reports new content dimensions;
        // 1000x500 is under the 1280 limit, so no scaling follows.
        projectionCallbacks.get(0).onCapturedContentResize(1000, 500);
        // The resize is handled on the frame thread; waiting for it makes the next drawn screen
        // use the new size.
        frameThreadIdle();
        drawScreen();
        Bitmap resized = jpeg(event("frame"));
        assertEquals(1000, resized.getWidth());
        assertEquals(500, resized.getHeight());
        assertScreenOnly(resized);

        capture.stop("s1");
        assertEquals("stopped", event("ended").getString("reason"));
        // Stopping stops the projection through its token and has the service stop itself.
        assertTrue(projectionStopped);
        assertTrue(shadowOf(service).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getCallRuntime().screenSharing);
        // A second stop and the service's own onDestroy send no second ended event, as the count
        // below shows.
        capture.stop("s1");
        service.onDestroy();
        frameThreadIdle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("ended"));
        // A new capture can start once the last one has ended.
        capture.start("s2", "{}");
        // consent() fails when no new consent screen is started, so this proves the new start was
        // accepted.
        consent();
    }

    @Test
    public void aGrantedAudioCaptureSendsThePlaybackPcmOneChunkAtATime() throws Exception {
        BlockingQueue<short[]> playback = new LinkedBlockingQueue<>();
        AtomicInteger reads = new AtomicInteger();
        // Each read waits up to 20 ms for a queued chunk and returns 0 samples when none came, so
        // the capture keeps reading while the queue is empty.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                try {
                    short[] next = playback.poll(20, TimeUnit.MILLISECONDS);
                    if (next == null) {
                        return 0;
                    }
                    System.arraycopy(next, 0, data, offset, next.length);
                    return next.length;
                } catch (InterruptedException e) {
                    return 0;
                }
            }
        });
        // The system's audio service registers the playback capture policy that the record needs.
        IAudioService real = ReflectionHelpers.callStaticMethod(AudioManager.class, "getService");
        // Every audio service call other than registerAudioPolicy goes to the real service; the
        // finally block restores the static field so later tests see the real one.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", Proxy.newProxyInstance(IAudioService.class.getClassLoader(),
                new Class<?>[]{IAudioService.class}, (proxy, method, args) ->
                        "registerAudioPolicy".equals(method.getName()) ? "playback-capture-1" : method.invoke(real, args)));
        try {
            // The audio capture needs the microphone permission;
            // aRefusedMicrophoneEndsAnAudioCapture covers the refusal.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
            capture.start("a1", "{\"audio\":true}");
            shadowOf(activity).receiveResult(consent(), Activity.RESULT_OK, granted());
            startService("a1");
            event("started");

            // The extremes -32768 and 32767, and the negative values, check sign and byte order
            // end to end.
            short[] first = {1, -2, 300, -32768, 32767, 0};
            playback.add(first);
            assertEquals(pcm(first), event("audio").getString("pcm"));
            // A chunk read while the last one is in flight is dropped.
            playback.add(new short[]{7, 7, 7, 7});
            // Waits until the queued chunk is taken and at least two more reads have happened, so
            // the chunk was surely read while the first was still unacknowledged.
            int before = reads.get();
            for (int i = 0; i < 500 && (!playback.isEmpty() || reads.get() < before + 2); i++) {
                Thread.sleep(5);
            }
            capture.acknowledgeAudio("a1");
            short[] second = {5, 6, 7, 8};
            playback.add(second);
            // The next event carries only the second chunk, and the count of 2 shows the dropped
            // chunk was never sent.
            assertEquals(pcm(second), event("audio").getString("pcm"));
            assertEquals(2, count("audio"));
            capture.stop("a1");
            assertEquals("stopped", event("ended").getString("reason"));
        } finally {
            ReflectionHelpers.setStaticField(AudioManager.class, "sService", real);
            // The source provider is static, so it is cleared before other tests run.
            ShadowAudioRecord.clearSource();
        }
    }

    /** 16-bit samples as the page receives them: little-endian bytes in Base64. */
    private static String pcm(short[] samples) {
        // Two bytes per sample, low byte first: 300 (0x012C) becomes 2C 01.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            bytes.putShort(sample);
        }
        return Base64.getEncoder().encodeToString(bytes.array());
    }

    @Test
    public void stopEndsACaptureWaitingForConsent() throws Exception {
        capture.start("s6", "{}");
        consent();
        // A stop with another id is ignored; only the waiting capture's own id ends it.
        capture.stop("other");
        capture.stop("s6");
        JSONObject ended = event("ended");
        assertEquals("s6", ended.getString("id"));
        assertEquals("stopped", ended.getString("reason"));
    }

    @Test
    public void aDeniedConsentOrABusyCaptureEndsWithItsReason() throws Exception {
        capture.start("s3", "{}");
        Intent consent = consent();
        // A second start while s3 waits for consent ends at once under its own id, leaving s3
        // waiting.
        capture.start("s4", "{}");
        JSONObject busy = event("ended");
        assertEquals("s4", busy.getString("id"));
        assertEquals("Screen capture already active", busy.getString("reason"));
        // Cancelling the consent ends s3 with the reason cancelled.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        JSONObject denied = event("ended");
        assertEquals("s3", denied.getString("id"));
        assertEquals("cancelled", denied.getString("reason"));
    }

    @Test
    public void aRefusedMicrophoneEndsAnAudioCapture() throws Exception {
        // Audio captures need RECORD_AUDIO, which this test never grants, so a permission prompt
        // follows.
        capture.start("s5", "{\"audio\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        // Answers that prompt with a refusal, which ends the capture with its own reason.
        ChromeClientTestPermissions.answer(activity, false);
        assertEquals("Audio permission denied", event("ended").getString("reason"));
    }
}
