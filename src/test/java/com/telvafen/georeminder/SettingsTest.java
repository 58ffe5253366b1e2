/*
 * Robolectric tests of Sett2, the settings screen. They open it from MainActivity's menu, pick a
 * sound through the ringtone picker, whose URI is stored under SelectSound and shown as its
 * summary, and move the Volume slider, whose 0 to 100 value is stored as a fraction under
 * "volume". They also switch DarkTheme on and check that both the default night mode and the
 * activity's configuration change.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Goes through MainActivity's Settings item, checks the intent targets Sett2, and builds it
     * from that intent.
     */
    static Sett2 openFromMenu() {
        MainActivity main = MainActivityTest.start();
        MainActivityTest.chooseMenu(main, R.string.Settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Sett2.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Sett2.class, intent).setup().get();
    }

    static PreferenceFragmentCompat fragment(Sett2 sett) {
        // The preference fragment is hosted in the container R.id.settings.
        return (PreferenceFragmentCompat) sett.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void pickedSoundIsStoredAndShown() {
        Sett2 sett = openFromMenu();
        Uri uri = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 2000 ms clip for the URI, so any player given it can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sett, uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Preference select = fragment(sett).findPreference("SelectSound");
        select.performClick();
        Intent picker = shadowOf(sett).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

        // The picker's result is delivered by hand with the chosen URI under
        // EXTRA_RINGTONE_PICKED_URI.
        shadowOf(sett).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sett);
        assertEquals(uri.toString(), prefs.getString("SelectSound", ""));
        assertEquals(uri.toString(), select.getSummary().toString());

        SeekBarPreference volume = fragment(sett).findPreference("Volume");
        // The change listener runs first, as it does when the user moves the slider, and the value
        // is set only if it accepts; 50 is stored as 0.5.
        if (volume.callChangeListener(50)) volume.setValue(50);
        assertEquals(0.5f, prefs.getFloat("volume", 0), 0.001f);
    }

    @Test
    public void volumeBeforeAnySoundIsStored() {
        // Built directly, with no sound chosen, to show the volume is saved anyway; 30 is stored
        // as 0.3.
        SeekBarPreference volume = fragment(Robolectric.buildActivity(Sett2.class).setup().get()).findPreference("Volume");
        if (volume.callChangeListener(30)) volume.setValue(30);
        assertEquals(0.3f, PreferenceManager.getDefaultSharedPreferences(volume.getContext()).getFloat("volume", 0), 0.001f);
    }

    @Test
    public void darkThemeRecreatesInNightMode() {
        // AppCompat keeps the delegates of earlier tests' activities, which never end: a change of
        // night mode would recreate those too.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        ActivityController<Sett2> controller = Robolectric.buildActivity(Sett2.class).setup();
        // The click toggles DarkTheme, and idling lets the activity be recreated in night mode.
        fragment(controller.get()).findPreference("DarkTheme").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                controller.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }
}
