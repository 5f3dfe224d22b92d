/*
 * Only skip() and available() use the remaining count; both read methods go straight to the
 * source, so reading never lowers it. Example: with remaining 10, skip(4) returns 4 and leaves 6,
 * skip(20) then returns 6, and later skips reach the source. available() adds remaining to the
 * source's figure and returns 0 when the sum exceeds the int range.
 */
package com.brilenix.app;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a stream whose leading bytes count as already skipped: skip() uses up
 * that count first, at most Integer.MAX_VALUE per call, before skipping the source.
 */
final class SkippedPrefixInputStream extends InputStream {
    public long remaining;
    public final InputStream source;

    public SkippedPrefixInputStream(long count, InputStream inputStream) {
        source = inputStream;
        remaining = count;
    }

    @Override
    public int available() throws IOException {
        long total = remaining + source.available();
        if (total > Integer.MAX_VALUE) {
            return 0;
        }
        return (int) total;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long pending = remaining;
        if (pending == 0) {
            return source.skip(n);
        }
        // Example: with remaining 3000000000, skip(Long.MAX_VALUE) returns 2147483647 and leaves
        // 852516353.
        long skipped = Math.min(pending, Math.min(n, Integer.MAX_VALUE));
        long before = remaining;
        remaining = before - skipped;
        return skipped;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return source.read(b, off, len);
    }
}
