/*
 * Checks and requests the two shared-storage runtime permissions as one pair. hasStoragePermission
 * reports whether both are granted, and the two request overloads ask for both at once from either
 * a fragment or an activity.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks and requests for shared storage (key files, SFTP, local shells).
 * Results arrive in the caller's onRequestPermissionsResult under the given request code.
 */
public class PermissionUtils {

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static boolean hasStoragePermission(Context context) {
        // Every permission in the array must be granted; the first one found missing makes the
        // whole check false.
        for (String permission : STORAGE_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * With this fragment overload, the result is delivered to the fragment's own
     * onRequestPermissionsResult.
     */
    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        fragment.requestPermissions(STORAGE_PERMISSIONS, requestCode);
    }

    /**
     * With this overload, the result goes to the activity, through the support library's
     * compatibility request.
     */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, requestCode);
    }
}
