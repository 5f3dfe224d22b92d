package com.brilenix.app;

public final class RustWebViewClientKt {
    /**
     * Matches one HTTP Range value with an optional end, e.g. "bytes=100-" or "bytes=0-499".
     */
    public static final D1.g_2 byteRangePattern = new D1.g_2("bytes=\\d+-\\d*");
}
