/*
 * Shows the user's position from two location sources as separate markers, drawn over translucent
 * circles for every stored reminder zone. onCreate loads osmdroid settings, places both markers at
 * a fixed start point and draws one circle per database row returned by loadReminders. onResume
 * registers two broadcast receivers, once per activity, and creates new trackers that onPause
 * stops. Each broadcast writes its source's coordinates and accuracy into fields and calls
 * updateCoord, which redraws both markers and the accuracy text. onDestroy closes the database
 * helper and unregisters the receivers.
 */
package com.telvafen.georeminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapMe extends AppCompatActivity {

    private MapView map = null;
    IMapController mapController;

    Marker MyMarkerGPS;
    Marker MyMarkerNetwork;

    /**
     * Coordinates start at 0 and accuracy at 99999 until the first broadcast for that source
     * arrives.
     */
    double GPSLat, GPSLon, GPSAcc = 99999;
    double NetworkLat, NetworkLon, NetworkAcc = 99999;

    TextView txtAccuracy;

    MyLocationNewOverlay mLocationOverlay;

    GeoPoint myPosition;

    /**
     * Action names for the two receivers' filters; the LAT, LON and ACC names are extra keys read
     * from each broadcast, LAT and LON as doubles and ACC as a float.
     */
    public static final String SEND_LOCATION_GPS = "SEND_LOCATION_GPS";
    public static final String SEND_LOCATION_NETWORK = "SEND_LOCATION_NETWORK";
    public static final String SEND_LOCATION_LAT = "SEND_LOCATION_LAT";
    public static final String SEND_LOCATION_LON = "SEND_LOCATION_LON";
    public static final String SEND_LOCATION_ACC = "SEND_LOCATION_ACC";

    BroadcastReceiver brGPS, brNetwork;


    GPSTrackerGPS TrackerGPS;
    GPSTrackerNetwork TrackerNetwork;



    long updateTime = 5000;

    /**
     * Guards RegisterReceiviers so repeated onResume calls do not register the receivers twice; it
     * is reset only in onDestroy.
     */
    boolean isRecieversRegister = false;


    //переменные для работы со списком
    SQLiteDatabase mDB;
    DbHelper mHelper;
    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;
    ArrayList<Reminder> reminders;

    ArrayList<OverlayItem> items;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_me);

        Context ctx = getApplicationContext();
        // Loads osmdroid's stored settings from the default shared preferences before the map view
        // is configured.
        Configuration.getInstance().load(ctx, PreferenceManager.getDefaultSharedPreferences(ctx));

        txtAccuracy = findViewById(R.id.text1);

        map = findViewById(R.id.map);

        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);

        //контроллер (нужен для зума и центровки)
        mapController = map.getController();

        //стартовые координаты
        mapController.setZoom(15);
        GeoPoint startPoint = new GeoPoint(55.859896, 37.594028);
        mapController.setCenter(startPoint);

        myPosition = new GeoPoint(55.859896, 37.594028);



        //маркеры для показа позиции пользователя
        MyMarkerGPS = new Marker(map);
        MyMarkerGPS.setPosition(startPoint);
        // Centered anchors put the middle of the icon, not its bottom edge, on the coordinate.
        MyMarkerGPS.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        MyMarkerGPS.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_compass));
        map.getOverlays().add(MyMarkerGPS);

        MyMarkerNetwork = new Marker(map);
        MyMarkerNetwork.setPosition(startPoint);
        MyMarkerNetwork.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        MyMarkerNetwork.setIcon(getResources().getDrawable(android.R.drawable.ic_menu_call));
        map.getOverlays().add(MyMarkerNetwork );

        // ---------- Рисуем зоны напоминаний на карте ----------

        items = new ArrayList<OverlayItem>();

        reminders = loadReminders();

            // Active zones get alpha 120 and inactive ones 40, both with the same hue.
            int zoneColor = 0;

            for (int i = 0; i < reminders.size(); i++) {

                Reminder r = reminders.get(i);


                if (r.isActive == 1) zoneColor = Color.argb(120,255,0,102);
                else zoneColor = Color.argb(40,255,0,102);

                // pointsAsCircle builds a ring of points around the centre with dist as the radius
                // in metres, so a dist of 200 draws a zone 400 m across.
                ArrayList<GeoPoint> circlePoints = Polygon.pointsAsCircle(new GeoPoint(r.Lat, r.Lon), r.dist);

                Polygon circle = new Polygon(map);

                // - Стиль -
                circle.setStrokeWidth(1f);
                circle.setStrokeColor(zoneColor);
                circle.setFillColor(zoneColor);
                circle.setPoints(circlePoints);
                circle.setTitle(r.Name);


                map.getOverlayManager().add(circle);

            }






        // One redraw after all circles are added, rather than one per circle.
        map.invalidate();

    }

    protected void onResume() {
        super.onResume();

        RegisterReceiviers();

        map.onResume();

        // New tracker objects are created on every resume; onPause stops the pair created by the
        // previous resume.
        TrackerGPS = new GPSTrackerGPS(MapMe.this, 3000, 40000);
        TrackerNetwork = new GPSTrackerNetwork(MapMe.this, 3000, 20000);
    }

    protected void onPause() {
        super.onPause();
        map.onPause();
        // onResume starts new trackers, so these stop listening here.
        TrackerGPS.stopUsingGPS();
        TrackerNetwork.stopUsingNetwork();

    }

    /**
     * Moves both markers from the current fields even when only one source changed, so a source
     * with no broadcast yet sits at 0,0. Accuracy is truncated for display: 12.8 shows as 12, and
     * a source not yet heard from shows 99999.
     */
    void updateCoord() {

        MyMarkerGPS.setPosition(new GeoPoint(GPSLat, GPSLon));
        MyMarkerNetwork.setPosition(new GeoPoint(NetworkLat, NetworkLon));
        map.invalidate();

        txtAccuracy.setText("GPS acc=" + (int) GPSAcc + "  Network acc=" + (int) NetworkAcc);

    }

    /**
     * Opens the helper and database lazily and keeps them in fields, so later calls and onDestroy
     * reuse them. Every row of DbHelper.DB_TABLE becomes a Reminder, with each column looked up by
     * name; an empty table yields an empty list and no circles.
     */
    public ArrayList<Reminder> loadReminders() {

        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        //запрос
        String s = "SELECT * FROM " + DbHelper.DB_TABLE;

        Cursor cursor = mDB.rawQuery(s, null);
        ArrayList<Reminder> arr = new ArrayList<>();

        while(cursor.moveToNext()) {

            Reminder reminder = new Reminder();

            reminder._id = cursor.getInt(cursor.getColumnIndex("_id"));
            reminder.Name = cursor.getString(cursor.getColumnIndex("Name"));
            reminder.Lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
            reminder.Lon = cursor.getDouble(cursor.getColumnIndex("Lon"));
            reminder.isActive = cursor.getInt(cursor.getColumnIndex("isActive"));
            reminder.isNetwork = cursor.getInt(cursor.getColumnIndex("isNetwork"));
            reminder.dist = cursor.getInt(cursor.getColumnIndex("dist"));
            reminder.calcDist = cursor.getFloat(cursor.getColumnIndex("calcDist"));
            reminder.stringDist = cursor.getString(cursor.getColumnIndex("stringDist"));


            arr.add(reminder);
        }

        cursor.close();

        return arr;
    }

    //----------------------------------------------------------------
    //
    // Регистрация BroadCast-Receivers
    //
    void RegisterReceiviers() {

        if (isRecieversRegister) return;

        brGPS = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                // Receivers registered this way run on the main thread, so updateCoord can touch
                // the views directly; an accuracy extra that is missing or not a float reads as
                // 99999.
                GPSLat = intent.getDoubleExtra(SEND_LOCATION_LAT, 0);
                GPSLon = intent.getDoubleExtra(SEND_LOCATION_LON, 0);
                GPSAcc = intent.getFloatExtra(SEND_LOCATION_ACC, 99999F);

                Log.d("georeminder", "brGPS " + GPSLat + ", " + GPSLon);
                updateCoord();
            }
        };
        IntentFilter intfilterGPS = new IntentFilter(SEND_LOCATION_GPS);
        registerReceiver(brGPS, intfilterGPS);

        brNetwork = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                // Same handling as brGPS, but it fills the network fields that drive the second
                // marker.
                NetworkLat = intent.getDoubleExtra(SEND_LOCATION_LAT, 0);
                NetworkLon = intent.getDoubleExtra(SEND_LOCATION_LON, 0);
                NetworkAcc = intent.getFloatExtra(SEND_LOCATION_ACC, 99999F);

                Log.d("georeminder", "brNETWORK " + NetworkLat + ", " + NetworkLon);
                updateCoord();
            }
        };
        IntentFilter intfilterNetwork = new IntentFilter(SEND_LOCATION_NETWORK);
        registerReceiver(brNetwork, intfilterNetwork);

        isRecieversRegister = true;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper opened by loadReminders; the receivers stay registered across pauses
        // and are released only here.
        mHelper.close();

        if (isRecieversRegister == false) return;

        unregisterReceiver(brGPS);
        unregisterReceiver(brNetwork);

        isRecieversRegister = false;
    }


    //обработка нажатия на кнопку центрирования на текущем местоположении gps
    public void CenterGPS(View v) {

        // Centers on the last GPS broadcast, or on 0,0 if none has arrived; unlike MapActivity it
        // reads no provider directly.
        mapController.setCenter(new GeoPoint(GPSLat, GPSLon));
        map.invalidate();
    }

    public void CenterNetwork(View v) {

        mapController.setCenter(new GeoPoint(NetworkLat, NetworkLon));
        map.invalidate();
    }




}
