package com.brilenix.app;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.LruCache;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class BrilenixMusic {
    private static final String ACTION_PREFIX = "com.brilenix.app.MUSIC_";
    private static final int ARTWORK_SIZE = 256;
    private static final int MAX_ACTIVITIES = 5;
    private static final int MAX_ARTWORK = 1500000;
    private static final int REQUEST_ID = 45326;
    private static final int TITLE_LIMIT = 300;
    private static final int ICON_SIZE = 48;
    private static final String ERROR_AUDIO_FOCUS = "Recording audio focus unavailable";

    public static volatile BrilenixMusic active;
    public static volatile BrilenixMusic listening;

    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Lazy audioManager;
    public final RecordingFocusListener focusListener;
    public final LinkedHashSet<String> focusOwners = new LinkedHashSet<>();

    public final LruCache<String, String> artworkCache = new LruCache<>(8);
    public final LruCache<String, String> iconCache = new LruCache<>(24);
    public final ArrayList<Pair> callbackBindings = new ArrayList<>();
    public final ActiveSessionsListener sessionsListener;
    public final MusicActivityChangedTask activityChanged = new MusicActivityChangedTask(this);

    public WebView webView;
    public JSONObject metadata = new JSONObject();
    public Bitmap artwork;
    public String artworkUrl = "";
    public String lastState = "";
    public volatile boolean playing;
    public boolean serviceStarting;
    public boolean suspended;
    public MediaSessionManager sessionManager;
    public AudioFocusRequest focusRequest;
    public MediaSession session;
    public BrilenixMusicService service;

    public BrilenixMusic(MainActivity activity) {
        this.activity = activity;
        audioManager = LazyKt.lazy(new ComponentFactory(0, this));
        focusListener = new RecordingFocusListener(this);
        sessionsListener = new ActiveSessionsListener(this);
    }

    @JavascriptInterface
    public final void request(String id, String action, String payload) {
        if (suspended) return;
        int length = id.length();
        if (1 <= length && length < 101 && payload.length() <= 2000000) {
            handler.post(new RequestTask(this, action, payload, id, 2));
        }
    }

    public final void acquireFocus(String owner) {
        if (owner.length() < 1 || owner.length() >= 101) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (focusOwners.isEmpty()) {
            final int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                focusRequest = NotificationChannels.createAudioFocusRequestBuilder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setOnAudioFocusChangeListener(focusListener, handler)
                    .build();
                result = ((AudioManager) audioManager.getValue()).requestAudioFocus(focusRequest);
            } else {
                result = ((AudioManager) audioManager.getValue()).requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                );
            }
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                releaseAudioFocus();
                throw new IllegalStateException(ERROR_AUDIO_FOCUS);
            }
        }
        focusOwners.add(owner);
    }

    public final void bindActivityControllers(java.util.List<MediaController> controllers) {
        for (Pair binding : callbackBindings) ((MediaController) binding.getFirst()).unregisterCallback((MediaController.Callback) binding.getSecond());
        callbackBindings.clear();
        java.util.List<MediaController> externalControllers = new ArrayList<>();
        for (MediaController controller : controllers) {
            if (!activity.getPackageName().equals(controller.getPackageName())) {
                externalControllers.add(controller);
            }
        }
        for (MediaController controller : (List<MediaController>) CollectionsKt.take(externalControllers, 10)) {
            final ActivityControllerCallback callback = new ActivityControllerCallback(this);
            controller.registerCallback(callback, handler);
            callbackBindings.add(new Pair(controller, callback));
        }
    }

    public final void clearState() {
        playing = false;
        lastState = "";
        artworkUrl = "";
        artwork = null;
        metadata = new JSONObject();
        if (session != null) session.setActive(false);
        if (session != null) session.release();
        session = null; service = null; serviceStarting = false;
        activity.stopService(new Intent(activity, BrilenixMusicService.class));
        activity.getSystemService(NotificationManager.class).cancel(REQUEST_ID);
        if (active == this) active = null;
    }

    public final void dispatchMediaAction(String action, Double position) {
        try {
            JSONObject detail = new JSONObject().put("action", action);
            if (position != null) detail.put("position", position.doubleValue());
            dispatchEvent("brilenix:music-action", detail);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public final void dispatchEvent(String type, JSONObject detail) {
        if (webView != null) {
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + type + "',{detail:" + detail + "}));", null);
        }
    }

    public final JSONObject buildActivityList() throws JSONException {
        final boolean permissionGranted = hasNotificationAccess();
        final JSONArray activities = new JSONArray();
        final Context context = activity;
        if (permissionGranted) {
            try {
                java.util.List<MediaController> controllers = context.getSystemService(MediaSessionManager.class)
                    .getActiveSessions(new ComponentName(context, BrilenixMusicActivityListener.class));
                for (MediaController controller : controllers) {
                    if (context.getPackageName().equals(controller.getPackageName())) continue;
                    final PlaybackState state = controller.getPlaybackState();
                    if (state == null || state.getState() != PlaybackState.STATE_PLAYING) continue;
                    final MediaMetadata media = controller.getMetadata();
                    if (media == null) continue;
                    String title = media.getString(MediaMetadata.METADATA_KEY_TITLE);
                    if (title == null) title = media.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE);
                    if (title == null) continue;
                    String appName;
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        ApplicationInfo appInfo = packageManager.getApplicationInfo(controller.getPackageName(), 0);
                        appName = context.getPackageManager().getApplicationLabel(appInfo).toString();
                    } catch (Exception ignored) {
                        appName = controller.getPackageName();
                    }
                    long duration = media.getLong(MediaMetadata.METADATA_KEY_DURATION);
                    if (duration < 0) duration = 0;
                    long elapsed = state.getLastPositionUpdateTime() > 0
                        ? SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime()
                        : 0;
                    if (elapsed < 0) elapsed = 0;
                    long position = (long) (state.getPosition() + elapsed * state.getPlaybackSpeed());
                    if (position < 0) position = 0;
                    if (duration > 0 && position > duration) position = duration;
                    Bitmap cover = media.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
                    if (cover == null) cover = media.getBitmap(MediaMetadata.METADATA_KEY_ART);
                    if (cover == null) cover = media.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON);
                    String coverData = null;
                    if (cover != null) {
                        String cacheKey = controller.getPackageName() + ':'
                            + cover.getGenerationId() + ':' + cover.getWidth() + ':'
                            + cover.getHeight();
                        coverData = artworkCache.get(cacheKey);
                        if (coverData == null) {
                            double ratio = (double) ARTWORK_SIZE / Math.max(cover.getWidth(), cover.getHeight());
                            ratio = Math.min(1, ratio);
                            Bitmap scaled = Bitmap.createScaledBitmap(
                                cover,
                                Math.max(1, (int) (cover.getWidth() * ratio)),
                                Math.max(1, (int) (cover.getHeight() * ratio)),
                                true
                            );
                            ByteArrayOutputStream output = new ByteArrayOutputStream();
                            scaled.compress(Bitmap.CompressFormat.JPEG, 80, output);
                            if (scaled != cover) scaled.recycle();
                            coverData = "data:image/jpeg;base64," + Base64.encodeToString(
                                output.toByteArray(),
                                Base64.NO_WRAP
                            );
                            artworkCache.put(cacheKey, coverData);
                        }
                    }
                    activities.put(new JSONObject()
                        .put("title", StringsKt.take(title, TITLE_LIMIT))
                        .put("artist", media.getString(MediaMetadata.METADATA_KEY_ARTIST) != null ? media.getString(MediaMetadata.METADATA_KEY_ARTIST) : "")
                        .put("album", media.getString(MediaMetadata.METADATA_KEY_ALBUM) != null ? media.getString(MediaMetadata.METADATA_KEY_ALBUM) : "")
                        .put("appName", appName)
                        .put("packageName", controller.getPackageName())
                        .put("appIcon", getAppIconDataUrl(controller.getPackageName()))
                        .put("playing", true)
                        .put("position", position / 1000.0)
                        .put("duration", duration / 1000.0)
                        .put("cover", coverData != null ? coverData : ""));
                    if (activities.length() >= MAX_ACTIVITIES) break;
                }
            } catch (SecurityException ignored) {
                // Access lost while listing: report what was collected, without the app icon.
                return new JSONObject()
                    .put("permissionGranted", false)
                    .put("activities", activities);
            }
        }
        return new JSONObject()
            .put("permissionGranted", permissionGranted)
            .put("activities", activities)
            .put("appIcon", getAppIconDataUrl(context.getPackageName()));
    }

    public final String getAppIconDataUrl(String packageName) {
        LruCache<String, String> cache = iconCache;
        try {
            PackageManager packageManager = activity.getPackageManager();
            long lastUpdated = packageManager.getPackageInfo(packageName, 0).lastUpdateTime;
            String key = packageName + ':' + lastUpdated;
            String cached = cache.get(key);
            if (cached != null) return cached;
            android.graphics.drawable.Drawable icon = packageManager.getApplicationIcon(packageName);
            Bitmap bitmap = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
            try {
                icon.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
                icon.draw(new Canvas(bitmap));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                String result = "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                cache.put(key, result);
                return result;
            } finally {
                bitmap.recycle();
            }
        } catch (Exception ignored) {
            return "";
        }
    }

    public final boolean hasNotificationAccess() {
        final Context c = activity;
        ComponentName name = new ComponentName(c, BrilenixMusicActivityListener.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return c.getSystemService(NotificationManager.class).isNotificationListenerAccessGranted(name);
        }
        String enabled = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        if (enabled != null) for (String item : enabled.split(":")) {
            if (name.equals(ComponentName.unflattenFromString(item))) return true;
        }
        return false;
    }

    public final void applyState(JSONObject next) {
        active = this;
        metadata = next;
        playing = next.optBoolean("playing", false);
        if (session == null) {
            session = new MediaSession(activity, "BrilenixMusic");
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            Intent launchIntent = new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            session.setSessionActivity(PendingIntent.getActivity(activity, REQUEST_ID, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            session.setCallback(new MusicSessionCallback(this), handler);
            session.setActive(true);
        }
        double durationSeconds = next.optDouble("duration", 0);
        if (!(Math.abs(durationSeconds) <= Double.MAX_VALUE) || durationSeconds < 0) durationSeconds = 0;
        double positionSeconds = next.optDouble("position", 0);
        if (!(Math.abs(positionSeconds) <= Double.MAX_VALUE) || positionSeconds < 0) positionSeconds = 0;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        // Seeking is offered only when the track has a known duration.
        if (durationSeconds > 0) actions |= PlaybackState.ACTION_SEEK_TO
            | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
        if (next.optBoolean("canNext")) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        if (next.optBoolean("canPrevious")) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(actions)
            .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                (long) (positionSeconds * 1000), playing ? 1f : 0f, SystemClock.elapsedRealtime())
            .build());

        String fingerprint = CollectionsKt.joinToString(CollectionsKt.listOf(new String[]{next.optString("title"), next.optString("artist"), next.optString("album"), next.optString("artwork"), String.valueOf(durationSeconds), String.valueOf(playing), String.valueOf(actions)}), "\u0000", "", "", -1, "...", null);
        if (!fingerprint.equals(lastState)) {
            lastState = fingerprint;
            String nextArtwork = next.optString("artwork");
            if (!nextArtwork.equals(artworkUrl)) {
                artworkUrl = nextArtwork;
                artwork = null;
                if (StringsKt.startsWith(nextArtwork, "data:image/", false) && nextArtwork.length() <= MAX_ARTWORK) {
                    executor.execute(new MusicRunnable(nextArtwork, this));
                }
            }
            updateMediaMetadata();
            if (service != null) service.refreshNotification();
        }
        if (playing) {
            if (webView != null) {
                webView.onResume();
                webView.resumeTimers();
            }
            if (service == null && !serviceStarting) {
                serviceStarting = true;
                try {
                    Context context = activity;
                    Intent intent = new Intent(activity, BrilenixMusicService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ContextCompat.startForegroundService(context, intent);
                    else context.startService(intent);
                } catch (Exception e) { serviceStarting = false; throw e; }
            }
        }
    }

    public final void updateMediaMetadata() {
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, StringsKt.take(metadata.optString("title"), TITLE_LIMIT))
            .putString(MediaMetadata.METADATA_KEY_ARTIST, StringsKt.take(metadata.optString("artist"), TITLE_LIMIT))
            .putString(MediaMetadata.METADATA_KEY_ALBUM, StringsKt.take(metadata.optString("album"), TITLE_LIMIT));
        double duration = metadata.optDouble("duration", 0);
        if (Math.abs(duration) <= Double.MAX_VALUE && duration > 0) {
            metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, (long) (duration * 1000));
        }
        if (artwork != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, artwork)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork)
                .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, artwork);
        }
        if (session != null) session.setMetadata(metadataBuilder.build());
    }

    public final void updateListening(boolean visible) {
        if (sessionManager != null) {
            sessionManager.removeOnActiveSessionsChangedListener(sessionsListener);
        }
        sessionManager = null;
        bindActivityControllers(java.util.Collections.emptyList());
        handler.removeCallbacks(activityChanged);
        if (listening == this) listening = null;
        if (!visible || suspended) return;
        listening = this;
        if (!hasNotificationAccess()) return;
        try {
            MediaSessionManager manager = activity.getSystemService(MediaSessionManager.class);
            ComponentName component = new ComponentName(activity, BrilenixMusicActivityListener.class);
            manager.addOnActiveSessionsChangedListener(sessionsListener, component, handler);
            sessionManager = manager;
            java.util.List<MediaController> activeSessions = manager.getActiveSessions(component);
            bindActivityControllers(activeSessions);
            scheduleActivityPoll();
        } catch (SecurityException ignored) {
            // Without listener access there is nothing to observe.
        }
    }

    public final void scheduleActivityPoll() {
        handler.removeCallbacks(activityChanged);
        handler.postDelayed(activityChanged, 350);
    }

    public final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) NotificationChannels.abandonAudioFocus((AudioManager) audioManager.getValue(), focusRequest);
        } else {
            ((AudioManager) audioManager.getValue()).abandonAudioFocus(focusListener);
        }
        focusRequest = null;
    }

    public final Notification buildNotification(BrilenixMusicService service) {
        NotificationManager notificationManager = service.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createMusicChannel());
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? NotificationChannels.createMusicNotificationBuilder(service)
            : new Notification.Builder(service);
        builder.setSmallIcon(R.drawable.ic_music_note_24)
            .setContentTitle(metadata.optString("title", "Brilenix"))
            .setContentText(metadata.optString("artist"))
            .setSubText(metadata.optString("album"))
            .setContentIntent(PendingIntent.getActivity(activity, REQUEST_ID, new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing);
        if (artwork != null) {
            builder.setLargeIcon(artwork);
        }
        // Index of the play/pause action in the compact view.
        int compact = 0;
        if (metadata.optBoolean("canPrevious")) {
            addMediaAction(service, builder, "previous", "Назад", android.R.drawable.ic_media_previous);
            compact++;
        }
        addMediaAction(service, builder, playing ? "pause" : "play", playing ? "Пауза" : "Играть", playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (metadata.optBoolean("canNext")) addMediaAction(service, builder, "next", "Далее", android.R.drawable.ic_media_next);
        builder.setStyle(new Notification.MediaStyle()
            .setMediaSession(session != null ? session.getSessionToken() : null)
            .setShowActionsInCompactView(compact));
        return builder.build();
    }

    public static final void addMediaAction(BrilenixMusicService service, Notification.Builder builder, String action, String label, int icon) {
        Intent intent = new Intent(service, BrilenixMusicService.class)
            .setAction(ACTION_PREFIX + action)
            .putExtra("musicAction", action);
        PendingIntent pendingIntent = PendingIntent.getService(
            service,
            REQUEST_ID + action.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        builder.addAction(new Notification.Action.Builder(icon, label, pendingIntent).build());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
