package com.brilenix.app;

import b1.x0;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Kind 0 stops the preview and discards every import. Any other kind cancels every export job and
 * deletes its output.
 */
public final class VideoEditorReleaseTask implements Runnable {
    public final int kind;
    public final BrilenixVideoEditor editor;

    public VideoEditorReleaseTask(BrilenixVideoEditor editor, int kind) {
        this.kind = kind;
        this.editor = editor;
    }

    @Override
    public final void run() {
        int i = this.kind;
        BrilenixVideoEditor brilenixVideoEditor = this.editor;
        try {
            switch (i) {
                case 0: {
                    T3.e_2 lazyValue = brilenixVideoEditor.lazyValue;
                    LinkedHashMap results = brilenixVideoEditor.results;
                    LinkedHashMap pending = brilenixVideoEditor.pending;
                    // The preview is stopped only when lazyValue.b differs from T3.g_2.a.
                    if (lazyValue.b != T3.g_2.a) {
                        ((BrilenixVideoPreview) brilenixVideoEditor.lazyValue.a()).stop();
                    }
                    // Streams are closed before their files are deleted. Both maps are cleared
                    // afterwards, so no stale entry remains.
                    for (BrilenixVideoEditor.Import pendingImport : (Collection<BrilenixVideoEditor.Import>) pending.values()) {
                        pendingImport.output.close();
                        pendingImport.file.delete();
                    }
                    pending.clear();
                    Iterator it = results.values().iterator();
                    while (it.hasNext()) {
                        ((File) it.next()).delete();
                    }
                    results.clear();
                    return;
                }
                default: {
                    LinkedHashMap jobs = brilenixVideoEditor.jobs;
                    for (BrilenixVideoEditor.Job job : (Collection<BrilenixVideoEditor.Job>) jobs.values()) {
                        x0 transformer = job.transformer;
                        // A job is registered before its transformer is built, so the transformer
                        // can still be null here.
                        if (transformer != null) {
                            transformer.b();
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
        throw (T) thrown;
    }
}
