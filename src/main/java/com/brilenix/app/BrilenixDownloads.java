package com.brilenix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Files the page saves: each download writes to a MediaStore Downloads row (API 29+) or to a file
 * in the public Downloads folder, chunk by chunk, under a token.
 */
public final class BrilenixDownloads {
    public final Context context;
    public final Map<String, Target> targets = new ConcurrentHashMap<>();
    public final AtomicInteger tokenCounter = new AtomicInteger();
    /** Finished downloads by location, oldest first; the bridge keeps the 32 newest. */
    public final LinkedHashMap<String, Uri> finishedFiles = new LinkedHashMap<>();

    public BrilenixDownloads(MainActivity activity) {
        this.context = activity.getApplicationContext();
    }

    /** One download being written. */
    public static final class Target {
        public final OutputStream output;
        public final Uri uri;
        public final String location;
        public final String fileName;

        public Target(OutputStream output, Uri uri, String location, String fileName) {
            this.output = output;
            this.uri = uri;
            this.location = location;
            this.fileName = fileName;
        }
    }

    /** A pending row in MediaStore's Downloads collection; finishing publishes it. */
    public final Target openMediaStoreTarget(String name, String mime) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null || mime.trim().isEmpty() ? "application/octet-stream" : mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IOException("MediaStore refused the download");
        OutputStream output = context.getContentResolver().openOutputStream(uri);
        if (output == null) {
            context.getContentResolver().delete(uri, null, null);
            throw new IOException("MediaStore gave no output stream");
        }
        return new Target(output, uri, uri.toString(), name);
    }

    /** A plain file in the public Downloads folder, offered to viewers through the FileProvider. */
    public final Target openFileTarget(String name) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("No Downloads folder");
        File file = new File(dir, name);
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + extension);
        }
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        return new Target(new FileOutputStream(file), uri, file.getAbsolutePath(), file.getName());
    }

    /** Closes and removes a download that did not finish; its token is then unknown. */
    public final void abort(String token) {
        Target target = targets.remove(token);
        if (target == null) {
            return;
        }
        try {
            target.output.close();
        } catch (IOException ignored) {
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && target.uri != null) {
                context.getContentResolver().delete(target.uri, null, null);
            } else {
                new File(target.location).delete();
            }
        } catch (Exception ignored) {
        }
    }

    /** Tells the user the file is saved; tapping the notification opens it. */
    public final void onDownloadFinished(String name, String location, Uri uri) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationChannels.createDownloadsChannel();
            NotificationChannels.describeDownloadsChannel(channel);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "brilenix_downloads")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(name)
                .setContentText("Файл сохранён")
                .setAutoCancel(true);
        if (uri != null) {
            String type = context.getContentResolver().getType(uri);
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, type == null ? "application/octet-stream" : type)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            builder.setContentIntent(PendingIntent.getActivity(context, location.hashCode(), view,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            manager.notify(location.hashCode(), builder.build());
        } catch (SecurityException ignored) {
            // Without the notification permission the file is saved all the same.
        }
    }
}
