/*
 * Ends a screen capture from a Runnable, picking the reason passed to stopCapture from the integer
 * kind fixed at construction.
 */
package com.brilenix.app;

public final class CaptureFailureTask implements Runnable {
    public final int kind;
    public final BrilenixScreenCapture capture;

    public CaptureFailureTask(BrilenixScreenCapture capture, int kind) {
        this.kind = kind;
        this.capture = capture;
    }

    @Override
    public final void run() {
        // Kind 2 also quits the frame thread, after stopCapture returns; any kind other than 0, 1
        // or 2 falls to the default reason.
        switch (this.kind) {
            case 0:
                this.capture.stopCapture("Could not start screen capture service");
                break;
            case 1:
                this.capture.stopCapture("Audio permission denied");
                break;
            case 2:
                capture.stopCapture("closed");
                capture.frameThread.quitSafely();
                break;
            default:
                this.capture.stopCapture("Could not request screen capture");
                break;
        }
    }
}
