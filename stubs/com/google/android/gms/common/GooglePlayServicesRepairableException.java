/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException:
 * thrown when Play services are on the device but need the user to repair them.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {

    private final int connectionStatusCode;

    public GooglePlayServicesRepairableException(int connectionStatusCode, String message) {
        super(message);
        this.connectionStatusCode = connectionStatusCode;
    }
}
