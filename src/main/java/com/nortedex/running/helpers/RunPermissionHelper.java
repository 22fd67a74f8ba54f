/*
 * Wraps the Android runtime permission flow for fine location, and holds the request codes and
 * permission names the app uses. A request starts from requestLocationPermission (fragment) or
 * requestLocationPermissionForBluetooth (activity). If permission is already granted, the callback
 * fires at once; otherwise an explanatory dialog may be shown before the system prompt is raised
 * with the location request code. The system answers through the host's
 * onRequestPermissionsResult, and requestPermissionsResult or requestPermissionsResultForLocation
 * turn that answer into a granted or denied callback. showDeniedLocationDialog tells the user
 * afterwards that access was refused.
 */
package com.nortedex.running.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.nortedex.running.R;

public class RunPermissionHelper {

    /**
     * Request codes are passed to the system and matched when its answer returns, so they must
     * stay distinct. Only the location code is acted on in this class.
     */
    public static final int APP_PERMISSION_REQUEST_CODE_LOCATION = 1;
    public static final int APP_PERMISSION_REQUEST_CODE_DEVICE_READ = 2;
    public static final int APP_PERMISSION_REQUEST_CODE_DEVICE_WRITE = 3;

    public static final String PERMISSION_READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String PERMISSION_WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    /**
     * Receives the outcome of a location request. When the system prompt is raised, neither method
     * fires until the answer comes back through one of the result methods.
     */
    public interface OnPermissionCheckedCallback{
        void locationPermissionGranted();
        void locationPermissionDenied();
    }

    /**
     * Process permission request
     * @param requestCode request code
     * @param grantResults permissions granted array
     */
    public static void requestPermissionsResult (int requestCode, int[] grantResults, OnPermissionCheckedCallback onPermissionCheckedCallback) {
        switch (requestCode) {
            case APP_PERMISSION_REQUEST_CODE_LOCATION: {
                // An empty results array, which Android delivers when the request is interrupted,
                // is treated as denied, like an explicit refusal. Other request codes leave the
                // switch without any callback.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionCheckedCallback.locationPermissionGranted();
                } else {
                    onPermissionCheckedCallback.locationPermissionDenied();
                }
                return;
            }
        }
    }

    /**
     * Process permission request
     * @param requestCode request code
     */
    public static void requestPermissionsResultForLocation(Context context, int requestCode, OnPermissionCheckedCallback onPermissionCheckedCallback) {
        switch (requestCode) {
            case APP_PERMISSION_REQUEST_CODE_LOCATION: {
                // Ignores any grant array and reads the live permission state instead, so only the
                // context is needed to decide. For codes other than location, nothing is called.
                if (isLocationGranted(context)) {
                    onPermissionCheckedCallback.locationPermissionGranted();
                } else {
                    onPermissionCheckedCallback.locationPermissionDenied();
                }
            }
        }
    }

    /**
     * Check if location permission is granted
     * @param context app context
     * @return true / false
     */
    public static boolean isLocationGrantedForBluetooth(Context context) {
        // The same fine-location check as isLocationGranted.
        return (checkForPermission(context, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check if location permission is granted
     * @param context app context
     * @return true / false
     */
    public static boolean isLocationGranted(Context context) {
        return (checkForPermission(context, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Check is permission is granted
     * @param context app context
     * @param permission permission to check
     * @return permission state
     */
    private static int checkForPermission(Context context, String permission) {
        // ContextCompat returns either PERMISSION_GRANTED or PERMISSION_DENIED.
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Request location permission
     * @param fragment app context
     */
    public static void requestLocationPermission(final Fragment fragment, final OnPermissionCheckedCallback onPermissionCheckedCallback) {
        // If permission is already granted, the callback fires immediately and no dialog or prompt
        // is shown.
        if (checkForPermission(fragment.getActivity(), PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onPermissionCheckedCallback.locationPermissionGranted();
        } else if (checkForPermission(fragment.getActivity(), PERMISSION_LOCATION) == PackageManager.PERMISSION_DENIED) {
            // The else-if covers every remaining case, since the check only yields granted or
            // denied. The rationale check is true when the user has refused before without
            // blocking further prompts. In that case the app's dialog explains the need first:
            // Allow raises the system prompt, and Deny reports denial without asking.
            if (shouldShowRationale(fragment, PERMISSION_LOCATION)) {
                RunningUtils.showPopup(fragment.getActivity(),
                        RunningUtils.getResources().getString(R.string.permission_location_dialog_title),
                        RunningUtils.getResources().getString(R.string.permission_location_dialog_description),
                        RunningUtils.getResources().getString(R.string.permission_location_dialog_allow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Raised through the fragment, so the system answer is delivered
                                // to the fragment's onRequestPermissionsResult.
                                requestPermission(fragment, PERMISSION_LOCATION, APP_PERMISSION_REQUEST_CODE_LOCATION);
                            }
                        }).setBottomButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPermissionCheckedCallback.locationPermissionDenied();
                    }
                },RunningUtils.getResources().getString(R.string.permission_location_dialog_deny));
            } else {
                // No rationale is needed, either on a first request or when the user has blocked
                // further prompts, so the system prompt is raised directly. When prompts are
                // blocked, Android answers denied without showing anything.
                requestPermission(fragment, PERMISSION_LOCATION, APP_PERMISSION_REQUEST_CODE_LOCATION);
            }
        }
    }

    /**
     * Request location permission
     * @param activity app context
     */
    public static void requestLocationPermissionForBluetooth(final Activity activity, final OnPermissionCheckedCallback onPermissionCheckedCallback) {
        // The same flow as requestLocationPermission, but driven by an activity and with a
        // Bluetooth description text. Here the answer goes to the activity's
        // onRequestPermissionsResult.
        if (checkForPermission(activity, PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            onPermissionCheckedCallback.locationPermissionGranted();
        } else if (checkForPermission(activity, PERMISSION_LOCATION) == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRationale(activity, PERMISSION_LOCATION)) {
                RunningUtils.showPopup(activity,
                        RunningUtils.getResources().getString(R.string.permission_location_dialog_title),
                        RunningUtils.getResources().getString(R.string.permission_location_for_bluetooth_dialog_description),
                        RunningUtils.getResources().getString(R.string.permission_location_dialog_allow),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermission(activity, PERMISSION_LOCATION, APP_PERMISSION_REQUEST_CODE_LOCATION);
                            }
                        }).setBottomButtonClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPermissionCheckedCallback.locationPermissionDenied();
                    }
                },RunningUtils.getResources().getString(R.string.permission_location_dialog_deny));
            } else {
                requestPermission(activity, PERMISSION_LOCATION, APP_PERMISSION_REQUEST_CODE_LOCATION);
            }
        }
    }

    /**
     * show a dialog that informs the user that he denied to give location permission
     * @param activity activity that shows the dialog
     */
    public static void showDeniedLocationDialog(final Activity activity){
        // Android 10 (Q) and later get their own title and description. Both variants show only an
        // OK button with no click action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RunningUtils.showPopup(activity,
                    RunningUtils.getResources().getString(R.string.permission_location_permission_denied_title_android_q),
                    RunningUtils.getResources().getString(R.string.permission_location_permission_denied_description_android_q),
                    RunningUtils.getResources().getString(R.string.ok),null).hideCancelButton();
        } else {
            RunningUtils.showPopup(activity,
                    RunningUtils.getResources().getString(R.string.permission_location_permission_denied_title),
                    RunningUtils.getResources().getString(R.string.permission_location_permission_denied_description),
                    RunningUtils.getResources().getString(R.string.ok),null).hideCancelButton();
        }
    }



    /**
     * Request permission
     * @param activity app context
     * @param permission permission to request
     * @param requestCode request code
     */
    public static void requestPermission(final Activity activity, String permission, int requestCode) {
        // Skips the system call when the permission is already granted, so no answer arrives in
        // that case.
        if (checkForPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Request permission from fragment
     * @param fragment app context
     * @param permission permission to request
     * @param requestCode request code
     */
    private static void requestPermission(final Fragment fragment, String permission, int requestCode) {
        // Unlike the activity variant, this one does not re-check the current state before asking.
        fragment.requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Check if should show rationale for permission
     * @param activity app context
     * @param permission permission to request
     * @return should show / should not show
     */
    private static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    /**
     * Check if should show rationale for permission
     * @param fragment app context
     * @param permission permission to request
     * @return should show / should not show
     */
    private static boolean shouldShowRationale(Fragment fragment, String permission) {
        // Delegates to the fragment, so the check runs against its host activity.
        return fragment.shouldShowRequestPermissionRationale(permission);
    }
}
