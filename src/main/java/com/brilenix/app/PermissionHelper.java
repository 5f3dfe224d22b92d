/*
 * Answers two permission questions. One asks whether the app's manifest lists a permission, read
 * from package info. The other asks whether every permission in a set is granted at runtime.
 */
package com.brilenix.app;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

public final class PermissionHelper {
    /**
     * Tells whether the manifest declares the permission, not whether it is granted.
     */
    public static boolean hasPermission(Context context, String perm) {
        PackageInfo packageInfo;
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();

            // From API 33 the flags are passed as a `PackageInfoFlags` object, and earlier
            // versions take a plain int.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS));
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            } 
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            } else {
                requestedPermissions = null;
            }
        } catch (Exception e) {
            requestedPermissions = null;
        }

        if (requestedPermissions != null) {
            if (requestedPermissions.length != 0) {
                if (Arrays.asList(requestedPermissions).contains(perm)) {
                    return true;
                }
            }
        }
        return false;
    }

    // True only when every permission is granted
    public static boolean hasAllPermissions(Context context, String[] perms) {
        // Stops at the first permission not granted. An empty array returns true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
