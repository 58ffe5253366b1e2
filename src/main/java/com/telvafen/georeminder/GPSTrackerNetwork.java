/*
 * Tracks the network provider for a limited time and rebroadcasts each fix inside the app, in the
 * same way as GPSTrackerGPS. The constructor stores the interval and lifetime and calls
 * getLocation. getLocation schedules a one-shot timer to remove the listener and registers for
 * network updates when that provider is on. Each fix is stored and sent with action
 * SEND_LOCATION_NETWORK and the same latitude, longitude and accuracy keys. Unlike the GPS
 * tracker, it registers even with a fix stored, uses no distance threshold, and stops early below
 * 50 m.
 */
package com.telvafen.georeminder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

    public class GPSTrackerNetwork extends Service implements LocationListener {

    /**
     * The same action and extra key strings as GPSTrackerGPS, so a receiver reads both sources
     * with one set of keys.
     */
    private final static String SEND_LOCATION_GPS = "SEND_LOCATION_GPS";
    private final static  String SEND_LOCATION_NETWORK = "SEND_LOCATION_NETWORK";
    private final static  String SEND_LOCATION_LAT = "SEND_LOCATION_LAT";
    private final static  String SEND_LOCATION_LON = "SEND_LOCATION_LON";
    private final static  String SEND_LOCATION_ACC = "SEND_LOCATION_ACC";


    private Context mContext = null;

    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;

    Location location;
    double latitude;
    double longitude;


    /**
     * 0 metres, so network updates are limited only by MIN_TIME_BW_UPDATES.
     */
    private long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0; // Distance in meters
    /**
     * The constructor replaces this. FormActivity passes 10000, so network listening lasts 10 s.
     */
    private long maxLife = 10;  // max life in milliseconds
    private long MIN_TIME_BW_UPDATES= (1000 * 2);


    protected LocationManager locationManager;

    /**
     * Used when the platform instantiates the service. It sets no context, and getLocation is not
     * called.
     */
    public GPSTrackerNetwork() {
    }

    public GPSTrackerNetwork(Context context, long TIME_UPDATE, long maxAliveTime) {
        this.mContext = context;
        this.MIN_TIME_BW_UPDATES = TIME_UPDATE;
        this.maxLife = maxAliveTime;
        Log.d("happy", "GPSTrackerNetwork Init");
        getLocation();
    }

    /**
     * Bound to the looper of the constructing thread, so stopUsingNetwork runs there and not on
     * the Timer thread.
     */
    final Handler handler = new Handler();
    Timer mTimer = new Timer();
    TimerTask scanTask;

    @SuppressLint("MissingPermission")
    public void getLocation() {
        Log.d("happy", "getLocation Network");

        // stop listening once maxLife has passed
        scanTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        stopUsingNetwork();
                    }
                });
                // Cancelling ends the Timer thread after its one task. Any later schedule on it
                // throws IllegalStateException, so getLocation is good for one call per object.
                mTimer.cancel();
            }};

        // The timeout is armed before registration and stays armed even if registration throws.
        mTimer.schedule(scanTask, maxLife );


        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // canGetLocation is set when either provider is on, even when only GPS is on and no
            // request is made below.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;

                // Registers whether or not a fix is already stored, unlike the GPS tracker.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");

                }
            }

        } catch (Exception e) {
            // Failures such as a SecurityException for missing location permission are only
            // printed, and the timer still removes updates later.
            e.printStackTrace();
        }

        if (location != null) {
            // Network fixes count as good enough below a 50 m accuracy radius, which is looser
            // than the GPS tracker's 20 m.
            if ( location.getAccuracy()<50 ) {
                stopUsingNetwork();
            }
        }
    }

    void stopUsingNetwork(){
        if(locationManager != null){
            locationManager.removeUpdates(GPSTrackerNetwork.this);
        }
    }

    public double getAccuracy() {
        // With no fix this returns 99999, above any real accuracy, so comparisons prefer any
        // actual fix.
        return (location != null) ? location.getAccuracy() : 99999;
    }

    /**
     * Returns the cached value, which stays 0.0 until the first fix arrives.
     */
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
        // return latitude
        return latitude;
        }


    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
        // return longitude
        return longitude;
    }


    public boolean canGetLocation() {
        return this.canGetLocation;
    }


    /**
     * The dialog cannot be cancelled by back or an outside touch, and its single button opens the
     * system location settings.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext  );

        // Setting Dialog Title
        alertDialog.setTitle("GPS is settings");

        // Setting Dialog Message
        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
                dialog.cancel();
            }
        });
        alertDialog.setCancelable(false);
        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // Broadcast only to this app's package, including while the package is in the stopped
        // state, with accuracy in metres as a float extra.
        Intent sendIntent = new Intent(SEND_LOCATION_NETWORK);
        sendIntent.setPackage(mContext.getPackageName());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        sendIntent.putExtra(SEND_LOCATION_LAT, location.getLatitude());
        sendIntent.putExtra(SEND_LOCATION_LON, location.getLongitude());
        sendIntent.putExtra(SEND_LOCATION_ACC, location.getAccuracy());
        mContext.sendBroadcast(sendIntent);
        Log.d("georeminder", "sendBroadcast NETWORK acc="+location.getAccuracy());
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


}
