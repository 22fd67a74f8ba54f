/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (the Fabric SDK is not served): a service started
 * through Fabric.with, such as Crashlytics.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
