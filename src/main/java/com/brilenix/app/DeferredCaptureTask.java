/*
 * Each instance is a Runnable whose kind selects one follow-up action on a BrilenixScreenCapture.
 * Kinds 0, 1 and 2 stop capture with "cancelled", "Playback audio stopped" or "stopped", but only
 * while the payload session id still equals capture.activeId, so a task queued for an earlier
 * session does nothing. Kind 3 splices the payload into a script as the detail of a
 * 'brilenix:screen-capture' event and evaluates it in the web view, unless the capture is released
 * or has no web view. The two-argument constructor builds kind 4, which is handled by the default
 * branch.
 */
package com.brilenix.app;

import android.webkit.WebView;

import java.util.Objects;

/**
 * Runs a screen-capture follow-up on the main thread: ends the session with a
 * reason (kinds 0, 1, 2 and 4) or dispatches a capture event to the web view (kind 3).
 */
public final class DeferredCaptureTask implements Runnable {
  public final int kind;
  public final BrilenixScreenCapture capture;
  public final String payload;

  /**
   * Any kind other than 0 to 3 passed here is handled by the default branch, like kind 4.
   */
  public DeferredCaptureTask(BrilenixScreenCapture capture, String payload, int kind) {
    this.kind = kind;
    this.capture = capture;
    this.payload = payload;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        BrilenixScreenCapture capture = this.capture;
        String session = this.payload;
        if (Objects.equals(capture.activeId, session)) {
          capture.stopCapture("cancelled");
        }
        return;
      }
      case 1: {
        BrilenixScreenCapture capture = this.capture;
        String session = this.payload;
        if (Objects.equals(capture.activeId, session)) {
          capture.stopCapture("Playback audio stopped");
        }
        return;
      }
      case 2: {
        BrilenixScreenCapture capture = this.capture;
        String session = this.payload;
        if (Objects.equals(capture.activeId, session)) {
          capture.stopCapture("stopped");
        }
        return;
      }
      case 3: {
        BrilenixScreenCapture capture = this.capture;
        String detail = this.payload;
        if (!capture.released) {
          WebView webView = capture.webView;
          if (webView != null) {
            // The payload is inserted into the script text as it is, so it must already be a
            // JavaScript expression, for example a JSON object literal.
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('brilenix:screen-capture',{detail:"
                + detail + "}));", null);
          }
        }
        return;
      }
      default: {
        String session = this.payload;
        BrilenixScreenCapture capture = this.capture;
        // Unlike kinds 0 to 2, a null session never stops capture here. With Objects.equals, those
        // kinds would match a null session against a null activeId.
        if (session != null && Objects.equals(capture.activeId, session)) {
          capture.stopCapture("stopped");
        }
        return;
      }
    }
  }

  public DeferredCaptureTask(String payload, BrilenixScreenCapture capture) {
    this.kind = 4;
    this.payload = payload;
    this.capture = capture;
  }
}
