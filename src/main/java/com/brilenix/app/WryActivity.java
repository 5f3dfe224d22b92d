package com.brilenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/**
 * Hosts the Rust core's web view. Permission requests and activity results for the web view's
 * prompts go through the two launchers registered here, one request of each at a time.
 */
public abstract class WryActivity extends ComponentActivity {
    private RustWebView webView;
    private ActivityResultLauncher<String[]> permissionsLauncher;
    private ActivityResultLauncher<Intent> resultLauncher;
    private Function1 permissionsCallback;
    private Function1 resultCallback;

    public boolean getHandleBackNavigation() {
        return true;
    }

    public final RustWebView getWebView() {
        return webView;
    }

    /** Called by the Rust core once it has created this activity's web view. */
    public void onWebViewCreate(RustWebView webView) {
        this.webView = webView;
        setContentView(webView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new WryCallback(this, 0));
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new WryCallback(this, 1));
        // Added once per process: the observer is a singleton, so later activities add nothing.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        Rust.create(this);
    }

    /** Asks for the permissions; the callback gets true when every one was granted. */
    public final void requestPermissions(String[] permissions, Function1 callback) {
        permissionsCallback = callback;
        permissionsLauncher.launch(permissions);
    }

    /** Starts the intent; the callback gets its ActivityResult. */
    public final void launchForResult(Intent intent, Function1 callback) {
        resultCallback = callback;
        resultLauncher.launch(intent);
    }

    public static final void onPermissionsResult(WryActivity activity, Map results) {
        Function1 callback = activity.permissionsCallback;
        activity.permissionsCallback = null;
        if (callback != null) {
            callback.invoke(!results.isEmpty() && !results.containsValue(Boolean.FALSE));
        }
    }

    public static final void onLaunchResult(WryActivity activity, ActivityResult result) {
        Function1 callback = activity.resultCallback;
        activity.resultCallback = null;
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        WebView view = webView;
        if (getHandleBackNavigation() && view != null && view.canGoBack()) {
            view.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
