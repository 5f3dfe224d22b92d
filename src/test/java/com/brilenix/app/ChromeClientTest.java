/*
 * Drives the web chrome client that the main activity installs on its current web view, calling
 * its JavaScript dialog, file chooser, geolocation and page permission callbacks directly, the way
 * the web view would. Each test then answers whatever the client opened (an alert dialog, a
 * started activity or a permission request) through Robolectric shadows, and records what the
 * client hands back to the page in a local list. Dialog clicks idle the main looper so that posted
 * answers land before the asserts. Permission answers replay the activity's latest request, so
 * each answer has to follow the call that made that request.
 */
package com.brilenix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page's prompts, started the way the web view starts them. */
@RunWith(RobolectricTestRunner.class)
public class ChromeClientTest {
    /**
     * JUnit builds a new test instance per test, so every test starts its own activity and reads a
     * fresh client and an empty answer list.
     */
    private final MainActivity activity = ShellTest.start();
    /**
     * Reads back the client the activity set on its web view rather than building one, so the
     * tests cover the installed instance; the cast fails if another client type is installed.
     */
    private final RustWebChromeClient client = (RustWebChromeClient) shadowOf(MainActivity.getCurrentWebView(activity)).getWebChromeClient();
    private final List<Object> answers = new ArrayList<>();

    /**
     * The listener adds the result only when the JsResult completes; under Robolectric a cancel is
     * recorded on the shadow instead, so only confirmed answers reach the list.
     */
    private JsResult jsResult() {
        return new JsResult(result -> answers.add(result.getResult()));
    }

    /**
     * Returns the most recently shown alert dialog, so it must be called after the client has
     * shown its dialog; a later dialog replaces it.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling the main looper after the click runs anything the button handler posted before the
     * caller asserts.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the stub so that each test states the capture flag, the mode and the accept types in
     * one call.
     */
    private static FileChooserParamsStub params(boolean capture, int mode, String... types) {
        return new FileChooserParamsStub(capture, mode, types);
    }

    private void answerPermissions(boolean granted) {
        ChromeClientTestPermissions.answer(activity, granted);
    }

    /**
     * Trace: the alert's OK completes with true; the declined confirm's negative button and the
     * dismissed confirm's cancel both cancel their results, so the list holds only [true].
     */
    @Test
    public void alertConfirmAndPromptAnswerThePage() {
        // Robolectric's JsResult records a cancel instead of completing.
        JsResult alert = jsResult();
        client.onJsAlert(null, "https://app.example", "hi", alert);
        click(DialogInterface.BUTTON_POSITIVE);
        JsResult declined = jsResult();
        client.onJsConfirm(null, "https://app.example", "sure?", declined);
        click(DialogInterface.BUTTON_NEGATIVE);
        JsResult dismissed = jsResult();
        client.onJsConfirm(null, "https://app.example", "sure?", dismissed);
        // Cancelling the dialog stands for a back press or an outside touch, which the test
        // expects to cancel the result just as the negative button does.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), answers);
        assertFalse(shadowOf(alert).wasCancelled());
        assertTrue(shadowOf(declined).wasCancelled() && shadowOf(dismissed).wasCancelled());

        List<String> texts = new ArrayList<>();
        JsPromptResult prompt = new JsPromptResult(result -> texts.add(((JsPromptResult) result).getStringResult()));
        client.onJsPrompt(null, "https://app.example", "name?", "x", prompt);
        // The prompt's dialog view is the text field, pre-filled with the default value "x".
        EditText input = (EditText) shadowOf(dialog()).getView();
        assertEquals("x", input.getText().toString());
        // The surrounding spaces are expected to be trimmed, so "  Anna " reaches the page as
        // "Anna".
        input.setText("  Anna ");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Anna"), texts);
        // Would add "answered" if completed; the negative button is expected to cancel it instead.
        JsPromptResult cancelledPrompt = new JsPromptResult(result -> texts.add("answered"));
        client.onJsPrompt(null, "https://app.example", "name?", "", cancelledPrompt);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelledPrompt).wasCancelled());
    }

    @Test
    public void theFileChooserReturnsThePickedFiles() {
        List<Uri[]> picked = new ArrayList<>();
        // True tells the web view that the client has taken the callback and will call it later.
        assertTrue(client.onShowFileChooser(null, picked::add, params(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*")));
        // MODE_OPEN_MULTIPLE is expected to set EXTRA_ALLOW_MULTIPLE on the intent the client
        // starts.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent data = new Intent();
        // Two picks come back as ClipData items, and the client is expected to return them as one
        // array in item order.
        ClipData clip = ClipData.newRawUri("a", Uri.parse("content://x/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://x/2")));
        data.setClipData(clip);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, data);
        assertArrayEquals(new Uri[]{Uri.parse("content://x/1"), Uri.parse("content://x/2")}, picked.get(0));
    }

    @Test
    public void captureAsksForTheCameraThenTakesAPhotoThroughTheFileProvider() {
        List<Uri[]> picked = new ArrayList<>();
        client.onShowFileChooser(null, picked::add, params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        assertArrayEquals(new String[]{"android.permission.CAMERA"}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Grants the permission on the application, so that a permission check sees it, before the
        // request callback is delivered.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        answerPermissions(true);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The client supplies its own output URI for the camera app to write into.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.brilenix.app.fileprovider", output.getAuthority());
        assertTrue(output.getPath().startsWith("/composer-camera/"));
        // The photo's result carries no data, so the client is expected to answer with the output
        // URI it made.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{output}, picked.get(0));

        client.onShowFileChooser(null, picked::add, params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "video/*"));
        answerPermissions(true);
        Intent video = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        shadowOf(activity).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/v/9")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/v/9")}, picked.get(1));

        // A cancelled capture ends the chooser with null.
        client.onShowFileChooser(null, picked::add, params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        answerPermissions(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(2));
    }

    @Test
    public void aDeniedCameraEndsTheChooserWithNull() {
        List<Uri[]> picked = new ArrayList<>();
        client.onShowFileChooser(null, picked::add, params(true, WebChromeClient.FileChooserParams.MODE_OPEN, "image/*"));
        // A denied camera is expected to call the callback exactly once, with null.
        answerPermissions(false);
        assertEquals(1, picked.size());
        assertNull(picked.get(0));
    }

    @Test
    public void geolocationIsAnsweredFromTheLocationPermission() {
        List<String> answersFor = new ArrayList<>();
        // Records the origin, the allow flag and the retain flag as one string per answer.
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answersFor.add(origin + " " + allow + " " + retain);
        client.onGeolocationPermissionsShowPrompt("https://app.example", callback);
        assertTrue(List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains("android.permission.ACCESS_FINE_LOCATION"));
        answerPermissions(true);
        client.onGeolocationPermissionsShowPrompt("https://other.example", callback);
        answerPermissions(false);
        // A grant allows only the first origin, and neither answer asks the web view to retain the
        // decision.
        assertEquals(List.of("https://app.example true false", "https://other.example false false"), answersFor);
    }

    @Test
    public void cameraAndMicrophoneForThePageFollowTheAndroidPermissions() {
        List<String> outcome = new ArrayList<>();
        // Request stub that records a grant with its resources, or a deny.
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://app.example"); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { outcome.add("grant " + String.join(",", resources)); }
            @Override public void deny() { outcome.add("deny"); }
        };
        client.onPermissionRequest(request);
        // The video and audio resources are expected to map to CAMERA and RECORD_AUDIO, in that
        // order.
        assertArrayEquals(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        client.onPermissionRequest(request);
        answerPermissions(false);
        // Granted, the page gets back the same resources in request order; denied, it gets deny.
        assertEquals(List.of("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "," + PermissionRequest.RESOURCE_AUDIO_CAPTURE, "deny"), outcome);
        assertFalse(outcome.isEmpty());
    }

    /** The web view's chooser parameters. */
    static final class FileChooserParamsStub extends WebChromeClient.FileChooserParams {
        private final boolean capture;
        private final int mode;
        private final String[] types;

        FileChooserParamsStub(boolean capture, int mode, String[] types) {
            this.capture = capture;
            this.mode = mode;
            this.types = types;
        }

        @Override public int getMode() { return mode; }
        @Override public String[] getAcceptTypes() { return types; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Uses types[0], so at least one accept type is needed.
         */
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType(types[0]); }
    }
}
