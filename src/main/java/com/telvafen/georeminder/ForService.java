/*
 * Runs a foreground service that periodically requests location fixes, compares them with the
 * reminders stored in the database and ends tracking once a reminder's point is reached. A start
 * intent registers two receivers, one for GPS fixes and one for network fixes, shows the ongoing
 * notification and starts a handler loop that creates new tracker objects each period. Every
 * received fix goes through updateCoord, which picks the more accurate of the two latest fixes,
 * writes each reminder's distance back to the table, deactivates reached reminders and retunes the
 * period from the nearest active one. A reached point, no active reminders, or a stop intent all
 * lead to Stop, which ends the loop, unregisters the receivers and stops the service.
 */
package com.telvafen.georeminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ForService extends Service {

    private static final String STARTFOREGROUND_ACTION = "STARTFOREGROUND_ACTION";
    private static final String STOPFOREGROUND_ACTION = "STOPFOREGROUND_ACTION";
    /**
     * Broadcast actions the two receivers listen for, and the extra keys they read latitude,
     * longitude and accuracy from.
     */
    private static final String SEND_LOCATION_GPS = "SEND_LOCATION_GPS";
    private static final String SEND_LOCATION_NETWORK = "SEND_LOCATION_NETWORK";
    private static final String SEND_LOCATION_LAT = "SEND_LOCATION_LAT";
    private static final String SEND_LOCATION_LON = "SEND_LOCATION_LON";
    private static final String SEND_LOCATION_ACC = "SEND_LOCATION_ACC";

    GPSTrackerGPS TrackerGPS;
    GPSTrackerNetwork TrackerNetwork;
    /**
     * Latest fix from each source, plus the chosen one (Lat, Lon, Acc) that updateCoord measures
     * distances from.
     */
    double GPSLat, GPSLon, Lat, Lon, NetworkLat, NetworkLon, Acc;
    /**
     * Static, so it blocks a second start within the same process; Stop and onDestroy reset it.
     */
    private static boolean is_service_running = false;

    BroadcastReceiver brGPS, brNetwork;

    /**
     * Built when the service is created on the main thread, so the periodic runnable runs there,
     * as do the receivers, which are registered without a handler.
     */
    final Handler handler = new Handler();
    TimerTask scanTask;
    Timer mTimer = new Timer();
    /**
     * Delay before each tick; updateCoord rewrites it from the nearest reminder, and the runnable
     * reads it each time it reschedules itself.
     */
    long mPeriod = 30000;  // интервал в миллисекундах

    private double MinDist = 99999;
    private String MinDistString = "", MinReminderName = "";
    ArrayList<Reminder> reminders;
    /**
     * Starts true so the first tick also requests GPS; afterwards updateCoord sets it only when an
     * active reminder uses GPS.
     */
    boolean needGPS = true;
    boolean isRecieversRegister = false;
    /**
     * 99999 marks "no fix this period"; any real fix reporting a smaller accuracy wins the
     * comparison in updateCoord.
     */
    double GPSAcc = 99999, NetworkAcc = 99999;

    PendingIntent pendingIntent;

    DbHelper mHelper;
    SQLiteDatabase mDB;

    Notification notification;

    private Context mContext;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start is honoured only when not already running, and stop only when running; a sticky
        // restart delivers a null intent, which matches neither branch.
        if (!is_service_running && intent != null &&
                STARTFOREGROUND_ACTION.equals(intent.getAction())) {
            Log.i("happy", "Received Start Foreground Intent ");

            // Receivers are registered before the loop starts, so fixes from the first tick have a
            // listener; startForeground happens inside showNotification.
            RegisterReceiviers();
            showNotification();

            is_service_running = true;

            TimerStart();
        } else if (is_service_running && intent != null &&
                STOPFOREGROUND_ACTION.equals(intent.getAction())) {
            Log.i("happy", "Received Stop Foreground Intent");

            Stop();
        }

        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /**
     * Schedules a self-reposting runnable; the first tick fires after one full period, not
     * immediately.
     */
    void TimerStart() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // здесь твой код, который будет выполняться с интервалом
                Log.d("happy_timer", "handler.post");

                // Both accuracies are reset so that a fix left over from an earlier period cannot
                // beat a fresh one from the other source.
                GPSAcc = 99999;
                NetworkAcc = 99999;

                // A GPS tracker is created only while some active reminder needs GPS; a network
                // tracker is created on every tick.
                if (needGPS) {
                    TrackerGPS = new GPSTrackerGPS(mContext, 3000, 20000);
                }
                TrackerNetwork = new GPSTrackerNetwork(mContext, 3000, 10000);

                Log.d("happy_timer", "mPeriod=" + mPeriod);

                // этой строкой запускаем данный же таск, но через заданный промежуток времени
                handler.postDelayed(this, mPeriod);
            }
        };
        // точно так же можно запускать ваш таск откуда и когда захотите
        handler.postDelayed(runnable, mPeriod);
    }

    /**
     * Called by both receivers, so it runs once per fix and may run twice per period, once for
     * each source.
     */
    void updateCoord() {
        MinDist = 9999999;

        Log.d("geo_debug", "updateCoord");
        // On a tie, including when neither source has reported (both 99999), the network values
        // are used.
        if (GPSAcc<NetworkAcc) {
            Lat = GPSLat;
            Lon = GPSLon;
            Acc = GPSAcc;
        } else {
            Lat = NetworkLat;
            Lon = NetworkLon;
            Acc = NetworkAcc;
        }

        long dist;
        // Every row is reloaded on each fix, so activations and edits made elsewhere take effect
        // at the next fix.
        reminders = loadReminders();

        // Rebuilt from scratch below: it ends up true only if some active reminder has isNetwork
        // 0.
        needGPS = false;
        int activeCount = 0;
        MinDist = 999999;
        MinReminderName = "";
        String NotificationString = "";

        for (int i = 0; i < reminders.size(); i++) {
            Reminder alarm= reminders.get(i);

            dist = calcDistance(Lat, Lon, alarm.Lat, alarm.Lon);
            // The distance is stored for every reminder, active or not, as whole metres and as
            // formatted text.
            changeDist(alarm._id, (int) dist, FormatDist(dist));

            if (alarm.isActive==1) {

                activeCount++;

                if (alarm.isNetwork == 0) {
                    needGPS = true;
                }

                // Tracks the nearest active reminder, which feeds both the notification text and
                // the choice of period.
                if (dist<MinDist) {
                    MinDist = dist;
                    MinReminderName = alarm.Name;
                    MinDistString = FormatDist(MinDist);
                }

                boolean canNotify = true;
                // A GPS reminder fires only when the fix error is within both its own radius and
                // 60 m; a network reminder is blocked only when accuracy is worse than 2500 m and
                // its radius is under 800 m.
                if (alarm.isNetwork == 0) // gps
                {
                    if (Acc > alarm.dist)
                        canNotify = false;

                    if (Acc>60)
                        canNotify = false;
                } else {
                    if (Acc > 2500 && alarm.dist<800) {
                        canNotify = false;
                    }
                }

                if (canNotify) {
                    // The arrival test uses the nearest point the fix may stand for: with dist
                    // 230, Acc 40 and radius 200, 230 - 40 = 190 < 200, so it fires and the
                    // reminder is set inactive in the table.
                    if (dist-Acc < alarm.dist) {
                        NotificationString += "Вы прибыли в точку " + alarm.Name + "! ";

                        changeActive(alarm._id, 0);
                    }
                }
            }
        }

        Log.d("happy_dist", "MinDist=" + MinDist);

        // With no active reminder left there is nothing to track, so the service ends.
        if (activeCount==0)
            Stop();
        else {
            // Thresholds are checked in ascending order, so the last one met wins; for MinDist
            // 7000 the 2000 and 5000 tests pass and the 10000 test fails, giving 2 minutes.
            mPeriod = 30 * 1000;
            if (MinDist > 2000)
                mPeriod = 60 * 1000;
            if (MinDist > 5000)
                mPeriod = 2 * 60 * 1000;
            if (MinDist > 10000)
                mPeriod = 3 * 60 * 1000;
            if (MinDist > 20000)
                mPeriod = 5 * 60 * 1000;
            if (MinDist > 100000)
                mPeriod = 20 * 60 * 1000;

            // A priority is passed in, but only the pre-O branch of updateNotification uses it.
            updateNotification(MinDistString + " до " + MinReminderName + " ",Notification.PRIORITY_HIGH);

            // Any arrival appends text, so this holds whenever at least one reminder was reached;
            // the broadcast carries the arrival text, and tracking stops even if other reminders
            // are still active.
            if (NotificationString.length()>1) {
                Intent intent = new Intent("com.telvafen.georeminder.mainActivityRec");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TYPE", "FINISHTRACK");
                intent.putExtra("NotificationString", NotificationString);
                sendBroadcast(intent);

                Stop();
            }
        }
    }

    /**
     * Below 1000 m the value is truncated to whole metres (850.7 gives "850 m"); otherwise it is
     * shown in kilometres with one decimal (12345 gives "12.3 km"), using the default locale's
     * decimal sign.
     */
    private String FormatDist(double dist) {
        if (dist<1000)
            return ((int) dist) + " m";
        else
            return String.format("%.1f", dist/1000) + " km";

    }

    /**
     * Opens the helper and database lazily on first use; mDB is then shared with changeActive and
     * loadReminders and stays open until onDestroy closes the helper.
     */
    public void changeDist(int id, int dist, String stringDist)
    {
        if (mHelper==null)
            mHelper = new DbHelper(this);
        if (mDB == null)
            mDB = mHelper.getWritableDatabase();

        ContentValues Values = new ContentValues();
        Values.put("calcDist", dist);
        Values.put("stringDist", stringDist);

        // The where clause is built from an int, so it matches one row by primary key or none.
        mDB.update(mHelper.DB_TABLE, Values, "_id = " + id, null);
    }

    /**
     * Sets isActive; updateCoord passes 0 here once a reminder is reached.
     */
    public void changeActive(int id, int active)
    {
        if (mHelper==null)
            mHelper = new DbHelper(this);
        if (mDB == null)
            mDB = mHelper.getWritableDatabase();

        ContentValues Values = new ContentValues();
        Values.put("isActive", active);

        mDB.update(mHelper.DB_TABLE, Values, "_id = " + id, null);
    }

    void RegisterReceiviers() {
        // The flag keeps the receivers from being registered twice and tells Stop and onDestroy
        // whether there is anything to unregister.
        if (!isRecieversRegister) {
            isRecieversRegister = true;

            brGPS = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    GPSLat = intent.getDoubleExtra(SEND_LOCATION_LAT, 0);
                    GPSLon = intent.getDoubleExtra(SEND_LOCATION_LON, 0);
                    // Accuracy is read as a float extra; a missing extra yields 99999, which loses
                    // against any real fix.
                    GPSAcc = intent.getFloatExtra(SEND_LOCATION_ACC, 99999);

                    Log.d("geo_debug", "brGPS " + GPSLat + ", " + GPSLon);
                    updateCoord();
                }
            };
            IntentFilter intFiltLocationGPS = new IntentFilter(SEND_LOCATION_GPS);
            // Registered as not exported, so broadcasts from other apps are not delivered to it.
            ContextCompat.registerReceiver(this, brGPS, intFiltLocationGPS,
                    ContextCompat.RECEIVER_NOT_EXPORTED);


            brNetwork = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    NetworkLat = intent.getDoubleExtra(SEND_LOCATION_LAT, 0);
                    NetworkLon = intent.getDoubleExtra(SEND_LOCATION_LON, 0);
                    NetworkAcc = intent.getFloatExtra(SEND_LOCATION_ACC, 99999);

                    Log.d("geo_debug", "brNETWORK " + NetworkLat + ", " + NetworkLon);
                    updateCoord();
                }
            };
            IntentFilter intFiltLocationNetwork = new IntentFilter(SEND_LOCATION_NETWORK);
            ContextCompat.registerReceiver(this, brNetwork, intFiltLocationNetwork,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Reads all rows, active or not, into Reminder objects; dist is read as an int and calcDist as
     * a float, while resInt and resString are not read.
     */
    public ArrayList<Reminder> loadReminders() {
        if (mHelper==null)
            mHelper = new DbHelper(this);
        if (mDB == null)
            mDB = mHelper.getWritableDatabase();

        String sql = "SELECT * FROM " + mHelper.DB_TABLE;

        Cursor cursor = mDB.rawQuery(sql, null);

        ArrayList<Reminder> remindersList = new ArrayList<>();

        while (cursor.moveToNext()) {
            Reminder reminder= new Reminder();
            reminder._id= cursor.getInt(cursor.getColumnIndex("_id"));
            reminder.Name= cursor.getString(cursor.getColumnIndex("Name"));
            reminder.Lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
            reminder.Lon = cursor.getDouble(cursor.getColumnIndex("Lon"));
            reminder.isActive= cursor.getInt(cursor.getColumnIndex("isActive"));
            reminder.isNetwork = cursor.getInt(cursor.getColumnIndex("isNetwork"));
            reminder.dist= cursor.getInt(cursor.getColumnIndex("dist"));
            reminder.calcDist= cursor.getFloat(cursor.getColumnIndex("calcDist"));
            reminder.stringDist= cursor.getString(cursor.getColumnIndex("stringDist"));
            remindersList.add(reminder);
        }

        // Only the cursor is closed; the database stays open for later calls.
        cursor.close();

        return remindersList;
    }

    /**
     * Builds the first foreground notification with id 101; updateNotification reuses that id, so
     * later text replaces it.
     */
    private void showNotification() {
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pendingIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);

        // From Android O a notification needs a channel, so a high-importance one is created
        // first; creating it again with the same id keeps the user's settings.
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Create your notification channel
            String channelId = "com.telvafen.georeminder";
            NotificationChannel notificationChannel = new
                    NotificationChannel(channelId, "Geo Reminder",
                     NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(false);
            notificationChannel.setLightColor(Color.BLUE);
            // 0 is Notification.VISIBILITY_PRIVATE.
            notificationChannel.setLockscreenVisibility(0);
            // Set your notification channel id to your notification builder
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            startForeground(101,
                    new NotificationCompat.Builder(this, channelId)
                            .setOngoing(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle("Geo Reminder")
                            .setContentText("starting")
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setAutoCancel(true)
                            .build()
            );
        }
        else
        {

            // Before O there are no channels, so the priority is set on the notification itself.
            startForeground(101, new NotificationCompat.Builder(getApplicationContext())
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MIN)
                .setContentIntent(pendingIntent)
                .setContentTitle("Geo Reminder")
                .setTicker("Geo Reminder")
                .setContentText("starting")
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build());
        }
    }

    /**
     * Replaces the foreground notification in place by notifying with the same id 101; on O and
     * later the channel is recreated and notIdPriority is ignored in favour of high priority.
     */
    private void updateNotification(String notificationText, int notIdPriority) {
        Log.d("happy_dist", "updateNotification: " + notificationText);
        if (android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // Create your notification channel
            String channelId = "com.telvafen.georeminder";

            NotificationChannel notificationChannel = new
                    NotificationChannel(channelId, "Geo Reminder",
                    NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(0);
            // Set your notification channel id to your notification builder
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);

            manager.notify(101,
                    new NotificationCompat.Builder(this, channelId)
                            .setOngoing(true)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(notificationText)
                            .setContentText(notificationText)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setAutoCancel(true)
                            .build()
            );
        }
        else
        {
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(notIdPriority)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(notificationText)
                    .setTicker(notificationText)
                    .setContentText(notificationText)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();

            NotificationManager mNotificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(101, notification);
        }
    }

    private static final int NOTIFICATION_ID = 1;
    /**
     * Removes every pending tick so the loop ends, unregisters the receivers if they are
     * registered, removes the notification and stops the service; onDestroy repeats these steps
     * behind the same guards.
     */
    private void Stop() {
        Log.d("happy","Stop ForService");

        mTimer.cancel();
        handler.removeCallbacksAndMessages(null);

        is_service_running = false;

        if (isRecieversRegister) {
            unregisterReceiver(brGPS);
            unregisterReceiver(brNetwork);
            isRecieversRegister = false;
        }

        stopForeground(true);
        stopSelf();
    }

    /**
     * Spherical law of cosines: the central angle in degrees becomes nautical miles (60 per
     * degree), then statute miles (×1.1515), kilometres (×1.609344) and metres, so one degree of
     * arc gives about 111189 m.
     */
    private static long calcDistance (double lat1,
                                     double lon1,
                                     double lat2,
                                     double lon2)
    {
        // Identical points return 0 directly, without going through acos.
        if ((lat1==lat2) && (lon1==lon2)) {
            return 0;
        }
        else {
            double theta = lon1 - lon2;
            double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
            dist = Math.acos(dist);
            dist = Math.toDegrees(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;

            // The result is truncated to int before being widened to the long return type.
            return (int)(dist * 1000); // * 1000 - to meters
        }
    }


    @Override
    public void onDestroy() {
        is_service_running = false;
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();
        if (mHelper != null)
            mHelper.close();

        if (isRecieversRegister) {
            unregisterReceiver(brGPS);
            unregisterReceiver(brNetwork);
            isRecieversRegister = false;
        }
    }
}
