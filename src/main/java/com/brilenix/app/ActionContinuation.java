/*
 * Completes an asynchronous step by handing its result to whatever was captured when it started,
 * with kind choosing the branch and value and extra holding the captured objects. Results can go
 * to a WebView file-chooser callback, a WebView permission request, a screen-capture audio event,
 * or the home-screen widgets. Every branch returns Unit.INSTANCE. Any exception thrown inside
 * invoke leaves unchanged.
 */
package com.brilenix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class ActionContinuation implements Function1 {
    /**
     * Selects the branch in invoke: 0 for a file chooser result, 1 for a permission decision, 2
     * for a PCM audio chunk, and any other value for a widget avatar download.
     */
    public final int kind;
    public final Object value;
    public final Object extra;

    public ActionContinuation(int kind, Object value, Object extra) {
        this.kind = kind;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object result) {
        try {
            switch (this.kind) {
                case 0:
                    Uri uri = (Uri) this.value;
                    ValueCallback valueCallback = (ValueCallback) this.extra;
                    ActivityResult activityResult = (ActivityResult) result;
                    // Only RESULT_OK delivers the single captured Uri, wrapped in a one-element
                    // array. A cancelled or null result passes null, which WebView treats as no
                    // file chosen.
                    valueCallback.onReceiveValue(activityResult != null && activityResult.getResultCode() == Activity.RESULT_OK ? new Uri[]{uri} : null);
                    return Unit.INSTANCE;
                case 1:
                    PermissionRequest permissionRequest = (PermissionRequest) this.value;
                    String[] permissions = (String[]) this.extra;
                    // Objects.equals tolerates a null result. Only Boolean.TRUE grants the stored
                    // permissions, and both null and false deny the whole request.
                    if (Objects.equals((Boolean) result, true)) {
                        permissionRequest.grant(permissions);
                    } else {
                        permissionRequest.deny();
                    }
                    return Unit.INSTANCE;
                case 2:
                    BrilenixScreenCapture capture = (BrilenixScreenCapture) this.value;
                    String captureId = (String) this.extra;
                    String pcm = (String) result;
                    // The PCM string is wrapped as {"pcm": ...} and sent as an "audio" event
                    // tagged with the capture id.
                    org.json.JSONObject audioEvent = new org.json.JSONObject().put("pcm", pcm);
                    capture.sendEvent(audioEvent, "audio", captureId);
                    return Unit.INSTANCE;
                default:
                    BrilenixWidget.Companion.WidgetItem widgetItem = (BrilenixWidget.Companion.WidgetItem) this.value;
                    Context context = (Context) this.extra;
                    // The avatar URL leaves the pending set whether or not a bitmap arrived, so a
                    // later request for it is not blocked. The widgets refresh only when the
                    // download succeeded.
                    BrilenixWidget.pendingAvatarUrls.remove(widgetItem.avatarUrl);
                    if (((Bitmap) result) != null) {
                        Context appContext = context.getApplicationContext();
                        BrilenixWidget.Companion.refreshAllWidgets(appContext);
                    }
                    return Unit.INSTANCE;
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
