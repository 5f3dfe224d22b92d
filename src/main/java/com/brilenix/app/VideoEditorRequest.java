/*
 * Carries out one video-editor request from JSON params, chosen by action, and returns a
 * JSONObject reply. Action 0 registers an allowed content URI with the loopback preview server and
 * returns its URL. Actions 1 to 4 run a chunked import: 1 opens a temp file for a token, 2 appends
 * Base64 chunks, 3 checks the byte count and adds the file's URI to allowedTokens, and 4 cancels
 * an open or finished import. Any other action closes a preview source and its client sockets.
 * Open imports live in editor.pending and finished ones in editor.results, and the two together
 * hold at most two tokens.
 */
package com.brilenix.app;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class VideoEditorRequest implements Function0 {
    /**
     * 0 opens a preview, 1 to 4 are the import steps, and any other value closes a preview source.
     */
    public final int action;
    public final BrilenixVideoEditor editor;
    public final JSONObject params;

    public VideoEditorRequest(BrilenixVideoEditor editor, JSONObject params, int action) {
        this.action = action;
        this.editor = editor;
        this.params = params;
    }

    /**
     * Always selects action 0, opening a preview source.
     */
    public VideoEditorRequest(JSONObject params, BrilenixVideoEditor editor) {
        this.action = 0;
        this.params = params;
        this.editor = editor;
    }

    @Override
    public final Object invoke() {
        JSONObject result;
        JSONObject json = this.params;
        BrilenixVideoEditor videoEditor = this.editor;
        try {
            switch (this.action) {
                case 0: {
                    String uriString = json.getString("uri");
                    // Only URIs already in allowedTokens, such as one published by a finished
                    // import in action 3, can be previewed.
                    if (!videoEditor.allowedTokens.contains(uriString)) {
                        throw new IllegalArgumentException("Video is not selected");
                    }
                    BrilenixVideoPreview preview = (BrilenixVideoPreview) videoEditor.previewLazy.getValue();
                    // The caller's size is only a fallback; a positive descriptor length, or else
                    // a positive stat size, replaces it.
                    long size = json.optLong("size");
                    // A stopped preview takes no sources, and a running one holds at most two.
                    if (preview.stopped || preview.sources.size() >= 2) {
                        throw new IllegalArgumentException("Preview already open");
                    }
                    Uri uri = Uri.parse(uriString);
                    AssetFileDescriptor descriptor = preview.context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    try {
                        if (descriptor.getLength() > 0L) {
                            size = descriptor.getLength();
                        } else if (descriptor.getParcelFileDescriptor().getStatSize() > 0L) {
                            size = descriptor.getParcelFileDescriptor().getStatSize();
                        }
                    } catch (Throwable thrown) {
                        // Close the descriptor while keeping the original failure.
                        CloseableKt.closeFinally(descriptor, thrown);
                        throw thrown;
                    }
                    // The descriptor is only needed for its sizes, so it is closed before the
                    // source is registered.
                    descriptor.close();
                    if (size <= 0L) {
                        throw new IllegalArgumentException("Video is empty");
                    }
                    // A random token keys the source and becomes the last segment of its URL.
                    String token = UUID.randomUUID().toString();
                    String type = preview.context.getContentResolver().getType(uri);
                    // Only plain video types without line breaks are passed on.
                    if (type == null || !type.startsWith("video/") || type.indexOf('\r') >= 0 || type.indexOf('\n') >= 0) {
                        type = "video/mp4";
                    }
                    preview.sources.put(token, new BrilenixVideoPreview.Source(uri, size, type));
                    result = new JSONObject().put("token", token).put("url", "http://127.0.0.1:" + preview.serverSocket.getLocalPort() + "/video/" + token);
                    return result;
                }
                case 1: {
                    String token = BrilenixVideoEditor.parseToken(json);
                    Map results = videoEditor.results;
                    Map pending = videoEditor.pending;
                    long expectedSize = json.getLong("size");
                    // Accepts 1 through 2147483648 bytes, which is exactly 2 GiB; zero, negative
                    // or larger sizes are rejected.
                    if (1L > expectedSize || expectedSize >= 2147483649L) {
                        throw new IllegalArgumentException("Video exceeds 2 GB");
                    }
                    // Open and finished imports share one limit of two, and a token cannot be
                    // reused while either map holds it.
                    if (pending.size() + results.size() >= 2 || pending.containsKey(token) || results.containsKey(token)) {
                        throw new IllegalArgumentException("Import already active");
                    }
                    File file = File.createTempFile("brilenix-video-input-", ".mp4", videoEditor.activity.getCacheDir());
                    FileOutputStream stream = new FileOutputStream(file);
                    // The Import keeps the file, its open stream and the declared size; bytes
                    // counts what has been written so far.
                    pending.put(token, new BrilenixVideoEditor.Import(file, stream, expectedSize));
                    result = new JSONObject().put("ok", true);
                    return result;
                }
                case 2: {
                    BrilenixVideoEditor.Import pendingImport = (BrilenixVideoEditor.Import) videoEditor.pending.get(BrilenixVideoEditor.parseToken(json));
                    if (pendingImport == null) {
                        throw new IllegalStateException("Import is closed");
                    }
                    // NO_WRAP decoding takes one unbroken Base64 string; malformed input makes
                    // decode throw IllegalArgumentException.
                    byte[] chunk = Base64.decode(json.getString("data"), Base64.NO_WRAP);
                    // Chunks are capped at 65536 bytes and the total may not pass the declared
                    // size: with 100000 expected and 65536 written, a 40000-byte chunk is refused
                    // because 105536 exceeds 100000. A refused chunk is not written and the import
                    // stays open.
                    if (chunk.length > 65536 || pendingImport.bytes + chunk.length > pendingImport.expected) {
                        throw new IllegalArgumentException("Invalid video chunk");
                    }
                    pendingImport.output.write(chunk);
                    pendingImport.bytes += chunk.length;
                    result = new JSONObject().put("ok", true);
                    return result;
                }
                case 3: {
                    String token = BrilenixVideoEditor.parseToken(json);
                    // The import is removed before any check, so a failed finish also ends it and
                    // the caller must open a new one.
                    BrilenixVideoEditor.Import finishedImport = (BrilenixVideoEditor.Import) videoEditor.pending.remove(token);
                    if (finishedImport == null) {
                        throw new IllegalStateException("Import is closed");
                    }
                    File file = finishedImport.file;
                    finishedImport.output.close();
                    // The stream is closed first so the file holds every written byte; a short or
                    // long count deletes the file.
                    if (finishedImport.bytes != finishedImport.expected) {
                        file.delete();
                        throw new IllegalStateException("Video import incomplete");
                    }
                    String uri = videoEditor.toUri(file);
                    videoEditor.results.put(token, file);
                    // Listing the URI here is what later lets action 0 preview it and
                    // VideoExportTask export it.
                    videoEditor.allowedTokens.add(uri);
                    result = new JSONObject().put("uri", uri);
                    return result;
                }
                case 4: {
                    String token = BrilenixVideoEditor.parseToken(json);
                    // Handles both an open and a finished import; an unknown token still replies
                    // ok.
                    BrilenixVideoEditor.Import cancelledImport = (BrilenixVideoEditor.Import) videoEditor.pending.remove(token);
                    if (cancelledImport != null) {
                        cancelledImport.output.close();
                        cancelledImport.file.delete();
                    }
                    File file = (File) videoEditor.results.remove(token);
                    if (file != null) {
                        // The URI is rebuilt from the same file with toUri, so the grant added in
                        // action 3 is the one withdrawn.
                        videoEditor.allowedTokens.remove(videoEditor.toUri(file));
                        file.delete();
                    }
                    result = new JSONObject().put("ok", true);
                    return result;
                }
                default: {
                    // The preview is touched only when it has been created.
                    if (videoEditor.previewLazy.isInitialized()) {
                        BrilenixVideoPreview preview = (BrilenixVideoPreview) videoEditor.previewLazy.getValue();
                        // Reads "token" straight from the JSON rather than through parseToken.
                        String token = json.getString("token");
                        preview.sources.remove(token);
                        Set entrySet = preview.clients.entrySet();
                        // Matching entries are gathered into a list first, so the closing loop
                        // does not walk the live clients set.
                        List matching = new ArrayList();
                        for (Object entry : entrySet) {
                            if (Objects.equals(((Map.Entry) entry).getValue(), token)) {
                                matching.add(entry);
                            }
                        }
                        // Drop every client still streaming the closed source.
                        Iterator it = matching.iterator();
                        while (it.hasNext()) {
                            // A failed close is ignored so the remaining sockets are still closed.
                            try {
                                ((Socket) ((Map.Entry) it.next()).getKey()).close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // Replies ok even when no preview exists or the token is unknown.
                    result = new JSONObject().put("ok", true);
                    return result;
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
