/*
 * Listens to the GPS provider for a limited time and rebroadcasts each fix inside the app. It is
 * built directly with a context rather than started as a service. The constructor stores the
 * update interval and lifetime and calls getLocation. getLocation schedules a one-shot timer that
 * removes the listener after maxLife milliseconds, and registers for GPS updates if that provider
 * is on. Each onLocationChanged stores the fix and broadcasts latitude, longitude and accuracy,
 * and the getters read that stored fix.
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

public class GPSTrackerGPS extends Service implements LocationListener {

    /**
     * Action and extra keys for receivers. GPSTrackerNetwork defines the same strings, so fixes
     * from both senders use the same extra keys.
     */
    private final static  String SEND_LOCATION_GPS = "SEND_LOCATION_GPS";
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
     * GPS updates are also held back until the device has moved at least 10 metres.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // Distance in meters
    private long MIN_TIME_BW_UPDATES = (1000 * 2);
    /**
     * The constructor overwrites this. FormActivity passes 20000, so GPS listening ends after 20
     * s.
     */
    private long maxLife = 10;  // max life in milliseconds


    protected LocationManager locationManager;

    /**
     * Used when the platform instantiates the service. This path sets no context and starts no
     * tracking.
     */
    public GPSTrackerGPS() {
    }

    public GPSTrackerGPS(Context context, long TIME_UPDATE, long maxAliveTime) {
        this.mContext = context;
        MIN_TIME_BW_UPDATES = TIME_UPDATE;
        maxLife = maxAliveTime;
        getLocation();
    }

    /**
     * Bound to the looper of the constructing thread, which is the main thread when FormActivity
     * builds it. The timeout therefore removes updates there and not on the Timer thread.
     */
    final Handler handler = new Handler();
    Timer mTimer = new Timer();
    TimerTask scanTask;

    @SuppressLint("MissingPermission")
    public void getLocation() {

        Log.d("happy", "getLocation GPS");

        // stop listening once maxLife has passed
        scanTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        stopUsingGPS();
                    }
                });
                // Cancelling the Timer after its single task ends its thread. A later schedule on
                // this Timer throws IllegalStateException, so getLocation works once per object.
                mTimer.cancel();
            }};

        // The timeout is scheduled before registration, even when no provider is enabled.
        mTimer.schedule(scanTask, maxLife );



        try {
            locationManager = (LocationManager) mContext.getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // canGetLocation becomes true when either provider is on, though this class only
            // registers for GPS.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;

                // The location == null test prevents registering again once a fix is stored.
                if (isGPSEnabled && (location == null)) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("happy", "GPS Enabled");
                }
            }

        } catch (Exception e) {
            // Any exception, such as a SecurityException for missing location permission, is
            // printed and swallowed, and the timer stays scheduled.
            e.printStackTrace();
        }


        if (location != null) {
            Log.d("happy", "GPS acc="+location.getAccuracy());
            // A stored fix with an accuracy radius under 20 m stops listening before the timer
            // fires.
            if ( location.getAccuracy()<20 ) {
                stopUsingGPS();
            }
        }
    }

    void stopUsingGPS(){
        if(locationManager != null){
            locationManager.removeUpdates(GPSTrackerGPS.this);
        }
    }

    public double getAccuracy() {
        // With no fix the result is 99999, larger than any real accuracy, so a comparison prefers
        // any real fix.
        return (location != null) ? location.getAccuracy() : 99999;
    }

    /**
     * Returns the cached value, which stays 0.0 until a fix has arrived.
     */
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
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
     * The dialog cannot be dismissed by back or an outside touch, and its one button opens the
     * system location settings.
     */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

        alertDialog.setTitle("GPS is settings");

        alertDialog.setMessage("GPS is not enabled. Do you want to go to settings menu?");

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
        // setPackage limits delivery to this app's receivers. FLAG_INCLUDE_STOPPED_PACKAGES lets
        // them receive it even when the package is in the stopped state.
        Intent sendIntent = new Intent(SEND_LOCATION_GPS);
        sendIntent.setPackage(mContext.getPackageName());
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        sendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);


        sendIntent.putExtra(SEND_LOCATION_LAT, location.getLatitude());
        sendIntent.putExtra(SEND_LOCATION_LON, location.getLongitude());
        sendIntent.putExtra(SEND_LOCATION_ACC, location.getAccuracy());
        mContext.sendBroadcast(sendIntent);
        Log.d("happy", "sendBroadcast GPS acc="+location.getAccuracy());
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
