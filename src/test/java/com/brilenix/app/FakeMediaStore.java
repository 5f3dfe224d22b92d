package com.brilenix.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's MediaStore for tests: rows with their values, each backed by a file. */
public class FakeMediaStore extends ContentProvider {
    static final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private static long nextId = 1;

    @Override
    public boolean onCreate() {
        rows.clear();
        return true;
    }

    static File file(Uri uri) {
        return new File(System.getProperty("java.io.tmpdir"), "fake-media-" + ContentUris.parseId(uri));
    }

    @Override
    public Uri insert(Uri collection, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(collection, nextId++);
        rows.put(uri, new ContentValues(values));
        file(uri).delete();
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        ContentValues row = rows.get(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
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
        if (!rows.containsKey(uri)) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            file(uri).createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return new MatrixCursor(projection == null ? new String[0] : projection);
    }
}
