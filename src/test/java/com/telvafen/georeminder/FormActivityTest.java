/*
 * Robolectric tests of FormActivity, where a reminder is added or edited, and MapActivity, where
 * its point is picked on a map. Robolectric does not carry activity results between controllers,
 * so each test passes the result back with receiveResult. They check what reaches the reminders
 * table and the list, that ForService is started, how map coordinates fill the form, and that
 * latitude, longitude and name are validated in that order.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Overlay;

@RunWith(RobolectricTestRunner.class)
public class FormActivityTest {

    /**
     * Fills an EditText as a user would; the form reads the text only when a button is clicked.
     */
    static void type(FormActivity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    @Test
    public void addedReminderIsListedActiveAndFollowed() {
        ActivityController<MainActivity> main = MainActivityTest.launch();
        MainActivityTest.chooseMenu(main.get(), R.string.AddReminder);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // FORM_ADD tells FormActivity to open empty and save a new row.
        assertEquals(MainActivity.FORM_ADD, open.getIntExtra("ACTION", -1));
        // Stopping MainActivity lets restart() below run its onResume path as after returning from
        // the form.
        main.pause().stop();

        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        type(form, R.id.Name, "Дача");
        // The comma is accepted as a decimal separator; the row below stores it as 55.75.
        type(form, R.id.Lat, "55,75");
        type(form, R.id.Lon, "37.61");
        ((SeekBar) form.findViewById(R.id.seekDist)).setProgress(20);
        form.findViewById(R.id.Add).performClick();
        assertTrue(form.isFinishing());

        // Delivers the form's result by hand, as the platform would when the form finishes.
        shadowOf(main.get()).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        main.restart().start().resume();
        // Runs work the resume posted, such as refreshing the list and starting the service.
        ShadowLooper.idleMainLooper();

        assertEquals("Дача|55.75|37.61|400", MainActivityTest.first("SELECT Name || '|' || Lat || '|' || Lon || '|' || dist FROM reminders"));
        RecyclerView list = main.get().findViewById(R.id.recyclerView);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.isActive)).isChecked());
        // A new active reminder leads MainActivity to start ForService with
        // STARTFOREGROUND_ACTION.
        assertNotNull(MainActivityTest.startedService(ForService.class, "STARTFOREGROUND_ACTION"));
    }

    static FormActivity openAddForm() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("ACTION", MainActivity.FORM_ADD);
        return Robolectric.buildActivity(FormActivity.class, open).setup().get();
    }

    @Test
    public void pointPickedOnTheMapFillsTheForm() {
        FormActivity form = openAddForm();
        form.gotoMap(null);
        Intent open = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.MAP_ADD, open.getIntExtra("ACTION", -1));
        // The LocationManager is kept to check afterwards that MapActivity's GPS tracker was
        // removed.
        LocationManager lm = ForServiceTest.providersOn();
        ActivityController<MapActivity> shown = Robolectric.buildActivity(MapActivity.class, open).setup();
        MapActivity map = shown.get();
        // Without a marker, Add only shows a toast and the map stays open.
        map.Add(null);
        assertEquals("Установите маркер на карте", ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        // The same pixel the tap below uses, turned into a geo point to know the expected
        // coordinates.
        IGeoPoint tapped = map.map.getProjection().fromPixels(40, 60);
        // The tap is sent to each MapEventsOverlay, which is how a marker gets placed.
        for (Overlay o : map.map.getOverlays())
            if (o instanceof MapEventsOverlay)
                o.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 60, 0), map.map);
        map.Add(null);
        assertTrue(map.isFinishing());
        shown.pause().stop().destroy();
        assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(map.TrackerGPS));
        shadowOf(form).receiveResult(open, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The form shows the point with five decimals in the default locale.
        String lat = String.format("%.5f", tapped.getLatitude());
        assertEquals(lat, ((EditText) form.findViewById(R.id.Lat)).getText().toString());
        assertEquals(String.format("%.5f", tapped.getLongitude()), ((EditText) form.findViewById(R.id.Lon)).getText().toString());

        form.gotoMap(null);
        Intent again = shadowOf(form).getNextStartedActivityForResult().intent;
        // With coordinates already in the form, the map opens as MAP_EDIT and receives them.
        assertEquals(MainActivity.MAP_EDIT, again.getIntExtra("ACTION", -1));
        // The comma is replaced because the default locale may format 0.5 as 0,5, which
        // parseDouble rejects.
        assertEquals(Double.parseDouble(lat.replace(",", ".")), again.getDoubleExtra("Lat", 0), 1e-9);
    }

    @Test
    public void checksLatitudeThenLongitudeThenName() {
        FormActivity form = openAddForm();
        type(form, R.id.Name, "Дача");
        // Two commas make the latitude unreadable, and latitude is checked before longitude and
        // name.
        type(form, R.id.Lat, "55,7,5");
        type(form, R.id.Lon, "37.6");
        form.findViewById(R.id.Add).performClick();
        assertEquals("Введите широту", ShadowToast.getTextOfLatestToast());
        form.gotoMap(null);
        // An unreadable latitude means the map opens without a Lat extra.
        assertFalse(shadowOf(form).getNextStartedActivityForResult().intent.hasExtra("Lat"));
        type(form, R.id.Lat, "55.7");
        type(form, R.id.Lon, "");
        form.findViewById(R.id.Add).performClick();
        assertEquals("Введите долготу", ShadowToast.getTextOfLatestToast());
        type(form, R.id.Lon, "37.6");
        // A one-letter name is still refused with the name toast.
        type(form, R.id.Name, "Д");
        form.findViewById(R.id.Add).performClick();
        assertEquals("Введите название", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // No failed attempt writes a row.
        assertEquals("0", MainActivityTest.first("SELECT count(*) FROM reminders"));
    }
}
