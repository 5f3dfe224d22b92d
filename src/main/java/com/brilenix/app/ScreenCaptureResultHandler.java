package com.brilenix.app;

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
public final class ScreenCaptureResultHandler implements d.b_2 {
  public final int kind;
  public final BrilenixScreenCapture capture;

  public ScreenCaptureResultHandler(BrilenixScreenCapture capture, int kind) {
    this.kind = kind;
    this.capture = capture;
  }

  @Override
  public final void a(Object result) {
    switch (this.kind) {
      case 0: {
        BrilenixScreenCapture capture = this.capture;
        d.a_2 activityResult = (d.a_2) result;
        // Cleared before any check, so the runtime is never left waiting, whatever the outcome.
        capture.activity.getCallRuntime().setExternalActivityPending(false);
        String session = capture.pendingSessionId;
        if (session != null) {
          capture.pendingSessionId = null;
          // A result for a session that has since changed, or for a released capture, is dropped.
          if (Objects.equals(capture.sessionId, session) && !capture.released) {
            Intent consent = activityResult.b;
            if (activityResult.a == Activity.RESULT_OK && consent != null) {
              // A failure to start the service is reported through a failure task instead of being
              // thrown.
              try {
                BrilenixScreenCapture.active = capture;
                Context context = capture.activity;
                Intent intent = new Intent(capture.activity, ScreenCaptureService.class).putExtra("session", session)
                    .putExtra("consent", consent).putExtra("resultCode", activityResult.a);
                if (Build.VERSION.SDK_INT >= 26) {
                  B.c_2.b(context, intent);
                } else {
                  context.startService(intent);
                }
              } catch (Exception e) {
                capture.handler.post(new ScreenCaptureFailureTask(capture, 0));
              }
            } else {
              // A refusal or a missing consent intent ends the session as "cancelled"
              // (DeferredCaptureTask kind 0).
              capture.handler.post(new DeferredCaptureTask(capture, session, 0));
            }
          }
        }
        return;
      }
      default: {
        BrilenixScreenCapture capture = this.capture;
        // For the permission request the result is the Boolean grant.
        boolean granted = (Boolean) result;
        // Consent is requested only if the permission result belongs to the current session. A
        // stale result just clears the pending state.
        if (capture.sessionId != null && Objects.equals(capture.pendingSessionId, capture.sessionId)) {
          if (granted) {
            d.c_2 launcher = capture.consentLauncher;
            Intent intent = capture.activity.getSystemService(MediaProjectionManager.class)
                .createScreenCaptureIntent();
            // Pending state stays set here. The kind 0 result clears it when the consent answer
            // arrives.
            launcher.a(intent);
          } else {
            capture.pendingSessionId = null;
            capture.activity.getCallRuntime().setExternalActivityPending(false);
            capture.handler.post(new ScreenCaptureFailureTask(capture, 1));
          }
        } else {
          capture.pendingSessionId = null;
          capture.activity.getCallRuntime().setExternalActivityPending(false);
        }
        return;
      }
    }
  }
}
