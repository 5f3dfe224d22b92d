/*
 * Runs one of several deferred jobs chosen by kind, with target, payload and text holding that
 * job's inputs. The jobs are loading a URL with headers, downloading and caching an avatar bitmap
 * under origin rules, dispatching a DOM event into a WebView, starting a media-picker load or
 * permission prompt, posting music results and artwork, starting screen capture, and running a
 * video-edit step. Exceptions that a branch does not catch itself are rethrown unchanged through
 * sneakyThrow.
 */
package com.brilenix.app;

import androidx.core.content.ContextCompat;

import kotlin.collections.SetsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.net.URL;
import java.util.Objects;
import java.util.Locale;
import java.util.Map;

import androidx.activity.result.ActivityResultLauncher;
import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Branch selector for run. Values 0 to 7 pick a job, and any other value runs the video-edit
     * branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public final String text;

    public BackgroundTask(Object target, Object payload, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.text = text;
    }

    /**
     * Differs from the other constructor only in the order of payload and text, so callers may
     * pass either order. Both store the same four fields.
     */
    public BackgroundTask(Object target, String text, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.payload = payload;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    RustWebView rustWebView = (RustWebView) this.target;
                    // The payload is the map of extra request headers sent with the URL in text.
                    rustWebView.loadUrl(this.text, (Map) this.payload);
                    return;
                case 1: {
                    Function1 callback = (Function1) this.target;
                    Context context = (Context) this.payload;
                    // Stays null unless every check below passes and a download succeeds. The
                    // callback receives this value at the end, so null is how any failure reaches
                    // the caller.
                    Bitmap bitmap = null;
                    boolean upgradeToHttps = false;

                    String url = this.text;
                    // The base URL and auth token come from the brilenix_fcm preferences, and a
                    // missing value is turned into an empty string.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("brilenix_fcm", 0);
                    String apiBaseUrl = sharedPreferences.getString("api_base_url", "");
                    if (apiBaseUrl == null) {
                        apiBaseUrl = "";
                    }
                    String base = StringsKt.trimEnd(apiBaseUrl, '/');
                    String authToken = sharedPreferences.getString("auth_token", "");
                    if (authToken == null) {
                        authToken = "";
                    }

                    // With a blank base, or a url longer than 2048 characters, nothing is
                    // downloaded and the callback gets null.
                    if (!StringsKt.isBlank(base) && url.length() <= 2048) {
                        // The cache key joins the trimmed base and the raw url text with '|',
                        // before any resolution or https upgrade is applied.
                        String cacheKey = base + "|" + url;
                        try {
                            URL baseUrl = new URL(base);
                            // The url is resolved relative to the base, so a path such as
                            // "/avatars/1.png" takes the base's scheme, host and port.
                            URL imageUrl = new URL(baseUrl, url);
                            // Plain http is upgraded only for the two listed hosts, and the host
                            // is compared in lowercase.
                            if (Objects.equals(imageUrl.getProtocol(), "http") && SetsKt.setOf(new String[]{"cdn1.app.example", "cdn2.app.example"}).contains(imageUrl.getHost().toLowerCase(Locale.ROOT))) {
                                upgradeToHttps = true;
                            }
                            // The https rewrite happens only when the port is absent (-1) or 80.
                            // Building the URL without a port makes https use its default port. An
                            // http URL on any other port stays http.
                            if (upgradeToHttps && (imageUrl.getPort() == -1 || imageUrl.getPort() == 80)) {
                                imageUrl = new URL("https", imageUrl.getHost(), imageUrl.getFile());
                            }
                            // User info in the URL, or a scheme other than http or https, throws.
                            // The empty catch below swallows it, so bitmap stays null.
                            if (imageUrl.getUserInfo() != null || !SetsKt.setOf(new String[]{"http", "https"}).contains(imageUrl.getProtocol())) {
                                throw new IllegalArgumentException();
                            }

                            // Same origin needs the same scheme, the same host ignoring case, and
                            // the same getPort value. A URL without a port (-1) and one with an
                            // explicit 443 therefore count as different origins.
                            boolean sameOrigin = Objects.equals(imageUrl.getProtocol(), baseUrl.getProtocol()) && StringsKt.equals(imageUrl.getHost(), baseUrl.getHost(), true) && imageUrl.getPort() == baseUrl.getPort();
                            boolean trustedHost = false;
                            // A host counts as trusted only over https and only if it is in the
                            // listed set.
                            if (Objects.equals(imageUrl.getProtocol(), "https")) {
                                boolean knownHost = SetsKt.setOf(new String[]{"cdn1.app.example", "cdn2.app.example"}).contains(imageUrl.getHost().toLowerCase(Locale.ROOT));
                                trustedHost = knownHost;
                            }

                            // A cross-origin URL must be https. Without a token it must also be on
                            // a trusted host. For example, a cross-origin https URL on an unlisted
                            // host with a blank token is rejected here.
                            if ((!sameOrigin && !Objects.equals(imageUrl.getProtocol(), "https")) || (!sameOrigin && StringsKt.isBlank(authToken) && !trustedHost)) {
                                throw new IllegalArgumentException();
                            }

                            // With a token, a cross-origin image is fetched through the base
                            // server's profile-image endpoint, with the full image URL
                            // percent-encoded into the query. The token is sent only to the base
                            // origin.
                            if (!sameOrigin && !StringsKt.isBlank(authToken)) {
                                URL proxyUrl = new URL(baseUrl, "/api/media/profile-image?url=" + Uri.encode(imageUrl.toString()));

                                Bitmap fetched = BrilenixAvatar.downloadBitmap(proxyUrl, authToken);
                                // If the proxied fetch fails, a trusted host is tried directly
                                // without a token. Other hosts get no fallback.
                                if (fetched == null && trustedHost) {
                                    fetched = BrilenixAvatar.downloadBitmap(imageUrl, null);
                                }
                                bitmap = fetched;
                            } else {
                                // Reached for same-origin URLs, which send the token, or for a
                                // blank token on a trusted host, which sends none.
                                bitmap = BrilenixAvatar.downloadBitmap(imageUrl, sameOrigin ? authToken : null);
                            }

                            if (bitmap != null) {
                                // The shared cache is locked on itself so puts from concurrent
                                // tasks cannot interleave.
                                synchronized (BrilenixAvatar.bitmapCache) {
                                    BrilenixAvatar.bitmapCache.put(cacheKey, bitmap);
                                }
                            }
                        } catch (Exception e) {}
                    }

                    callback.invoke(bitmap);
                    return;
                }
                case 2:
                    BrilenixCallRuntime runtime = (BrilenixCallRuntime) this.target;
                    String eventName = this.text;
                    org.json.JSONObject detail = (org.json.JSONObject) this.payload;
                    android.webkit.WebView webView = runtime.webView;
                    if (webView != null) {
                        // The event name is JSON-quoted into a string literal and detail is
                        // inlined as JSON text, giving window.dispatchEvent(new
                        // CustomEvent("name",{cancelable:true,detail:{...}})). Nothing happens
                        // when the runtime has no WebView.
                        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + org.json.JSONObject.quote(eventName) + ",{cancelable:true,detail:" + detail + "}));", null);
                        return;
                    }
                    return;
                case 3:
                    JSONObject options = (JSONObject) this.target;
                    BrilenixMediaPicker picker = (BrilenixMediaPicker) this.payload;
                    String pickId = this.text;
                    // A permission prompt is needed only when the options ask for access and
                    // access is not already "full". Otherwise the load goes straight to the
                    // executor below.
                    if (options.optBoolean("requestAccess") && !picker.getMediaAccess().equals("full")) {
                        // Only one prompt may be pending at a time. A second request fails at once
                        // with result kind 2 instead of overwriting the stored id and options.
                        if (picker.pendingLoad != null) {
                            BrilenixMediaPicker.sendResult(picker, pickId, null, "Permission request already open", 2);
                            return;
                        }
                        // The id and options are stored before launching, and the catch below
                        // clears them again if the launch throws.
                        picker.pendingLoad = new Pair(pickId, options);
                        try {
                            ActivityResultLauncher activityResultLauncher = picker.pickImageLauncher;
                            Object[] arr;
                            // The requested permissions depend on API level. 34 and up adds
                            // partial visual selection, 33 asks for images and video, and older
                            // versions ask for external storage read.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                arr = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"};
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                arr = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
                            } else {
                                arr = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                            }
                            activityResultLauncher.launch(arr);
                            return;
                        } catch (Exception e) {
                            picker.pendingLoad = null;
                            BrilenixMediaPicker.sendResult(picker, pickId, null, "Could not request gallery access", 2);
                            return;
                        }
                    }
                    picker.runOnExecutor(pickId, new MediaPickerTask(picker, options, 3));
                    return;
                case 4:
                    BrilenixMediaPicker mediaPicker = (BrilenixMediaPicker) this.target;
                    String mediaId = this.text;
                    Function0 supplier = (Function0) this.payload;
                    try {
                        // The supplier runs on this task's thread and its value is sent with kind
                        // 4. If it throws, an error result of kind 2 is sent instead, carrying the
                        // exception message or "Media unavailable" when the message is null.
                        BrilenixMediaPicker.sendResult(mediaPicker, mediaId, supplier.invoke(), null, 4);
                        return;
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = "Media unavailable";
                        }
                        BrilenixMediaPicker.sendResult(mediaPicker, mediaId, null, message, 2);
                        return;
                    }
                case 5:
                    BrilenixMusic resultMusic = (BrilenixMusic) this.target;
                    String musicId = this.text;
                    JSONObject result = (JSONObject) this.payload;
                    // Results that arrive while the music bridge is suspended are dropped.
                    if (!resultMusic.suspended) {
                        org.json.JSONObject event = new org.json.JSONObject().put("id", musicId).put("result", result);
                        resultMusic.dispatchEvent("brilenix:music-result", event);
                        return;
                    }
                    return;
                case 6:
                    BrilenixMusic music = (BrilenixMusic) this.target;
                    String artworkUrl = this.text;
                    Bitmap artwork = (Bitmap) this.payload;
                    // Artwork is applied only if it is still current: the bridge is not suspended,
                    // artworkUrl has not changed since this download started, and a session
                    // exists. A stale bitmap is discarded.
                    if (!music.suspended && Objects.equals(music.artworkUrl, artworkUrl) && music.session != null) {
                        music.artwork = artwork;
                        // The artwork is assigned first so that the metadata update and the
                        // notification refresh that follow run with the new bitmap in place.
                        music.updateMediaMetadata();
                        BrilenixMusicService service = music.service;
                        if (service != null) {
                            service.refreshNotification();
                            return;
                        }
                        return;
                    }
                    return;
                case 7:
                    BrilenixScreenCapture capture = (BrilenixScreenCapture) this.target;
                    String captureId = this.text;
                    String optionsJson = (String) this.payload;
                    // A new capture starts only when neither activeId nor lastId is set. Otherwise
                    // an "ended" event with the busy reason is sent back for this id.
                    if (capture.activeId == null && capture.lastId == null) {
                        try {
                            org.json.JSONObject captureOptions = new org.json.JSONObject(optionsJson);
                            // Options are clamped: maxDimension to 640–1280 (default 1280) and fps
                            // to 5–15 (default 12). For example, fps 30 becomes 15 and
                            // maxDimension 320 becomes 640.
                            capture.maxDimension = RangesKt.coerceIn(captureOptions.optInt("maxDimension", 1280), 640, 1280);
                            capture.frameRate = RangesKt.coerceIn(captureOptions.optInt("fps", 12), 5, 15);
                            boolean wantsAudio = captureOptions.optBoolean("audio", false);
                            capture.audioRequested = wantsAudio;
                            // Audio capture is refused below API 29 before any ids are set, so the
                            // refusal does not mark a capture as running.
                            if (wantsAudio && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                org.json.JSONObject unsupported = new org.json.JSONObject().put("reason", "Playback audio requires Android 10");
                                capture.sendEvent(unsupported, "ended", captureId);
                                return;
                            }
                            // Both ids are set before the permission prompt or capture intent, so
                            // the capture counts as busy while the user decides.
                            capture.activeId = captureId;
                            capture.lastId = captureId;
                            capture.activity.getCallRuntime().postProximityUpdate(true);
                            // If audio is wanted without RECORD_AUDIO, the permission request is
                            // launched and the method returns. The projection intent is not
                            // launched in that case.
                            if (capture.audioRequested && ContextCompat.checkSelfPermission(capture.activity, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
                                capture.permissionLauncher.launch("android.permission.RECORD_AUDIO");
                                return;
                            }
                            android.media.projection.MediaProjectionManager mediaProjectionManager = (android.media.projection.MediaProjectionManager) capture.activity.getSystemService(android.media.projection.MediaProjectionManager.class);
                            ActivityResultLauncher captureLauncher = capture.captureLauncher;
                            android.content.Intent createScreenCaptureIntent = mediaProjectionManager.createScreenCaptureIntent();
                            captureLauncher.launch(createScreenCaptureIntent);
                            return;
                        } catch (Exception e) {
                            // On any failure lastId is cleared and a kind 3 failure task is posted
                            // on the frame handler.
                            capture.lastId = null;
                            capture.frameHandler.post(new CaptureFailureTask(capture, 3));
                            return;
                        }
                    }
                    org.json.JSONObject busy = new org.json.JSONObject().put("reason", "Screen capture already active");
                    capture.sendEvent(busy, "ended", captureId);
                    return;
                default:
                    BrilenixVideoEditor editor = (BrilenixVideoEditor) this.target;
                    String editId = this.text;
                    Function0 editSupplier = (Function0) this.payload;
                    // A cancelled editor skips the edit entirely, and no result is sent.
                    if (editor.cancelled) {
                        return;
                    }
                    try {
                        // Uses the same success and error pattern as kind 4, with "Video edit
                        // failed" as the fallback message.
                        BrilenixVideoEditor.sendResult(editor, editId, editSupplier.invoke(), null, 4);
                        return;
                    } catch (Exception e) {
                        String editMessage = e.getMessage();
                        if (editMessage == null) {
                            editMessage = "Video edit failed";
                        }
                        BrilenixVideoEditor.sendResult(editor, editId, null, editMessage, 2);
                        return;
                    }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
