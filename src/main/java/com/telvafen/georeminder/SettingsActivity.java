/*
 * Settings screen that stores the alert sound URI under the key "sound" in the private PREFS file,
 * separate from the default preferences that Sett2 uses. A checkbox stands for the default sound,
 * stored as an empty string, and disables the pick button. SelectSound opens the ringtone picker,
 * and the URI it returns is stored and shown by its file name. SoundService plays whatever this
 * key holds.
 */
package com.telvafen.georeminder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {
    TextView txtSound;
    CheckBox cbSoundDefault;
    Button btnSelectSoundSound;

    private SharedPreferences prefs;

    /**
     * Request code for the picker, checked in onActivityResult; it only has to be unique within
     * this activity.
     */
    private final int REQUEST_URI_SOUND = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        cbSoundDefault =findViewById(R.id.cbSoundDefault);
        txtSound=findViewById(R.id.Sound);
        btnSelectSoundSound=findViewById((R.id.SelectSoundSound));

        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        // An empty string means no sound was chosen, and the screen shows "default".
        String sound = prefs.getString("sound","");

        if (!"".equals(sound))
        {
            Uri currentSoundUri = Uri.parse(sound);

            // Only the last path segment is shown. For example, a URI whose path is
            // /internal/audio/media/42 displays as "42".
            File file = new File(currentSoundUri.getPath());
            String s = file.getName();

            txtSound.setText(s);
            cbSoundDefault.setChecked(false);
            btnSelectSoundSound.setEnabled(true);
        }
        else
        {
            cbSoundDefault.setChecked(true);
            btnSelectSoundSound.setEnabled(false);
            txtSound.setText("default");
        }
    }

    public void SelectSound(View v){

        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
        String sound = prefs.getString("sound","");
        Uri currentSoundUri=null;
        // With nothing stored, the existing URI stays null, so the picker opens with nothing
        // selected.
        if (!"".equals(sound))
            currentSoundUri = Uri.parse(sound);

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose audio");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentSoundUri);
        startActivityForResult(intent, REQUEST_URI_SOUND);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode){
                case REQUEST_URI_SOUND:
                    // Reached only when the result is RESULT_OK, so data carries the picker's
                    // answer.
                    final Uri uri = data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

                    // the picked URI is null when "Silent" is chosen
                    if (uri != null) {
                        File file = new File(uri.getPath());
                        String s = file.getName();

                        prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("sound", uri.toString());
                        // commit writes synchronously, so the new URI is stored before the label
                        // changes.
                        ed.commit();

                        txtSound.setText(s);
                    }
                    break;
            }
        }
    }

    public void cbSound(View v)
    {
        // Reads the box's state after the click. Checking stores an empty string, meaning the
        // default sound. Unchecking only enables the button and prompts, and nothing is stored
        // until a sound is picked.
        if (cbSoundDefault.isChecked())
        {
            prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("sound", "");
            ed.commit();

            btnSelectSoundSound.setEnabled(false);

            txtSound.setText("default");
        }
        else
        {
            btnSelectSoundSound.setEnabled(true);
            txtSound.setText("Выберите звук");
        }
    }
}
