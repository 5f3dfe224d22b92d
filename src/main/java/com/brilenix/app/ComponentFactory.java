package com.brilenix.app;

import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Kind 0 returns AudioManager, 1 runs the capture loop, 2 returns DisplayManager, and any other
 * value returns a new preview.
 */
public final class ComponentFactory implements e4.a_2 {
    public final int kind;
    public final Object source;

    public ComponentFactory(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:

                return (AudioManager) ((BrilenixMusic) source).activity.getSystemService(AudioManager.class);

            case 1:

                BrilenixPlaybackAudio brilenixPlaybackAudio = (BrilenixPlaybackAudio) source;
                // -16 is the audio thread priority, which helps avoid capture gaps.
                android.os.Process.setThreadPriority(-16);

                // 3840 16-bit samples take 7680 bytes, written little-endian.
                short[] samples = new short[3840];
                ByteBuffer buffer = ByteBuffer.allocate(7680).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    // Считываем байты из AudioRecord, обрабатываем их

                    while (brilenixPlaybackAudio.active) {

                        // Mode 0 is a blocking read. A negative result is an error code.
                        int read = brilenixPlaybackAudio.recorder.read(samples, 0, 3840, 0);

                        if (read >= 0) {
                            if (brilenixPlaybackAudio.active && !brilenixPlaybackAudio.stopRequested && read != 0) {
                                ((Buffer) buffer).clear();

                                for (int i = 0; i < read; i++) {
                                    buffer.putShort(samples[i]);
                                }
                                // Chunks are skipped while stopRequested is true. It is set before
                                // each send, so later chunks are dropped until it is cleared.
                                brilenixPlaybackAudio.stopRequested = true;

                                ErrorCallback listener = brilenixPlaybackAudio.listener;

                                // Each sample is 2 bytes, e.g. 3840 samples give 7680 bytes.
                                String chunk = Base64.encodeToString(buffer.array(), 0, read * 2, 2);

                                listener.sendChunk(chunk);
                            }
                        } else {
                            if (brilenixPlaybackAudio.active) {
                                // An error is reported only while still active, so a deliberate
                                // stop stays silent.
                                brilenixPlaybackAudio.errorHandler.a();
                            }

                            break;
                        }
                    }

                    return T3.h.a;

                } catch (Exception exception) {
                    
                    if (brilenixPlaybackAudio.active) {
                        brilenixPlaybackAudio.errorHandler.a();
                    }
                    return T3.h.a;
                } finally {
                    // The recorder is released on every exit path, including errors.
                    brilenixPlaybackAudio.recorder.release();
                }

            case 2:

                return (DisplayManager) ((BrilenixScreenCapture) source).activity.getSystemService(DisplayManager.class);

            default:

                BrilenixVideoEditor brilenixVideoEditor = (BrilenixVideoEditor) source;
                return new BrilenixVideoPreview(brilenixVideoEditor.activity);
        } 
    }
}
