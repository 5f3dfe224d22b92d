/*
 * Runs a loopback-only HTTP server that streams the content URIs held in the sources map to local
 * clients, with single byte-range support and permissive CORS headers. The constructor binds an
 * OS-chosen port and starts acceptLoop on its own thread. acceptLoop hands each socket to a small
 * worker pool that runs handle. handle parses one request, looks up /video/<id> in sources, writes
 * headers and copies the bytes from the content resolver. The clients map holds every open socket
 * so that stop can close them, ending blocked reads and writes before the executors shut down.
 */
package com.brilenix.app;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BrilenixVideoPreview {

    /**
     * Describes one streamable item: the content URI to open, the total byte length used for range
     * checks and Content-Length, and the MIME type sent as Content-Type.
     */
    public static final class Source {
        public final Uri uri;
        public final long length;
        public final String mime;

        public Source(Uri uri, long length, String mime) { this.uri = uri; this.length = length; this.mime = mime; }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Source)) {
                return false;
            }
            Source source = (Source) o;
            if (!Objects.equals(uri, source.uri)) {
                return false;
            }
            if (length != source.length) {
                return false;
            }
            if (!Objects.equals(mime, source.mime)) {
                return false;
            }
            return true;
        }

        /**
         * Mixes uri, length and mime with multiplier 31, in the same field order equals compares
         * them.
         */
        @Override
        public final int hashCode() {
            int result = uri.hashCode() * 31;
            result = (Long.hashCode(length) + result) * 31;
            return mime.hashCode() + result;
        }

        @Override
        public final String toString() {
            return "Source(uri=" + uri + ", length=" + length + ", mime=" + mime + ")";
        }
    }

    public final Context context;
    /**
     * Keyed by the percent-decoded path segment after "/video/", so a request for /video/a%20b
     * looks up "a b".
     */
    public final ConcurrentHashMap<String, Source> sources = new ConcurrentHashMap<>();
    /**
     * Each accepted socket maps to true until handle replaces the value with the requested id;
     * stop closes every key.
     */
    public final ConcurrentHashMap<Socket, Object> clients = new ConcurrentHashMap<>();
    public final ServerSocket serverSocket;
    public final ExecutorService acceptExecutor = Executors.newSingleThreadExecutor();
    /**
     * Two threads plus a queue of 8 allow ten connections in flight; an eleventh makes execute
     * throw RejectedExecutionException, and acceptLoop closes that socket.
     */
    public final ThreadPoolExecutor workers = new ThreadPoolExecutor(
        2,
        2,
        0,
        TimeUnit.MILLISECONDS,
        new ArrayBlockingQueue<>(8)
    );
    /**
     * Volatile so that the accept and worker threads see a flag set by stop on another thread.
     */
    public volatile boolean stopped;

    public BrilenixVideoPreview(Context context) throws IOException {
        this.context = context;

        // Local-only HTTP server on an ephemeral port
        serverSocket = new ServerSocket(
            0,
            4,
            InetAddress.getByName("127.0.0.1")
        );

        acceptExecutor.execute(this::acceptLoop);
    }

    /**
     * Sets the flag first so that the exception from closing the server socket makes acceptLoop
     * return instead of retrying. Closing the client sockets makes any blocked stream call in
     * handle fail, which ends that worker.
     */
    public final void stop() {
        stopped = true;
        sources.clear();

        try {
            serverSocket.close();
        } catch (Exception ignored) {
        }

        for (Socket socket : clients.keySet()) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }

        clients.clear();
        acceptExecutor.shutdownNow();
        workers.shutdownNow();
    }

    /**
     * Runs until stopped; accept errors while running are swallowed and the loop accepts again.
     */
    private void acceptLoop() {

        for (;;) {

            if (stopped) {
                return;
            }

            try {
                Socket socket = serverSocket.accept();
                // Registered before hand-off so that stop can close a socket that is still waiting
                // in the worker queue.
                clients.put(socket, true);

                try {
                    workers.execute(() -> handle(socket));
                } catch (RejectedExecutionException tooManyClients) {
                    clients.remove(socket);
                    closeQuietly(socket);
                }

            } catch (Exception e) {
                if (stopped) {
                    return;
                }
            }
        }
    }

    /**
     * Serves one request per connection (every response says Connection: close). Any exception,
     * including an over-long line from readLine, ends the exchange silently, and
     * try-with-resources closes the socket.
     */
    private void handle(Socket socket) {

        try (

            Socket client = socket;

            InputStream in =
                new BufferedInputStream(
                    client.getInputStream(),
                    8_192
                );

            OutputStream out =
                new BufferedOutputStream(
                    client.getOutputStream(),
                    64 << 10
                )

        ) {

            try {
                client.setTcpNoDelay(true);
                client.setKeepAlive(true);
            } catch (Exception ignored) {
            }

            // readLine returns an empty string when the client closes before sending anything, so
            // nothing is answered.
            String requestLine = readLine(in);

            if (requestLine.isEmpty()) {
                return;
            }

            int firstSpace =
                requestLine.indexOf(' ');

            // A missing space, or a space at index 0, leaves no method to read.
            if (firstSpace < 1) {
                writeSimple(out, "400 Bad Request");
                return;
            }

            String method =
                requestLine.substring(0, firstSpace);

            int secondSpace =
                requestLine.indexOf(
                    ' ',
                    firstSpace + 1
                );

            // "GET /video/x HTTP/1.1" gives rawPath "/video/x"; without a second space, the rest
            // of the line becomes the path.
            String rawPath =
                secondSpace < 0
                    ? requestLine.substring(firstSpace + 1)
                    : requestLine.substring(
                        firstSpace + 1,
                        secondSpace
                    );

            String range = null;

            // Reads headers up to the blank line, or to end of stream, which readLine also reports
            // as empty. The Range name is matched case-insensitively, and the last Range header
            // wins.
            while (true) {

                String line = readLine(in);

                if (line.isEmpty()) {
                    break;
                }

                if (line.regionMatches(
                    true,
                    0,
                    "Range:",
                    0,
                    6
                )) {
                    range = line.substring(6).trim();
                }
            }

            int query = rawPath.indexOf('?');

            String path =
                query < 0
                    ? rawPath
                    : rawPath.substring(0, query);

            // Answered for any path, before the path check, as a CORS preflight.
            if ("OPTIONS".equals(method)) {
                writePreflight(out);
                return;
            }

            if (!"GET".equals(method)
                    && !"HEAD".equals(method)) {

                writeSimple(
                    out,
                    "405 Method Not Allowed"
                );

                return;
            }

            if (!path.startsWith("/video/")) {
                writeSimple(out, "404 Not Found");
                return;
            }

            Source source =
                sources.get(
                    Uri.decode(
                        path.substring(7)
                    )
                );

            // Kept with its socket, so closing this source ends the connection.
            clients.put(client, Uri.decode(path.substring(7)));

            if (source == null) {
                writeSimple(
                    out,
                    "404 Not Found"
                );
                return;
            }

            // Defaults to the whole resource. For length 0, end is -1 and the body length works
            // out to 0.
            long start = 0;
            long end = source.length - 1;
            boolean partial = false;

            if (range != null
                    && range.startsWith("bytes=")) {

                try {

                    // Only the first range is used: "bytes=100-199,300-" yields the parts "100"
                    // and "199".
                    String[] next =
                        range
                            .substring(6)
                            .split(",")[0]
                            .trim()
                            .split("-");

                    String rawStart =
                        next[0].trim();

                    String rawEnd =
                        next.length > 1
                            ? next[1].trim()
                            : "";

                    // Suffix form: "bytes=-500" on a 2000-byte source gives start 1500 and end
                    // 1999; a suffix larger than the source clamps start to 0.
                    if (rawStart.isEmpty()) {

                        long suffix =
                            Math.max(
                                0L,
                                Long.parseLong(
                                    rawEnd
                                )
                            );

                        start =
                            Math.max(
                                0L,
                                source.length
                                    - suffix
                            );

                    } else {

                        // "bytes=500-" keeps end at length-1, and an end past the source is
                        // clamped: "bytes=0-99999" on 2000 bytes gives end 1999.
                        start =
                            Long.parseLong(
                                rawStart
                            );

                        if (!rawEnd.isEmpty()) {

                            end =
                                Math.min(
                                    end,
                                    Long.parseLong(
                                        rawEnd
                                    )
                                );
                        }
                    }

                    if (start >= 0
                            && start < source.length
                            && end >= start) {

                        partial = true;

                    } else {

                        writeHeaders(
                            out,
                            "416 Requested Range Not Satisfiable",
                            "Content-Length: 0\r\nContent-Range: bytes */"
                                + source.length
                                + "\r\n"
                        );

                        return;
                    }

                } catch (Exception ignored) {

                    // Unparsable numbers, such as "bytes=-" or "bytes=abc-", make parseLong throw,
                    // and the request falls back to a full 200 response because partial is still
                    // false.
                    start = 0;
                    end = source.length - 1;
                }
            }

            // Inclusive bounds: 1500 to 1999 gives 500.
            long length =
                end - start + 1;

            writeHeaders(
                out,
                partial
                    ? "206 Partial Content"
                    : "200 OK",

                "Content-Type: "
                    + source.mime
                    + "\r\nAccept-Ranges: bytes\r\n"
                    + "Content-Length: "
                    + length
                    + "\r\n"
                    + (
                        partial
                            ? "Content-Range: bytes "
                                + start
                                + "-"
                                + end
                                + "/"
                                + source.length
                                + "\r\n"
                            : ""
                    )
            );

            // Flushes so the headers reach the client for HEAD and before the content stream is
            // opened.
            out.flush();

            if ("HEAD".equals(method)) {
                return;
            }

            try (

                InputStream input =
                    context
                        .getContentResolver()
                        .openInputStream(
                            source.uri
                        )

            ) {

                // The headers are already sent, so the client sees a declared length with no body
                // when the connection closes.
                if (input == null) {
                    return;
                }

                long skipped = 0;

                // skip may stop short, so it is repeated until start bytes have been passed.
                while (skipped < start) {

                    long amount =
                        input.skip(
                            start - skipped
                        );

                    // A stream may skip nothing before its end; a byte read then counts as
                    // skipped, and only the end of the stream stops the loop.
                    if (amount <= 0 && input.read() >= 0) {
                        amount = 1;
                    }

                    if (amount <= 0) {
                        break;
                    }

                    skipped += amount;
                }

                byte[] buffer =
                    new byte[64 << 10];

                long remaining =
                    length;

                // If the source ends early, the loop breaks and the client gets fewer bytes than
                // Content-Length.
                while (remaining > 0) {

                    int read =
                        input.read(
                            buffer,
                            0,
                            (int) Math.min(
                                buffer.length,
                                remaining
                            )
                        );

                    if (read < 0) {
                        break;
                    }

                    out.write(
                        buffer,
                        0,
                        read
                    );

                    remaining -= read;
                }
            }

        } catch (Exception ignored) {

        } finally {

            // Runs on every exit path, including early returns, so the map keeps only live
            // connections.
            clients.remove(socket);
        }
    }

    /**
     * Every response carries Connection: close, the CORS headers and no-store. Each header in the
     * headers argument must end with CRLF, because the final CRLF here closes the header block.
     * Callers flush.
     */
    public static final void writeHeaders(
        OutputStream out,
        String line,
        String headers
    ) throws IOException {

        out.write(
            (
                "HTTP/1.1 "
                    + line
                    + "\r\nConnection: close\r\n"
                    + "Access-Control-Allow-Origin: *\r\n"
                    + "Access-Control-Allow-Headers: Range\r\n"
                    + "Access-Control-Allow-Methods: GET, HEAD, OPTIONS\r\n"
                    + "Access-Control-Allow-Private-Network: true\r\n"
                    + "Cache-Control: no-store\r\n"
                    + headers
                    + "\r\n"
            ).getBytes(
                StandardCharsets.UTF_8
            )
        );
    }

    /**
     * Empty 204 reply; the allowed methods and the Range header come from writeHeaders.
     */
    private static void writePreflight(OutputStream out) throws IOException {

        writeHeaders(
            out,
            "204 No Content",
            "Content-Length: 0\r\n"
        );
    }

    /**
     * Status line with an empty body, used for 400, 404 and 405.
     */
    private static void writeSimple(
        OutputStream out,
        String line
    ) throws IOException {

        writeHeaders(
            out,
            line,
            "Content-Length: 0\r\n"
        );
    }

    // Reads one CRLF/LF-terminated line; lines of 2048 bytes or more are rejected
    public static final String readLine(InputStream in) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();

        int c;

        // CR bytes are dropped wherever they appear, not only before LF. End of stream ends the
        // line like LF does, so EOF yields "".
        while (
            output.size()
                < 2_048
                && (
                    c = in.read()
                )
                    >= 0
                && c != '\n'
        ) {

            if (c != '\r') {
                output.write(c);
            }
        }

        // The loop stops once 2048 bytes are buffered, so 2047 bytes pass and 2048 throw even if a
        // newline follows.
        if (output.size() >= 2_048) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        return output.toString(
            "US-ASCII"
        );
    }

    /**
     * Used for rejected connections, where a close failure has no one to report to.
     */
    private static void closeQuietly(Socket socket) {

        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
