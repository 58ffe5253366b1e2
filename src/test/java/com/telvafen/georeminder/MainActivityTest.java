/*
 * Robolectric tests of MainActivity's list and its permission check, plus the static helpers the
 * other test classes share. The helpers write reminder rows through DbHelper, read a single value
 * by SQL, launch MainActivity with its permissions granted, drain Robolectric's queue of service
 * starts, and choose options menu items by title.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Granting all of these keeps MainActivity from opening Permiss; the last test shows Permiss
     * asks for exactly this array, in this order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK,
            Manifest.permission.FOREGROUND_SERVICE};

    /**
     * Writes straight to the reminders table with the columns the app reads; isActive and
     * isNetwork take 0 or 1.
     */
    static void insert(String name, double lat, double lon, int isActive, int isNetwork, int dist) {
        ContentValues v = new ContentValues();
        v.put("Name", name);
        v.put("Lat", lat);
        v.put("Lon", lon);
        v.put("isActive", isActive);
        v.put("isNetwork", isNetwork);
        v.put("dist", dist);
        new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("reminders", null, v);
    }

    /** The first column of the first row that the query finds. */
    static String first(String sql, String... args) {
        // stringForQuery returns the first column of the first row and throws if the query finds
        // no row.
        return DatabaseUtils.stringForQuery(
                new DbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), sql, args);
    }

    static ActivityController<MainActivity> launch() {
        // Permissions are granted before setup so that onCreate already finds them.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity start() {
        return launch().get();
    }

    /** The last start of a service with this class and action since the last call, or null. */
    static Intent startedService(Class<?> service, String action) {
        Intent found = null;
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes each start it returns, so a call empties the queue; an
        // action no start carries, such as "", just forgets earlier starts.
        for (Intent i; (i = app.getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(service.getName()) && action.equals(i.getAction()))
                found = i;
        return found;
    }

    /** Builds the options menu as the action bar does and chooses the item with this title. */
    static void chooseMenu(MainActivity activity, int titleId) {
        // RoboMenu lets the menu be inflated without an action bar; every item whose title matches
        // is passed to onOptionsItemSelected.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId)))
                activity.onOptionsItemSelected(menu.getItem(i));
    }

    @Test
    public void listsEveryReminderAsACard() {
        insert("Дом", 55.75, 37.61, 1, 0, 144);
        insert("Работа", 55.80, 37.50, 0, 1, 400);
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One card per row, in insertion order, so the second card is the second reminder.
        assertEquals(2, list.getChildCount());
        assertEquals("Работа", ((TextView) list.getChildAt(1).findViewById(R.id.Title)).getText().toString());
        assertEquals("Дистанция срабатывания: 400",
                ((TextView) list.getChildAt(1).findViewById(R.id.Subitle)).getText().toString());
        // isNetwork 1 is shown as the network-only coordinate source; the subtitle above shows the
        // radius.
        assertEquals("Координаты: только сотовая сеть",
                ((TextView) list.getChildAt(1).findViewById(R.id.Subitle2)).getText().toString());
        // Welcome is hidden once the list has any rows.
        assertEquals(View.GONE, activity.findViewById(R.id.Welcome).getVisibility());
    }

    @Test
    public void emptyListShowsWelcome() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Welcome).getVisibility());
    }

    @Test
    public void missingPermissionOpensPermissWhichAsksForIt() {
        // Built without launch(), so no permission is granted and MainActivity opens Permiss.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Permiss.class.getName(), intent.getComponent().getClassName());
        Permiss permiss = Robolectric.buildActivity(Permiss.class, intent).setup().get();
        assertArrayEquals(PERMISSIONS,
                Shadows.shadowOf(permiss).getLastRequestedPermission().requestedPermissions);
    }
}
