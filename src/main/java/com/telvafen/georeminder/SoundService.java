/*
 * IntentService that plays the sound stored under "sound" in the PREFS file written by
 * SettingsActivity, using a Ringtone instead of a MediaPlayer. Intents are handled one at a time
 * on a worker thread. START_NOTIF starts the ringtone and then sleeps ten seconds, so a STOP_NOTIF
 * sent during that time waits in the queue until the sleep ends. After the queue empties, the
 * service stops itself, and onDestroy stops the ringtone.
 */
package com.telvafen.georeminder;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.concurrent.TimeUnit;

public class SoundService extends IntentService {
    
    static MediaPlayer myPlayer;
    /**
     * Static so the STOP_NOTIF branch and onDestroy can reach the ringtone started by an earlier
     * intent.
     */
    static Ringtone ringtone;
    static RingtoneManager RingMan;

    public SoundService() {
        super("SoundService");
        RingMan =  new RingtoneManager(this);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("START_NOTIF".equals(action)) {
                Log.d("happy", "START_NOTIF");

                SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
                String sound = prefs.getString("sound","");

                // An empty string means the default setting, and nothing is played.
                if (!"".equals(sound))
                {
                    SoundService.ringtone = RingtoneManager.getRingtone(this, Uri.parse(sound));
                    SoundService.ringtone.play();

                    Log.d("happy","sound="+sound);
                    try {
                        // This keeps the worker busy while the ringtone plays. Without it, the
                        // queue would empty at once and onDestroy would stop the ringtone right
                        // away.
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("STOP_NOTIF".equals(action)) {
                Log.d("happy", "STOP_NOTIF");
                if (ringtone != null)
                    ringtone.stop();
                if (RingMan != null)
                    RingMan.stopPreviousRingtone();
                if (myPlayer != null )
                    myPlayer.stop();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("happy", "Destroy_NOTIF");
        // Runs once the queue is empty and stops whatever is still sounding.
        if (ringtone != null)
            ringtone.stop();
        if (RingMan != null)
            RingMan.stopPreviousRingtone();

        if (myPlayer != null )
            myPlayer.stop();
    }
}
