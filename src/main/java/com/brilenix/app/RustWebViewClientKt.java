/*
 * Holds one shared regex for byte-range values such as bytes=0-499 or bytes=100-.
 */
package com.brilenix.app;

import kotlin.text.Regex;

public final class RustWebViewClientKt {
    public static final Regex byteRangePattern = new Regex("bytes=\\d+-\\d*");
}
