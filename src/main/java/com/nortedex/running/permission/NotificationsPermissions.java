/*
 * Handles the POST_NOTIFICATIONS runtime permission, which exists only on Android 13 (TIRAMISU)
 * and later; on older versions every entry point treats notifications as allowed.
 * requestForPermission reports an existing grant, shows a rationale popup, or asks the system, and
 * every system request first sets a preferences flag. The activity forwards the system's answer to
 * onRequestPermissionsResult, which shows an alert on denial instead of calling the request's
 * callback.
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

public class NotificationsPermissions {

	/**
	 * This field is not final, but this class only reads it. It tags requests so that
	 * onRequestPermissionsResult can recognise them.
	 */
	private static int requestCode = 387;
    
    private static final String PREFS_NAME = "NotificationPermissionPrefs";
    private static final String KEY_PERMISSION_REQUESTED = "notification_permission_requested";
    
    /**
     * Set before each system prompt, including the one reached from the rationale popup's Allow
     * button. Nothing here clears it.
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
	 * Returns false below Android 13, where the permission cannot be requested, and false once the
	 * permission is granted.
	 */
	public static boolean shouldRequestForPermission(Context context) {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
				ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
	}

    /**
     * True only when notifications are denied, a request has happened before, and Android no
     * longer offers a rationale; after an earlier request, that combination marks a lasting
     * refusal. -1 is PERMISSION_DENIED.
     */
    public static boolean shouldShowPermissionDeniedAlert(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean permissionDenied = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == -1;
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS);
            boolean permissionRequested = hasPermissionBeenRequested(activity);
            return permissionDenied && permissionRequested && !showRationale;
        }
        return false;
    }
    
    public interface OnNotificationPermissionCallback {
        void notificationPermissionGranted();
        void notificationPermissionDenied();
    }
    
    /**
     * The callback is invoked directly only for an existing grant, for older Android versions, or
     * through the popup's Deny button. The outcome of a system prompt never reaches it.
     */
    public static void requestForPermission(Activity activity, OnNotificationPermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == 
                    PackageManager.PERMISSION_GRANTED) {
                if (callback != null) {
                    callback.notificationPermissionGranted();
                }
                return;
            }
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                showRationaleDialog(activity, callback);
            } else {
                markPermissionAsRequested(activity);
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        } else {
            // For versions below TIRAMISU, permission is granted by manifest
            if (callback != null) {
                callback.notificationPermissionGranted();
            }
        }
    }
    
    /**
     * Allow leads to the system prompt, whose answer goes through onRequestPermissionsResult. Deny
     * reports the denial straight to the callback.
     */
    private static void showRationaleDialog(Activity activity, OnNotificationPermissionCallback callback) {
        String message = activity.getString(R.string.app_name) + " needs notification permission to send you workout reminders and important updates about your running sessions. This helps you stay on track with your fitness goals.";
        RunningUtils.showPopup(activity, "Notification Permission", message, "Allow", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                markPermissionAsRequested(activity);
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
            }
        }).setBottomButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.notificationPermissionDenied();
                }
            }
        }, "Deny");
    }
    
    /**
     * Passes a null callback, so grant and Deny outcomes produce no notification.
     */
    @Deprecated
    public static void requestForPermission(Activity activity) {
        requestForPermission(activity, null);
    }

	/**
	 * Only grantResults[0] is read because a single permission is requested. An empty array or a
	 * grant does nothing.
	 */
	public static void onRequestPermissionsResult(Activity activity, int requestCode, int[] grantResults) {
		if (requestCode == NotificationsPermissions.requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
			showPermissionDeniedAlert(activity);
		}
	}

	public static void showPermissionDeniedAlert(Activity activity) {
		RunningUtils.showPopup(activity, "Permission Denied", "We need " + "Notifications" + " permission to use " + "reminders", "Ok", null).hideCancelButton();
	}
}
