/*
 * Tests push handling and message notifications against a BrilenixServerStub on loopback. setUp
 * stores an auth token equal to the server's token and points api_base_url at the server, so reply
 * actions and avatar loads reach it. Pushes enter through the FCM or HMS messaging services as
 * data maps, the posted notifications are read from the shadow NotificationManager, and action
 * intents are replayed as broadcasts whose server calls are checked through server.received().
 * Filter rules, token routing for the page, public posts, avatar loading and caching are covered
 * too.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.RemoteInput;

import com.brilenix.app.hms.BrilenixHmsMessageService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.BrilenixServerStub;

/** Pushes and message notifications, from the push services to the reply actions. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BrilenixServerStub server;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        server = ServerStand.start();
        // "stub-token" is the token ServerStand writes into the server's data, so requests from
        // the app are accepted; a different token in a later test is refused.
        ShellTest.prefs().edit().putString("auth_token", "stub-token").putString("api_base_url", ServerStand.base(server) + "/").commit();
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        new BrilenixApplication();
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each must be stopped to free its port.
        server.stop();
    }

    /**
     * A fresh service handles each push, carrying only a data payload.
     */
    private void fcm(Map<String, String> data) {
        BrilenixFirebaseMessagingService service = Robolectric.buildService(BrilenixFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("brilenix@fcm").setData(data).build());
    }

    /**
     * Fails unless exactly one notification is posted, which also checks that nothing extra was
     * shown.
     */
    private Notification only() {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * The relative avatarUrl resolves against the server, which serves avatar.png under /media/.
     */
    private Map<String, String> message(String messageId) {
        Map<String, String> data = plain(messageId);
        data.put("avatarUrl", "/media/avatar.png");
        return data;
    }

    private Map<String, String> plain(String messageId) {
        // Map.of is immutable, so it is copied into a HashMap that callers can add to or change.
        return new java.util.HashMap<>(Map.of("type", "message", "channelId", "77", "messageId", messageId, "title", "Anna",
                "body", "Anna: hi there", "sourceApiBase", ServerStand.base(server)));
    }

    @Test
    public void fcmMessagesArePostedAndTokensStored() {
        fcm(message("1"));
        Notification posted = only();
        assertEquals("Anna", posted.extras.getString(Notification.EXTRA_TITLE));
        // The "Anna: " prefix of the body, which repeats the title, is stripped from the text; the
        // two actions are reply at index 0 and mark read at index 1.
        assertEquals("hi there", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, posted.actions.length);
        Robolectric.buildService(BrilenixFirebaseMessagingService.class).create().get().onNewToken("fcm-1");
        assertEquals("fcm-1", ShellTest.prefs().getString("fcm_token", ""));
    }

    @Test
    public void hmsMessagesArePostedAndTokensStored() {
        BrilenixHmsMessageService service = Robolectric.buildService(BrilenixHmsMessageService.class).create().get();
        // The HMS message is built from the same map serialised as JSON.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(new JSONObject(message("1")).toString(), null, 1000L));
        assertEquals("Anna", only().extras.getString(Notification.EXTRA_TITLE));
        service.onNewToken("hms-1");
        assertEquals("hms-1", ShellTest.prefs().getString("hms_token", ""));
    }

    @Test
    public void thePageReadsTheTokensFromTheRouting() throws Exception {
        BrilenixBridge bridge = ShellTest.bridge(ShellTest.start());
        assertEquals("fcm", bridge.getPushTransport());
        // With no stored tokens, FCM is the default transport and the token is empty.
        assertEquals("", bridge.getPushToken());
        ShellTest.prefs().edit().putString("fcm_token", "fcm-2").commit();
        assertEquals("fcm-2", bridge.getPushToken());
        assertEquals("fcm-2", bridge.getFcmToken());
        assertEquals("android", bridge.getPushPlatform());
        JSONObject diagnostics = new JSONObject(bridge.getPushDiagnostics());
        // Diagnostics report the token's length, 5 for "fcm-2", rather than the token itself.
        assertEquals(5, diagnostics.getInt("fcmToken"));
        assertTrue(diagnostics.getBoolean("hmsSupported"));
        // Only an HMS token: the app uses HMS.
        ShellTest.prefs().edit().remove("fcm_token").putString("hms_token", "hms-2").commit();
        assertEquals("hms", bridge.getPushTransport());
        assertEquals("android_hms", bridge.getPushPlatform());
        assertEquals("hms-2", bridge.getPushToken());
    }

    @Test
    public void theFilterRulesDropPushes() throws Exception {
        // The push sent while the app is visible is dropped, and the repeated messageId 2 is shown
        // once, so one notification in total.
        ShellTest.prefs().edit().putBoolean("app_visible", true).commit();
        fcm(plain("1"));
        ShellTest.prefs().edit().putBoolean("app_visible", false).commit();
        fcm(plain("2"));
        fcm(plain("2"));
        assertEquals("a duplicate push shows once", 1, shadowOf(manager).getAllNotifications().size());
        manager.cancelAll();
        // Do-not-disturb drops push 3.
        ShellTest.prefs().edit().putString("notification_settings", "{\"dnd\":true}").commit();
        fcm(plain("3"));
        // Channel 77 defers to guild 9, which only wants mentions, so push 4 is dropped while push
        // 5, marked as a mention, is shown.
        ShellTest.prefs().edit().putString("notification_settings",
                "{\"guilds\":{\"9\":{\"level\":\"mentions\"}},\"channels\":{\"77\":{\"level\":\"use_guild\"}}}").commit();
        Map<String, String> plain = plain("4");
        plain.put("guildId", "9");
        fcm(plain);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        plain.put("messageId", "5");
        plain.put("notificationType", "mention");
        fcm(plain);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void aPublicPostIsPosted() {
        // A public post needs no channel or message id.
        fcm(Map.of("type", "public", "publicId", "p9", "title", "News", "body", "Big news"));
        assertEquals("Big news", only().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void thePageCanPostAMessageNotification() {
        MainActivity activity = ShellTest.start();
        // The page can post the same kind of notification from JSON through the call runtime.
        activity.getCallRuntime().showMessageNotification(new JSONObject(message("8")).toString());
        assertEquals("Anna", only().extras.getString(Notification.EXTRA_TITLE));
    }

    private Intent actionIntent(Notification posted, int index, String reply) throws Exception {
        // The saved intent behind the action's PendingIntent is reused; for a reply, typed text is
        // attached as a RemoteInput result under the key the receiver reads.
        Intent intent = shadowOf(posted.actions[index].actionIntent).getSavedIntent();
        if (reply != null) {
            Bundle results = new Bundle();
            results.putCharSequence("brilenix_reply_text", reply);
            RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("brilenix_reply_text").build()}, intent, results);
        }
        return intent;
    }

    private void receive(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 100 rounds of 20 ms for the notification to go away, and returns anyway, so
        // a refused action costs about two seconds.
        for (int i = 0; i < 100 && !shadowOf(manager).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void replyAndMarkReadReachTheServerAndRemoveTheNotification() throws Exception {
        fcm(message("41"));
        // The reply's surrounding spaces are trimmed before sending, and mark read sends messageId
        // as a number.
        receive(actionIntent(only(), 0, "  see you "));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        fcm(message("42"));
        receive(actionIntent(only(), 1, null));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // The server records each request as method, path and body, in arrival order.
        assertEquals(List.of("POST /api/channels/77/messages {\"content\":\"see you\"}",
                "POST /api/channels/77/read {\"messageId\":42}"), server.received());
    }

    @Test
    public void theReplyReceiverRefusesAnotherSessionOrServer() throws Exception {
        fcm(message("51"));
        Intent reply = actionIntent(only(), 0, "hi");
        // A changed token, then a changed API base, both make the receiver refuse: nothing reaches
        // the server and the notification stays.
        ShellTest.prefs().edit().putString("auth_token", "other-token").commit();
        receive(reply);
        ShellTest.prefs().edit().putString("auth_token", "stub-token").putString("api_base_url", "http://127.0.0.1:1").commit();
        receive(reply);
        assertTrue(server.received().isEmpty());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    private static Bitmap load(String url) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Bitmap> result = new AtomicReference<>();
        // The callback may deliver null; the latch lets the test wait up to ten seconds for the
        // result from another thread.
        BrilenixAvatar.loadAvatar(RuntimeEnvironment.getApplication(), url, bitmap -> {
            result.set(bitmap);
            done.countDown();
            return null;
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    @Test
    public void avatarsLoadByTheOriginRulesAndAreCached() throws Exception {
        String sameOrigin = "/media/avatar.png";
        assertNull(BrilenixAvatar.getCachedAvatar(RuntimeEnvironment.getApplication(), sameOrigin));
        // A relative url loads from the API base; the stand's avatar is 32 pixels wide and is
        // cached afterwards.
        Bitmap bitmap = load(sameOrigin);
        assertEquals(32, bitmap.getWidth());
        assertNotNull(BrilenixAvatar.getCachedAvatar(RuntimeEnvironment.getApplication(), sameOrigin));
        // Another host goes through the server's profile-image route, over https only.
        BrilenixServerStub other = ServerStand.start();
        try {
            // The other server is stopped in finally so a failed assertion does not leave it
            // running.
            assertNull("plain http to another host is refused", load("http://localhost:" + other.port() + "/media/avatar.png"));
        } finally {
            other.stop();
        }
        // A missing image yields null rather than an error.
        assertNull(load("/media/missing.png"));

        // Cropping to a circle keeps the shorter side: 40 by 30 becomes 30 by 30.
        Bitmap circle = BrilenixAvatar.makeCircular(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        assertEquals(30, circle.getWidth());
        assertEquals(30, circle.getHeight());
    }

    @Test
    public void aMessageNotificationGetsItsAvatarWhenLoaded() throws Exception {
        fcm(message("61"));
        Bitmap initials = only().getLargeIcon().getBitmap();
        // The avatar loads off the main thread and replaces the icon once it is cached.
        for (int i = 0; i < 250 && initials == only().getLargeIcon().getBitmap(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(BrilenixAvatar.getCachedAvatar(RuntimeEnvironment.getApplication(), "/media/avatar.png"));
        assertNotSame("the loaded avatar replaces the initials", initials, only().getLargeIcon().getBitmap());
    }
}
