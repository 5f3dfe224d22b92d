/*
 * Builds logging tags under a fixed "Tauri" prefix.
 */
package com.brilenix.app;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {

        // "Tauri", or "Tauri/" followed by the segments joined with '/'
        public static String makeTag(String... segments) {
            String result;

            if (segments.length == 0) {
                result = "Tauri";
            } else {
                // For example, ("net", "ws") yields "Tauri/net/ws". With no segments, the tag is
                // just "Tauri".
                result = "Tauri/" + TextUtils.join("/", segments);
            }
            return result;
        }

    }
}
