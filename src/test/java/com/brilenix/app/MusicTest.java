/*
 * Exercises the BrilenixMusic page bridge under Robolectric. Each request goes through
 * music.request, and the answer is read back from the WebView's last evaluated script by
 * PickerTest.answer, which matches the brilenix:music-result event by id. play() applies a playing
 * state, checks that the music service was started, and builds that service from the same intent
 * so its foreground notification can be read. systemSessionRecord rewires a session controller so
 * transport commands reach the session's callback. The tests cover session and notification
 * content, stopping, controls, listing other players, focus counting by owner and silent refusals.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Music: the media session, the playback notification, controls, other players and focus. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    private MainActivity activity;
    private BrilenixMusic music;

    @Before
    public void setUp() {
        // The bridge is looked up by the name the page calls it under and cast to its class, so
        // the tests can read and set its package fields such as session, focusListener and
        // suspended.
        activity = ShellTest.start();
        music = (BrilenixMusic) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixMusic");
    }

    /**
     * Returns the whole event detail rather than just the result, so callers can read either
     * "result" or "error".
     */
    private JSONObject request(String id, String action, String payload) throws Exception {
        music.request(id, action, payload);
        return PickerTest.answer(activity, "brilenix:music-result", id);
    }

    /**
     * Idling first runs any posted evaluateJavascript calls; only the last script is returned, so
     * an earlier event in the same idle is lost.
     */
    private String lastEvent() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
    }

    /**
     * A playing track with both skip directions allowed; the paused variant is derived by
     * replacing "playing":true in this string.
     */
    private static final String STATE = "{\"title\":\"Song\",\"artist\":\"Band\",\"album\":\"LP\",\"duration\":200,"
            + "\"position\":12,\"playing\":true,\"canNext\":true,\"canPrevious\":true}";

    /**
     * Robolectric only records a started service, so the service is created here from the recorded
     * intent; the class-name check fails the test if applyState started nothing or something else.
     */
    private BrilenixMusicService play() throws Exception {
        assertTrue(request("m1", "applyState", STATE).getJSONObject("result").getBoolean("ok"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BrilenixMusicService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(BrilenixMusicService.class, start).create().get();
    }

    @Test
    public void nowPlayingFillsTheSessionAndTheForegroundNotification() throws Exception {
        BrilenixMusicService service = play();
        assertTrue(music.session.isActive());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Song", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("music-playback", notification.getChannelId());
        // Three actions with the play/pause toggle in the middle slot, whose title follows the
        // playing flag.
        assertEquals(3, notification.actions.length);
        assertEquals("Пауза", notification.actions[1].title.toString());

        request("m2", "applyState", STATE.replace("\"playing\":true", "\"playing\":false"));
        // The paused update is expected under notification id 45326 in the NotificationManager,
        // not as a new foreground notification from the service.
        Notification paused = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(45326);
        assertEquals("Играть", paused.actions[1].title.toString());
    }

    @Test
    public void stopReleasesTheSessionAndTheService() throws Exception {
        play();
        // clearState both drops the bridge's session reference to null and stops the service,
        // which the stopped-service record confirms.
        request("m3", "clearState", "{}");
        assertNull(music.session);
        assertEquals(BrilenixMusicService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /**
     * Stands in for the system's record of the session: Robolectric's session service keeps no
     * record, so the session's own controller hands each command (seekTo, play, ...) to the
     * session's callback binder (onSeekTo, onPlay, ...), as the media session service does.
     */
    private static MediaController systemSessionRecord(MediaSession session) {
        MediaController controller = session.getController();
        // The original binder is kept so that any call without a callback counterpart still
        // reaches it.
        ISessionController service = ReflectionHelpers.getField(controller, "mSessionBinder");
        Object callback = ReflectionHelpers.getField(session, "mCbStub");
        ReflectionHelpers.setField(controller, "mSessionBinder", Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // Controller method names map to callback names by prefixing "on" and
                    // capitalising, so seekTo becomes onSeekTo and play becomes onPlay.
                    String name = "on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
                    for (Method target : ISessionCallback.class.getMethods()) {
                        // A callback counterpart takes two more parameters than the controller
                        // call; a call with null args never matches and falls through to the
                        // original binder.
                        if (target.getName().equals(name) && args != null && target.getParameterCount() == args.length + 2) {
                            Object[] full = new Object[args.length + 2];
                            // The first argument stays first, the caller's pid and uid are
                            // inserted after it, and the rest shift by two: a two-argument seekTo
                            // becomes a four-argument onSeekTo of the form first argument, pid,
                            // uid, position.
                            full[0] = args[0];
                            full[1] = Process.myPid();
                            full[2] = Process.myUid();
                            System.arraycopy(args, 1, full, 3, args.length - 1);
                            return target.invoke(callback, full);
                        }
                    }
                    return method.invoke(service, args);
                }));
        return controller;
    }

    @Test
    public void sessionAndNotificationControlsReachThePage() throws Exception {
        BrilenixMusicService service = play();
        // The seek is given in milliseconds; the page event carries 90.5, so the position reaches
        // the page in seconds.
        systemSessionRecord(music.session).getTransportControls().seekTo(90_500);
        String seek = lastEvent();
        assertTrue(seek.contains("brilenix:music-action") && seek.contains("\"seekto\"") && seek.contains("90.5"));
        // A notification action arrives as a start command whose musicAction extra names the
        // control; start id 1 is arbitrary here.
        service.onStartCommand(new Intent("com.brilenix.app.MUSIC_next").putExtra("musicAction", "next"), 0, 1);
        assertTrue(lastEvent().contains("\"action\":\"next\""));
    }

    @Test
    public void otherPlayersAreListedOnlyWithListenerAccess() throws Exception {
        JSONObject denied = request("a1", "buildActivityList", "{}").getJSONObject("result");
        // Without notification-listener access the list answers with permissionGranted false
        // instead of an error.
        assertFalse(denied.getBoolean("permissionGranted"));

        shadowOf(activity.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(activity, BrilenixMusicActivityListener.class), true);
        // A second session's controller is dressed as another app playing at 5000 with a title and
        // a 100 000 duration, then registered with the session manager so the list can find it.
        MediaController other = new MediaSession(activity, "other").getController();
        shadowOf(other).setPackageName("com.other.player");
        shadowOf(other).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 5000, 1f).build());
        shadowOf(other).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Elsewhere")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 100_000).build());
        shadowOf(activity.getSystemService(MediaSessionManager.class)).addController(other);
        JSONObject list = request("a2", "buildActivityList", "{}").getJSONObject("result");
        assertTrue(list.getBoolean("permissionGranted"));
        assertEquals("Elsewhere", list.getJSONArray("activities").getJSONObject(0).getString("title"));
        assertEquals("com.other.player", list.getJSONArray("activities").getJSONObject(0).getString("packageName"));

        // While the page is visible, a change in another player reaches it, debounced.
        music.updateListening(true);
        shadowOf(other).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 0f).build());
        // Advancing the looper clock by 400 ms lets the delayed, debounced change event run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertTrue(lastEvent().contains("brilenix:music-activity-changed"));
    }

    @Test
    public void recordingFocusIsTakenOnceAndGivenBackByTheLastOwner() throws Exception {
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Two owners hold recording focus; releasing mic leaves voice holding it, so nothing is
        // abandoned until voice, the last owner, releases.
        request("f1", "acquireFocus", "{\"owner\":\"mic\"}");
        request("f2", "acquireFocus", "{\"owner\":\"voice\"}");
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        request("f3", "releaseFocus", "{\"owner\":\"mic\"}");
        assertNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());
        request("f4", "releaseFocus", "{\"owner\":\"voice\"}");
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusRequest());

        request("f5", "acquireFocus", "{\"owner\":\"mic\"}");
        // A transient loss reported to the focus listener is forwarded to the page as a
        // recording-focus-change event.
        music.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(lastEvent().contains("brilenix:recording-focus-change"));
    }

    @Test
    public void refusals() throws Exception {
        assertEquals("Unknown music action", request("u1", "dance", "{}").getString("error"));
        // A 101-character id and any request while suspended are dropped without an answer, so the
        // last script stays the same.
        String before = lastEvent();
        music.request("x".repeat(101), "clearState", "{}");
        music.suspended = true;
        music.request("u2", "unknown", "{}");
        assertEquals(before, lastEvent());
    }
}
