/*
 * Connects a WebView page to the device's media store and camera: the page calls request with an
 * id, an action and a JSON payload, and answers built here go back through respond as a JSON
 * message carrying that id, a result and an optional error. queryGallery turns payload filters
 * into a MediaStore selection, applies the filters SQL cannot express to each cursor row, and
 * returns 24 items per page with a thumbnail data URI for each; every URI it returns is recorded
 * in grantedUris. openCamera writes the capture into a cache file exposed through a FileProvider
 * and keeps that file and URI in fields for the camera launcher's callback. Actions starting with
 * "video" go to a lazily created BrilenixVideoEditor, while the rest run on the UI thread or on
 * one background thread, and the closed flag stops new work from being accepted.
 */
package com.brilenix.app;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import androidx.core.content.ContextCompat;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrilenixMediaPicker {
    public final MainActivity activity;
    public WebView webView;
    /**
     * One worker thread, so tasks passed to runOnExecutor run one at a time in the order they were
     * submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * String forms of the item URIs returned by queryGallery; a concurrent key set lets different
     * threads add and read entries without extra locking.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> grantedUris = ConcurrentHashMap.newKeySet();
    /**
     * Kotlin's lazy defaults to synchronized initialization, and request casts its value to
     * BrilenixVideoEditor, so the editor is built on the first "video" action and shared after
     * that.
     */
    public final Lazy editorHolder = LazyKt.lazy(new MediaPickerSupplier(this, 0));
    /**
     * Plain LinkedHashMap keyed by string, so iteration follows insertion order; it is not
     * synchronized.
     */
    public final LinkedHashMap<String, ReadStream> pendingRequests;
    /**
     * openCamera fills cameraFile and cameraUri before it launches the camera, and it clears all
     * three camera fields when anything fails.
     */
    public String cameraRequestId;
    public File cameraFile;
    public Uri cameraUri;
    public final ActivityResultLauncher pickImageLauncher;
    public final ActivityResultLauncher pickVideoLauncher;
    public final ActivityResultLauncher cameraLauncher;
    /**
     * Volatile so that a write from one thread is seen by the JavaScript bridge thread and by the
     * executor, both of which check it before accepting work.
     */
    public volatile boolean closed;
    public Pair pendingLoad;

    public BrilenixMediaPicker(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.pendingRequests = new LinkedHashMap<>();
        // registerForActivityResult has to be called before the activity reaches STARTED, which is
        // why all three launchers are created during construction; each launcher passes a
        // different int (0, 1, 2) to MediaPermissionCallback.
        this.pickImageLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new MediaPermissionCallback(this, 0));
        this.pickVideoLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), new MediaPermissionCallback(this, 1));
        this.cameraLauncher = mainActivity.registerForActivityResult(new ActivityResultContracts.TakePicture(), new MediaPermissionCallback(this, 2));
    }

    /** Adds a "column operator ?" clause when the request has the key; a negative upper bound matches nothing. */
    public static final void addRangeFilter(JSONObject request, ArrayList<String> selection, ArrayList<String> selectionArgs,
            String key, String column, String operator, long divisor) {
        if (request.has(key)) {
            long value = request.optLong(key);
            // Only a negative upper bound empties the result. A negative lower bound falls through
            // and is clamped to 0, so minSize = -5 becomes "_size >= ?" bound to "0".
            if (value < 0L && operator.equals("<=")) {
                selection.add("1 = 0");
                return;
            }
            selection.add(column + " " + operator + " ?");
            // The divisor converts request units to column units, for example "from" = 1000500
            // with divisor 1000 binds "1000". org.json's optLong gives 0 for a value that is not
            // numeric.
            selectionArgs.add(String.valueOf((value >= 0L ? value : 0L) / divisor));
        }
    }

    /**
     * The mask bits override arguments: bit 2 replaces result with JSONObject.NULL and bit 4 drops
     * error. Every caller here passes 2, so the page receives a JSON null result together with the
     * given error.
     */
    public static void sendResult(BrilenixMediaPicker picker, String id, Object result, String error, int mask) {
        if ((mask & 2) != 0) {
            result = JSONObject.NULL;
        }
        if ((mask & 4) != 0) {
            error = null;
        }
        picker.respond(result, id, error);
    }

    /**
     * Below API 33, READ_EXTERNAL_STORAGE alone decides between "full" and "denied". From API 33,
     * "full" needs both the image and the video permission. Holding only one of them, or on API
     * 34+ the user-selected visual grant, gives "limited". For example, images granted and video
     * denied yields "limited".
     */
    public final String getMediaAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return hasPermission("android.permission.READ_EXTERNAL_STORAGE") ? "full" : "denied";
        }
        boolean fullAccess = hasPermission("android.permission.READ_MEDIA_IMAGES") && hasPermission("android.permission.READ_MEDIA_VIDEO");
        return ((fullAccess || hasPermission("android.permission.READ_MEDIA_IMAGES") || hasPermission("android.permission.READ_MEDIA_VIDEO") || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && hasPermission("android.permission.READ_MEDIA_VISUAL_USER_SELECTED"))) ? !fullAccess ? "limited" : "full" : "denied");
    }

    public final boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public final void runOnExecutor(String requestId, Function0 block) {
        // When closed is set, the request is dropped without any answer to the page.
        if (this.closed) {
            return;
        }
        try {
            this.executor.execute(new BackgroundTask(this, requestId, block, 4));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Returns {"access", "items", "hasMore"}. When access is "denied", no query runs and the
     * method returns an empty items array with hasMore false.
     */
    public final JSONObject queryGallery(JSONObject request) {
        try {
            String access = getMediaAccess();
            JSONArray items = new JSONArray();
            boolean hasMore = false;
            if (!access.equals("denied")) {
                // The Files table on the "external" volume holds both image and video rows, so a
                // single query covers both kinds.
                Uri contentUri = MediaStore.Files.getContentUri("external");
                ArrayList<String> projection = CollectionsKt.arrayListOf(new String[]{"_id", "_display_name", "mime_type", "_size", "duration",
                        "media_type", "date_added", "width", "height", "bucket_id", "bucket_display_name"});
                // relative_path is appended last so it becomes column 11. Rows are read by index
                // further down, under the same version check, so the projection order must not
                // change.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    projection.add("relative_path");
                }
                // In the Files table, media_type 1 is an image and 3 is a video; this clause is
                // always present, and the mediaType clauses below only narrow it further.
                ArrayList<String> selection = CollectionsKt.arrayListOf(new String[]{"media_type IN (?, ?)"});
                ArrayList<String> selectionArgs = CollectionsKt.arrayListOf(new String[]{"1", "3"});
                String mediaType = request.optString("mediaType");
                if ("photo".equals(mediaType)) {
                    selection.add("media_type = 1");
                } else if ("video".equals(mediaType)) {
                    selection.add("media_type = 3");
                }

                String search = StringsKt.trim(request.optString("search")).toString();
                List<String> terms = new ArrayList<>();
                // A limit of -1 keeps trailing empty pieces, and the length check drops them. "
                // Cat  DOG" trims and splits to ["cat", "dog"], while an empty search gives [""]
                // and therefore no terms.
                for (String part : Pattern.compile("\\s+").split(search, -1)) {
                    if (part.length() > 0) {
                        terms.add(part.toLowerCase(Locale.ROOT));
                    }
                }
                // SQLite's lower() only folds ASCII, so non-ASCII terms are matched on the cursor rows instead.
                boolean hasNonAsciiTerm = false;
                findNonAscii:
                for (String term : terms) {
                    for (int i = 0; i < term.length(); i++) {
                        if (term.charAt(i) > '\u007f') {
                            hasNonAsciiTerm = true;
                            break findNonAscii;
                        }
                    }
                }
                // Each term adds its own AND clause, so a name must contain every term, e.g. "cat
                // dog" matches "dog_and_cat.jpg".
                if (!hasNonAsciiTerm) {
                    for (String term : terms) {
                        selection.add("instr(lower(_display_name), lower(?)) > 0");
                        selectionArgs.add(term);
                    }
                }

                String format = request.optString("format").toLowerCase(Locale.ROOT);
                if (!StringsKt.isBlank(format)) {
                    // "jpg" and "jpeg" both expand to the two extensions, so either spelling finds
                    // files with either suffix.
                    List extensions = !format.equals("jpg") && !format.equals("jpeg") ? CollectionsKt.listOf(format)
                            : CollectionsKt.listOf(new String[]{"jpg", "jpeg"});
                    String formatMime;
                    switch (format) {
                        case "avi":
                            formatMime = "video/x-msvideo";
                            break;
                        case "jpg":
                            formatMime = "image/jpeg";
                            break;
                        case "m4v":
                            formatMime = "video/mp4";
                            break;
                        case "mkv":
                            formatMime = "video/x-matroska";
                            break;
                        case "mp4":
                            formatMime = "video/mp4";
                            break;
                        case "mov":
                            formatMime = "video/quicktime";
                            break;
                        case "jpeg":
                            formatMime = "image/jpeg";
                            break;
                        case "webm":
                            formatMime = "video/webm";
                            break;
                        default:
                            // Formats not listed are mapped to an image MIME type, e.g. "gif"
                            // gives "image/gif"; the extension pattern still matches whatever the
                            // MIME type is.
                            formatMime = "image/".concat(format);
                            break;
                    }
                    // The MIME argument is bound first, then one "%.ext" pattern per extension in
                    // list order, matching the order of the placeholders. For "png" the arguments
                    // are "image/png" and "%.png".
                    selection.add("(lower(mime_type) = ? OR " + CollectionsKt.joinToString(extensions, " OR ", "", "", -1, "...", new ValueMapper(0)) + ")");
                    selectionArgs.add(formatMime);
                    for (Object extension : extensions) {
                        selectionArgs.add("%." + (String) extension);
                    }
                }
                addRangeFilter(request, selection, selectionArgs, "from", "date_added", ">=", 1000L);
                addRangeFilter(request, selection, selectionArgs, "to", "date_added", "<=", 1000L);
                addRangeFilter(request, selection, selectionArgs, "minSize", "_size", ">=", 1L);
                addRangeFilter(request, selection, selectionArgs, "maxSize", "_size", "<=", 1L);
                // Any duration bound limits the results to video rows, even when mediaType asked
                // for photos.
                if (request.has("minDuration") || request.has("maxDuration")) {
                    selection.add("media_type = 3");
                }
                addRangeFilter(request, selection, selectionArgs, "minDuration", "duration", ">=", 1L);
                addRangeFilter(request, selection, selectionArgs, "maxDuration", "duration", "<=", 1L);
                if (request.optBoolean("fourK")) {
                    // Accepts 4K in either orientation: 3840×2160 landscape or 2160×3840 portrait.
                    selection.add("((width >= 3840 AND height >= 2160) OR (height >= 3840 AND width >= 2160))");
                }
                String folderId = request.optString("folderId");
                if (folderId.length() > 0) {
                    selection.add("bucket_id = ?");
                    selectionArgs.add(folderId);
                }

                // Folder kinds are matched by keywords in the bucket name and relative path.
                String folderKind = request.optString("folderKind");
                List folderKeywords;
                // The keywords are compared with the lower-cased "bucket/relative_path" string of
                // each row, and any single hit is enough. The lists include non-ASCII keywords,
                // which is why this match runs on rows and not in SQL.
                if ("downloads".equals(folderKind)) {
                    folderKeywords = CollectionsKt.listOf(new String[]{"download", "\u0437\u0430\u0433\u0440\u0443\u0437\u043a"});
                } else if ("screenshots".equals(folderKind)) {
                    folderKeywords = CollectionsKt.listOf(new String[]{"screenshot", "screen capture", "screen_capture",
                            "screen-capture", "screencapture", "\u0441\u043a\u0440\u0438\u043d\u0448\u043e\u0442"});
                } else if ("camera".equals(folderKind)) {
                    folderKeywords = CollectionsKt.listOf(new String[]{"camera", "dcim", "\u043a\u0430\u043c\u0435\u0440\u0430"});
                } else {
                    folderKeywords = CollectionsKt.emptyList();
                }

                // Ties on date_added are broken by _id, so the row order stays the same between
                // calls and offset paging neither repeats nor skips rows.
                Cursor cursor = activity.getContentResolver().query(contentUri, projection.toArray(new String[0]),
                        CollectionsKt.joinToString(selection, " AND ", "", "", -1, "...", null), selectionArgs.toArray(new String[0]), "date_added DESC, _id DESC");
                if (cursor != null) {
                    try {
                        // offset counts only rows that pass the row-side filters, so it cannot be
                        // pushed into SQL as LIMIT/OFFSET. With offset 24, the first 24 matching
                        // rows are skipped and the next 24 are collected.
                        int offset = request.optInt("offset", 0);
                        if (offset < 0) {
                            offset = 0;
                        }
                        int index = 0;
                        while (cursor.moveToNext()) {
                            String name = cursor.getString(1);
                            if (name == null) {
                                name = "media";
                            }
                            // This runs only when SQL skipped the term clauses; the lower-cased
                            // name must contain every term.
                            if (hasNonAsciiTerm && !terms.isEmpty()) {
                                boolean nameMatches = true;
                                for (String term : terms) {
                                    if (!StringsKt.contains(name.toLowerCase(Locale.ROOT), term, false)) {
                                        nameMatches = false;
                                        break;
                                    }
                                }
                                if (!nameMatches) {
                                    continue;
                                }
                            }
                            String relativePath;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                relativePath = cursor.getString(11);
                                if (relativePath == null) {
                                    relativePath = "";
                                }
                            } else {
                                relativePath = "";
                            }
                            String bucketName = cursor.getString(10);
                            if (bucketName == null) {
                                bucketName = "";
                            }
                            // For example, bucket "Camera" with path "DCIM/Camera/" gives
                            // "camera/dcim/camera/", which matches the "camera" keyword.
                            String folderPath = (bucketName + '/' + relativePath).toLowerCase(Locale.ROOT);
                            if (!folderKeywords.isEmpty()) {
                                boolean folderMatches = false;
                                for (Object keyword : folderKeywords) {
                                    if (StringsKt.contains(folderPath, (String) keyword, false)) {
                                        folderMatches = true;
                                        break;
                                    }
                                }
                                if (!folderMatches) {
                                    continue;
                                }
                            }
                            // index advances only for rows that passed every row-side filter, so
                            // position is the row's place in the filtered list.
                            int position = index;
                            index++;
                            if (position >= offset) {
                                // One page holds at most 24 items.
                                if (items.length() >= 24) {
                                    // hasMore is set only when a 25th matching row past the offset
                                    // exists, and reading stops there.
                                    hasMore = true;
                                    break;
                                }
                                boolean isVideo = cursor.getInt(5) == 3;
                                // The item URI is built on the Images or Videos collection
                                // according to media_type, not on the Files URI used for the
                                // query.
                                Uri baseUri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                Uri itemUri = ContentUris.withAppendedId(baseUri, cursor.getLong(0));
                                grantedUris.add(itemUri.toString());
                                String mime = cursor.getString(2);
                                if (mime == null) {
                                    // Rows without a MIME type fall back to a default that matches
                                    // their media type.
                                    mime = isVideo ? "video/mp4" : "image/jpeg";
                                }
                                long size = cursor.getLong(3);
                                long duration = cursor.getLong(4);
                                long addedAt = cursor.getLong(6) * 1000;
                                int width = cursor.getInt(7);
                                int height = cursor.getInt(8);
                                String bucketId = cursor.getString(9);
                                if (bucketId == null) {
                                    bucketId = "";
                                }
                                String folderName = cursor.getString(10);
                                if (folderName == null) {
                                    folderName = "";
                                }
                                items.put(buildItemJson(itemUri, name, mime, size, duration, addedAt, width, height, bucketId,
                                        folderName, relativePath));
                            }
                        }
                    } catch (Throwable thrown) {
                        CloseableKt.closeFinally(cursor, thrown);
                        throw thrown;
                    }
                    cursor.close();
                }
            }
            return new JSONObject().put("access", access).put("items", items).put("hasMore", hasMore);
        } catch (JSONException e) {
            // sneakyThrow rethrows the JSONException from put without wrapping it.
            throw sneakyThrow(e);
        }
    }

    public final void openCamera(String requestId) {
        Context context = this.activity;
        try {
            // Before each capture, files in the capture cache older than 86400000 ms (24 hours)
            // are deleted, so abandoned photos do not pile up.
            File directory = new File(context.getCacheDir(), "composer-camera");
            directory.mkdirs();
            File[] files = directory.listFiles();
            if (files != null) {
                // Remove captures older than one day.
                ArrayList<File> staleFiles = new ArrayList<>();
                for (File file : files) {
                    if (System.currentTimeMillis() - file.lastModified() > 86400000L) {
                        staleFiles.add(file);
                    }
                }
                for (File file : staleFiles) {
                    file.delete();
                }
            }
            File photoFile = File.createTempFile("photo-", ".jpg", directory);
            // The authority must equal the one declared for the app's FileProvider, or
            // getUriForFile throws and the catch below answers with an error.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
            // The fields are set before launch because the TakePicture result only says whether
            // the capture succeeded, not which file it wrote.
            this.cameraFile = photoFile;
            this.cameraUri = uri;
            this.cameraLauncher.launch(uri);
        } catch (Exception e) {
            // Any failure deletes the file held in cameraFile, resets the camera fields, and
            // answers with a null result and "Could not open camera".
            File file = this.cameraFile;
            if (file != null) {
                file.delete();
            }
            this.cameraFile = null;
            this.cameraUri = null;
            this.cameraRequestId = null;
            sendResult(this, requestId, null, "Could not open camera", 2);
        }
    }

    /**
     * org.json's put with a null value removes the key, so callers pass JSONObject.NULL to keep
     * "result" present as a JSON null. "error" is added only when non-null.
     */
    public final void respond(Object result, String id, String error) {
        try {
            JSONObject message = new JSONObject().put("id", id).put("result", result);
            if (error != null) {
                message.put("error", error);
            }
            // Delivery is posted to the UI thread through WebBridgeTask with code 3, so respond
            // can be called from the bridge thread or the executor.
            activity.runOnUiThread(new WebBridgeTask(3, this, message));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The JSON fields are filled first. A thumbnail failure of any kind is swallowed and leaves
     * thumbnail as "", so one unreadable file never drops the item.
     */
    public final JSONObject buildItemJson(Uri uri, String name, String mime, long size, long durationMs, long addedAt, int width, int height, String folderId, String folderName, String folderPath) {
        try {
            JSONObject item = new JSONObject().put("uri", uri.toString()).put("name", name).put("mime", mime).put("size", size).put("duration", durationMs);
            String thumbnail = "";
            try {
                Context context = this.activity;
                Bitmap bitmap;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From API 29, the content resolver builds thumbnails for both images and
                    // videos within a 192×192 bound.
                    bitmap = context.getContentResolver().loadThumbnail(uri, new Size(192, 192), null);
                } else if (StringsKt.startsWith(mime, "image/", false)) {
                    // Before API 29, only images get a thumbnail, in two passes: the first reads
                    // only the bounds, the second decodes with a sample size.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream boundsStream = context.getContentResolver().openInputStream(uri);
                    if (boundsStream != null) {
                        try {
                            BitmapFactory.decodeStream(boundsStream, null, options);
                        } catch (Throwable thrown) {
                            CloseableKt.closeFinally(boundsStream, thrown);
                            throw thrown;
                        }
                        boundsStream.close();
                    }
                    // Example: 4000×3000 gives 4000/192 = 20, used as inSampleSize. An image no
                    // larger than 191 pixels on each side gives 0, which is clamped to 1.
                    int sampleSize = Math.max(options.outWidth, options.outHeight) / 192;
                    options.inSampleSize = sampleSize >= 1 ? sampleSize : 1;
                    options.inJustDecodeBounds = false;
                    InputStream stream = context.getContentResolver().openInputStream(uri);
                    if (stream != null) {
                        try {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        } catch (Throwable thrown) {
                            CloseableKt.closeFinally(stream, thrown);
                            throw thrown;
                        }
                        stream.close();
                    } else {
                        bitmap = null;
                    }
                } else {
                    bitmap = null;
                }
                if (bitmap != null) {
                    try {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // JPEG quality 72 keeps the base64 string small enough to travel inside
                        // the JSON item.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 72, output);
                        // NO_WRAP keeps line breaks out of the data URI.
                        thumbnail = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    } finally {
                        // recycle runs in finally, so the bitmap's pixel memory is released even
                        // when compress or encoding throws.
                        bitmap.recycle();
                    }
                }
            } catch (Exception ignored) {
            }
            return item.put("thumbnail", thumbnail).put("addedAt", addedAt).put("width", width).put("height", height).put("folderId", folderId).put("folderName", folderName).put("folderPath", folderPath);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns {"videoEditing":3} as a string for the page to read synchronously.
     */
    @android.webkit.JavascriptInterface
    public final String capabilities() throws org.json.JSONException {
        return new JSONObject().put("videoEditing", 3).toString();
    }

    /**
     * JavascriptInterface methods are called on the WebView's bridge thread, not the UI thread.
     * Requests arriving after close, with an id longer than 100 characters, or with a payload over
     * 16384 characters (100000 for "videoImportChunk") are dropped with no answer.
     */
    @android.webkit.JavascriptInterface
    public final void request(String requestId, String action, String payload) throws org.json.JSONException {
        JSONObject json;
        if (!this.closed && requestId.length() <= 100 && payload.length() <= (action.equals("videoImportChunk") ? 100000 : 16384)) {
            try {
                json = new JSONObject(payload);
            } catch (Exception ignored) {
                json = null;
            }
            // A payload that is not a JSON object gets an "Invalid media request" error under the
            // same id.
            if (json == null) {
                sendResult(this, requestId, null, "Invalid media request", 2);
                return;
            }
            // Non-video actions: "camera" and "gallery" are posted to the UI thread, and every
            // other known action goes through runOnExecutor, which honours the closed flag and
            // runs tasks in order.
            if (!StringsKt.startsWith(action, "video", false)) {
                switch (action) {
                    case "camera":
                        activity.runOnUiThread(new WebBridgeTask(4, this, requestId));
                        return;
                    case "gallery":
                        activity.runOnUiThread(new BackgroundTask(json, this, requestId, 3));
                        return;
                    case "galleryFolders":
                        runOnExecutor(requestId, new MediaPickerSupplier(this, 1));
                        return;
                    case "sharedItems":
                        runOnExecutor(requestId, new MediaPickerSupplier(this, 2));
                        return;
                    case "readStart":
                        runOnExecutor(requestId, new MediaPickerTask(this, json, 0));
                        return;
                    case "readNext":
                        runOnExecutor(requestId, new MediaPickerTask(this, json, 1));
                        return;
                    case "readClose":
                        runOnExecutor(requestId, new MediaPickerTask(this, json, 2));
                        return;
                    default:
                        sendResult(this, requestId, null, "Unknown media action", 2);
                        return;
                }
            }
            // The first video action creates the editor here. Once the editor is cancelled, every
            // video request is dropped with no answer.
            BrilenixVideoEditor editor = (BrilenixVideoEditor) editorHolder.getValue();
            if (editor.cancelled) {
                return;
            }
            switch (action) {
                case "videoCapabilities":
                    JSONObject item = new JSONObject().put("editing", true);
                    BrilenixVideoEditor.sendResult(editor, requestId, item, null, 4);
                    return;
                case "videoEditStart":
                    editor.executor.execute(new VideoEditTask(json, editor, requestId));
                    return;
                case "videoEditProgress":
                    editor.activity.runOnUiThread(new VideoEditTask(editor, json, requestId));
                    return;
                case "videoEditDispose":
                    // The token is recorded in activeTokens before the UI-thread task and the
                    // executor task are queued.
                    editor.activeTokens.add(json.optString("token"));
                    editor.activity.runOnUiThread(new WebBridgeTask(0, editor, json));
                    editor.runOnExecutor(requestId, new VideoEditorRequest(editor, json, 4));
                    return;
                case "videoImportStart":
                    editor.runOnExecutor(requestId, new VideoEditorRequest(editor, json, 1));
                    return;
                case "videoImportChunk":
                    editor.runOnExecutor(requestId, new VideoEditorRequest(editor, json, 2));
                    return;
                case "videoImportFinish":
                    editor.runOnExecutor(requestId, new VideoEditorRequest(editor, json, 3));
                    return;
                case "videoPreviewOpen":
                    editor.runOnExecutor(requestId, new VideoEditorRequest(json, editor));
                    return;
                case "videoPreviewClose":
                    editor.runOnExecutor(requestId, new VideoEditorRequest(editor, json, 5));
                    return;
                default:
                    BrilenixVideoEditor.sendResult(editor, requestId, null, "Unknown video action", 2);
                    return;
            }
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the checked exception passes without a declaration; the
        // RuntimeException return type lets callers write "throw sneakyThrow(e)" so the compiler
        // sees the branch end.
        throw (T) thrown;
    }

    /**
     * Holds an open input stream with its count of bytes read and the time of the last read, all
     * of which the owner updates.
     */
    public static final class ReadStream {
        public final InputStream input;
        public long bytes;
        public long lastRead;

        /**
         * The counters start at zero bytes, with lastRead set to the construction time.
         */
        public ReadStream(InputStream stream) {
            long jCurrentTimeMillis = System.currentTimeMillis();
            this.input = stream;
            this.bytes = 0L;
            this.lastRead = jCurrentTimeMillis;
        }

        @Override
        public final boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ReadStream)) {
                return false;
            }
            ReadStream readStream = (ReadStream) other;
            return java.util.Objects.equals(this.input, readStream.input) && this.bytes == readStream.bytes && this.lastRead == readStream.lastRead;
        }

        @Override
        public final int hashCode() {
            // Combines the three fields with multiplier 31. input.hashCode is called directly, so
            // input must be non-null here even though equals tolerates null.
            return Long.hashCode(this.lastRead) + ((Long.hashCode(this.bytes) + (this.input.hashCode() * 31)) * 31);
        }

        @Override
        public final String toString() {
            // Prints the stream and both counters, for logging.
            return "ReadStream(input=" + this.input + ", bytes=" + this.bytes + ", lastRead=" + this.lastRead + ")";
        }
    }
}
