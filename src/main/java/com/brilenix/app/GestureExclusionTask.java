/*
 * Turns a JSON array of rectangles, given in page units, into system gesture exclusion rects on a
 * WebView, so edge swipes over those areas reach the page. Each coordinate is scaled by the view
 * width over scale, clamped to the view, and dropped when the result is empty. Any parse error
 * clears the exclusions instead of leaving old ones in place.
 */
package com.brilenix.app;

import kotlin.ranges.RangesKt;

import android.graphics.Rect;
import android.webkit.WebView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scales up to eight rectangles from a JSON array by the WebView width ratio and sets them as
 * system gesture exclusion rects.
 */
public final class GestureExclusionTask implements Runnable {
    public final String json;
    public final WebView webView;
    public final double scale;

    public GestureExclusionTask(String json, WebView webView, double scale) {
        this.json = json;
        this.webView = webView;
        this.scale = scale;
    }

    @Override
    public void run() {
        String json = this.json;
        WebView webView = this.webView;
        double scale = this.scale;
        try {
            JSONArray array = new JSONArray(json);
            // Example: a view 1080 pixels wide with scale 360 gives a ratio of 3, so a left of 10
            // becomes 30 pixels.
            double ratio = webView.getWidth() / scale;
            ArrayList<Rect> rects = new ArrayList<>();
            // Only the first eight entries are used; any further ones are ignored.
            int count = Math.min(array.length(), 8);
            for (int i = 0; i < count; i++) {
                JSONObject item = array.getJSONObject(i);
                int left = RangesKt.coerceIn((int) (item.getDouble("left") * ratio), 0, webView.getWidth());
                int top = RangesKt.coerceIn((int) (item.getDouble("top") * ratio), 0, webView.getHeight());
                // Right and bottom are clamped from the already clamped left and top, so the lower
                // bound never exceeds the upper one. A reversed rectangle therefore collapses to
                // zero size and is skipped by the check below.
                int right = RangesKt.coerceIn((int) (item.getDouble("right") * ratio), left, webView.getWidth());
                int bottom = RangesKt.coerceIn((int) (item.getDouble("bottom") * ratio), top, webView.getHeight());
                if (right > left && bottom > top) {
                    rects.add(new Rect(left, top, right, bottom));
                }
            }
            webView.setSystemGestureExclusionRects(rects);
        } catch (Exception e) {
            webView.setSystemGestureExclusionRects(java.util.Collections.emptyList());
        }
    }
}
