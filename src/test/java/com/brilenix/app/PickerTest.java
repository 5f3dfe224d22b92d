/*
 * Drives the BrilenixMediaPicker bridge as the page does, against FakeMediaStore registered under
 * the MediaStore authority with image and video read permission granted. Every request is answered
 * by a brilenix:media-result event, and answer(), shared with the music tests, polls the WebView's
 * last evaluated script until a detail with the wanted id appears. The tests cover gallery paging,
 * fields and filters, folder counts, camera capture and its refusal, shared items, chunked reading
 * limited to listed media, and requests refused without an answer.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The media picker, driven as the page drives it through request(id, action, payload). */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    private MainActivity activity;
    private BrilenixMediaPicker picker;

    @Before
    public void setUp() throws Exception {
        // The provider is registered before the activity starts so the picker's queries reach
        // FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO");
        activity = ShellTest.start();
        picker = (BrilenixMediaPicker) shadowOf(MainActivity.getCurrentWebView(activity)).getJavascriptInterface("BrilenixMedia");
    }

    /** The answer the page gets for a request id, as the brilenix:media-result event's detail. */
    static JSONObject answer(MainActivity activity, String eventName, String id) throws Exception {
        // Each round idles the main looper, then looks for the marker "'event',{detail:" in the
        // last script and parses the text between it and the last "}))" as JSON. A detail for
        // another id is ignored and polling goes on; 500 rounds with a 10 ms sleep give roughly
        // five seconds before the AssertionError. Only the last script is seen, so an answer
        // overwritten by a later script is missed.
        ShadowWebView webView = shadowOf(MainActivity.getCurrentWebView(activity));
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            String marker = "'" + eventName + "',{detail:";
            if (script != null && script.contains(marker)) {
                JSONObject detail = new JSONObject(script.substring(script.indexOf(marker) + marker.length(), script.lastIndexOf("}))")));
                if (id.equals(detail.optString("id"))) {
                    return detail;
                }
            }
            // The sleep gives other threads time to post their answer before the next idle.
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for " + id);
    }

    private JSONObject request(String id, String action, String payload) throws Exception {
        picker.request(id, action, payload);
        return answer(activity, "brilenix:media-result", id);
    }

    private void gallery() throws Exception {
        // Two Camera items and one Screenshots item: only clip.mp4 has type 3, a 12 000 duration,
        // 9000 bytes and 3840 by 2160, so each filter below singles out one item.
        FakeMediaStore.addMedia("beach.jpg", 1, 2000, 0, 1_700_000_100L, 2000, 1500, "Camera", "DCIM/Camera/");
        FakeMediaStore.addMedia("clip.mp4", 3, 9000, 12_000, 1_700_000_200L, 3840, 2160, "Camera", "DCIM/Camera/");
        FakeMediaStore.addMedia("Screenshot_1.png", 1, 500, 0, 1_700_000_300L, 1080, 2400, "Screenshots", "Pictures/Screenshots/");
    }

    @Test
    public void galleryPagesWithTheirFieldsAndFilters() throws Exception {
        gallery();
        JSONObject page = request("g1", "gallery", "{}").getJSONObject("result");
        JSONArray items = page.getJSONArray("items");
        assertEquals(3, items.length());
        assertFalse(page.getBoolean("hasMore"));
        JSONObject newest = items.getJSONObject(0);
        // Items come newest first: the screenshot with the largest added value leads, and its
        // 1_700_000_300 is reported as 1_700_000_300_000, seconds times 1000.
        assertEquals("Screenshot_1.png", newest.getString("name"));
        assertEquals(1_700_000_300_000L, newest.getLong("addedAt"));
        assertEquals("Screenshots", newest.getString("folderName"));

        JSONArray videos = request("g2", "gallery", "{\"mediaType\":\"video\"}").getJSONObject("result").getJSONArray("items");
        assertEquals(1, videos.length());
        assertEquals(12_000, videos.getJSONObject(0).getLong("duration"));
        // Search ignores case: "BEACH" still finds beach.jpg.
        assertEquals(1, request("g3", "gallery", "{\"search\":\"BEACH\"}").getJSONObject("result").getJSONArray("items").length());
        assertEquals(1, request("g4", "gallery", "{\"fourK\":true}").getJSONObject("result").getJSONArray("items").length());
        assertEquals(1, request("g5", "gallery", "{\"folderKind\":\"screenshots\"}").getJSONObject("result").getJSONArray("items").length());
        // A negative upper bound excludes every item and yields an empty page rather than an
        // error.
        assertEquals(0, request("g6", "gallery", "{\"to\":-1}").getJSONObject("result").getJSONArray("items").length());

        // Thirty older items bring the total to 33; a page holds 24 with hasMore, and offset 24
        // returns the remaining 9 with hasMore false.
        for (int i = 0; i < 30; i++) {
            FakeMediaStore.addMedia("p" + i + ".jpg", 1, 10, 0, 1_600_000_000L + i, 10, 10, "Camera", "DCIM/Camera/");
        }
        JSONObject first = request("g7", "gallery", "{}").getJSONObject("result");
        assertEquals(24, first.getJSONArray("items").length());
        assertTrue(first.getBoolean("hasMore"));
        JSONObject second = request("g8", "gallery", "{\"offset\":24}").getJSONObject("result");
        assertEquals(9, second.getJSONArray("items").length());
        assertFalse(second.getBoolean("hasMore"));
    }

    @Test
    public void foldersComeWithTheirCounts() throws Exception {
        gallery();
        JSONArray folders = request("f1", "galleryFolders", "{}").getJSONObject("result").getJSONArray("folders");
        int camera = 0;
        for (int i = 0; i < folders.length(); i++) {
            if ("Camera".equals(folders.getJSONObject(i).optString("name"))) {
                camera = folders.getJSONObject(i).getInt("count");
            }
        }
        // Camera counts beach.jpg and clip.mp4, so 2.
        assertEquals(2, camera);
    }

    @Test
    public void aPhotoTakenWithTheCameraComesBackAsAnItem() throws Exception {
        // With CAMERA already granted the picker goes straight to the capture intent without
        // asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        picker.request("c1", "camera", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().startsWith("/composer-camera/"));
        // The output uri's path, minus its leading slash, names a file under the cache directory;
        // writing three bytes there plays the camera app's part, so the reported size is 3.
        File photo = new File(activity.getCacheDir(), output.getPath().substring(1));
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        // The result carries no data intent, so the picker must rely on the output uri it chose.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        JSONObject item = answer(activity, "brilenix:media-result", "c1").getJSONObject("result");
        assertEquals(output.toString(), item.getString("uri"));
        assertEquals(3, item.getLong("size"));

        picker.request("c2", "camera", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled capture answers with a null result, not an error.
        assertTrue(answer(activity, "brilenix:media-result", "c2").isNull("result"));
    }

    @Test
    public void aRefusedCameraPermissionAnswersAnError() throws Exception {
        picker.request("c3", "camera", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        // Without CAMERA granted the picker asks, and refusing through ChromeClientTestPermissions
        // turns into the error answer.
        ChromeClientTestPermissions.answer(activity, false);
        assertEquals("Camera permission denied", answer(activity, "brilenix:media-result", "c3").getString("error"));
    }

    @Test
    public void sharedFilesAreListed() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(List.of(Uri.parse("content://shared/1")));
        // Shared uris arrive through onNewIntent with ACTION_SEND_MULTIPLE and are listed later on
        // request.
        activity.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        JSONArray items = request("s1", "sharedItems", "{}").getJSONObject("result").getJSONArray("items");
        assertEquals(1, items.length());
        assertEquals("content://shared/1", items.getJSONObject(0).getString("uri"));
    }

    @Test
    public void aPickedFileIsReadInChunksAndOnlyPickedFilesCanBeRead() throws Exception {
        gallery();
        // Only a uri returned by the gallery may be opened; a uri not listed there is refused with
        // an error.
        String uri = request("g1", "gallery", "{\"mediaType\":\"video\"}").getJSONObject("result").getJSONArray("items").getJSONObject(0).getString("uri");
        JSONObject started = request("r1", "readStart", new JSONObject().put("uri", uri).toString()).getJSONObject("result");
        String stream = started.getString("stream");
        JSONObject chunk = request("r2", "readNext", new JSONObject().put("stream", stream).toString()).getJSONObject("result");
        // The whole 9000-byte clip comes back base64-encoded in the first chunk, and the next read
        // reports done.
        assertEquals(9000, Base64.decode(chunk.getString("data"), 0).length);
        JSONObject end = request("r3", "readNext", new JSONObject().put("stream", stream).toString()).getJSONObject("result");
        assertTrue(end.getBoolean("done"));
        request("r4", "readClose", new JSONObject().put("stream", stream).toString());
        assertEquals("Media is not in the selected gallery",
                request("r5", "readStart", "{\"uri\":\"content://media/external/images/media/999\"}").getString("error"));
    }

    @Test
    public void malformedOversizedAndLateRequestsAreRefused() throws Exception {
        // Unparsable JSON and unknown actions still get an error answer, unlike the refusals after
        // this point.
        assertEquals("Invalid media request", request("x1", "gallery", "not json").getString("error"));
        assertEquals("Unknown media action", request("x2", "nothing", "{}").getString("error"));
        String script = shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript();
        // A 101-character id, a 20 000-character search, and any request after closed is set
        // produce no answer; the sleep and idle give a late answer the chance to appear before
        // comparing scripts.
        picker.request("x".repeat(101), "gallery", "{}");
        picker.request("x3", "gallery", "{\"search\":\"" + "a".repeat(20000) + "\"}");
        picker.closed = true;
        picker.request("x4", "gallery", "not json");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(script, shadowOf(MainActivity.getCurrentWebView(activity)).getLastEvaluatedJavascript());
    }
}
