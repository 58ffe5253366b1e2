/*
 * Robolectric tests of ForService, the foreground service that follows location fixes toward
 * active reminders. Each test writes rows into the reminders table, starts the service, waits the
 * 30 s its timer takes to register trackers, then feeds fixes through the LocationManager shadow.
 * It checks the title of foreground notification 101, the isActive, calcDist and stringDist
 * columns, mPeriod, and whether the service stopped itself. fix() places each point due north of
 * LAT, LON, converting metres with the service's own factor so distances come out as the service
 * computes them.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ForServiceTest {
    static final double LAT = 55.75, LON = 37.61;
    /** Metres in one degree of latitude, as ForService.calcDistance counts them. */
    static final double METRES_PER_DEGREE = 60 * 1.1515 * 1.609344 * 1000;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ForService> service;

    @Before
    public void enableProviders() {
        // Every test starts with both providers enabled, like a phone with location switched on.
        providersOn();
    }

    /** Turns GPS and network on, as on a phone with location enabled. */
    static LocationManager providersOn() {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    /** Fails if a location tracker starts within the next hour. */
    static void assertNoTrackerStarts() {
        // Snapshot of the listeners registered now; any listener added during the next hour is
        // missing from it and fails containsAll below.
        List<LocationListener> before = new ArrayList<>(shadowOf(providersOn()).getLocationUpdateListeners());
        // An hour is three times the longest period the tests see, 1,200,000 ms, so a pending
        // timer would have fired.
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertTrue(before.containsAll(shadowOf(providersOn()).getLocationUpdateListeners()));
    }

    @After
    public void endService() {
        // Tests that destroy the service themselves set the field to null, so it is not destroyed
        // twice.
        if (service != null) service.destroy();
    }

    /** Starts ForService as MainActivity does; its timer starts the trackers 30 s later. */
    void startService(Intent intent) {
        // Flags 0 and start id 1, then 30 s of looper time for the timer to register the trackers
        // before any fix arrives.
        service = Robolectric.buildService(ForService.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
    }

    void startService() {
        startService(new Intent(app, ForService.class).setAction("STARTFOREGROUND_ACTION"));
    }

    /** A fix from the device, metres north of the reminders' point. */
    static void fix(String provider, double metres, float accuracy) {
        Location l = new Location(provider);
        // Only the latitude moves, so the distance from the reminder is exactly the metres given.
        l.setLatitude(LAT + metres / METRES_PER_DEGREE);
        l.setLongitude(LON);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(l);
        // Three seconds of looper time let the listener and any posted work run before the caller
        // asserts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    static String isActive() {
        // Reads only the first row, so it is meant for tests with a single reminder.
        return MainActivityTest.first("SELECT isActive FROM reminders");
    }

    String foregroundText() {
        // The foreground notification's title holds the distance text, such as the 1.1 km title
        // checked below.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    /** One active reminder, one network fix at that distance: whether it fired. */
    boolean fires(int isNetwork, int radius, double metres, float accuracy) {
        // Clearing the table leaves exactly one reminder per call, so fired means that reminder
        // turned inactive.
        new DbHelper(app).getWritableDatabase().delete("reminders", null, null);
        MainActivityTest.insert("Точка", LAT, LON, 1, isNetwork, radius);
        startService();
        fix(LocationManager.NETWORK_PROVIDER, metres, accuracy);
        boolean fired = isActive().equals("0");
        // With only one reminder, firing leaves none active, so firing and stopping itself must
        // agree.
        assertEquals(fired, shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Null keeps endService from destroying this instance again and lets the next call start
        // fresh.
        service = null;
        return fired;
    }

    @Test
    public void followsFromMainActivityUntilArrival() {
        // Arguments are name, latitude, longitude, isActive 1, isNetwork 1 and a radius of 144 m.
        MainActivityTest.insert("Дом", LAT, LON, 1, 1, 144);
        MainActivityTest.start();
        // Uses the intent MainActivity actually sent, so its action is the one the service
        // expects.
        startService(MainActivityTest.startedService(ForService.class, "STARTFOREGROUND_ACTION"));

        fix(LocationManager.NETWORK_PROVIDER, 1112, 50);
        // 1112 m is shown as 1.1 km; formatting with the default locale matches the decimal
        // separator the service uses.
        assertEquals(String.format("%.1f", 1.1) + " km до Дом ", foregroundText());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, app.getSystemService(NotificationManager.class)
                .getNotificationChannel("com.telvafen.georeminder").getImportance());
        assertEquals("1", isActive());

        // 100 m minus an accuracy of 50 m leaves 50 m, inside the 144 m radius, so the reminder
        // fires.
        fix(LocationManager.NETWORK_PROVIDER, 100, 50);
        assertEquals("0", isActive());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent finish = sent.get(sent.size() - 1);
        assertEquals("FINISHTRACK", finish.getStringExtra("TYPE"));
        assertEquals("Вы прибыли в точку Дом! ", finish.getStringExtra("NotificationString"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // After arrival the service registers no trackers again.
        assertNoTrackerStarts();
    }

    @Test
    public void stoppedByMainActivityStartsNoMoreTrackers() {
        MainActivityTest.insert("Дом", LAT, LON, 1, 1, 144);
        startService();
        // Destroying the service is what MainActivity's stop leads to; nulling it spares
        // endService a second destroy.
        service.destroy();
        service = null;
        assertNoTrackerStarts();
    }

    @Test
    public void writesEachRemindersCurrentDistance() {
        MainActivityTest.insert("Дом", LAT, LON, 1, 1, 144);
        startService();
        fix(LocationManager.NETWORK_PROVIDER, 1112, 50);
        // A 2 m tolerance absorbs the rounding in the degree conversion.
        assertEquals(1112, Double.parseDouble(MainActivityTest.first("SELECT calcDist FROM reminders")), 2);
        assertEquals(String.format("%.1f", 1.1) + " km", MainActivityTest.first("SELECT stringDist FROM reminders"));
    }

    @Test
    public void fixWithSmallerAccuracyWinsAndTieGoesToNetwork() {
        MainActivityTest.insert("Дом", LAT, LON, 1, 1, 100);
        startService();
        fix(LocationManager.NETWORK_PROVIDER, 3000, 500);
        // Accuracy 30 beats the network's 500, so the GPS fix at 2 km decides the title.
        fix(LocationManager.GPS_PROVIDER, 2000, 30);
        assertEquals(String.format("%.1f", 2.0) + " km до Дом ", foregroundText());
        // Same accuracy 30 as the GPS fix, and the network fix at 4 km is shown, so the tie goes
        // to network.
        fix(LocationManager.NETWORK_PROVIDER, 4000, 30);
        assertEquals(String.format("%.1f", 4.0) + " km до Дом ", foregroundText());
    }

    @Test
    public void accuracyRulesDecideWhetherAReminderFires() {
        // GPS reminders: accuracy no worse than the radius and no worse than 60 m
        assertFalse(fires(0, 50, 0, 55));
        assertFalse(fires(0, 200, 0, 61));
        assertTrue(fires(0, 200, 0, 60));
        // network reminders: held back only when accuracy is worse than 2500 m and radius under 800 m
        assertFalse(fires(1, 700, 0, 2600));
        assertTrue(fires(1, 800, 0, 2600));
        assertTrue(fires(1, 700, 0, 2500));
        // the accuracy is taken off the distance
        assertTrue(fires(1, 620, 650, 50));
        // 650 m minus 20 m is 630 m, beyond 620 m, so it does not fire.
        assertFalse(fires(1, 620, 650, 20));
    }

    @Test
    public void periodGrowsWithTheNearestDistance() {
        MainActivityTest.insert("Дом", LAT, LON, 1, 1, 100);
        startService();
        // Each distance pairs with the period in milliseconds expected after a fix that far away,
        // from 30 s at 1 km to 20 min at 150 km.
        double[] metres = {1000, 3000, 7000, 15000, 50000, 150000};
        long[] period = {30000, 60000, 120000, 180000, 300000, 1200000};
        for (int i = 0; i < metres.length; i++) {
            fix(LocationManager.NETWORK_PROVIDER, metres[i], 50);
            assertEquals(period[i], service.get().mPeriod);
        }
    }

    @Test
    public void stopsWhenNoReminderIsActive() {
        // isActive 0 leaves no active reminder, so after the first fix the service is expected to
        // stop itself.
        MainActivityTest.insert("Дом", LAT, LON, 0, 1, 100);
        startService();
        fix(LocationManager.NETWORK_PROVIDER, 1000, 50);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
