package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.maps.model.LatLng;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.managers.GPSManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Outside code at run time: GPS fixes reach the app's location service through the
 * FusedLocationApi stand-in, which hands the service's request on to Android's LocationManager.
 */
@RunWith(RobolectricTestRunner.class)
public class OutsideCodeTest {

    @Test
    public void gpsFixesReachGpsManagerServiceThroughTheFusedLocationApi() {
        AppLaunch.freshProcess();
        shadowOf(AppLaunch.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppLaunch.onboardingShown();
        AppLaunch.launch();

        // MainActivity binds the service; its start command connected the client, which asked for fixes.
        GPSManagerService gps = GPSManagerBindHelper.getInstance().getGpsManagerService();
        assertNotNull("GPSManagerService is not bound after launch", gps);

        feedFix(32.0800, 34.7800, 8f);
        assertEquals(new LatLng(32.0800, 34.7800), gps.getLastKnownLocation());
        assertEquals(GPSManagerService.GPSManagerAccuracyStrong, gps.getGpsStatus());

        AppLaunch.advance(2500);
        feedFix(32.0803, 34.7800, 25f);
        assertEquals(new LatLng(32.0803, 34.7800), gps.getLastKnownLocation());
        assertEquals(GPSManagerService.GPSManagerAccuracyOkay, gps.getGpsStatus());
    }

    /** The device's part: a fix from the GPS receiver, given to Android's LocationManager. */
    private static void feedFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) AppLaunch.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        AppLaunch.idle();
    }
}
