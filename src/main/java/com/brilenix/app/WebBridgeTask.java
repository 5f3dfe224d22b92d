/*
 * Bundles five bridge jobs, picked by kind, with target and payload cast to the types each kind
 * expects. Kind 0 cancels and removes an export job and deletes its file. Kind 1 serves a single
 * HTTP request for a preview source over a socket, with byte-range support. Kind 2 loads a URL
 * into a WebView. Kind 3 dispatches a media-picker result into the page as a DOM event, and any
 * other kind starts a camera request for the picker.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.content.res.AssetFileDescriptor;
import android.webkit.WebView;

import androidx.media3.transformer.Transformer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class WebBridgeTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Target and payload are cast in run according to the kind, so a pair that does not match its
     * kind throws ClassCastException there.
     */
    public WebBridgeTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BrilenixVideoEditor editor = (BrilenixVideoEditor) this.target;
                JSONObject request = (JSONObject) this.payload;
                // The job is removed before cleanup, so a second cancel for the same token finds
                // nothing and does nothing.
                BrilenixVideoEditor.Job job = (BrilenixVideoEditor.Job) editor.jobs.remove(request.optString("token"));
                if (job != null) {
                    Transformer transformer = job.transformer;
                    if (transformer != null) {
                        transformer.cancel();
                    }
                    String uri = job.uri;
                    if (uri != null) {
                        // This takes the URI out of the allowed set that the export task checks
                        // before reading metadata.
                        editor.allowedTokens.remove(uri);
                    }
                    job.file.delete();
                }
                return;
            }
            case 1: {
                BrilenixVideoPreview preview = (BrilenixVideoPreview) this.target;
                Socket socket = (Socket) this.payload;
                try {
                    // A 15-second read timeout stops a silent client from holding this thread; the
                    // timeout's exception lands in the catch below and closes the socket.
                    socket.setSoTimeout(15000);
                    InputStream input = socket.getInputStream();
                    // A request line such as GET /clip HTTP/1.1 splits on spaces into method GET
                    // and path /clip, which becomes clip once the leading slash is stripped; a
                    // line with no second part closes the connection without a response.
                    List requestLine = StringsKt.split(BrilenixVideoPreview.readLine(input), new char[]{' '}, false, 0);
                    String method = (String) CollectionsKt.getOrNull(requestLine, 0);
                    if (method == null) {
                        return;
                    }
                    String path = (String) CollectionsKt.getOrNull(requestLine, 1);
                    if (path == null) {
                        return;
                    }
                    if (StringsKt.startsWith(path, "/", false)) {
                        path = path.substring(1);
                    }
                    // The socket is tracked under its path only while this request runs; finally
                    // removes it whatever the outcome.
                    preview.clients.put(socket, path);
                    String range = null;
                    // reads at most 32 header lines
                    for (int remaining = 32; remaining > 0; remaining--) {
                        String header = BrilenixVideoPreview.readLine(input);
                        if (header.length() == 0) {
                            break;
                        }
                        if (StringsKt.startsWith(header, "Range:", true)) {
                            // For the header Range: bytes=0-99 this keeps bytes=0-99, the trimmed
                            // text after the first colon; a later Range header replaces an earlier
                            // one.
                            range = StringsKt.trim(StringsKt.substringAfter(header, ':', header)).toString();
                        }
                    }
                    OutputStream output = socket.getOutputStream();
                    BrilenixVideoPreview.Source source = (BrilenixVideoPreview.Source) preview.sources.get(path);
                    // The checks run in this order, so even an OPTIONS request for an unknown path
                    // gets 404.
                    if (source == null) {
                        BrilenixVideoPreview.writeHeaders(output, "404 Not Found", "Content-Length: 0\r\n");
                    } else if (method.equals("OPTIONS")) {
                        BrilenixVideoPreview.writeHeaders(output, "204 No Content", "");
                    } else if (!method.equals("GET") && !method.equals("HEAD")) {
                        BrilenixVideoPreview.writeHeaders(output, "405 Method Not Allowed", "Content-Length: 0\r\n");
                    } else {
                        // Without a Range header the whole source is sent, from byte 0 to length
                        // minus 1.
                        long start = 0L;
                        long end = source.length - 1L;
                        if (range != null) {
                            // Only a single range of the form bytes=first-last matches; several
                            // ranges, another unit, or bytes=- with both sides empty all end in
                            // 416.
                            Pattern pattern = Pattern.compile("bytes=(\\d*)-(\\d*)");
                            Matcher matcher = pattern.matcher(range);
                            Matcher match = matcher.matches() ? matcher : null;
                            boolean satisfiable = false;
                            if (match != null) {
                                String first = match.group(1);
                                String last = match.group(2);
                                if (first.length() != 0 || last.length() != 0) {
                                    if (first.length() == 0) {
                                        // suffix range: the last bytes of the source
                                        Long suffix = StringsKt.toLongOrNull(last);
                                        // For bytes=-500 on a 2000-byte source, start is 1500 and
                                        // end stays 1999; a suffix longer than the source starts
                                        // at 0.
                                        start = source.length - (suffix != null ? suffix.longValue() : 0L);
                                        if (start < 0L) {
                                            start = 0L;
                                        }
                                    } else {
                                        Long from = StringsKt.toLongOrNull(first);
                                        // For bytes=100- the end stays at the last byte, and for
                                        // bytes=100-99999 on a 2000-byte source the end is clamped
                                        // to 1999; a start too large for a long becomes the length
                                        // and so is unsatisfiable.
                                        start = from != null ? from.longValue() : source.length;
                                        if (last.length() > 0) {
                                            Long to = StringsKt.toLongOrNull(last);
                                            long requestedEnd = to != null ? to.longValue() : end;
                                            end = requestedEnd > end ? end : requestedEnd;
                                        }
                                    }
                                    // A start after the end, or at or past the length, is
                                    // unsatisfiable; for an empty source the end is -1, so every
                                    // range fails.
                                    satisfiable = start <= end && start < source.length;
                                }
                            }
                            if (!satisfiable) {
                                BrilenixVideoPreview.writeHeaders(output, "416 Range Not Satisfiable",
                                        "Content-Range: bytes */" + source.length + "\r\nContent-Length: 0\r\n");
                                return;
                            }
                        }
                        // For bytes=100-199 on a 2000-byte source, count is 100 and the reply is
                        // 206 with Content-Range: bytes 100-199/2000; without a range on an empty
                        // source, count is 0.
                        long count = end - start + 1L;
                        String status = range == null ? "200 OK" : "206 Partial Content";
                        String contentRange = range != null
                                ? "Content-Range: bytes " + start + "-" + end + "/" + source.length + "\r\n"
                                : "";
                        BrilenixVideoPreview.writeHeaders(output, status, "Content-Type: " + source.mime
                                + "\r\nContent-Length: " + count + "\r\nAccept-Ranges: bytes\r\n" + contentRange);
                        // HEAD gets the same headers, including Content-Length, but no body.
                        if (!method.equals("HEAD")) {
                            try (AssetFileDescriptor descriptor = preview.context.getContentResolver()
                                    .openAssetFileDescriptor(source.uri, "r");
                                 FileInputStream stream = descriptor.createInputStream()) {
                                long toSkip = start;
                                // skip may move fewer bytes than asked or none at all; when it
                                // moves none, a single read advances one byte, and reaching end of
                                // stream before the start throws and ends the connection.
                                while (toSkip > 0L) {
                                    long skipped = stream.skip(toSkip);
                                    if (skipped <= 0L) {
                                        if (stream.read() < 0) {
                                            throw new IllegalArgumentException("Failed requirement.");
                                        }
                                        toSkip--;
                                    } else {
                                        toSkip -= skipped;
                                    }
                                }
                                byte[] buffer = new byte[65536];
                                long remaining = count;
                                // stops early once the preview is closed or the source is withdrawn
                                while (remaining > 0L && !preview.stopped && preview.sources.containsKey(path)) {
                                    // Each read is capped by the 64 KiB buffer and by the bytes
                                    // still owed, so no more than count bytes are written.
                                    int read = stream.read(buffer, 0, (int) Math.min(65536, remaining));
                                    if (read < 0) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                    remaining -= read;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // a failed request only ends this connection
                } finally {
                    preview.clients.remove(socket);
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                return;
            }
            case 2: {
                WebView webView = (WebView) this.target;
                // For this kind the payload is the URL string to load.
                webView.loadUrl((String) this.payload);
                return;
            }
            case 3: {
                BrilenixMediaPicker picker = (BrilenixMediaPicker) this.target;
                JSONObject result = (JSONObject) this.payload;
                // A closed picker drops the result; otherwise the result's JSON text is inlined as
                // the event detail, so the page receives it as a brilenix:media-result event
                // carrying that object.
                if (!picker.closed) {
                    WebView webView = picker.webView;
                    if (webView != null) {
                        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('brilenix:media-result',{detail:"
                                + result + "}))", null);
                    }
                }
                return;
            }
            default: {
                BrilenixMediaPicker picker = (BrilenixMediaPicker) this.target;
                String callbackId = (String) this.payload;
                // Only one camera request may be pending; while cameraRequestId is set, a new
                // request gets an error and the pending one is kept.
                if (picker.cameraRequestId != null) {
                    BrilenixMediaPicker.sendResult(picker, callbackId, null, "Camera already open", 2);
                } else {
                    // The id is recorded before anything is launched and cleared in the catch, so
                    // a failed launch does not block later requests.
                    picker.cameraRequestId = callbackId;
                    try {
                        // Without camera permission the launcher is started with the permission
                        // name instead of opening the camera.
                        if (!picker.hasPermission("android.permission.CAMERA")) {
                            picker.pickVideoLauncher.launch("android.permission.CAMERA");
                        } else {
                            picker.openCamera(callbackId);
                        }
                    } catch (Exception e) {
                        picker.cameraRequestId = null;
                        BrilenixMediaPicker.sendResult(picker, callbackId, null, "Could not open camera", 2);
                    }
                }
                return;
            }
        }
    }
}
