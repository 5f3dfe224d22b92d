/*
 * Holds the shared state for video edit jobs requested by the page: a single-thread executor for
 * background work, maps of pending imports, results and export jobs, and a set of allowed tokens
 * shared with the caller. parseToken validates tokens from page requests, finished exports are
 * exposed as FileProvider content URIs, and sendResult sends answers back through the media
 * picker. Setting cancelled stops new executor work and suppresses further responses.
 */
package com.brilenix.app;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import androidx.media3.transformer.Transformer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrilenixVideoEditor {
    public final MainActivity activity;
    /**
     * Set passed in by the caller; export listeners add finished content URIs to it.
     */
    public final Set allowedTokens;
    /**
     * A single thread, so queued blocks run one at a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final MediaPickerCallback picker;
    public final Lazy previewLazy;
    /**
     * Once set, runOnExecutor drops new work and sendResult sends nothing.
     */
    public volatile boolean cancelled;

    public final LinkedHashMap pending = new LinkedHashMap<>();
    public final LinkedHashMap results = new LinkedHashMap<>();
    public final Set activeTokens =
            Collections.synchronizedSet(new LinkedHashSet<>());
    /**
     * Maps tokens to export jobs; a listener discards its output if its job is no longer the one
     * stored under its token.
     */
    public final LinkedHashMap jobs = new LinkedHashMap<>();

    public BrilenixVideoEditor(
            MainActivity activity,
            ConcurrentHashMap.KeySetView allowedTokens,
            MediaPickerCallback picker) {
        this.activity = activity;
        this.allowedTokens = allowedTokens;
        this.picker = picker;
        previewLazy = LazyKt.lazy(new ComponentFactory(3, this));
    }

    /**
     * Wraps the tag and block in a task for the executor; nothing is queued once cancelled.
     */
    public final void runOnExecutor(String tag, Function0 block) {
        if (cancelled) return;
        Runnable runnable = new BackgroundTask(this, tag, block, 8);
        executor.execute(runnable);
    }

    public static String parseToken(JSONObject data) throws JSONException {
        String token = data.getString("token");
        // A token must be 1 to 100 letters, digits, underscores or hyphens. A missing key throws
        // JSONException from getString, and a token that does not match throws
        // IllegalArgumentException.
        String pattern = "[A-Za-z0-9_-]{1,100}";
        Pattern compile = Pattern.compile(pattern);
        Matcher matcher = compile.matcher(token);
        if (matcher.matches()) return token;
        throw new IllegalArgumentException("Invalid edit token");
    }

    public final String toUri(File file) {
        Context context = activity;
        String packageName = context.getPackageName();
        // The authority is the package name plus .fileprovider; FileProvider rejects files outside
        // the directories it is configured to share.
        Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", file);
        String uriString = uri.toString();
        return uriString;
    }

    public static void sendResult(BrilenixVideoEditor editor, String id, Object result,
            String error, int mask) {
        // Bit 2 replaces result with JSON null and bit 4 clears error, so callers can leave out
        // either one.
        if ((mask & 2) != 0) {
            result = JSONObject.NULL;
        }
        if ((mask & 4) != 0) error = null;
        if (!editor.cancelled) {
            BrilenixMediaPicker picker = editor.picker.picker;
            picker.respond(result, id, error);
        }
    }

    /**
     * Tracks a file being written, with its expected size and the bytes written so far; because
     * bytes is mutable and part of equals and hashCode, both change as data arrives.
     */
    public static final class Import {
        public long bytes;
        public final long expected;
        public final File file;
        public final FileOutputStream output;

        public Import(File file, FileOutputStream output, long expected) {
            this.file = file;
            this.output = output;
            this.expected = expected;
            bytes = 0L;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Import)) {
                return false;
            }
            Import other = (Import) o;
            if (!Objects.equals(file, other.file)) {
                return false;
            }
            if (!Objects.equals(output, other.output)) {
                return false;
            }
            if (expected != other.expected) {
                return false;
            }
            return bytes == other.bytes;
        }

        @Override
        public final int hashCode() {
            int result = file.hashCode() * 31;
            result = (output.hashCode() + result) * 31;
            result = (Long.hashCode(expected) + result) * 31;
            return Long.hashCode(bytes) + result;
        }

        @Override
        public final String toString() {
            return "Import(file=" + file + ", output=" + output + ", expected=" + expected + ", bytes=" + bytes + ")";
        }
    }

    /**
     * An export in progress: state starts as working and becomes done with a uri or error with a
     * message, and the listener clears transformer on success and on export failure.
     */
    public static final class Job {
        public final File file;
        public String error;
        public Transformer transformer;
        public String state;
        public String uri;

        public Job(File file) {
            this.file = file;
            transformer = null;
            state = "working";
            error = null;
            uri = null;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Job)) {
                return false;
            }
            Job job = (Job) o;
            if (!Objects.equals(file, job.file)) {
                return false;
            }
            if (!Objects.equals(transformer, job.transformer)) {
                return false;
            }
            if (!Objects.equals(state, job.state)) {
                return false;
            }
            if (!Objects.equals(error, job.error)) {
                return false;
            }
            return Objects.equals(uri, job.uri);
        }

        @Override
        public final int hashCode() {
            int result = file.hashCode() * 31;
            result = (result + (transformer == null ? 0 : transformer.hashCode())) * 31;
            result = (state.hashCode() + result) * 31;
            result = (result + (error == null ? 0 : error.hashCode())) * 31;
            return result + (uri != null ? uri.hashCode() : 0);
        }

        @Override
        public final String toString() {
            return "Job(file=" + file + ", transformer=" + transformer + ", state=" + state
                    + ", error=" + error + ", uri=" + uri + ")";
        }
    }
}
