/*
 * Checks the camera permission. If it is already granted, the callback hears about it at once;
 * otherwise a system request tagged with REQUEST_CODE_CAMERA is started. The activity must pass
 * its permission result to requestPermissionsResult, which skips other request codes.
 */
package com.nortedex.f22share;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the camera permission the photo categories need.
 */
public class Permissions {

    private static final int REQUEST_CODE_CAMERA = 2201;

    public interface PermissionCheckCallback {
        void permissionGranted();

        void permissionDenied();
    }

    public static void requestCameraPermission(Activity activity, PermissionCheckCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            callback.permissionGranted();
        } else {
            // The callback is not called on this path; it gets the answer only when the result
            // reaches requestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
    }

    /**
     * Passes the answer to a camera permission request on to the callback.
     */
    public static void requestPermissionsResult(int requestCode, int[] grantResults, PermissionCheckCallback callback) {
        if (requestCode != REQUEST_CODE_CAMERA) return;
        // An empty grantResults array, as when the request is cancelled, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.permissionGranted();
        } else {
            callback.permissionDenied();
        }
    }
}
