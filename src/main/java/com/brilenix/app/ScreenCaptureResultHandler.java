/*
 * Serves as the callback for two launchers, and the kind given at construction selects which one.
 * In the permission result (any kind but 0), the flow goes on only while lastId equals a non-null
 * activeId. A grant then launches the MediaProjection consent intent through
 * capture.captureLauncher. A denial, or a stale session, clears lastId and the
 * external-activity-pending flag, and a denial also posts CaptureFailureTask kind 1. In the
 * consent result (kind 0), the pending flag is cleared and lastId is consumed. If that session is
 * still active and not released, ScreenCaptureService is started with the session, the consent
 * intent and the result code; a refusal posts a cancelling DeferredCaptureTask.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import java.util.Objects;

/**
 * Handles the results of the screen-capture consent request (kind 0) and of
 * the permission request that precedes it (other kinds).
 */
public final class ScreenCaptureResultHandler implements ActivityResultCallback {
  public final int kind;
  public final BrilenixScreenCapture capture;

  public ScreenCaptureResultHandler(BrilenixScreenCapture capture, int kind) {
    this.kind = kind;
    this.capture = capture;
  }

  @Override
  public final void onActivityResult(Object result) {
    switch (this.kind) {
      case 0: {
        BrilenixScreenCapture capture = this.capture;
        ActivityResult activityResult = (ActivityResult) result;
        // The flag is cleared before any check, so every path, stale ones included, clears it.
        capture.activity.getCallRuntime().setExternalActivityPending(false);
        String session = capture.lastId;
        if (session != null) {
          // lastId is consumed up front, so a repeated result for the same request finds null and
          // does nothing.
          capture.lastId = null;
          if (Objects.equals(capture.activeId, session) && !capture.released) {
            Intent consent = activityResult.getData();
            if (activityResult.getResultCode() == Activity.RESULT_OK && consent != null) {
              try {
                // current is set before the start is attempted and is not reset if the start
                // throws.
                BrilenixScreenCapture.current = capture;
                Context context = capture.activity;
                Intent intent = new Intent(capture.activity, ScreenCaptureService.class).putExtra("session", session)
                    .putExtra("consent", consent).putExtra("resultCode", activityResult.getResultCode());
                // From API 26 a background app must use startForegroundService, and the started
                // service must then call startForeground within the platform's time limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  ContextCompat.startForegroundService(context, intent);
                } else {
                  context.startService(intent);
                }
              } catch (Exception e) {
                // Any exception while starting the service is reported as CaptureFailureTask kind
                // 0, posted to the frame handler.
                capture.frameHandler.post(new CaptureFailureTask(capture, 0));
              }
            } else {
              capture.frameHandler.post(new DeferredCaptureTask(capture, session, 0));
            }
          }
        }
        return;
      }
      default: {
        BrilenixScreenCapture capture = this.capture;
        // The permission launcher delivers a Boolean; a null here would throw NullPointerException
        // on unboxing.
        boolean granted = (Boolean) result;
        if (capture.activeId != null && Objects.equals(capture.lastId, capture.activeId)) {
          if (granted) {
            ActivityResultLauncher launcher = capture.captureLauncher;
            Intent intent = capture.activity.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent();
            launcher.launch(intent);
          } else {
            capture.lastId = null;
            capture.activity.getCallRuntime().setExternalActivityPending(false);
            capture.frameHandler.post(new CaptureFailureTask(capture, 1));
          }
        } else {
          capture.lastId = null;
          capture.activity.getCallRuntime().setExternalActivityPending(false);
        }
        return;
      }
    }
  }
}
