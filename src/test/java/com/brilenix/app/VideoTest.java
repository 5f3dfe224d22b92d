/*
 * Runs the video side of the media bridge end to end. It covers a chunked Base64 import into a
 * cache file served through the FileProvider, a loopback HTTP preview with range support, exports
 * polled until they leave the working state, and disposal both by token and by activity teardown.
 * Every call goes through picker.request with its own id, and the answer is fetched with
 * PickerTest.answer under brilenix:media-result and that same id. Each test imports the
 * 100,000-byte VIDEO pattern again, because setUp clears FileProvider's cache and builds a fresh
 * activity.
 */
package com.brilenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The video editor: import, preview over the loopback server, export and dispose. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * 100,000 bytes take two 60,000-byte chunks, and the second is only 40,000 long, so the import
     * always ends with a short chunk.
     */
    private static final byte[] VIDEO = new byte[100_000];

    static {
        for (int i = 0; i < VIDEO.length; i++) {
            // i * 31 narrowed to a byte gives a varying pattern, so any shifted or truncated read
            // fails array equality. For example, index 9 holds 279 - 256 = 23.
            VIDEO[i] = (byte) (i * 31);
        }
    }

    /**
     * The controller is kept so the dispose test can drive pause, stop and destroy itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BrilenixMediaPicker picker;

    @Before
    public void setUp() {
        ShellTest.freshProcess();
        // Unlike ShellTest.start, this does not run the startup provider; it only resets the
        // FileProvider cache.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The media bridge is registered on the activity's current WebView under the name
        // BrilenixMedia.
        picker = (BrilenixMediaPicker) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixMedia");
    }

    private JSONObject request(String id, String action, JSONObject payload) throws Exception {
        // The payload goes over as a JSON string. Ids are built from the token plus a suffix, so
        // each answer can be looked up by its own id.
        picker.request(id, action, payload.toString());
        return PickerTest.answer(activity, "brilenix:media-result", id);
    }

    private String importVideo(String token) throws Exception {
        // The import start declares the total size up front, and the chunks then fill it.
        request(token + "-s", "videoImportStart", new JSONObject().put("token", token).put("size", VIDEO.length));
        // from takes the values 0 and 60,000. Math.min ends the second slice at 100,000, so it
        // holds 40,000 bytes. NO_WRAP keeps each chunk's Base64 free of line breaks.
        for (int from = 0; from < VIDEO.length; from += 60_000) {
            String data = Base64.encodeToString(Arrays.copyOfRange(VIDEO, from, Math.min(VIDEO.length, from + 60_000)), Base64.NO_WRAP);
            JSONObject chunk = request(token + "-c" + from, "videoImportChunk", new JSONObject().put("token", token).put("data", data));

            // On failure, the whole answer is printed as the assertion message.
            assertTrue(chunk.toString(), chunk.getJSONObject("result").getBoolean("ok"));
        }
        JSONObject finished = request(token + "-f", "videoImportFinish", new JSONObject().put("token", token));
        // The finish answer carries the content URI of the assembled file, which the tests use as
        // the edit source.
        return finished.getJSONObject("result").getString("uri");
    }

    @Test
    public void anImportLandsInACacheFileOfferedThroughTheFileProvider() throws Exception {
        String uri = importVideo("imp1");
        assertTrue(uri.startsWith("content://com.brilenix.app.fileprovider/"));
        try (InputStream input = activity.getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
            // Reading through the content resolver checks the provider mapping and the bytes in
            // one step.
            assertArrayEquals(VIDEO, input.readAllBytes());
        }
        // imp2 declares 10 bytes, so an 11-byte chunk must be refused as invalid. The token nope
        // was never started, so the same chunk gets Import is closed.
        request("imp2-s", "videoImportStart", new JSONObject().put("token", "imp2").put("size", 10));
        String big = Base64.encodeToString(new byte[11], Base64.NO_WRAP);
        assertEquals("Invalid video chunk", request("imp2-c", "videoImportChunk", new JSONObject().put("token", "imp2").put("data", big)).getString("error"));
        assertEquals("Import is closed", request("imp3-c", "videoImportChunk", new JSONObject().put("token", "nope").put("data", big)).getString("error"));
    }

    /**
     * HttpURLConnection connects lazily, so the method and Range header can still be set here.
     * getResponseCode later opens the connection.
     */
    private static HttpURLConnection open(String url, String method, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        // getInputStream throws for error statuses, so body is used only on 2xx answers.
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            input.transferTo(output);
            return output.toByteArray();
        }
    }

    @Test
    public void thePreviewServerAnswersTheHandedOutUrl() throws Exception {
        String uri = importVideo("pre1");
        JSONObject preview = request("p1", "videoPreviewOpen", new JSONObject().put("uri", uri)).getJSONObject("result");
        String url = preview.getString("url");
        // The preview URL points only at the IPv4 loopback, on whatever port the server took.
        assertTrue(url.startsWith("http://127.0.0.1:"));
        HttpURLConnection full = open(url, "GET", null);
        assertEquals(200, full.getResponseCode());
        assertArrayEquals(VIDEO, body(full));
        // bytes=100-199 is inclusive, so it covers 100 bytes. The answer is 206, and its
        // Content-Range names the full size of 100000.
        HttpURLConnection part = open(url, "GET", "bytes=100-199");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 100-199/100000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(VIDEO, 100, 200), body(part));
        // The suffix form bytes=-10 asks for the last 10 bytes, offsets 99,990 to 99,999.
        HttpURLConnection suffix = open(url, "GET", "bytes=-10");
        assertArrayEquals(Arrays.copyOfRange(VIDEO, VIDEO.length - 10, VIDEO.length), body(suffix));
        // A start of 200,000 lies beyond the 100,000-byte file, so the server answers 416.
        // getResponseCode returns that status without throwing.
        assertEquals(416, open(url, "GET", "bytes=200000-").getResponseCode());
        HttpURLConnection head = open(url, "HEAD", null);
        assertEquals(200, head.getResponseCode());
        assertEquals("100000", head.getHeaderField("Content-Length"));
        // OPTIONS must get a preflight-style answer: any 2xx status plus an
        // Access-Control-Allow-Origin header.
        HttpURLConnection options = open(url, "OPTIONS", null);
        assertTrue(options.getResponseCode() / 100 == 2);
        assertTrue(options.getHeaderField("Access-Control-Allow-Origin") != null);

        request("p2", "videoPreviewClose", new JSONObject().put("token", preview.getString("token")));
        // A 404 after close means the server still answers HTTP but no longer serves that token's
        // URL.
        assertEquals(404, open(url, "GET", null).getResponseCode());
    }

    @Test
    public void aRangeIsServedFromItsStartWhenTheStreamSkipsNothing() throws Exception {
        String uri = importVideo("pre2");
        // The supplier is registered after the preview opened. The assertions can hold only if the
        // URI is opened again for each request.
        String url = request("p3", "videoPreviewOpen", new JSONObject().put("uri", uri)).getJSONObject("result").getString("url");
        // Streams such as pipes and decoders may skip nothing and still have bytes to read.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(android.net.Uri.parse(uri),
                () -> new java.io.ByteArrayInputStream(VIDEO) {
                    @Override
                    public synchronized long skip(long n) {
                        // Every skip returns 0 while read still yields bytes. The body must still
                        // start at offset 5000, as the assertion below requires.
                        return 0;
                    }
                });
        HttpURLConnection part = open(url, "GET", "bytes=5000-5099");
        assertEquals("bytes 5000-5099/100000", part.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(VIDEO, 5000, 5100), body(part));
    }

    /**
     * Every edit uses the same transform: a crop from x 0.1 with width 0.8, so it ends at 0.9
     * inside the frame, rotation 90, a horizontal flip, outputHeight 0 and muted. Only the token,
     * the URI and the clip range change between calls.
     */
    private JSONObject edit(String token, String uri, long startMs, long endMs) throws Exception {
        JSONObject payload = new JSONObject().put("token", token).put("uri", uri).put("startMs", startMs).put("endMs", endMs)
                .put("crop", new JSONObject().put("x", 0.1).put("y", 0).put("width", 0.8).put("height", 1))
                .put("rotation", 90).put("flipX", true).put("flipY", false).put("outputHeight", 0).put("muted", true);
        return request(token + "-start", "videoEditStart", payload);
    }

    @Test
    public void anExportRunsToDoneWithAnItemTheEditorAccepts() throws Exception {
        String uri = importVideo("src1");
        assertTrue(edit("exp1", uri, 0, 5000).getJSONObject("result").getBoolean("ok"));
        JSONObject status = null;
        // Polls up to 100 times with 20 ms sleeps, about 2 seconds. It stops at the first state
        // other than working, and status keeps that last answer.
        for (int i = 0; i < 100; i++) {
            status = request("exp1-p" + i, "videoEditProgress", new JSONObject().put("token", "exp1")).getJSONObject("result");
            if (!"working".equals(status.getString("state"))) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals("done", status.getString("state"));
        assertEquals(100, status.getInt("progress"));
        // The done item's URI is kept and fed back below as a new edit source.
        String output = status.getJSONObject("item").getString("uri");
        assertEquals(VIDEO.length, status.getJSONObject("item").getLong("size"));
        // A start of 500 ms after an end of 100 ms is refused with an error answer.
        assertEquals("Invalid clip range", edit("exp3", uri, 500, 100).getString("error"));
        // A content URI from another authority is refused as not in the gallery.
        assertEquals("Video is not in the selected gallery", edit("exp4", "content://elsewhere/1", 0, 100).getString("error"));
        // The export's own output must be accepted as a source under a new token.
        assertTrue("the editor accepts its own output", edit("exp2", output, 0, 1000).getJSONObject("result").getBoolean("ok"));
    }

    @Test
    public void anEngineErrorEndsInTheErrorState() throws Exception {
        String uri = importVideo("src2");
        // The source disappears before the engine reads it.
        for (java.io.File file : activity.getCacheDir().listFiles()) {
            file.delete();
        }
        edit("err1", uri, 0, 5000);
        JSONObject status = null;
        for (int i = 0; i < 100; i++) {
            status = request("err1-p" + i, "videoEditProgress", new JSONObject().put("token", "err1")).getJSONObject("result");
            if (!"working".equals(status.getString("state"))) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals("error", status.getString("state"));
        assertTrue(status.getString("error").length() > 0);
    }

    @Test
    public void disposeRefusesTheTokenAfterwardsAndTeardownCancelsTheEditor() throws Exception {
        String uri = importVideo("src3");
        edit("dis1", uri, 0, 5000);
        request("dis1-d", "videoEditDispose", new JSONObject().put("token", "dis1"));
        // Starting again with the disposed token is refused as cancelled, so a disposed token
        // cannot be reused.
        assertEquals("Export cancelled", edit("dis1", uri, 0, 5000).getString("error"));

        // The editor is read from editorHolder before teardown, so its fields can still be checked
        // after destroy.
        BrilenixVideoEditor editor = (BrilenixVideoEditor) picker.editorHolder.getValue();
        // Driving pause, stop and destroy as the system would must cancel the editor, shut down
        // its executor and close the picker.
        controller.pause().stop().destroy();
        assertTrue(editor.cancelled);
        assertTrue(editor.executor.isShutdown());
        assertTrue(picker.closed);
    }
}
