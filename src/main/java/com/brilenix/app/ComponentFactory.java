/*
 * Lazily produces one of four things, chosen by an integer kind fixed at construction. Kind 0
 * returns the audio service and kind 2 the display service, each taken from the owning component's
 * activity. Kind 1 runs a blocking audio capture loop. Any other kind creates a video preview for
 * a video editor. The caller must pair each kind with the matching source type, because the cast
 * fails otherwise.
 */
package com.brilenix.app;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class ComponentFactory implements Function0 {
    public final int kind;
    public final Object source;

    public ComponentFactory(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:

                return (AudioManager) ((BrilenixMusic) source).activity.getSystemService(AudioManager.class);

            case 1:

                BrilenixPlaybackAudio playbackAudio = (BrilenixPlaybackAudio) source;
                // Raises this thread's priority to -16, where lower means more urgent, so that
                // capture keeps up with the recorder.
                android.os.Process.setThreadPriority(-16);

                // 3840 16-bit samples fill the 7680-byte little-endian buffer exactly (3840 × 2).
                short[] samples = new short[3840];
                ByteBuffer buffer = ByteBuffer.allocate(7680).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // Считываем байты из AudioRecord, обрабатываем их

                    while (playbackAudio.active) {

                        // The final argument 0 asks for a blocking read. It returns the number of
                        // samples read, or a negative error code.
                        int read = playbackAudio.recorder.read(samples, 0, 3840, 0);

                        if (read >= 0) {
                            // Samples are forwarded only while capture is active and the stop flag
                            // is clear. Empty reads are skipped.
                            if (playbackAudio.active && !playbackAudio.stopRequested && read != 0) {
                                ((Buffer) buffer).clear();

                                for (int i = 0; i < read; i++) {
                                    buffer.putShort(samples[i]);
                                }
                                // The flag is set after each chunk, so later reads are discarded
                                // for as long as it stays set.
                                playbackAudio.stopRequested = true;

                                ActionContinuation listener = playbackAudio.listener;

                                // Only the bytes actually filled are encoded, without line wraps.
                                // For example, 1000 samples become 2000 bytes.
                                String chunk = Base64.encodeToString(buffer.array(), 0, read * 2, 2);

                                listener.invoke(chunk);
                            }
                        } else {
                            // A negative read ends the loop. The error handler fires only if
                            // capture was still meant to be running, so a deliberate stop stays
                            // silent.
                            if (playbackAudio.active) {
                                playbackAudio.errorHandler.invoke();
                            }

                            break;
                        }
                    }

                    return Unit.INSTANCE;

                } catch (Exception exception) {
                    
                    if (playbackAudio.active) {
                        playbackAudio.errorHandler.invoke();
                    }
                    return Unit.INSTANCE;
                } finally {
                    // The recorder is released on every exit path: normal end, read error or
                    // exception.
                    playbackAudio.recorder.release();
                }

            case 2:

                return (DisplayManager) ((BrilenixScreenCapture) source).activity.getSystemService(DisplayManager.class);

            default:

                BrilenixVideoEditor editor = (BrilenixVideoEditor) source;
                try {
                    return new BrilenixVideoPreview(editor.activity);
                } catch (java.io.IOException e) {
                    // The loopback server could not open its socket.
                    throw new java.io.UncheckedIOException(e);
                }
        } 
    }
}
