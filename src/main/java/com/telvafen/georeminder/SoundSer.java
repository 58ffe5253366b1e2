/*
 * Started service that plays or stops the alert sound chosen in Sett2, according to the intent's
 * action. START_NOTIF reads SelectSound and volume from the default shared preferences, replaces
 * any existing player with a new one for that URI, and starts it at that volume. STOP_NOTIF stops
 * the ringtone, the manager's last ringtone and the player. The fields are static, so a later
 * STOP_NOTIF or onDestroy reaches the player made by an earlier START_NOTIF.
 */
package com.telvafen.georeminder;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

public class SoundSer extends Service {

    /**
     * Static so it stays reachable across commands and service instances; onDestroy is where it is
     * released.
     */
    static MediaPlayer myPlayer;
    static Ringtone ringtone;
    static RingtoneManager RingMan;

    public SoundSer() {
        RingMan = new RingtoneManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, and any bind attempt gets this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ("START_NOTIF".equals(action)) {
                Log.d("happy", "START_NOTIF");

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String sound=sharedPref.getString("SelectSound","");
                // Falls back to 0.3 when the volume was never set in Sett2.
                float vol=sharedPref.getFloat("volume", 0.3f);

                if (!"".equals(sound))
                {
                    if (myPlayer!=null )
                    {
                        // The previous player is reset and released first, so at most one player
                        // is kept here.
                        myPlayer.reset();
                        myPlayer.release();

                    }
                    myPlayer=MediaPlayer.create(this, Uri.parse(sound));
                    // A sound that can no longer be read gives no player, and nothing plays.
                    if (myPlayer == null) return Service.START_NOT_STICKY;
                    myPlayer.setVolume(vol, vol);
                    myPlayer.start();

                    Log.d("happy_sound","sound2="+sound);
                    try {
                        // onStartCommand runs on the main thread, so this pause holds it for one
                        // second after playback starts.
                        TimeUnit.SECONDS.sleep(1);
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
                // The player is only stopped, not released; the next START_NOTIF releases it
                // before making a new one.
                if (myPlayer != null )
                    myPlayer.stop();
            }
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated on its own.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("happy", "Destroy_NOTIF");
        if (ringtone != null)
            ringtone.stop();
        if (RingMan != null)
            RingMan.stopPreviousRingtone();

        // The player is released and cleared so the next start builds a new one.
        if (myPlayer != null ) {
            myPlayer.stop();
            myPlayer.release();
            myPlayer = null;
        }
    }
}
