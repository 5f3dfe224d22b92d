/*
 * One callback type routed by kind and target. As an activity result callback, kind 0 passes the
 * result to MainActivity's gallery review handler, and any other kind posts an audio-routes event
 * on a call runtime. As a task listener, it stores a successfully fetched, non-blank token in the
 * brilenix_fcm preferences of the target context.
 */
package com.brilenix.app;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class RoutingCallback implements ActivityResultCallback, OnCompleteListener {
    public final int kind;
    public final Object target;

    public RoutingCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                MainActivity.onGalleryReviewResult((MainActivity) this.target, (ActivityResult) result);
                return;
            default:
                ((Boolean) result).getClass();
                BrilenixCallRuntime.postEventByRuntime((BrilenixCallRuntime) this.target, "brilenix:audio-routes");
                return;
        }
    }

    @Override
    public final void onComplete(Task task) {
        ContextWrapper contextWrapper = (ContextWrapper) this.target;
        String token = task.isSuccessful() ? (String) task.getResult() : null;
        // Failed tasks and blank tokens leave any previously stored token untouched.
        if (token == null || StringsKt.isBlank(token)) {
            return;
        }
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
        // apply() writes asynchronously. The token goes into the brilenix_fcm file, the same file
        // the avatar download reads its base URL and auth token from.
        sharedPreferences.edit().putString("fcm_token", token).apply();
    }
}
