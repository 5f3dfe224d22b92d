/*
 * Stands in for the system permission dialog: it reads the activity's latest permission request
 * and feeds the same code and permissions back to the activity with one shared grant or deny
 * result.
 */
package com.brilenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowActivity;

/** Answers the permission request an activity made last, as the system dialog does. */
final class ChromeClientTestPermissions {
    static void answer(MainActivity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer, one entry per permission.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Calling the activity's callback with the recorded request code lets the activity route
        // the answer to whichever caller asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private ChromeClientTestPermissions() {
    }
}
