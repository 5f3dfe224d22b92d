/*
 * Content provider that tests register under the MediaStore authority in place of the device's
 * media store. Inserted and updated rows live in a static URI-to-values map, and each row's bytes
 * live in a temp file named after the row's id, which openFile opens and delete removes. Gallery
 * items added with addMedia go into an in-memory SQLite files table that query serves for paths
 * under /external/file, and into the map as well. Creating the provider clears the map and
 * replaces the database, so each test that sets the provider up starts from empty state.
 */
package com.brilenix.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's MediaStore for tests: rows with their values, each backed by a file. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Kept in insertion order; static so that tests read what the provider stored.
     */
    static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Ids for inserted rows start at 1000 and keep counting, because onCreate does not reset them.
     */
    private static long nextId = 1000;
    /** The gallery: MediaStore's files table with the columns the picker reads. */
    static SQLiteDatabase files;

    @Override
    public boolean onCreate() {
        rows.clear();
        if (files != null) {
            files.close();
        }
        // create(null) opens a fresh in-memory database each time the provider is created.
        files = SQLiteDatabase.create(null);
        files.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER,"
                + " duration INTEGER, media_type INTEGER, date_added INTEGER, width INTEGER, height INTEGER,"
                + " bucket_id TEXT, bucket_display_name TEXT, relative_path TEXT)");
        return true;
    }

    /** Adds a photo (media type 1) or video (3) to the gallery, with its bytes. */
    static long addMedia(String name, int mediaType, long size, long durationMs, long dateAddedSeconds, int width, int height,
            String bucket, String relativePath) throws IOException {
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        // Any media type other than 3 is stored as a JPEG photo.
        values.put("mime_type", mediaType == 3 ? "video/mp4" : "image/jpeg");
        values.put("_size", size);
        values.put("duration", durationMs);
        values.put("media_type", mediaType);
        values.put("date_added", dateAddedSeconds);
        values.put("width", width);
        values.put("height", height);
        // The bucket id is the hash of the bucket name, so items in the same bucket share an id.
        values.put("bucket_id", String.valueOf(bucket.hashCode()));
        values.put("bucket_display_name", bucket);
        values.put("relative_path", relativePath);
        long id = files.insert("files", null, values);
        // Videos go under the video collection and everything else under images, with the SQLite
        // row id appended.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/" + (mediaType == 3 ? "video" : "images") + "/media"), id);
        // Writes size zero bytes, so the file's length matches the stored _size.
        java.nio.file.Files.write(file(uri).toPath(), new byte[(int) size]);
        rows.put(uri, values);
        return id;
    }

    static File file(Uri uri) {
        return new File(System.getProperty("java.io.tmpdir"), "fake-media-" + ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, nextId++);
        rows.put(uri, new ContentValues(values));
        // Deletes any leftover file for this id, so a new row's data starts empty.
        file(uri).delete();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        // Merges the new values into the stored row, for example setting IS_PENDING to 0 when a
        // download finishes.
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Removes the file in every case, but reports 1 only when a row existed.
        file(uri).delete();
        return rows.remove(uri) == null ? 0 : 1;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = rows.get(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unknown rows fail as a missing file, so a removed or never-inserted URI cannot be
        // opened.
        if (!rows.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Creates the file if needed, so a row can be opened for reading before anything is
            // written.
            file(uri).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPath().startsWith("/external/file")) {
            return files.query("files", projection, selection, args, null, null, sort);
        }
        return new MatrixCursor(projection == null ? new String[0] : projection);
    }
}
