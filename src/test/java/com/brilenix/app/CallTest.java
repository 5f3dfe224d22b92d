/*
 * Drives the incoming-call path from push to screen and back. Pushes go through
 * BrilenixPushDispatcher, the resulting notification's full-screen and action intents are
 * replayed, and outcomes are read from the notification shadow, shared preferences, the page's
 * last evaluated script and the requests the server records. Each test starts its own server with
 * call c1 ringing and c2 ended, and the preferences point the app at it, so a push is checked
 * against the call's state there. The later tests reach the page's bridge and the call runtime
 * through a started MainActivity.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import server.BrilenixServerStub;

/** Incoming calls, the call screen, decline and accept, the call service and the call runtime. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private BrilenixServerStub server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Each argument seeds one call field as key=value: c1 is ringing with a ring expiry, c2
        // has ended.
        server = ServerStand.start("call.c1.status=ringing", "call.c1.ringExpiresAt=4102444800000", "call.c2.status=ended");
        // commit() writes synchronously, so the token and base URL are in place before the first
        // push reads them.
        ShellTest.prefs().edit().putString("auth_token", "stub-token").putString("api_base_url", ServerStand.base(server)).commit();
        notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        new BrilenixApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void push(Map<String, String> data) {
        // A created messaging service gives dispatch a real service context, as a push arriving
        // from the system would have.
        Service service = Robolectric.buildService(BrilenixFirebaseMessagingService.class).create().get();
        BrilenixPushDispatcher.dispatch(service, data, System.currentTimeMillis());
    }

    private static Map<String, String> call(String id) {
        // Map.of is immutable; the copy into a HashMap lets callers such as callKeyedCallId rename
        // a key.
        return new HashMap<>(Map.of("type", "call", "callId", id, "callType", "direct", "initiatorName", "Anna Berg"));
    }

    /** A call as the server's push names it: call_id instead of callId. */
    private static Map<String, String> callKeyedCallId(String id) {
        Map<String, String> data = call(id);
        // Moves the value under the new key, so the payload has call_id and no callId; the
        // payloads read back later still carry callId.
        data.put("call_id", data.remove("callId"));
        return data;
    }

    private Notification callNotification() {
        // Exactly one notification must exist, so a duplicate ring or a leftover from an earlier
        // step fails here.
        assertEquals(1, notifications.getAllNotifications().size());
        return notifications.getAllNotifications().get(0);
    }

    @Test
    public void aLiveCallRingsAndAnEndedOneDoesNot() throws Exception {
        // The server lists c2 as ended, so its push must not ring.
        push(call("c2"));
        assertTrue(notifications.getAllNotifications().isEmpty());
        push(call("c1"));
        Notification ringing = callNotification();
        assertEquals("brilenix_calls_v2", ringing.getChannelId());
        assertEquals("Anna Berg", ringing.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the call screen would open with; its payload extra is JSON.
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        JSONObject payload = new JSONObject(screen.getStringExtra("payload"));
        assertEquals("c1", payload.getString("callId"));
        // expiresAt must lie after the current time, otherwise the screen would close at once (see
        // the c8 case below).
        assertTrue(payload.getLong("expiresAt") > System.currentTimeMillis());
        assertEquals(2, ringing.actions.length);
        // The outcome of the last call notification is recorded in preferences.
        assertEquals("shown", ShellTest.prefs().getString("last_call_notification_result", ""));
    }

    @Test
    public void callSettingsAndTheVisibleAppChooseHowACallRings() {
        // Each commit replaces the whole settings string, so a flag set for one case does not
        // carry into the next.
        ShellTest.prefs().edit().putString("notification_settings", "{\"callsEnabled\":false}").commit();
        assertEquals("calls_disabled", BrilenixCallNotifications.showIncomingCall(RuntimeEnvironment.getApplication(), call("c3")));
        ShellTest.prefs().edit().putString("notification_settings", "{\"dnd\":true}").commit();
        assertEquals("dnd", BrilenixCallNotifications.showIncomingCall(RuntimeEnvironment.getApplication(), call("c3")));
        // With sound off and the app marked visible, the call rings on the brilenix_calls_app_open
        // channel instead of brilenix_calls_v2.
        ShellTest.prefs().edit().putString("notification_settings", "{\"callSound\":false}").putBoolean("app_visible", true).commit();
        BrilenixCallNotifications.showIncomingCall(RuntimeEnvironment.getApplication(), call("c3"));
        assertEquals("brilenix_calls_app_open", callNotification().getChannelId());
    }

    @Test
    public void thePageCanRingACall() throws Exception {
        BrilenixBridge bridge = ShellTest.bridge(ShellTest.start());
        // The initiator id is passed as the number 12.0 and comes out in the payload as the string
        // "12", with no fraction, and callType still reads direct.
        assertEquals("shown", bridge.showFullScreenCallNotification("Anna", "c5", null, 12.0));
        JSONObject payload = new JSONObject(shadowOf(callNotification().fullScreenIntent).getSavedIntent().getStringExtra("payload"));
        assertEquals("12", payload.getString("initiatorId"));
        assertEquals("direct", payload.getString("callType"));
        assertTrue(payload.getLong("expiresAt") > System.currentTimeMillis());
        bridge.clearIncomingCallNotification();
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    private ActivityController<IncomingCallActivity> screen(String callId, long expiresAt) throws Exception {
        // expiresAt is an absolute time in milliseconds, since the tests compare it with
        // System.currentTimeMillis().
        String payload = new JSONObject().put("callId", callId).put("initiatorName", "Anna Berg").put("expiresAt", expiresAt).toString();
        return Robolectric.buildActivity(IncomingCallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity.class).putExtra("payload", payload)).setup();
    }

    @Test
    public void theCallScreenClosesWhenDismissedOrWhenTheRingTimeRunsOut() throws Exception {
        IncomingCallActivity dismissed = screen("c1", System.currentTimeMillis() + 60_000).get();
        assertFalse(dismissed.isFinishing());
        // A dismissal for another call id leaves this screen open; the screen reacts through the
        // main looper, hence the idle before each check.
        BrilenixCallNotifications.dismissCall(RuntimeEnvironment.getApplication(), "other");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dismissed.isFinishing());
        BrilenixCallNotifications.dismissCall(RuntimeEnvironment.getApplication(), "c1");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dismissed.isFinishing());

        IncomingCallActivity ringing = screen("c7", System.currentTimeMillis() + 30_000).get();
        // Advancing the main looper past the 30-second ring time fires the screen's timeout, after
        // which the call counts as recently dismissed.
        ShadowLooper.idleMainLooper(31, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(ringing.isFinishing());
        assertTrue(BrilenixCallNotifications.isRecentlyDismissed(RuntimeEnvironment.getApplication(), "c7"));
        // An expiresAt of 1 lies long in the past, so the screen finishes during setup.
        assertTrue("an expired call closes at once", screen("c8", 1L).get().isFinishing());
    }

    private static Button button(IncomingCallActivity activity, String text) {
        // Searches breadth-first from the content root and matches a Button by its exact text;
        // when none matches, the test fails naming the label.
        android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(root);
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof Button && text.contentEquals(((TextView) view).getText())) {
                return (Button) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    private void awaitReceived(int count) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about four seconds, because the request can arrive after
        // the main looper is idle; it does not fail itself, the assertion after it does.
        for (int i = 0; i < 200 && server.received().size() < count; i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void declineEndsTheCallOnTheServerAndKeepsItWhenThatFails() throws Exception {
        push(callKeyedCallId("c1"));
        IncomingCallActivity activity = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(callNotification().fullScreenIntent).getSavedIntent()).setup().get();
        // Clicks the decline button on the screen opened exactly as the notification's full-screen
        // intent would open it.
        button(activity, "Отклонить").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitReceived(1);
        // The server records each request as method, path and body; declining c1 ends it with an
        // empty JSON body.
        assertEquals("POST /api/calls/c1/end {}", server.received().get(0));
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(activity.isFinishing());

        // The server cannot be reached: the call is kept for the page.
        ShellTest.prefs().edit().putString("api_base_url", "http://127.0.0.1:1").commit();
        // c9 still rings although the server cannot be checked, and c1's notification is already
        // gone, so callNotification sees only this one.
        push(callKeyedCallId("c9"));
        // actions[0] is the decline action; its broadcast is sent directly instead of going
        // through the call screen.
        Intent decline = shadowOf(callNotification().actions[0].actionIntent).getSavedIntent();
        RuntimeEnvironment.getApplication().sendBroadcast(decline);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to about four seconds for the failed request to fall back to storing the
        // payload.
        for (int i = 0; i < 200 && !ShellTest.prefs().contains("pending_click_payload"); i++) {
            Thread.sleep(20);
        }
        JSONObject kept = new JSONObject(ShellTest.prefs().getString("pending_click_payload", "{}"));
        assertEquals("c9", kept.getString("callId"));
        assertEquals("reject", kept.getString("action"));
    }

    @Test
    public void acceptOpensTheAppWithTheCall() throws Exception {
        push(callKeyedCallId("c1"));
        // actions[1] is the accept action; its intent starts MainActivity directly.
        Intent accept = shadowOf(callNotification().actions[1].actionIntent).getSavedIntent();
        BrilenixBridge bridge = ShellTest.bridge(ShellTest.start(accept));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // The page reads the stored payload through the bridge; it names the call and the accept
        // action.
        JSONObject payload = new JSONObject(bridge.consumePendingNotificationClickPayload());
        assertEquals("c1", payload.getString("callId"));
        assertEquals("accept", payload.getString("action"));
    }

    @Test
    public void aDismissalPushStopsTheRingingAndTellsThePage() throws Exception {
        MainActivity activity = ShellTest.start();
        push(call("c1"));
        // A call-ended push with the same callId clears the ringing notification and tells the
        // page through a script event.
        push(Map.of("type", "call-ended", "callId", "c1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications.getAllNotifications().isEmpty());
        assertTrue(shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript().contains("brilenix:call-dismissed"));
        // A push for c1 after its dismissal is ignored, even though the server still lists c1 as
        // ringing.
        push(call("c1"));
        assertTrue("a late push does not ring again", notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void theCallServiceRunsInTheForegroundAndForwardsControls() {
        MainActivity activity = ShellTest.start();
        BrilenixBridge bridge = ShellTest.bridge(activity);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA");
        bridge.startCallService(true);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CallForegroundService.class.getName(), start.getComponent().getClassName());
        // The intent captured from startCallService is replayed into a Robolectric service so that
        // its foreground notification can be read.
        CallForegroundService service = Robolectric.buildService(CallForegroundService.class, start).create().startCommand(0, 1).get();
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("ic_stat_brilenix", service.getResources().getResourceEntryName(ongoing.getSmallIcon().getResId()));
        // A CONTROL intent carries the control name as an extra; the service forwards it to the
        // page as a brilenix:call-control event.
        service.onStartCommand(new Intent("com.brilenix.app.CallForegroundService.CONTROL").putExtra("control", "mute"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
        assertTrue(script.contains("brilenix:call-control") && script.contains("mute"));
        bridge.stopCallService();
        // Stopping arrives as a start of the same service with the STOP action, not as
        // stopService.
        assertEquals("com.brilenix.app.CallForegroundService.STOP", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void theCallRuntimeAnswersThePage() throws Exception {
        MainActivity activity = ShellTest.start();
        BrilenixCallRuntime runtime = activity.getCallRuntime();
        runtime.updateSession("s1", false, false, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s1", runtime.activeSessionId);
        assertEquals(3, runtime.getAudioManager().getMode());
        // Only checks that the routes parse as a JSON array; the constructor throws otherwise.
        new org.json.JSONArray(runtime.getAudioRoutes());
        runtime.setNotificationSettings("{\"callsEnabled\":false}");
        JSONObject status = new JSONObject(runtime.getNotificationStatus());
        assertFalse(status.getBoolean("callsEnabled"));
        assertTrue(status.getBoolean("serverCheckReady"));
        // Text that is not JSON leaves the previous settings in place, so callsEnabled stays
        // false.
        runtime.setNotificationSettings("not json");
        assertFalse(new JSONObject(runtime.getNotificationStatus()).getBoolean("callsEnabled"));
        runtime.openNotificationSettings("calls");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        // Entering picture-in-picture sets inPip and sends the page both the brilenix:pip event
        // and the android-call-pip flag; leaving sends active false.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(runtime.inPip);
        String entered = shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
        assertTrue(entered.contains("'brilenix:pip',{detail:{active:true}}") && entered.contains("'android-call-pip',true"));
        activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(runtime.inPip);
        assertTrue(shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript().contains("{detail:{active:false}}"));
        // stopSession with the active id clears it.
        runtime.stopSession("s1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, runtime.activeSessionId);
    }
}
