/*
 * Lets the user pick one map point and returns its latitude and longitude to the caller as an
 * activity result. onCreate reads the best last known fix and sets up an OpenStreetMap view. It
 * then positions the single shared marker according to the ACTION extra: the best fix for MAP_ADD,
 * or the passed Lat/Lon for MAP_EDIT. A tap overlay moves that marker and sets isMarkerReady, the
 * flag Add checks before returning a result; Cancel and the back button leave without coordinates.
 * Two trackers are created in onCreate and stopped in onDestroy.
 */
package com.telvafen.georeminder;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MapActivity extends AppCompatActivity {

    MapView map;
    IMapController mapController;

    Location location;
    GPSTrackerGPS TrackerGPS;
    GPSTrackerNetwork TrackerNetwork;

    Context mContext;


    /**
     * One marker reused for every placement; its position at the moment Add runs is what the
     * caller receives.
     */
    Marker targetMarker;
    GeoPoint targetPoint;

    /**
     * True only once the marker has been put on the map by edit mode or by a tap; Add refuses to
     * finish while it is false.
     */
    boolean isMarkerReady;
    int _id;

    //переменные и константы для геолокации
    double GPSLat, GPSLon, GPSAcc = 99999;
    double NetworkLat, NetworkLon, NetworkAcc = 99999;

    MyLocationNewOverlay mLocationOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        mContext = this;

        isMarkerReady = false;

        // Runs before the map is set up so that the MAP_ADD branch below can read location.
        getLocation();

        map = findViewById(R.id.map);

        // osmdroid sends this string as the User-Agent of its tile requests.
        Configuration.getInstance().setUserAgentValue("Geo Reminder");

        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(true);
        map.setMultiTouchControls(true);

        //контроллер (нужен для зума и центровки)
        mapController = map.getController();




        //стартовые координаты
        mapController.setZoom(14);
        GeoPoint startPoint = new GeoPoint(55.859896, 37.594028);
        mapController.setCenter(startPoint);

        //инициализация маркера
        targetMarker = new Marker(map);

        //если из главной экрана нажали на добавление точки
        Intent intent = getIntent();
        int mode = intent.getIntExtra("ACTION", -1);

        // MAP_ADD centers on the best last known fix and does nothing when neither provider has
        // one.
        if (mode == MainActivity.MAP_ADD && location != null) {
            GeoPoint myLocation = new GeoPoint(location.getLatitude(), location.getLongitude());
            // The marker gets a position here but is neither added to the overlays nor marked
            // ready, so Add still asks for a tap.
            targetMarker.setPosition(myLocation);
            mapController.setCenter(myLocation);
        }

        //если нажали на редактирование точки
        if (mode == MainActivity.MAP_EDIT) {

            // Missing extras default to 0, which would put the point at latitude 0, longitude 0.
            double lat = intent.getDoubleExtra("Lat", 0);
            double lon = intent.getDoubleExtra("Lon", 0);

            GeoPoint targetPoint = new GeoPoint(lat, lon);

            targetMarker.setPosition(targetPoint);
            map.getOverlays().add(targetMarker);
            mapController.setCenter(targetPoint);

            isMarkerReady = true;


        }

        //рабочий способ установить маркер по клику
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint geoPoint) {
                // Each confirmed tap moves the same marker, and returning false leaves the tap
                // unconsumed for other overlays.
                targetMarker.setPosition(geoPoint);
                map.getOverlays().add(targetMarker);

                isMarkerReady = true;
                return false;
            }
                @Override
                public boolean longPressHelper(GeoPoint geoPoint) {
                    return false;
                }
            };

            MapEventsOverlay OverlayEvents = new MapEventsOverlay(getBaseContext(), mReceive);
            map.getOverlays().add(OverlayEvents);

        // ---------- Геолокация по gps и network ----------
            TrackerGPS = new GPSTrackerGPS(mContext, 3000, 40000);
            TrackerNetwork = new GPSTrackerNetwork(mContext, 3000, 20000);

    }

    /**
     * Picks whichever provider's last known fix reports the smaller accuracy radius, in metres; a
     * missing fix counts as 99999. Example: GPS 12 and network 30 gives the GPS fix. Equal values,
     * including both fixes missing, give the network fix, so location ends up null when neither
     * provider has one.
     */
    private void getLocation() {

        location = null;

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location objGPS = locationManager.getLastKnownLocation( LocationManager.GPS_PROVIDER);
        Location objNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        double accGPS, accNetwork;

        accGPS = (objGPS != null) ? objGPS.getAccuracy() : 99999;
        accNetwork = (objNetwork != null) ? objNetwork.getAccuracy() : 99999;

        location = (accGPS < accNetwork) ? objGPS : objNetwork;


    }

    /**
     * Returns the marker coordinates as Lat and Lon extras with RESULT_OK, the same keys edit mode
     * reads on the way in; without a placed marker it only shows a toast and stays open.
     */
    public void Add(View v) {

        if (isMarkerReady) {

            Intent intent = new Intent();

            intent.putExtra("Lat", targetMarker.getPosition().getLatitude());
            intent.putExtra("Lon", targetMarker.getPosition().getLongitude());

            setResult(RESULT_OK, intent);
            finish();

        } else {

            Toast toast = Toast.makeText(this,
                    "Установите маркер на карте",
                    Toast.LENGTH_SHORT);
            toast.show();
        }

    }

    /**
     * Finishes with RESULT_CANCELED and a RESULT extra of Cancel, carrying no coordinates.
     */
    public void Cancel(View v) {
        Intent intent = new Intent();
        intent.putExtra("RESULT", "Cancel");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    protected void onPause() {
        super.onPause();
        map.onPause();
    }

    protected void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TrackerGPS.stopUsingGPS();
        TrackerNetwork.stopUsingNetwork();
    }

    /**
     * Rather than returning a result, relaunches MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which
     * closes activities above an existing instance, then finishes.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    /**
     * Re-reads the last known fixes on each press and centers on whichever provider's fix
     * getLocation picks; with no fix at all the view stays where it is.
     */
    public void CenterGPS(View v) {

        getLocation();
        if (location != null) {
            mapController.setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
        }
        map.invalidate();

    }
}
