/*
 * Robolectric test of MapMe as opened from MainActivity's menu. It checks that each reminder is
 * drawn as a Polygon titled with its name and tinted stronger when active, that GPS and network
 * fixes move their own markers and fill the accuracy text, that the two center buttons move the
 * map to each fix, and that the GPS tracker is unregistered on pause and registered again on
 * resume.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MapMeTest {

    @Test
    public void showsZonesAndBothFixes() {
        // The first reminder is active and the second is not, so their zone fills should differ.
        MainActivityTest.insert("Дом", 55.75, 37.61, 1, 0, 144);
        MainActivityTest.insert("Работа", 55.80, 37.50, 0, 1, 400);
        MainActivity main = MainActivityTest.start();
        MainActivityTest.chooseMenu(main, R.string.MyPosition);
        Intent open = shadowOf(main).getNextStartedActivity();
        LocationManager lm = ForServiceTest.providersOn();
        ActivityController<MapMe> shown = Robolectric.buildActivity(MapMe.class, open).setup();
        MapMe me = shown.get();
        MapView map = me.findViewById(R.id.map);

        Map<String, Integer> zones = new HashMap<>();
        for (Overlay o : map.getOverlays())
            if (o instanceof Polygon)
                zones.put(((Polygon) o).getTitle(), ((Polygon) o).getFillPaint().getColor());
        assertEquals(2, zones.size());
        assertEquals(Color.argb(120, 255, 0, 102), (int) zones.get("Дом"));
        // The active zone has fill alpha 120, the inactive one 40, with the same color.
        assertEquals(Color.argb(40, 255, 0, 102), (int) zones.get("Работа"));

        ForServiceTest.fix(LocationManager.GPS_PROVIDER, 500, 12.7f);
        ForServiceTest.fix(LocationManager.NETWORK_PROVIDER, 2000, 30);
        // GPS accuracy 12.7 is shown as 12, so the fraction is dropped rather than rounded.
        assertEquals("GPS acc=12  Network acc=30", ((TextView) me.findViewById(R.id.text1)).getText().toString());
        // Expected latitudes are computed the same way fix() places its points.
        double gpsLat = ForServiceTest.LAT + 500 / ForServiceTest.METRES_PER_DEGREE;
        double networkLat = ForServiceTest.LAT + 2000 / ForServiceTest.METRES_PER_DEGREE;
        assertEquals(gpsLat, me.MyMarkerGPS.getPosition().getLatitude(), 1e-9);
        assertEquals(networkLat, me.MyMarkerNetwork.getPosition().getLatitude(), 1e-9);

        me.CenterGPS(null);
        // A looser tolerance than the marker check, because the map center is only close to the
        // point it is moved to.
        assertEquals(gpsLat, map.getMapCenter().getLatitude(), 1e-4);
        me.CenterNetwork(null);
        assertEquals(networkLat, map.getMapCenter().getLatitude(), 1e-4);

        shown.pause();
        // Pausing removes the GPS tracker and resuming adds it back, so no updates arrive while
        // the screen is away.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(me.TrackerGPS));
        shown.resume();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().contains(me.TrackerGPS));
    }
}
