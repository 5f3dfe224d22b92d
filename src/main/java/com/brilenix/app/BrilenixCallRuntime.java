/*
 * Connects a WebView call page to Android call audio, picture-in-picture, proximity screen-off,
 * notification status and the call foreground service. The @JavascriptInterface methods are
 * entered from the WebView's bridge thread. Several of them only check input and post a task to
 * mainHandler, so the shared call fields (activeSessionId, inPip, screenSharing,
 * externalActivityPending, proximityWakeLock) are mostly changed on the main looper. Audio routing
 * takes two paths by API level: the communication-device API from API 31, and the speakerphone and
 * Bluetooth SCO flags below it. Device callbacks, the legacy receiver, DefaultRouteTask and
 * selectAudioRoute all end in refreshAudioRoute, and notification settings are kept as one JSON
 * string in the "brilenix_fcm" preferences.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Rational;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrilenixCallRuntime {
    /**
     * Each constructor call replaces this, so it points at the most recently built runtime; being
     * weak, it does not by itself keep that runtime or its activity reachable.
     */
    public static WeakReference<BrilenixCallRuntime> lastRuntime;
    /**
     * AudioDeviceInfo types counted as a headset. Earpiece and built-in speaker are kept out so
     * they only win when no headset is present.
     */
    public static final Set<Integer> headsetDeviceTypes = SetsKt.setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER);
    /**
     * Created on the first earpiece check in updateProximityLock and set back to null by
     * releaseProximityLock, so a new lock object is built after every release.
     */
    public PowerManager.WakeLock proximityWakeLock;
    public boolean routeListenersRegistered;
    public WebView webView;
    /**
     * Non-null means a call session is active: it gates the default route, PiP entry, PiP
     * auto-enter and the proximity lock, and selectPreferredDeviceId treats a blank id like no
     * session.
     */
    public String activeSessionId;
    public boolean routingPending;
    /**
     * Sent to the foreground service as the "video_call" extra; when true, DefaultRouteTask leaves
     * the audio route alone.
     */
    public boolean videoCall;
    public boolean muted;
    public int callMode;
    public boolean inPip;
    /** Screen sharing runs: the screen must stay on, so no proximity screen-off. */
    public boolean screenSharing;
    /** A system screen (such as the capture consent) is open: no automatic PiP. */
    public boolean externalActivityPending;
    public boolean routeSelectedByUser;
    /**
     * Counted up by DefaultRouteTask on each run that passes its early checks; that task stops
     * rescheduling once this reaches 3.
     */
    public int routeRetryCount;
    public final MainActivity activity;
    public final Handler mainHandler;
    public final Lazy audioManagerLazy;
    public final Lazy powerManagerLazy;
    public final LegacyRouteReceiver legacyRouteReceiver;
    public final Lazy deviceListenerLazy;
    /**
     * Sent as the "title" extra of the service start intent; starts as "Brilenix".
     */
    public String notificationTitle;
    public final ActivityResultLauncher permissionLauncher;
    public final CallAudioDeviceCallback deviceCallback;
    /**
     * Kept as one instance so that selectAudioRoute can cancel its pending runs with
     * removeCallbacks.
     */
    public final DefaultRouteTask routeDefaultTask;

    /**
     * Must run while the activity can still register for results, because
     * registerForActivityResult throws once the activity has reached STARTED. The three Lazy
     * fields produce their values only on first getValue, and the code here casts the first two to
     * AudioManager and PowerManager.
     */
    public BrilenixCallRuntime(MainActivity activity) {
        this.activity = activity;
        lastRuntime = new WeakReference<>(this);
        mainHandler = new Handler(Looper.getMainLooper());
        audioManagerLazy = LazyKt.lazy(new RuntimeServiceSupplier(this, 0));
        powerManagerLazy = LazyKt.lazy(new RuntimeServiceSupplier(this, 1));
        legacyRouteReceiver = new LegacyRouteReceiver(this);
        deviceListenerLazy = LazyKt.lazy(new RuntimeServiceSupplier(this, 2));
        notificationTitle = "Brilenix";
        permissionLauncher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new RoutingCallback(1, this));
        deviceCallback = new CallAudioDeviceCallback(this);
        routeDefaultTask = new DefaultRouteTask(this);
    }

    /**
     * Sends an event with an empty detail object, for cases that need no payload, such as a failed
     * service start.
     */
    public static void postEventByRuntime(BrilenixCallRuntime runtime, String name) {
        runtime.postEvent(name, new JSONObject());
    }

    /**
     * Returns the id of the device that call audio is taken to be using, or null when nothing
     * matches, in which case getAudioRoutes marks no route as selected. From API 31 it trusts the
     * current communication device first; below that it works the route out from the SCO and
     * speakerphone flags.
     */
    public final Integer selectPreferredDeviceId(List devices) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo current = getAudioManager().getCommunicationDevice();
            // A device already set as the communication device wins, whatever its place in the
            // list.
            if (current != null) return current.getId();
            String currentSession = activeSessionId;
            // With an active, non-blank session the order is headset, then earpiece, then built-in
            // speaker; for example [speaker, earpiece] with no headset gives the earpiece id.
            if (currentSession != null && !StringsKt.isBlank(currentSession)) {
                for (Object o : devices) {
                    AudioDeviceInfo info = (AudioDeviceInfo) o;
                    if (headsetDeviceTypes.contains(info.getType())) return info.getId();
                }
                AudioDeviceInfo builtIn = null;
                for (Object o : devices) {
                    if (((AudioDeviceInfo) o).getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                        builtIn = (AudioDeviceInfo) o;
                        break;
                    }
                }
                if (builtIn == null) {
                    for (Object o : devices) {
                        if (((AudioDeviceInfo) o).getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            builtIn = (AudioDeviceInfo) o;
                            break;
                        }
                    }
                }
                return builtIn != null ? builtIn.getId() : null;
            }
            // With no session only the built-in speaker is reported.
            for (Object o : devices) {
                AudioDeviceInfo info = (AudioDeviceInfo) o;
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return info.getId();
            }
            return null;
        }
        boolean speakerphoneOn = getAudioManager().isSpeakerphoneOn();
        // SCO is checked before speakerphone, so with both flags on the Bluetooth SCO device is
        // reported; with SCO on but no SCO device listed, the result is null and there is no
        // fallback.
        if (getAudioManager().isBluetoothScoOn()) {
            for (Object o : devices) {
                AudioDeviceInfo info = (AudioDeviceInfo) o;
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return info.getId();
            }
            return null;
        }
        if (speakerphoneOn) {
            for (Object o : devices) {
                AudioDeviceInfo info = (AudioDeviceInfo) o;
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return info.getId();
            }
            return null;
        }
        // With neither flag on, the first headset in list order wins, else the earpiece; for
        // [speaker, wired headset, earpiece] this returns the wired headset's id.
        for (Object o : devices) {
            AudioDeviceInfo info = (AudioDeviceInfo) o;
            if (headsetDeviceTypes.contains(info.getType())) return info.getId();
        }
        for (Object o : devices) {
            AudioDeviceInfo info = (AudioDeviceInfo) o;
            if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return info.getId();
        }
        return null;
    }

    /**
     * Posts a BackgroundTask with the name and detail to the main looper, so callers on any thread
     * hand the work over to it.
     */
    public final void postEvent(String name, JSONObject detail) {
        mainHandler.post(new BackgroundTask(this, name, detail, 2));
    }

    public final AudioManager getAudioManager() {
        return (AudioManager) audioManagerLazy.getValue();
    }

    /**
     * Does no routing itself: it posts a CallRuntimeTask, so each burst of device changes queues
     * its own run on the main thread.
     */
    public final void refreshAudioRoute() {
        mainHandler.post(new CallRuntimeTask(this, 1));
    }

    /**
     * Returns true once the request is posted, not when PiP has started; returns false below API
     * 26, with no session, or while inPip is already set.
     */
    @JavascriptInterface
    public final boolean enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String sessionId = activeSessionId;
            if (sessionId != null && !inPip) {
                mainHandler.post(new CallActionTask(this, sessionId, 3));
                return true;
            }
        }
        return false;
    }

    public final void applyPipPresentation(boolean active) {
        // Entering PiP first leaves document fullscreen; the catch swallows the rejection if
        // exiting fails.
        if (active) {
            WebView view = webView;
            if (view != null) {
                view.evaluateJavascript("if(document.fullscreenElement)document.exitFullscreen().catch(()=>{});", null);
            }
        }
        WebView view = webView;
        if (view != null) {
            // The boolean is joined into the script as the literal true or false, which toggles
            // the 'android-call-pip' class and the 'brilenix:pip' event detail.
            view.evaluateJavascript("document.documentElement.classList.toggle('android-call-pip'," + active
                    + ");window.dispatchEvent(new CustomEvent('brilenix:pip',{detail:{active:" + active + "}}));", null);
        }
    }

    public final List getAvailableDevices() {
        // API 31+ lists communication devices; older levels list every output device, so the two
        // lists can differ in content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return getAudioManager().getAvailableCommunicationDevices();
        }
        return ArraysKt.toList(getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS));
    }

    /**
     * Builds a JSON array of {id, name, selected} objects for the page. Any exception is caught
     * and ends the loop early, so the result holds the entries added so far, possibly just "[]".
     */
    @JavascriptInterface
    public final String getAudioRoutes() {
        JSONArray routes = new JSONArray();
        try {
            List availableDevices = getAvailableDevices();
            Integer preferredId = selectPreferredDeviceId(availableDevices);
            ArrayList<AudioDeviceInfo> listed = new ArrayList<>();
            for (Object element : availableDevices) {
                AudioDeviceInfo info = (AudioDeviceInfo) element;
                // Only the earpiece, the built-in speaker and headset types are offered; other
                // outputs in the list are dropped.
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE || info.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        || headsetDeviceTypes.contains(info.getType())) {
                    listed.add(info);
                }
            }
            for (AudioDeviceInfo device : listed) {
                int type = device.getType();
                // The earpiece and the speaker get fixed Russian labels; every other listed type
                // uses the device's product name.
                String name = type != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ? type != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ? device.getProductName().toString() : "Громкая связь" : "Разговорный динамик";
                // Example: preferredId 7, with an earpiece of id 3 and a wired headset of id 7,
                // gives [{id:3,...,selected:false},{id:7,...,selected:true}].
                routes.put(new JSONObject()
                        .put("id", device.getId())
                        .put("name", name)
                        .put("selected", preferredId != null && preferredId == device.getId()));
            }
        } catch (Exception e) {
        }
        return routes.toString();
    }

    /**
     * Reports permission and channel state as one JSON string. The auth token itself is not put in
     * the output; only whether it and the base URL are both stored.
     */
    @JavascriptInterface
    public final String getNotificationStatus() throws JSONException {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        JSONObject notificationSettings = loadNotificationSettings();
        NotificationChannel callChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // ensureChannel gets the sound and vibration settings, each defaulting to true, and
            // its result is used as the id of the channel to look up.
            callChannel = notificationManager.getNotificationChannel(BrilenixPlatform.ensureChannel(activity, true, notificationSettings.optBoolean("callSound", true), notificationSettings.optBoolean("vibration", true)));
        }
        SharedPreferences sharedPreferences = activity.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
        String apiBaseUrl = sharedPreferences.getString("api_base_url", "");
        String authToken;
        // serverCheckReady is true only when both api_base_url and auth_token are stored and
        // neither is blank.
        boolean serverCheckReady = apiBaseUrl != null && !StringsKt.isBlank(apiBaseUrl)
                && (authToken = sharedPreferences.getString("auth_token", "")) != null && !StringsKt.isBlank(authToken);
        // fullScreen is true below API 34 with no check. callSound is true below API 26 (no
        // channel) or when the channel's importance is above 0 and it has a sound.
        // callChannelImportance is -1 when there is no channel, and callsEnabled and dnd default
        // to true and false when the settings lack them.
        JSONObject status = new JSONObject()
                .put("allowed", NotificationManagerCompat.from(activity).areNotificationsEnabled())
                .put("fullScreen", Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || notificationManager.canUseFullScreenIntent())
                .put("callSound", callChannel == null || (callChannel.getImportance() > 0 && callChannel.getSound() != null))
                .put("callChannelImportance", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && callChannel != null ? callChannel.getImportance() : -1)
                .put("callsEnabled", notificationSettings.optBoolean("callsEnabled", true))
                .put("dnd", notificationSettings.optBoolean("dnd", false))
                .put("serverCheckReady", serverCheckReady);
        // A missing entry is reported as an empty string.
        String lastCall = sharedPreferences.getString("last_call_notification_result", "");
        return status.put("lastCall", lastCall == null ? "" : lastCall).toString();
    }

    /**
     * Always sets a 16:9 aspect ratio; auto-enter exists only from API 31 and is left unset below
     * it.
     */
    public final PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder builder = NotificationChannels.createPictureInPictureParamsBuilder().setAspectRatio(new Rational(16, 9));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean autoEnter = false;
            // Auto-enter needs an active session, not being in PiP already, and the stored
            // pictureInPicture setting, which defaults to true.
            if (activeSessionId != null && !inPip) {
                autoEnter = loadNotificationSettings().optBoolean("pictureInPicture", true);
            }
            // A system screen over the call must not push it into PiP.
            if (externalActivityPending) {
                autoEnter = false;
            }
            builder.setAutoEnterEnabled(autoEnter);
        }
        return builder.build();
    }

    /**
     * A missing entry parses as "{}" and unreadable JSON also gives an empty object, so callers
     * always get an object and rely on optBoolean defaults.
     */
    public final JSONObject loadNotificationSettings() {
        try {
            String settings = activity.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE).getString("notification_settings", "{}");
            return new JSONObject(settings);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public final void releaseProximityLock() {
        try {
            PowerManager.WakeLock wakeLock = proximityWakeLock;
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
        }
        // Cleared even if release threw, so the next earpiece check builds a fresh lock.
        proximityWakeLock = null;
    }

    /**
     * The change is handed to a DeferredAction on the main looper instead of being handled on the
     * caller's thread.
     */
    public final void onPictureInPictureChanged(boolean active) {
        mainHandler.post(new DeferredAction(this, active, 2));
    }

    /**
     * Posted so that the flag and the proximity lock change together on the main thread; true
     * releases the lock at once.
     */
    public final void setScreenSharing(boolean sharing) {
        mainHandler.post(() -> {
            screenSharing = sharing;
            updateProximityLock();
        });
    }

    /**
     * PiP params are rebuilt after the flag changes, so auto-enter is off while the system screen
     * is open and is worked out again once it closes.
     */
    public final void setExternalActivityPending(boolean pending) {
        mainHandler.post(() -> {
            externalActivityPending = pending;
            updatePipParams();
        });
    }

    /** Screen sharing is starting behind a system screen: both flags change together. */
    public final void postProximityUpdate(boolean sharing) {
        mainHandler.post(() -> {
            screenSharing = sharing;
            externalActivityPending = sharing;
            updateProximityLock();
            updatePipParams();
        });
    }

    /**
     * Does nothing below API 26 or on devices without the PiP feature; errors from
     * setPictureInPictureParams are ignored.
     */
    public final void updatePipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                try {
                    activity.setPictureInPictureParams(buildPipParams());
                } catch (Exception e) {
                }
            }
        }
    }

    // Holds the proximity wake lock only while call audio goes to the earpiece.
    public final void updateProximityLock() {
        // A shared screen stays on.
        if (screenSharing) {
            releaseProximityLock();
            return;
        }
        boolean useEarpiece;
        try {
            if (activeSessionId == null) {
                useEarpiece = false;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                useEarpiece = false;
                if (!getAudioManager().isSpeakerphoneOn() && !getAudioManager().isBluetoothScoOn()) {
                    boolean headsetConnected = false;
                    AudioDeviceInfo[] devices = getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                    for (AudioDeviceInfo info : devices) {
                        // This set lacks the Bluetooth and BLE types found in headsetDeviceTypes;
                        // Bluetooth SCO use is caught by the isBluetoothScoOn check above instead.
                        if (SetsKt.setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET).contains(info.getType())) {
                            headsetConnected = true;
                            break;
                        }
                    }
                    if (!headsetConnected) {
                        AudioDeviceInfo[] outputDevices = getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                        for (AudioDeviceInfo info : outputDevices) {
                            if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                                useEarpiece = true;
                                break;
                            }
                        }
                    }
                }
            } else {
                // From API 31 only a communication device that is the earpiece counts; null means
                // no lock.
                AudioDeviceInfo communicationDevice = getAudioManager().getCommunicationDevice();
                useEarpiece = communicationDevice != null && communicationDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
            }
        } catch (Exception e) {
            // Any error while reading the route counts as not earpiece, which releases the lock.
            useEarpiece = false;
        }
        if (!useEarpiece) {
            releaseProximityLock();
            return;
        }
        try {
            // If the proximity screen-off lock is unsupported, nothing is acquired and any lock
            // already held is left as is.
            PowerManager powerManager = (PowerManager) powerManagerLazy.getValue();
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                PowerManager.WakeLock wakeLock = proximityWakeLock;
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Brilenix:call-proximity");
                    // Not reference counted, so one release frees it however many times acquire
                    // ran.
                    wakeLock.setReferenceCounted(false);
                    proximityWakeLock = wakeLock;
                }
                if (!wakeLock.isHeld()) {
                    // Acquired with no timeout; it stays held until a later check releases it.
                    wakeLock.acquire();
                }
            }
        } catch (Exception e) {
            releaseProximityLock();
        }
    }

    /**
     * Reads videoCall, notificationTitle and muted when called, so the intent carries their
     * current values; from API 26 the service is started as a foreground service.
     */
    public final void startCallService() {
        try {
            Intent intent = new Intent(activity, CallForegroundService.class).setAction("com.brilenix.app.CallForegroundService.START").putExtra("video_call", videoCall).putExtra("title", notificationTitle).putExtra("muted", muted);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(activity, intent);
                return;
            }
            activity.startService(intent);
        } catch (Exception e) {
            // A failed start reaches the page as a "brilenix:call-background-error" event with an
            // empty detail.
            postEventByRuntime(this, "brilenix:call-background-error");
        }
    }

    /**
     * Only posts a CallActionTask with the given kind; nothing is checked here.
     */
    @JavascriptInterface
    public final void openNotificationSettings(String kind) {
        mainHandler.post(new CallActionTask(kind, this, 0));
    }

    /**
     * Nothing is posted when the permission is already granted.
     */
    @JavascriptInterface
    public final void requestBluetooth() {
        // Only API 31+ has the BLUETOOTH_CONNECT runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(activity, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
            mainHandler.post(new CallRuntimeTask(this, 2));
        }
    }

    /**
     * Looks the id up in the same device list that getAvailableDevices builds and returns whether
     * the route was applied; false for an unknown id or any error.
     */
    @JavascriptInterface
    public final boolean selectAudioRoute(int deviceId) {
        boolean changed = true;
        routeSelectedByUser = true;
        // Marking the choice and cancelling the queued default first keeps DefaultRouteTask from
        // moving audio back to the earpiece; both happen even if the id is then not found.
        mainHandler.removeCallbacks(routeDefaultTask);
        try {
            List<AudioDeviceInfo> devices;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                devices = getAudioManager().getAvailableCommunicationDevices();
            } else {
                devices = ArraysKt.toList(getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS));
            }
            AudioDeviceInfo selected = null;
            for (AudioDeviceInfo device : devices) {
                if (device.getId() == deviceId) {
                    selected = device;
                    break;
                }
            }
            if (selected == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 the result is whatever setCommunicationDevice reports.
                changed = getAudioManager().setCommunicationDevice(selected);
            } else {
                // Below API 31, choosing Bluetooth turns the speaker off and starts SCO. Any other
                // choice stops SCO and turns the speakerphone on only for the speaker. Here
                // changed stays true.
                if (selected.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    getAudioManager().setSpeakerphoneOn(false);
                    getAudioManager().startBluetoothSco();
                    getAudioManager().setBluetoothScoOn(true);
                } else {
                    getAudioManager().stopBluetoothSco();
                    getAudioManager().setBluetoothScoOn(false);
                    getAudioManager().setSpeakerphoneOn(selected.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
                }
            }
            refreshAudioRoute();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Below API 31 a second CallRuntimeTask runs 400 ms after the immediate refresh.
                mainHandler.postDelayed(new CallRuntimeTask(this, 3), 400L);
            }
            return changed;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Strings over 200000 chars, or ones that do not parse as a JSON object, are dropped with no
     * event. Otherwise the raw string, not the parsed object, is stored and a CallRuntimeTask is
     * posted.
     */
    @JavascriptInterface
    public final void setNotificationSettings(String json) {
        if (json.length() > 200000) {
            return;
        }
        try {
            new JSONObject(json);
        } catch (Exception e) {
            return;
        }
        // apply writes to disk in the background, but a loadNotificationSettings call after it in
        // this process already sees the new value.
        activity.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE).edit().putString("notification_settings", json).apply();
        mainHandler.post(new CallRuntimeTask(this, 0));
    }

    /**
     * Posts the value to a CallActionTask without checking it.
     */
    @JavascriptInterface
    public final void setPresentation(String value) {
        mainHandler.post(new CallActionTask(this, value, 1));
    }

    /**
     * Payloads over 32000 chars are dropped; parse and notification errors are swallowed.
     */
    @JavascriptInterface
    public final void showMessageNotification(String json) {
        if (json.length() > 32000) {
            return;
        }
        try {
            JSONObject payload = new JSONObject(json);
            Iterator<String> keys = payload.keys();
            LinkedHashMap<String, String> data = new LinkedHashMap<>();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is turned into a string, and the LinkedHashMap keeps the keys in the
                // payload's order.
                data.put(key, payload.optString(key, ""));
            }
            BrilenixMessageNotifications notifications = new BrilenixMessageNotifications(activity, true);
            // A "type" of exactly "public" picks the public notification; any other or missing
            // type shows a message notification.
            if ("public".equals(data.get("type"))) {
                notifications.showPublicNotification(data);
            } else {
                notifications.showMessageNotification(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Posts the id to a CallActionTask without checking it.
     */
    @JavascriptInterface
    public final void stopSession(String id) {
        mainHandler.post(new CallActionTask(id, this, 2));
    }

    @JavascriptInterface
    public final void updateSession(String id, boolean video, boolean muted, boolean notify) {
        // Blank ids or ids longer than 180 chars are ignored with no event.
        if (StringsKt.isBlank(id) || id.length() > 180) {
            return;
        }
        // Accepted ids and flags go to a CallAudioStartTask on the main thread.
        mainHandler.post(new CallAudioStartTask(this, id, video, muted, notify));
    }
}
