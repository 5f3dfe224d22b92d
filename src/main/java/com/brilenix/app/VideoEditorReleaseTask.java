/*
 * Releases a BrilenixVideoEditor's resources, with the kind of release picked by kind. Kind 0
 * stops the preview if it was ever created, closes and deletes each open import's stream and temp
 * file, deletes each finished import file, and empties both maps. Any other kind cancels each
 * export job's Transformer, deletes its output file and empties jobs. Checked exceptions escape
 * through rethrow without a throws clause, so a failure on one entry stops the pass and leaves the
 * later entries and that map uncleared.
 */
package com.brilenix.app;

import kotlin.Lazy;

import androidx.media3.transformer.Transformer;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class VideoEditorReleaseTask implements Runnable {
    /**
     * 0 releases imports and the preview; any other value releases export jobs.
     */
    public final int kind;
    public final BrilenixVideoEditor editor;

    public VideoEditorReleaseTask(BrilenixVideoEditor editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0: {
                    Lazy previewLazy = editor.previewLazy;
                    LinkedHashMap results = editor.results;
                    LinkedHashMap pending = editor.pending;
                    // The preview is stopped only when it has been created.
                    if (previewLazy.isInitialized()) {
                        ((BrilenixVideoPreview) editor.previewLazy.getValue()).stop();
                    }
                    for (BrilenixVideoEditor.Import pendingImport : (Collection<BrilenixVideoEditor.Import>) pending.values()) {
                        // The stream is closed before its file is deleted.
                        pendingImport.output.close();
                        pendingImport.file.delete();
                    }
                    // Maps are cleared only after their loops, because removing entries while
                    // iterating values() would throw ConcurrentModificationException.
                    pending.clear();
                    Iterator it = results.values().iterator();
                    while (it.hasNext()) {
                        ((File) it.next()).delete();
                    }
                    results.clear();
                    return;
                }
                default: {
                    LinkedHashMap jobs = editor.jobs;
                    for (BrilenixVideoEditor.Job job : (Collection<BrilenixVideoEditor.Job>) jobs.values()) {
                        Transformer transformer = job.transformer;
                        // A job is stored in jobs before its Transformer is assigned, so this can
                        // be null.
                        if (transformer != null) {
                            transformer.cancel();
                        }
                        job.file.delete();
                    }
                    jobs.clear();
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original Throwable is thrown unchanged; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
