/*
 * Keeps one app-wide connection to GPSManagerService. bindServiceWithHelper starts the service
 * with the application context on first use, then binds this object as the ServiceConnection.
 * onServiceConnected stores the service reference and flags the binding, and callers then go
 * through getGpsManagerService or isGPSAvailable. stopServiceWithHelper unbinds, stops the service
 * and clears the Intent, so the next bind starts it again.
 */
package com.nortedex.running.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nortedex.running.managers.GPSManagerService;

public class GPSManagerBindHelper implements ServiceConnection {

    private GPSManagerService gpsManagerService;
    private boolean gpsManagerBound = false;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static GPSManagerBindHelper INSTANCE;
    /**
     * Null means the service has not been started yet, or has been stopped since;
     * bindServiceWithHelper uses this to decide whether to start it.
     */
    private Intent service = null;
    private Context mContext;

    private GPSManagerBindHelper()
    {
    }

    public GPSManagerService getGpsManagerService() {
        return gpsManagerService;
    }

    public boolean isGpsManagerBound() {
        // Both checks are needed: onServiceDisconnected clears the service reference but leaves
        // the bound flag set.
        return (gpsManagerBound && gpsManagerService != null);
    }

    /**
     * Returns the SingleTon instance of this class
     * @return returns instance of this class
     */
    public static GPSManagerBindHelper getInstance()
    {
        if(INSTANCE == null)
        {
            INSTANCE = new GPSManagerBindHelper();
        }

        return INSTANCE;
    }

    /**
     * Starting the service before binding keeps it running after unbinding, until
     * stopServiceWithHelper stops it.
     */
    private void startGPSService() {
        mContext = RunningApplication.getContext();
        service = new Intent(mContext, GPSManagerService.class);
        mContext.startService(service);
    }

    /**
     * Unbinds first, then stops the service, and clears service so a later bind starts it again.
     */
    public void stopServiceWithHelper() {
        unbindServiceWithHelper();
        mContext.stopService(service);
        service = null;
    }

    public void bindServiceWithHelper() {
        if(service == null) {
            startGPSService();
        }
        // BIND_AUTO_CREATE creates the service if needed; the reference arrives later,
        // asynchronously, through onServiceConnected.
        mContext.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    private void unbindServiceWithHelper() {
        // The flag guard stops a second unbind of a connection that is not bound.
        if(gpsManagerBound) {
            mContext.unbindService(this);
            gpsManagerBound = false;
        }
    }

    public boolean isGPSAvailable() {
        // Short-circuits to false while unbound, so the service is queried only once the reference
        // is set.
        return isGpsManagerBound() && gpsManagerService.isGPSAvailable();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast assumes the binder came from GPSManagerService's own GPSManagerBinder.
        GPSManagerService.GPSManagerBinder gpsManagerBinder = (GPSManagerService.GPSManagerBinder) iBinder;
        gpsManagerService = gpsManagerBinder.getService();
        gpsManagerBound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Only the reference is cleared, so isGpsManagerBound turns false while gpsManagerBound
        // stays true for a later unbind.
        gpsManagerService = null;
    }
}
