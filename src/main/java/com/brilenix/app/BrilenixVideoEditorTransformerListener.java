/*
 * Receives the outcome of one video export and records it on its job, deleting the output file
 * when the export fails or is no longer wanted.
 */
package com.brilenix.app;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.Set;

public final class BrilenixVideoEditorTransformerListener implements Transformer.Listener {
    public final File file;

    public final String token;

    public final BrilenixVideoEditor.Job job;

    public final BrilenixVideoEditor editor;

    public BrilenixVideoEditorTransformerListener(BrilenixVideoEditor editor, String token,
            BrilenixVideoEditor.Job job, File file) {
        this.editor = editor;
        this.token = token;
        this.job = job;
        this.file = file;
    }

    @Override
    public final void onCompleted(Composition composition, ExportResult result) {
        // Output is discarded when the editor was cancelled or a newer job has replaced this one
        // under the same token.
        if (editor.cancelled || editor.jobs.get(token) != job) {
            file.delete();
            return;
        }
        // A missing or zero-length file counts as a failure even though the export reported
        // completion.
        if (!file.exists() || file.length() == 0) {
            job.error = "Empty video export";
            job.state = "error";
            return;
        }
        BrilenixVideoEditor.Job job = this.job;
        String uri = editor.toUri(file);
        job.uri = uri;
        Set tokens = editor.allowedTokens;
        String uri2 = job.uri;
        // Adding the URI to the allowed set lets later requests refer to the exported file.
        tokens.add(uri2);
        job.state = "done";
        job.transformer = null;
    }

    @Override
    public final void onError(Composition composition, ExportResult result, ExportException exception) {
        String message = exception.getMessage();
        // A fallback message is used when the exception carries none.
        if (message == null) message = "Video export failed";
        job.error = message;
        job.state = "error";
        job.transformer = null;
        file.delete();
    }
}
