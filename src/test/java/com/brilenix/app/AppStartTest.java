/*
 * Launches the app through its launcher intent under Robolectric and checks that the resumed
 * MainActivity shows a RustWebView carrying each of six named JavaScript interfaces. The
 * app-visibility preference is read before any activity exists, and the content provider is set up
 * ahead of the activity, in the order Android itself uses.
 */
package com.brilenix.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import androidx.startup.InitializationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does: the Application, then MainActivity from its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Each name is looked up on the web view's shadow; a missing one fails with that name as the
     * message.
     */
    static final String[] INTERFACES = {"ipc", "BrilenixAndroid", "BrilenixCall", "BrilenixMedia", "BrilenixMusic", "BrilenixScreenCapture"};

    @Test
    public void launcherStartsTheWebViewWithItsInterfaces() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.brilenix.app");
        assertNotNull(launcher);
        // The default of true would fail this check, so it passes only when a false value is
        // already stored before any activity starts.
        assertFalse(RuntimeEnvironment.getApplication()
                .getSharedPreferences("brilenix_fcm", 0).getBoolean("app_visible", true));
        // The system starts the app's content providers before its activities.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.brilenix.app.androidx-startup");
        // setup() runs the activity through creation to a resumed, visible state before the web
        // view is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        WebView webView = MainActivity.getCurrentWebView(activity);
        assertTrue(webView instanceof RustWebView);
        ShadowWebView shadow = Shadows.shadowOf(webView);
        System.out.println("Started " + activity.getClass().getSimpleName() + " with " + webView.getClass().getSimpleName());
        for (String name : INTERFACES) {
            Object bridge = shadow.getJavascriptInterface(name);
            assertNotNull(name, bridge);
            System.out.println("  interface " + name + ": " + bridge.getClass().getSimpleName());
        }
        // Runs the activity out through pause, stop and destroy, so its teardown code runs within
        // the test as well.
        controller.pause().stop().destroy();
    }
}
