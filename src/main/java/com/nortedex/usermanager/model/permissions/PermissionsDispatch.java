/*
 * Routes a ProfileFragment's camera and gallery actions through Android runtime permissions. Each
 * WithCheck method runs the action at once when the permissions are held. Otherwise it asks the
 * fragment to request them, tagged with request code 1 for the camera or 2 for storage. The
 * fragment has to pass its permission result to onRequestPermissionsResult. That method uses the
 * code to call the show method on a full grant, or the matching denied handler otherwise. The
 * nested PermissionUtils class does the grant checks, and it treats a permission that its table
 * marks as newer than the running SDK as already granted.
 */
package com.nortedex.usermanager.model.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.collection.SimpleArrayMap;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.FragmentActivity;

import com.nortedex.usermanager.model.ProfileFragment;

import java.lang.ref.WeakReference;

/**
 * This class helps us manage the open activity permissions method
 */

public class PermissionsDispatch {
    /**
     * The same array is passed to both the check and the request, so the grant results line up
     * with what was checked.
     */
    static final private String[] PERMISSION_SHOWCAMERA = new String[]
            {Manifest.permission.CAMERA};

    /**
     * The system echoes this code back to onRequestPermissionsResult; it must differ from
     * REQUEST_READEXTERNALSTRORAGE (2) so the switch can tell the two flows apart.
     */
    private static final int REQUEST_SHOWCAMERA = 1;

    /**
     * The camera action runs here only when permission is already held; after a request, it
     * resumes only if the fragment passes the result to onRequestPermissionsResult.
     */
    static public void showCameraWithCheck(ProfileFragment target) {
        // The host activity supplies the Context for the permission check.
        FragmentActivity targetActivity = target.getActivity();

        if (PermissionUtils.hasSelfPermissions(targetActivity, PERMISSION_SHOWCAMERA)) {
            // permissions have been granted, continue as usual
            target.showCamera();
        } else {
            // Show Permission UI
            // Camera permission has not been granted yet. Request it directly.
            // The request is also made when a rationale should be shown.
            target.requestPermissions(PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }
    }

    //==============================================================================================
    //region Gallery Permissions
    //==============================================================================================

    static final private String[] PERMISSION_READEXTERNALSTRORAGE = new String[]
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Tags the storage request, which covers both the read and the write permission.
     */
    private static final int REQUEST_READEXTERNALSTRORAGE = 2;

    /**
     * Uses the same check-or-request flow as the camera path, but every storage permission must be
     * held (or absent on this SDK) for showGallery to run at once.
     */
    static public void showGalleryWithCheck(ProfileFragment target) {
        FragmentActivity targetActivity = target.getActivity();
        if (PermissionUtils.hasSelfPermissions(targetActivity, PERMISSION_READEXTERNALSTRORAGE)) {
            // permissions have been granted, continue as usual
            target.showGallery();
        } else {
            // Show Permission UI
            // Storage permission has not been granted yet. Request it directly.
            target.requestPermissions(
                PERMISSION_READEXTERNALSTRORAGE, REQUEST_READEXTERNALSTRORAGE);
        }
    }

    /**
     * Must be called from the fragment's own permission-result callback; grantResults holds one
     * entry per permission in the matching request.
     */
    static public void onRequestPermissionsResult(
        ProfileFragment target,
        int requestCode,
        int[] grantResults
    ) {
        // Any request code other than 1 or 2 falls through the switch with no effect.
        switch (requestCode) {
        case REQUEST_SHOWCAMERA:
            // Every entry must be granted, so an empty result array also counts as granted.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // Show live preview
                target.showCamera();
            }  else {
                target.onCameraDenied();
            }
            break;
        case REQUEST_READEXTERNALSTRORAGE:
            // With two storage permissions, denying either one leads to onGalleryDenied.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                target.showGallery();
            }
            else {
                target.onGalleryDenied();
            }
            break;
        }
    }

    /**
     * Stateless helpers that check held permissions and interpret grant results.
     */
    private static class PermissionUtils {

        // Minimum SDK versions of permissions that do not exist on every SDK version.
        private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS =
            new SimpleArrayMap<String, Integer>(6);

        static {
            MIN_SDK_PERMISSIONS.put("com.android.voicemail.permission.ADD_VOICEMAIL", 14);
            MIN_SDK_PERMISSIONS.put(Manifest.permission.BODY_SENSORS, 20);
            MIN_SDK_PERMISSIONS.put(Manifest.permission.READ_CALL_LOG, 16);
            MIN_SDK_PERMISSIONS.put(Manifest.permission.READ_EXTERNAL_STORAGE, 16);
            MIN_SDK_PERMISSIONS.put(Manifest.permission.USE_SIP, 9);
            MIN_SDK_PERMISSIONS.put(Manifest.permission.WRITE_CALL_LOG, 16);
        }

        // Checks permission existence in current SDK version.
        private static boolean permissionExists(String permission) {
            // A permission that is missing from the table is assumed to exist on every SDK.
            Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
            // Example: READ_EXTERNAL_STORAGE maps to 16, so on SDK 15 it counts as non-existent
            // and hasSelfPermissions skips it.
            return minVersion == null || Build.VERSION.SDK_INT >= minVersion;
        }

        // check for permission existence
        public static boolean hasSelfPermissions(Context context, String... permissions) {
            // Returns false at the first permission that exists on this SDK and is not granted; a
            // permission that doesn't exist is skipped, and an empty list yields true.
            for (String permission : permissions) {
                if (permissionExists(permission) && PermissionChecker.checkSelfPermission(context,
                                                                                         permission) !=
                                                    PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True only when every result equals PERMISSION_GRANTED; an empty array also yields true.
         */
        public static boolean verifyPermissions(int... grantResults) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

    }

    //==============================================================================================
    //region PF22Requests
    //==============================================================================================
    private static final class ShowCameraPermissionRequest implements PermissionRequest {
        /**
         * A weak reference keeps a pending request from holding the fragment in memory, so each
         * callback checks for a cleared reference first.
         */
        private final WeakReference<ProfileFragment> weakTarget;

        private ShowCameraPermissionRequest(ProfileFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            // If the fragment has been collected, proceed does nothing.
            ProfileFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
        }

        @Override
        public void cancel() {
            // If the fragment has been collected, no denial callback is made.
            ProfileFragment target = weakTarget.get();
            if (target == null) return;
            target.onCameraDenied();
        }
    }

    //==============================================================================================
    //region PF22Requests
    //==============================================================================================
    private static final class ShowReadExternalStoragePermissionRequest implements PermissionRequest {
        private final WeakReference<ProfileFragment> weakTarget;

        private ShowReadExternalStoragePermissionRequest(ProfileFragment target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            ProfileFragment target = weakTarget.get();
            if (target == null) return;
            target.requestPermissions(PERMISSION_READEXTERNALSTRORAGE, REQUEST_READEXTERNALSTRORAGE);
        }

        @Override
        public void cancel() {
        }
    }
}
