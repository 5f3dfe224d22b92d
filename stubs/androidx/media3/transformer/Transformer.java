// Stand-in for Media3 Transformer (androidx.media3:media3-transformer), which no registry serves.
// It plays the engine's part plainly: it copies the input to the output path on its own thread,
// reports progress, and calls the listeners on the application looper. No effect is applied.
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Ignored in this stub; Media3 uses it to set the output video MIME type.
         */
        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            Looper looper = Looper.myLooper();
            return new Transformer(context, listeners, looper != null ? looper : Looper.getMainLooper());
        }
    }

    private final Context context;
    private final List<Listener> listeners;
    private final Looper looper;
    private final Handler handler;
    private volatile int progress = -1;
    private volatile boolean cancelled;

    private Transformer(Context context, List<Listener> listeners, Looper looper) {
        this.context = context;
        this.listeners = listeners;
        this.looper = looper;
        this.handler = new Handler(looper);
    }

    public Looper getApplicationLooper() {
        return looper;
    }

    /**
     * Copies the bytes unchanged and does not check for an export already running, whereas Media3
     * transcodes, applies the effects and throws IllegalStateException when an export is in
     * progress.
     */
    public void start(EditedMediaItem editedMediaItem, String path) {
        verifyApplicationThread();
        progress = 0;
        MediaItem.LocalConfiguration local = editedMediaItem.mediaItem.localConfiguration;
        Composition composition = new Composition(editedMediaItem);
        new Thread(() -> {
            try (InputStream input = context.getContentResolver().openInputStream(local.uri);
                 OutputStream output = new FileOutputStream(path)) {
                if (input == null) throw new java.io.IOException("Cannot open " + local.uri);
                long total = Math.max(1, input.available());
                long copied = 0;
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) > 0 && !cancelled; ) {
                    output.write(buffer, 0, read);
                    copied += read;
                    progress = (int) Math.min(99, copied * 100 / total);
                }
                if (cancelled) {
                    return;
                }
                progress = 100;
                ExportResult result = new ExportResult(copied);
                handler.post(() -> {
                    for (Listener listener : listeners) listener.onCompleted(composition, result);
                });
            } catch (Exception e) {
                if (cancelled) {
                    return;
                }
                ExportException error = new ExportException(e.getMessage(), e);
                handler.post(() -> {
                    for (Listener listener : listeners) listener.onError(composition, new ExportResult(0), error);
                });
            }
        }, "transformer-stand-in").start();
    }

    public int getProgress(ProgressHolder progressHolder) {
        verifyApplicationThread();
        // Once an export ends, this stub keeps answering AVAILABLE with 100, whereas Media3
        // returns PROGRESS_STATE_NOT_STARTED when no export is running.
        if (progress < 0) return PROGRESS_STATE_NOT_STARTED;
        progressHolder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    public void cancel() {
        verifyApplicationThread();
        cancelled = true;
    }

    private void verifyApplicationThread() {
        if (Looper.myLooper() != looper) {
            throw new IllegalStateException("Transformer is accessed on the wrong thread.");
        }
    }
}
