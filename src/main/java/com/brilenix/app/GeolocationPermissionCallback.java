/*
 * Answers a WebView geolocation prompt for one origin after the app's location permission request
 * finishes. It passes false for retain, so WebView does not remember the answer.
 */
package com.brilenix.app;

import android.os.Build;
import android.webkit.GeolocationPermissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.Objects;

public final class GeolocationPermissionCallback implements Function1 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;
    public final RustWebChromeClient chromeClient;

    public GeolocationPermissionCallback(GeolocationPermissions.Callback callback, String origin, RustWebChromeClient chromeClient) {
        this.callback = callback;
        this.origin = origin;
        this.chromeClient = chromeClient;
    }

    @Override
    public final Object invoke(Object granted) {
        if (Objects.equals((Boolean) granted, true)) {
            this.callback.invoke(this.origin, true, false);
        } else {
            String[] coarseLocation = {"android.permission.ACCESS_COARSE_LOCATION"};
            // When the request was not fully granted, API 31 and up still allows location if
            // coarse location is held, because users there can grant approximate location only.
            // Earlier versions, or no coarse permission, deny the origin.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !PermissionHelper.hasAllPermissions(this.chromeClient.context, coarseLocation)) {
                this.callback.invoke(this.origin, false, false);
            } else {
                this.callback.invoke(this.origin, true, false);
            }
        }
        return Unit.INSTANCE;
    }
}
