package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screen capture: consent, the capture service, stop and refusals. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private MainActivity activity;
    private BrilenixScreenCapture capture;
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = ShellTest.start();
        capture = (BrilenixScreenCapture) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixScreenCapture");
    }

    /** Waits for the next brilenix:screen-capture event of that type. */
    private JSONObject event(String type) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
            String marker = "'brilenix:screen-capture',{detail:";
            if (script != null && script.contains(marker)) {
                JSONObject detail = new JSONObject(script.substring(script.indexOf(marker) + marker.length(), script.lastIndexOf("}))")));
                if (type.equals(detail.getString("type")) && (events.isEmpty() || !detail.toString().equals(events.get(events.size() - 1).toString()))) {
                    events.add(detail);
                    return detail;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + type + " event; last: " + shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript());
    }

    private Intent consent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Robolectric has no screen to project: the system hands the service no MediaProjection, so
     * the capture ends through its error path, once, after the service has started.
     */
    @Test
    public void aGrantedConsentStartsTheForegroundServiceAndTheCaptureEndsOnce() throws Exception {
        capture.start("s1", "{\"maxDimension\":5000,\"fps\":30}");
        Intent consent = consent();
        assertEquals(1280, capture.maxDimension);
        assertEquals(15, capture.frameRate);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the call runtime knows a system screen is open", activity.getCallRuntime().externalActivityPending);
        assertTrue(activity.getCallRuntime().screenSharing);

        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenCaptureService.class.getName(), start.getComponent().getClassName());
        assertEquals("s1", start.getStringExtra("session"));
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("screen-sharing", notification.getChannelId());
        assertEquals(1, notification.actions.length);
        assertEquals("Could not capture the screen", event("ended").getString("reason"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.getCallRuntime().externalActivityPending);
        assertFalse(activity.getCallRuntime().screenSharing);

        capture.stop("s1");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.stream().filter(e -> "ended".equals(e.optString("type"))).count());
        // A new capture can start once the last one has ended.
        capture.start("s2", "{}");
        consent();
    }

    @Test
    public void stopEndsACaptureWaitingForConsent() throws Exception {
        capture.start("s6", "{}");
        consent();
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
        capture.start("s4", "{}");
        JSONObject busy = event("ended");
        assertEquals("s4", busy.getString("id"));
        assertEquals("Screen capture already active", busy.getString("reason"));
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        JSONObject denied = event("ended");
        assertEquals("s3", denied.getString("id"));
        assertEquals("cancelled", denied.getString("reason"));
    }

    @Test
    public void aRefusedMicrophoneEndsAnAudioCapture() throws Exception {
        capture.start("s5", "{\"audio\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        ChromeClientTestPermissions.answer(activity, false);
        assertEquals("Audio permission denied", event("ended").getString("reason"));
    }
}
