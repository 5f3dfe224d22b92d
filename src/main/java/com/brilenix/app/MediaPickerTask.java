/*
 * Performs one media-picker operation, chosen by an integer mode. Mode 0 opens a granted URI as a
 * stream. Mode 1 reads the next chunk of an open stream. Mode 2 closes a stream. Any other mode
 * queries the gallery. Streams live in the picker's shared map under random UUID keys. A caller
 * opens a stream, reads until `done` is true, then closes it. Failures are rethrown unchanged,
 * checked exceptions included.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public final class MediaPickerTask implements Function0 {
    public final int mode;
    public final BrilenixMediaPicker picker;
    public final JSONObject args;

    public MediaPickerTask(BrilenixMediaPicker picker, JSONObject args, int mode) {
        this.mode = mode;
        this.picker = picker;
        this.args = args;
    }
    
    @Override
    public final Object invoke() {
        try {
            switch (this.mode) {
                case 0:
                    LinkedHashMap openStreams = picker.pendingRequests;

                    // Expired entries are first collected into a separate map and only then
                    // removed. Removing them during the loop over the live map would break that
                    // iteration.
                    LinkedHashMap expiredStreams = new LinkedHashMap();
                    for (Map.Entry entry : (Set<Map.Entry>) openStreams.entrySet()) {
                        BrilenixMediaPicker.ReadStream entryStream = (BrilenixMediaPicker.ReadStream) entry.getValue();
                        long idleTime = System.currentTimeMillis() - entryStream.lastRead;
                        // A stream unused for more than 120 000 ms (2 minutes) counts as
                        // abandoned.
                        boolean expired = 120000 < idleTime;

                        if (expired) {
                            expiredStreams.put(entry.getKey(), entry.getValue());
                        }
                    }
                    for (String key : (List<String>) CollectionsKt.toList(expiredStreams.keySet())) {
                        BrilenixMediaPicker.ReadStream expiredStream = (BrilenixMediaPicker.ReadStream) openStreams.remove(key);

                        if (expiredStream != null) {
                            if (expiredStream.input != null) {
                                // Pruning closes each abandoned stream, so its file handle is not
                                // leaked.
                                expiredStream.input.close();
                            }
                        }
                    }
                    String uriStr = this.args.getString("uri");

                    // Only URIs the picker has recorded as granted can be opened. Anything else is
                    // rejected before touching the content resolver.
                    if (!picker.grantedUris.contains(uriStr)) {
                        throw new IllegalArgumentException("Media is not in the selected gallery");
                    }
                    // The cap is checked after pruning, so idle streams free their slots first. At
                    // most 10 streams can be open at once.
                    if (openStreams.size() >= 10) {
                        throw new IllegalArgumentException("Too many open files");
                    }

                    ContentResolver contentResolver = picker.activity.getContentResolver();

                    // Открываем контент по уникального uri
                    Uri url = Uri.parse(uriStr);
                    InputStream inputStream = contentResolver.openInputStream(url);

                    if (inputStream == null) {
                        throw new IllegalStateException("File unavailable");
                    }
                    // A random id is returned to the caller. Later reads and the close name the
                    // stream by this id.
                    String uuid = UUID.randomUUID().toString();

                    BrilenixMediaPicker.ReadStream readStream = new BrilenixMediaPicker.ReadStream(inputStream);
                    openStreams.put(uuid, readStream);

                    JSONObject result = new JSONObject();
                    JSONObject streamResult = result.put("stream", uuid);

                    return streamResult;

                case 1:
                    BrilenixMediaPicker streamPicker = this.picker;
                    String streamId = this.args.getString("stream");

                    LinkedHashMap streams = streamPicker.pendingRequests;
                    BrilenixMediaPicker.ReadStream reader = (BrilenixMediaPicker.ReadStream) streams.get(streamId);

                    if (reader == null) {
                        throw new IllegalStateException("File is closed");
                    }

                    // Every read refreshes the idle timer that open-time pruning checks.
                    reader.lastRead = System.currentTimeMillis();
                    // Each call reads at most 256 KiB.
                    byte[] buffer = new byte[262144];

                    // читаем следующий блок файла
                    int countStream = reader.input.read(buffer);

                    // End of stream (-1) and empty reads add nothing to the running byte total.
                    if (countStream > 0) {
                        reader.bytes += countStream;
                    }

                    // Лимит на размер файла — 500 МБ
                    if (reader.bytes > 524288000L) {
                        throw new IllegalArgumentException("File exceeds 500 MB");
                    }

                    JSONObject chunk = new JSONObject();

                    // done, когда поток исчерпан
                    boolean done = countStream < 0;
                    JSONObject chunkResult = chunk.put("done", done)
                             .put("data", countStream > 0 ? Base64.encodeToString(buffer, 0, countStream, 2) : "");

                    return chunkResult;

                case 2:
                    BrilenixMediaPicker closingPicker = this.picker;

                    // Closing an unknown or already-closed id does nothing and still returns an
                    // empty object.
                    BrilenixMediaPicker.ReadStream closedReader = (BrilenixMediaPicker.ReadStream) closingPicker.pendingRequests.remove(this.args.getString("stream"));
                    if (closedReader != null) {
                        if (closedReader.input != null) {
                            closedReader.input.close();
                        }
                    }
                    return new JSONObject();
               
                default:
                    return this.picker.queryGallery(this.args);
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
