/*
 * Runs a location service on the fused location API that turns each fix into a signal-strength
 * band and, during a workout, into route points for one listener. A start command builds the
 * client and request and connects, onConnected requests updates, and onLocationChanged drives
 * everything after that. Bound clients reach the instance through GPSManagerBinder, set the
 * listener with setDelegate and toggle isWorkoutActive. A provider-change receiver pushes a
 * NoSignal status when location is switched off in settings. The listener, workout flag, last
 * point and last location are shared state read on every fix.
 */
package com.nortedex.running.managers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunPermissionHelper;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.model.F22LocationPoint;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class GPSManagerService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{


    /**
     * Signal bands sent to gpsSignalDidChange and returned by getGpsStatus, ordered from no signal
     * to strongest.
     */
    public static final int GPSManagerAccuracyNoSignal = 0;
    public static final int GPSManagerAccuracyWeak = 1;
    public static final int GPSManagerAccuracyOkay = 2;
    public static final int GPSManagerAccuracyStrong = 3;




    /**
     * Accuracy thresholds in meters, as Location.getAccuracy reports them: exactly 0 means no
     * signal, up to 10 is strong, up to 30 is okay, and above that up to
     * kDefaultMinimumAcceptableAccuracy is weak.
     */
    public static final float kGPSManagerAccuracyNoSignalTopThreshold = 0.0f;
    public static final float kGPSManagerAccuracyOkayTopThreshold     = 30.0f;
    public static final float kGPSManagerAccuracyStrongTopThreshold   = 10.0f;

    /**
     * Fixes with a larger accuracy radius than this are reported as NoSignal and are never stored
     * as workout points; they go to onNotAccurateLocation instead.
     */
    public static final float kDefaultMinimumAcceptableAccuracy = 50.0f;

    private GoogleApiClient mGoogleApiClient;
    private LocationManager mLocationManager;
    private LocationRequest mLocationRequest;
    /**
     * Previous accepted workout point, used to derive speed when the provider reports none; it is
     * written inside onLocationChanged and cleared when a workout starts.
     */
    private F22LocationPoint lastPoint;

    private boolean isWorkoutActive;
    /**
     * Band from the latest fix; stays 0 (NoSignal) until the first fix arrives.
     */
    private int gpsStatus;
    private LatLng lastKnownLocation;
    private GPSManagerCallbacksListener callbacksListener;
    private final IBinder mBinder = new GPSManagerBinder();

    public GPSManagerService() {
    }

    public void setDelegate(GPSManagerCallbacksListener callbacksListener) {
        this.callbacksListener = callbacksListener;
    }


    public int getGpsStatus() {
        return gpsStatus;
    }

    public LatLng getLastKnownLocation() {
        return lastKnownLocation;
    }


    public boolean isWorkoutActive() {
        return isWorkoutActive;
    }

    public void setIsWorkoutActive(boolean isWorkoutActive) {
        if (isWorkoutActive && !this.isWorkoutActive) {
            lastPoint = null;
        }
        this.isWorkoutActive = isWorkoutActive;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("gpsManagerService: onStartCommand Called");
        init();
        registerGPSReceiver();
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i("gpsManagerService: onBind Called");
        return mBinder;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // unregisterReceiver throws when the receiver is not registered, for instance when the
            // service was only bound and never started, so the call is wrapped.
            unregisterReceiver(gpsBroadcastReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        stopLocationUpdates();
        disconnectGoogleApiClient();

        super.onDestroy();
    }

    /**
     * Bound clients cast the IBinder from onBind to this class and call getService to reach this
     * service instance directly.
     */
    public class GPSManagerBinder extends Binder {
        public GPSManagerService getService() {
            return GPSManagerService.this;
        }
    }




    /**
     * Listens for location providers being turned on or off; the receiver below acts only when
     * location ends up disabled.
     */
    private void registerGPSReceiver() {
        IntentFilter i = new IntentFilter();
        i.addAction("android.location.PROVIDERS_CHANGED");

        // 4 is the value of RECEIVER_NOT_EXPORTED
        registerReceiver(gpsBroadcastReceiver, i, 4);
    }

    /**
     * Order matters: the client must exist before connecting, and onConnected reads
     * mLocationRequest, so the request is built first. mLocationManager is set only here, so
     * isGPSAvailable needs a prior start command.
     */
    private void init()
    {
        lastKnownLocation = new LatLng(0, 0);
        buildGoogleApiClient();
        createLocationRequest();
        connectToGooglePlayApi();
        mLocationManager = (LocationManager) RunningApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void connectToGooglePlayApi()
    {
        if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting())
        {
            mGoogleApiClient.connect();
        }
    }
    /**
     * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
     * LocationServices API.
     */
    protected synchronized void buildGoogleApiClient()
    {
        // The client is built once and reused across start commands, keeping this service as its
        // callback target.
        if (mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(RunningApplication.getContext())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    protected void createLocationRequest()
    {
        // Requests a fix every 2 seconds, never faster, in high-accuracy mode, and suppresses
        // fixes that moved less than 6 meters from the last one.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(2 * 1000);
        mLocationRequest.setFastestInterval(2 * 1000);
        mLocationRequest.setSmallestDisplacement(6);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void startLocationUpdates()
    {
        // Does nothing when not yet connected or when location permission is missing; onConnected
        // calls this again, but a permission granted later needs an explicit call.
        if (!isGoogleApiClientConnected())
        {
            return;
        }

        if (RunPermissionHelper.isLocationGranted(RunningApplication.getContext()))
        {

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);

        }
    }

    public void stopLocationUpdates() {
        if (!isGoogleApiClientConnected()) {
            return;
        }
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
    }

    private void disconnectGoogleApiClient() {
        if (isGoogleApiClientConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    private boolean isGoogleApiClientConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    public boolean isGPSAvailable()
    {
        boolean isAvailable = false;

        isAvailable =  mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


        return isAvailable;
    }

    /**
     * Returns true if the Location Providers are enabled
     */
    public static boolean isLocationEnabled() {
            // A missing LOCATION_MODE setting is treated as location disabled.
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;

            try {
                locationMode = Settings.Secure.getInt(RunningApplication.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        Crashlytics.log("gps manager, mGoogleApiClient is connected");
        Log.i("gpsManagerService: onConnected Called");
        // Updates start here rather than in onStartCommand because requestLocationUpdates needs a
        // connected client.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        Crashlytics.log("gps manager, mGoogleApiClient connection suspended. cause: " + i);
        Log.i("gpsManagerService: mGoogleApiClient connection suspended. cause: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Crashlytics.log("gps manager, mGoogleApiClient connection failed: " + connectionResult.getErrorCode());
        Log.i("gpsManagerService: mGoogleApiClient connection failed: " + connectionResult.getErrorCode());
    }

    @Override
    public void onLocationChanged(Location location)
    {
        if(location != null)
        {
            // Location and band are refreshed on every fix, even outside a workout, so the signal
            // indicator works before a run starts.
            lastKnownLocation = new LatLng(location.getLatitude(), location.getLongitude());

            gpsStatus = getGPSSignalStatusByAccuracy(location.getAccuracy());

            if(callbacksListener != null)
            {
                callbacksListener.gpsSignalDidChange(gpsStatus);
            }



            if(isWorkoutActive())
            {
                // Point time comes from the device clock, not the fix time, so the speed derived
                // below uses arrival times.
                F22LocationPoint newPoint = createF22LocationPoint(location);
                if (location.getAccuracy() <= kDefaultMinimumAcceptableAccuracy)
                {
                    // On the first accurate fix lastPoint and newPoint are the same object, so the
                    // derived speed compares a point with itself.
                    if(lastPoint == null)
                    {
                        lastPoint = newPoint;
                    }


                    // Location.getSpeed returns 0 when the fix carries no speed, so speed is then
                    // derived from time and position since lastPoint through RouteUtils.
                    if (newPoint.getSpeed() == 0)
                    {
                        float speedTemp = RouteUtils.getSpeedBetweenPoints(lastPoint.getTime(), lastPoint.getLatitude(), lastPoint.getLongitude(),
                                newPoint.getTime(), newPoint.getLatitude(), newPoint.getLongitude());
                        newPoint.setSpeed(speedTemp);
                    }

                    // Only accurate fixes become lastPoint, so a rejected fix never feeds the next
                    // speed calculation.
                    lastPoint = newPoint;
                    if(callbacksListener != null)
                    {
                        callbacksListener.didUpdateLocationPoints(newPoint);
                    }

                }
                else
                {
                    // Inaccurate fixes still reach the listener, but lastPoint is left unchanged.
                    if(callbacksListener != null)
                    {
                        callbacksListener.onNotAccurateLocation(newPoint);
                    }

                }

            }
        }
    }

    /**
     * Implemented by the single delegate; gpsSignalDidChange fires on every fix, the other two
     * only during a workout, split by the 50 meter accuracy cut.
     */
    public interface GPSManagerCallbacksListener
    {

        void gpsSignalDidChange(int newSignalStatus);
        void didUpdateLocationPoints(F22LocationPoint locationPoint);
        void onNotAccurateLocation(F22LocationPoint locationPoint);
    }

    private F22LocationPoint createF22LocationPoint(Location location)
    {
        F22LocationPoint newPoint = new F22LocationPoint();
        newPoint.setTime(System.currentTimeMillis());
        newPoint.setAccuracy(location.getAccuracy());
        newPoint.setAltitude(location.getAltitude());
        newPoint.setBearing(location.getBearing());
        newPoint.setSpeed(location.getSpeed());
        newPoint.setLatitude(location.getLatitude());
        newPoint.setLongitude(location.getLongitude());
        newPoint.provider = location.getProvider();


        return newPoint;
    }

    /**
     * Example: 8 m gives Strong, 25 m gives Okay, 40 m gives Weak, 60 m or exactly 0 gives
     * NoSignal; the bounds 10 and 30 belong to the stronger band.
     */
    private int getGPSSignalStatusByAccuracy(float locationAccuracy) {
        if (locationAccuracy == kGPSManagerAccuracyNoSignalTopThreshold || locationAccuracy > kDefaultMinimumAcceptableAccuracy) {
            return GPSManagerAccuracyNoSignal;
        }
        else
        {
            if(locationAccuracy > kGPSManagerAccuracyNoSignalTopThreshold && locationAccuracy <= kGPSManagerAccuracyStrongTopThreshold)
            {
                return GPSManagerAccuracyStrong;
            }
            else if(locationAccuracy > kGPSManagerAccuracyStrongTopThreshold && locationAccuracy <= kGPSManagerAccuracyOkayTopThreshold)
            {
                return GPSManagerAccuracyOkay;
            }
            else
            {
                return GPSManagerAccuracyWeak;
            }

        }

    }

    private BroadcastReceiver gpsBroadcastReceiver = new BroadcastReceiver()
    {
            @Override
            public void onReceive(Context context, Intent intent) {
            // Only the switch-off case is reported; gpsStatus itself is not changed, so
            // getGpsStatus keeps its old value until the next fix.
            if (!isLocationEnabled()) {
                if(callbacksListener != null)
                {
                    callbacksListener.gpsSignalDidChange(GPSManagerAccuracyNoSignal);
                }
            }
        }
    };
}
