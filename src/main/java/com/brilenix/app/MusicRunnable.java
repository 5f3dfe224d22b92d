/*
 * Runs one of two background jobs for the music component, then posts the result back through the
 * component's handler. The two constructors differ only in argument order, and that order sets the
 * mode. Mode 0 decodes a Base64 image, often a data URL, into a downscaled bitmap. Mode 1 builds
 * the list of activities.
 */
package com.brilenix.app;

import kotlin.text.StringsKt;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicRunnable implements Runnable {
    public final int mode;
    public final BrilenixMusic music;
    public final String data;
    
    public MusicRunnable(String data, BrilenixMusic music) {
        this.mode = 0;
        this.data = data;
        this.music = music;
    }

    public MusicRunnable(BrilenixMusic music, String data) {
        this.mode = 1;
        this.music = music;
        this.data = data;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
                case 0:

                    Bitmap bitmap = null;
                    try {
                    
                        // Text after the first comma is decoded, which strips a data URL header.
                        // Input without a comma is decoded whole.
                        byte[] byteArray = Base64.decode(StringsKt.substringAfter(data, ',', data), 0);
                        BitmapFactory.Options options = new BitmapFactory.Options();

                        // The first pass reads only the image dimensions, without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);

                        BitmapFactory.Options sampledOptions = new BitmapFactory.Options();
                        int sampleSize = 1;

                        // Halve until the longer side fits into 512 px
                        for (int largestSide = Math.max(options.outWidth, options.outHeight) / 1; largestSide > 512; largestSide /= 2) {
                            sampleSize *= 2;
                        }
                        sampledOptions.inSampleSize = sampleSize;
                        bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, sampledOptions);

                    } catch (Exception exception) {
                    }

                    music.handler.post(new BackgroundTask(music, data, bitmap, 6));

                    return;

                default:

                    JSONObject activityList;
                    try {
                        activityList = this.music.buildActivityList();
                    } catch (Exception error) {
                        activityList = new JSONObject().put("permissionGranted", false).put("activities", new JSONArray());
                    }


                    music.handler.post(new BackgroundTask(music, data, activityList, 5));

                    return;

            } 
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows a checked exception without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
