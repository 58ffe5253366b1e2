/*
 * Hosts the root_preferences screen and keeps the alert sound and volume in the default shared
 * preferences. The activity applies night mode from the DarkTheme flag before super.onCreate, and
 * the fragment recreates the activity when that switch changes. The fragment keeps one static
 * MediaPlayer for the chosen sound. Picking a sound with the system ringtone picker stores its URI
 * under SelectSound and rebuilds the player. Changing Volume stores the value, scaled down by 100,
 * under volume and plays a short preview. SoundSer reads these same two keys.
 */
package com.telvafen.georeminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;

public class Sett2 extends AppCompatActivity  {



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        // The mode is set before super.onCreate so the activity is created with the matching
        // theme. setDefaultNightMode is app-wide, not limited to this screen.
        if(sharedPref.getBoolean("DarkTheme", false))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // On recreate, onCreate runs again, and replace swaps in a new fragment instead of
        // stacking a second one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat  {

        /**
         * A copy of the saved sound URI string, used by the volume preview. It is empty until a
         * sound is picked.
         */
        String sound;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

            setPreferencesFromResource(R.xml.root_preferences, rootKey);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            sound=sharedPref.getString("SelectSound","");

            Preference myPref = findPreference("SelectSound");
            myPref.setSummary(sound);

            // The player is static and outlives fragment instances, so the old one is released
            // before a new one replaces it.
            if (myPlayerSett != null) myPlayerSett.release();
            myPlayerSett = MediaPlayer.create(getContext(), Uri.parse(sound));

            Preference volSelect = findPreference("Volume");
            volSelect.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String sel = newValue.toString();
                    // The new value arrives as an object and is scaled by 100, so 45 becomes 0.45f
                    // for both channels of setVolume.
                    float vol = Float.parseFloat(sel)/100.f;

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor ed = sharedPref.edit();
                    ed.putFloat("volume", vol);
                    // commit writes synchronously, so the stored volume is on disk before this
                    // returns.
                    ed.commit();

                    if (myPlayerSett != null)
                    {
                        // The earlier preview player is reset and released before the new one is
                        // made, so two previews never overlap.
                        myPlayerSett.reset();
                        myPlayerSett.release();
                    }
                    myPlayerSett=MediaPlayer.create(getContext(), Uri.parse(sound));
                    // No player is made while no sound has been picked, so there is no preview.
                    if (myPlayerSett == null) return true;
                    myPlayerSett.setVolume(vol, vol);
                    myPlayerSett.start();
                    // short preview of the sound at the new volume
                    final Handler handler = new Handler();
                    // The Runnable reads myPlayerSett when it runs, after 1500 ms. If the volume
                    // changes again before then, it stops the newer player.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            myPlayerSett.stop();
                        }
                    }, 1500);

                    return true;
                }
            });

            Preference themeSwitch=findPreference("DarkTheme");
            themeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Recreating reruns Sett2.onCreate, which reads DarkTheme again. Returning
                    // true lets the preference store the new value.
                    getActivity().recreate();
                    return true;
                }
            });

        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            if (preference.getKey().equals("SelectSound")) {

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
                String sound = sharedPref.getString("SelectSound","");
                Uri currentSoundUri=null;
                // When nothing is saved yet, the existing URI stays null, so the picker starts
                // with nothing selected.
                if (!"".equals(sound))
                    currentSoundUri = Uri.parse(sound);
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose audio");
                // The picker offers a silent entry; choosing it comes back as a null URI, which
                // onActivityResult skips.
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSoundUri);
                // The result comes back to this fragment's onActivityResult under
                // REQUEST_URI_SOUND.
                startActivityForResult(intent, REQUEST_URI_SOUND);
                return true;
            }
            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            super.onActivityResult(requestCode, resultCode, data);

            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode){
                    case REQUEST_URI_SOUND:
                        final Uri uri = data
                                .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                        // the picked URI is null when "Silent" is chosen
                        if (uri != null) {
                            // Only the last path segment is taken, and it is used just for the log
                            // line.
                            File file = new File(uri.getPath());
                            String s = file.getName();
                            Log.d("happy", "URI: "+s);

                            Preference myPref = findPreference("SelectSound");
                            // The summary shows the full URI string, as onCreatePreferences does
                            // when the screen opens.
                            myPref.setSummary(uri.toString());

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                            SharedPreferences.Editor ed = sharedPref.edit();
                            ed.putString("SelectSound", uri.toString());
                            ed.commit();

                            // The field is updated so that later volume previews play the newly
                            // picked sound.
                            sound=uri.toString();
                            if (myPlayerSett != null) myPlayerSett.release();
                            myPlayerSett = MediaPlayer.create(getContext(), Uri.parse(sound));
                        }
                        break;
                }
            }
        }
    }
    String sound;
    /**
     * One static player for the whole process. Fragment instances share it, and it survives
     * activity recreation.
     */
    static MediaPlayer myPlayerSett;
    /**
     * The request code passed to the ringtone picker and matched in
     * SettingsFragment.onActivityResult.
     */
    static final int REQUEST_URI_SOUND = 1001;
}
