/*
 * Gates Bluetooth access for heart rate devices behind Android runtime permissions, using CONNECT
 * plus SCAN on Android 12 and later and the older BLUETOOTH permission below that. A caller
 * invokes requestBluetoothPermissions, which reports an existing grant at once, shows an
 * explanatory popup, or asks the system directly. The activity must forward the system's answer to
 * onRequestPermissionsResult, which turns it into a callback. A private preferences flag is set
 * just before every system request, so shouldShowPermissionDeniedAlert can tell a first-time state
 * apart from a lasting refusal.
 */
package com.nortedex.running.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;

public class BluetoothPermissions {
    
    /**
     * Activities must route results carrying this code to onRequestPermissionsResult, which
     * ignores results with any other code.
     */
    public static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 388;
    
    private static final String PREFS_NAME = "BluetoothPermissionPrefs";
    private static final String KEY_PERMISSION_REQUESTED = "bluetooth_permission_requested";
    
    public interface OnBluetoothPermissionCallback {
        void bluetoothPermissionGranted();
        void bluetoothPermissionDenied();
    }
    
    /**
     * Written before the system prompt appears, so the flag turns true even if the user dismisses
     * that prompt without choosing. Nothing here ever clears it.
     */
    private static void markPermissionAsRequested(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PERMISSION_REQUESTED, true)
                .apply();
    }
    
    private static boolean hasPermissionBeenRequested(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_PERMISSION_REQUESTED, false);
    }
    
    /**
     * On Android 12 and later both CONNECT and SCAN must be granted, so a grant of only one of
     * them yields false.
     */
    public static boolean hasBluetoothPermissions(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == 
                            PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == 
                            PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == 
                            PackageManager.PERMISSION_GRANTED;
        }
    }
    
    /**
     * Android reports no rationale both before a first request and after the user has refused for
     * good. The stored flag separates these two states, so true means denied, asked before, and no
     * rationale offered, the state in which only Settings can change the answer.
     */
    public static boolean shouldShowPermissionDeniedAlert(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // -1 is the value of PackageManager.PERMISSION_DENIED.
            boolean connectPermissionDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == -1;
            boolean scanPermissionDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) == -1;
            boolean connectShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT);
            boolean scanShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN);
            boolean permissionRequested = hasPermissionBeenRequested(activity);
            // The double negation equals connectPermissionDenied || scanPermissionDenied. Example:
            // CONNECT granted, SCAN denied, flag set and no rationale for either gives (false ||
            // true) && true && true && true, which is true.
            return !(!connectPermissionDenied && !scanPermissionDenied) && permissionRequested && !connectShowRationale && !scanShowRationale;
        } else {
            boolean bluetoothPermissionDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH) == -1;
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH);
            boolean permissionRequested = hasPermissionBeenRequested(activity);
            return !(!bluetoothPermissionDenied) && permissionRequested && !showRationale;
        }
    }
    
    /**
     * The callback is called directly only when everything is already granted. After a system
     * request, the answer reaches the caller only through onRequestPermissionsResult.
     */
    public static void requestBluetoothPermissions(Activity activity, OnBluetoothPermissionCallback callback) {
        if (hasBluetoothPermissions(activity)) {
            if (callback != null) {
                callback.bluetoothPermissionGranted();
            }
            return;
        }
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ requires both BLUETOOTH_CONNECT and BLUETOOTH_SCAN
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_CONNECT) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH_SCAN)) {
                // A rationale for either permission sends the user through the popup first, and
                // its Allow button then issues the same two-permission request.
                showBluetoothRationaleDialog(activity, callback);
            } else {
                // The flag is marked before requesting so that shouldShowPermissionDeniedAlert can
                // later read it.
                markPermissionAsRequested(activity);
                ActivityCompat.requestPermissions(activity, 
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 
                    BLUETOOTH_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Pre-Android 12 only needs BLUETOOTH permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.BLUETOOTH)) {
                showBluetoothRationaleDialog(activity, callback);
            } else {
                markPermissionAsRequested(activity);
                ActivityCompat.requestPermissions(activity, 
                    new String[]{Manifest.permission.BLUETOOTH}, 
                    BLUETOOTH_PERMISSION_REQUEST_CODE);
            }
        }
    }
    
    /**
     * Allow sets the flag and asks the system, leaving the callback to the result path. Deny calls
     * bluetoothPermissionDenied directly, without any system request.
     */
    private static void showBluetoothRationaleDialog(Activity activity, OnBluetoothPermissionCallback callback) {
        String message = activity.getString(R.string.app_name) + " needs Bluetooth permission to connect to heart rate monitors and other fitness devices. This allows you to track your heart rate during workouts for better training insights.";
        RunningUtils.showPopup(activity, "Bluetooth Permission", message, "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markPermissionAsRequested(activity);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    ActivityCompat.requestPermissions(activity, 
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN}, 
                        BLUETOOTH_PERMISSION_REQUEST_CODE);
                } else {
                    ActivityCompat.requestPermissions(activity, 
                        new String[]{Manifest.permission.BLUETOOTH}, 
                        BLUETOOTH_PERMISSION_REQUEST_CODE);
                }
            }
        }).setBottomButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.bluetoothPermissionDenied();
                }
            }
        }, "Deny");
    }
    
    /**
     * grantResults must come from the same request. An empty array, which Android delivers when
     * the request is interrupted, counts as denied. Example: [GRANTED, DENIED] stops the loop at
     * index 1 and calls bluetoothPermissionDenied.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults, OnBluetoothPermissionCallback callback) {
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0) {
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                
                if (allGranted) {
                    if (callback != null) {
                        callback.bluetoothPermissionGranted();
                    }
                } else {
                    if (callback != null) {
                        callback.bluetoothPermissionDenied();
                    }
                }
            } else {
                if (callback != null) {
                    callback.bluetoothPermissionDenied();
                }
            }
        }
    }
    
    /**
     * Shows information only, with a single Ok button and no action attached. It pairs with
     * shouldShowPermissionDeniedAlert.
     */
    public static void showBluetoothPermissionDeniedAlert(Activity activity) {
        String message = "Without Bluetooth permission, you won't be able to connect to heart rate monitors and other fitness devices. You can enable this permission in Settings if you change your mind.";
        RunningUtils.showPopup(activity, "Bluetooth Permission Denied", message, "Ok", null).hideCancelButton();
    }
}
