/*
 * Robolectric tests of what follows an arrival: MainActivity turns the FINISHTRACK broadcast into
 * notification 104, and SoundSer plays the chosen sound until MainActivity is resumed. arrive()
 * sends the same action, TYPE and NotificationString that ForServiceTest sees ForService broadcast
 * on arrival. SoundSer keeps its player in the static field myPlayer, which the tests read
 * directly to see what it is playing.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ArrivalAlertTest {
    final Application app = RuntimeEnvironment.getApplication();

    void arrive() {
        // The extras carry the same TYPE and arrival text that ForService sends when a reminder
        // fires.
        app.sendBroadcast(new Intent("com.telvafen.georeminder.mainActivityRec")
                .putExtra("TYPE", "FINISHTRACK").putExtra("NotificationString", "Вы прибыли в точку Дом! "));
        // Idling the main looper runs the registered receiver, so its notification and service
        // starts exist before the assertions read them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void arrivalPostsNotification104() {
        // start() grants the permissions first, so MainActivity stays up to receive the broadcast
        // instead of opening Permiss.
        MainActivityTest.start();
        arrive();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(104);
        assertEquals("Вы прибыли в точку Дом! ", n.extras.getString(Notification.EXTRA_TITLE));
        // This channel differs from "com.telvafen.georeminder", which ForServiceTest finds on the
        // foreground tracking notification.
        assertEquals("com.telvafen.georeminder2", n.getChannelId());
    }

    @Test
    public void customSoundPlaysUntilTheScreenIsBack() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 5000 ms clip with no preparation delay for this URI, so ShadowMediaPlayer
        // can prepare and play it; the last test leaves its URI unregistered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // commit() writes synchronously, so MainActivity and SoundSer read these values; the 0.7
        // volume is checked below as the player's left volume.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("CustomSound", true)
                .putString("SelectSound", sound.toString()).putFloat("volume", 0.7f).commit();
        ActivityController<MainActivity> main = MainActivityTest.launch();
        MainActivityTest.startedService(SoundSer.class, ""); // forgets the STOP_NOTIF of onResume
        arrive();
        Intent play = MainActivityTest.startedService(SoundSer.class, "START_NOTIF");
        assertNotNull(play);
        // Robolectric only records service starts, so the recorded START_NOTIF intent is replayed
        // into a SoundSer built by hand.
        ServiceController<SoundSer> player = Robolectric.buildService(SoundSer.class, play).create().startCommand(0, 1);
        assertTrue(SoundSer.myPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(app, sound), shadowOf(SoundSer.myPlayer).getDataSource());
        assertEquals(0.7f, shadowOf(SoundSer.myPlayer).getLeftVolume(), 1e-6);

        // Pausing and resuming runs onResume again, which is what sends STOP_NOTIF to SoundSer.
        main.pause().resume();
        Intent stop = MainActivityTest.startedService(SoundSer.class, "STOP_NOTIF");
        assertNotNull(stop);
        // The stop goes to the same running SoundSer as start id 2, so it acts on the player that
        // START_NOTIF created.
        player.withIntent(stop).startCommand(0, 2);
        assertFalse(SoundSer.myPlayer.isPlaying());
        player.destroy();
    }

    @Test
    public void unplayableSoundIsSkipped() {
        // No media info is registered for this URI, so the player cannot prepare it and SoundSer
        // is expected to leave myPlayer null.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("SelectSound", "content://media/internal/audio/media/404").commit();
        Robolectric.buildService(SoundSer.class, new Intent(app, SoundSer.class).setAction("START_NOTIF"))
                .create().startCommand(0, 1);
        assertNull(SoundSer.myPlayer);
    }
}
