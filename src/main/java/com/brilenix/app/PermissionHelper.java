package com.brilenix.app;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class PermissionHelper {
    /**
     * Tells whether the manifest declares the permission, not whether it is granted. 4096 is
     * GET_PERMISSIONS.
     */
    public static boolean hasPermission(Context context, String perm) {
        PackageInfo packageInfo;
        String[] requestedPermissions;
        try {
            PackageManager packageManager = context.getPackageManager();

            if (Build.VERSION.SDK_INT >= 33) {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(4096));
            } else {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 4096);
            } 
            if (packageInfo != null) {
                requestedPermissions = packageInfo.requestedPermissions;
            } else {
                requestedPermissions = null;
            }
        } catch (Exception e) {
            // Any lookup failure counts as not declared.
            requestedPermissions = null;
        }

        if (requestedPermissions != null) {
            if (requestedPermissions.length != 0) {
                List permissionList = CollectionsKt.listOf(Arrays.copyOf(requestedPermissions, requestedPermissions.length));
                ArrayList permissions = new ArrayList((Collection) permissionList);

                if (permissions.contains(perm)) {
                    return true;
                }
            }
        }
        return false;
    }

    // True only when every permission is granted
    public static boolean hasAllPermissions(Context context, String[] perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != 0) {
                return false;
            }
        }
        return true;
    }
}
