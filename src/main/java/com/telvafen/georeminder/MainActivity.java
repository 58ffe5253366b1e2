/*
 * Shows the location reminders stored in SQLite as a list, keeps a foreground tracking service
 * running only while at least one reminder is active, and posts an alert when the app broadcasts
 * that a track has finished. Data flows from the table through loadReminders into the shared
 * reminders list, and updateAdapter rebuilds the RecyclerView from that list. checkReminders is
 * the common step after lifecycle changes, deletions and broadcasts: it reloads, then starts or
 * stops ForService. Database access shares one lazily opened helper and connection. Add and edit
 * go through FormActivity, and the screen also shows an adaptive banner ad.
 */
package com.telvafen.georeminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    /**
     * Default shared preferences, read for the theme flag in onCreate and for the sound choice
     * when building notifications.
     */
    SharedPreferences MainPrefs = null;

    Context mContext;
    /**
     * Helper and connection are opened at most once and reused; every database method repeats the
     * null check so any of them can run first.
     */
    DbHelper mHelper;
    SQLiteDatabase mDB;
    /**
     * Shared cursor, opened and closed within each loadReminders call.
     */
    Cursor cursor;
    /**
     * Request code passed when permissions denied in the result callback are asked for again.
     */
    private final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;
    /**
     * Action strings put on the intents sent to ForService when tracking is started or stopped.
     */
    private static final String STARTFOREGROUND_ACTION = "STARTFOREGROUND_ACTION";
    private static final String STOPFOREGROUND_ACTION = "STOPFOREGROUND_ACTION";

    double GPSLat, GPSLon, NetworkLat, NetworkLon;
    double GPSAcc = 99999, NetworkAcc = 99999;

    /**
     * brMain is created and registered in RegisterRecBrMain.
     */
    BroadcastReceiver brMain, brGPS, brNetwork;

    private static final String SEND_LOCATION_LAT = "SEND_LOCATION_LAT";
    private static final String SEND_LOCATION_LON = "SEND_LOCATION_LON";
    private static final String SEND_LOCATION_ACC = "SEND_LOCATION_ACC";
    private static final String SEND_LOCATION_NETWORK = "SEND_LOCATION_NETWORK";
    private static final String SEND_LOCATION_GPS = "SEND_LOCATION_GPS";

    /**
     * Distinct ids let the menu handlers switch on getItemId to tell the options and context items
     * apart.
     */
    private static final int MENU_ADD_REMINDER = 1001;
    private static final int CONTEXT_MENU_EDIT = 1002;
    private static final int CONTEXT_MENU_DELETE = 1003;
    private static final int MENU_SETTINGS = 1004;
    private static final int MENU_MAPME = 1007;

    /**
     * Values for the ACTION extra, which tell FormActivity whether to create a new row or edit an
     * existing one.
     */
    public static final int FORM_ADD = 2001;
    public static final int FORM_EDIT = 2002;

    public static final int MAP_ADD = 3001;
    public static final int MAP_EDIT = 3002;

    String sResult;

    GPSTrackerGPS TrackerGPS;
    GPSTrackerNetwork TrackerNetwork;

    /**
     * Rows loaded from the table, in the order the adapter shows them, so an adapter position
     * indexes straight into this list.
     */
    ArrayList<Reminder> reminders;
    ReminderAdpter RemAdapter;
    ReminderAdapterRec adapterRec;

    RecyclerView recyclerView;
    ReminderAdapterRec ReminderAdapterRec;
    TextView txtCopyrights;
    AdView adView;
    AdView adContainerView;
    LinearLayout linWelcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Sets dark Theme
        MainPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The night mode is set before super.onCreate so the AppCompat delegate applies it as the
        // activity is created.
        if (MainPrefs.getBoolean("DarkTheme", false)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        txtCopyrights = findViewById(R.id.copyrights);
        linWelcome = findViewById(R.id.Welcome);

        // Lookup the recyclerview in activity layout
        recyclerView = findViewById(R.id.recyclerView);
        mContext = this;
        // On a fresh instance both fields are null, so this opens the helper and a writable
        // connection.
        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        reminders = loadReminders();

        // The trackers are created here and created again on every onResume.
        TrackerGPS = new GPSTrackerGPS(this, 3000, 20000);
        TrackerNetwork = new GPSTrackerNetwork(this, 3000, 10000);

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Set layout manager to position the items
        recyclerView.setLayoutManager(new LinearLayoutManager(mContext));

        // Create adapter passing in the loaded reminders
        adapterRec = new ReminderAdapterRec(reminders, mContext);
        // The adapter is built from the list loaded just above; later reloads replace it through
        // updateAdapter.
        recyclerView.setAdapter(adapterRec);

        // Check permissions
        requestPermissionsIfNecessary(new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.FOREGROUND_SERVICE
        });

        // BroadCast Rec
         RegisterRecBrMain();

        // Each call to loadAdaptiveBanner replaces the container's AdView with a new one. It runs
        // here once immediately and once more when initialization completes.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("happy_ads", "onInitializationComplete");
                loadAdaptiveBanner();
            }
        });
       // Together with the callback above, this means the banner container is filled twice on
       // start.
       loadAdaptiveBanner();
    }

    // Adaptive Size Banner
    private void loadAdaptiveBanner() {
        adContainerView = findViewById(R.id.adView);
        // Create the ad view.
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Calculate the width of the ad, taking into account the padding in the ad container.
        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Converts the display width from pixels to density-independent units, trims it, and asks for
     * an anchored adaptive banner of that width. Example: 1080 px at density 2.625 gives 411.4,
     * truncated by the cast to 411, then 401.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);
        adWidth = adWidth - 10;

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Reads every row with SELECT * and no ORDER BY, so the order is whatever SQLite returns; an
     * empty table gives an empty list. Each field is looked up by column name, so the table must
     * have all nine columns read below.
     */
    public ArrayList<Reminder> loadReminders() {
        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        String sql = "SELECT * FROM " + DbHelper.DB_TABLE;
        cursor = mDB.rawQuery(sql, null);

        ArrayList<Reminder> remindersLoad = new ArrayList<>();
        while (cursor.moveToNext()) {
            Reminder r = new Reminder();
            r._id = cursor.getInt(cursor.getColumnIndex("_id"));
            r.Name = cursor.getString(cursor.getColumnIndex("Name"));
            r.Lat = cursor.getDouble(cursor.getColumnIndex("Lat"));
            r.Lon = cursor.getDouble(cursor.getColumnIndex("Lon"));
            r.isActive = cursor.getInt(cursor.getColumnIndex("isActive"));
            r.isNetwork = cursor.getInt(cursor.getColumnIndex("isNetwork"));
            r.dist = cursor.getInt(cursor.getColumnIndex("dist"));

            r.calcDist = cursor.getFloat(cursor.getColumnIndex("calcDist"));
            r.stringDist = cursor.getString(cursor.getColumnIndex("stringDist"));

            remindersLoad.add(r);
        }
        // Closing here ends the query; the returned list holds copies of the values, not the
        // cursor.
        cursor.close();

        return remindersLoad;
    }

    /**
     * Builds a new adapter instead of notifying the old one, so the displayed rows and the
     * positions used by the edit paths always match the freshly loaded list.
     */
    void updateAdapter() {
        reminders = loadReminders();
        adapterRec = new ReminderAdapterRec(reminders, this);
        recyclerView.setAdapter(adapterRec);
    }

    /**
     * Inserts a row that starts active (isActive 1) with the given area radius and network flag.
     */
    public void addReminder(String name, double lat, double lon, int isNetwork, int dist) {
        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("Lat", lat);
        values.put("Lon", lon);
        values.put("isNetwork", isNetwork);
        values.put("isActive", 1);
        values.put("dist", dist);

        mDB.insert("reminders", null, values);

        loadReminders();
    }

    /**
     * Updates only the row whose _id matches, with the id concatenated into the WHERE clause; it
     * neither refreshes the list nor rechecks tracking, so callers do that if needed.
     */
    public void changeActive(int _id, int isActive) {
        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        ContentValues values = new ContentValues();
        values.put("isActive", isActive);
        mDB.update("reminders", values, "_id = " + _id, null);
    }

    /**
     * Deletes one row by _id and then runs checkReminders, which reloads the list and stops the
     * service if the last active reminder is gone.
     */
    public void deleteReminder(int _id) {
        mHelper = (mHelper == null) ? new DbHelper(this) : mHelper;
        mDB = (mDB == null) ? mHelper.getWritableDatabase() : mDB;

        mDB.delete("reminders", "_id = " + _id, null);

        checkReminders();
    }

    /**
     * Reloads first so the decision uses the current table. Example: isActive values 0, 1, 0 set
     * needTracking, so the service is started; an empty list or all zeros stops it.
     */
    public void checkReminders() {
        updateAdapter();
        boolean needTracking = false;

        for (int m = 0; m < reminders.size(); m++)
            if (reminders.get(m).isActive == 1) needTracking = true;

        Log.d("happy", "Nado=" + needTracking);

        if (needTracking)
            startForeService();
        else stopForeService();
    }

    /**
     * Returning to the screen first sends STOP_NOTIF to SoundSer so any custom alert sound is
     * silenced, then refreshes the list and the service state.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Log.d("happy", "onResume");

        //stop notification sound
        Intent intentsr = new Intent(this, SoundSer.class);
        intentsr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startService(intentsr.setAction("STOP_NOTIF"));

        checkReminders();

        // The welcome panel is shown only when the list just reloaded by checkReminders is empty.
        if (reminders.size() == 0)
            linWelcome.setVisibility(View.VISIBLE);
        else
            linWelcome.setVisibility(View.GONE);

        // Replaces the trackers built in onCreate with new instances on each resume.
        TrackerGPS = new GPSTrackerGPS(this, 3000, 20000);
        TrackerNetwork = new GPSTrackerNetwork(this, 3000, 10000);
    }

    /**
     * Rechecking when leaving the screen leaves the service running or stopped to match the active
     * flags in the table.
     */
    @Override
    protected void onPause() {
        Log.d("happy", "onPause");
        super.onPause();
        checkReminders();
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ADD_REMINDER, Menu.NONE, R.string.AddReminder);
        menu.add(Menu.NONE, MENU_MAPME, Menu.NONE, R.string.MyPosition);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.Settings);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Add and edit both use request code 1; onActivityResult ignores the code and branches
            // on the RESULT extra instead.
            case MENU_ADD_REMINDER:
                Intent intent = new Intent(this, FormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ACTION", FORM_ADD);
                startActivityForResult(intent, 1);
                return true;
            case MENU_MAPME:
                Intent Mapintent = new Intent(this, MapMe.class);
                Mapintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Mapintent.putExtra("ACTION", MENU_SETTINGS);
                startActivity(Mapintent);
                return true;
            case MENU_SETTINGS:
                Intent Settintent = new Intent(this, Sett2.class);
                Settintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Settintent.putExtra("ACTION", MENU_SETTINGS);
                startActivity(Settintent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One receiver handles three TYPE values with independent checks; RECEIVER_NOT_EXPORTED keeps
     * other apps from delivering to it.
     */
    void RegisterRecBrMain() {
        brMain = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String TYPE = intent.getStringExtra("TYPE");

                // A finished track posts the alert with the text sent by the broadcaster, then
                // refreshes the list and service state.
                if ("FINISHTRACK".equals(TYPE)) {
                    String s = intent.getStringExtra("NotificationString");
                    updateNotification(s);
                    checkReminders();
                }

                if ("UPDATEREMINDERS".equals(TYPE)) {
                    checkReminders();
                }

                if ("EDITREMINDER".equals(TYPE)) {
                    // A missing position reads as -1. The bounds check drops that and stale
                    // positions; with three reminders, position 3 is ignored.
                    int position = intent.getIntExtra("position", -1);

                    if (position > -1 && position < reminders.size()) {
                        int _id = reminders.get(position)._id;

                        //Start Edit Activity, pass id there
                        Intent intent2 = new Intent(mContext, FormActivity.class);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent2.putExtra("ACTION", FORM_EDIT);
                        intent2.putExtra("_id", _id);
                        // The form gets the current values so it can prefill the fields for this
                        // row.
                        intent2.putExtra("Name", reminders.get(position).Name);
                        intent2.putExtra("Lat", reminders.get(position).Lat);
                        intent2.putExtra("Lon", reminders.get(position).Lon);
                        intent2.putExtra("dist", reminders.get(position).dist);
                        intent2.putExtra("isNetwork", reminders.get(position).isNetwork);
                        startActivityForResult(intent2, 1);
                    }

                }


            }
        };

        // Only intents with this exact action reach the receiver.
        IntentFilter intFilt = new IntentFilter("com.telvafen.georeminder.mainActivityRec");
        ContextCompat.registerReceiver(this, brMain, intFilt, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only RESULT_OK is acted on; of the RESULT values, only "UpdatedReminders" reloads the
        // list. onResume runs after returning and rechecks tracking anyway.
        if (resultCode == RESULT_OK) {
            String s = data.getStringExtra("RESULT");
            switch (s) {
                case "UpdatedReminders":
                    updateAdapter();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // To create when we long-click on list item
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The two items added here are handled by onContextItemSelected below.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, CONTEXT_MENU_EDIT, Menu.NONE, R.string.Edit);
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.NONE, R.string.Delete);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The menu info is cast to AdapterContextMenuInfo, and its position indexes into
        // reminders.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case CONTEXT_MENU_EDIT:
                // Same extras as the EDITREMINDER broadcast path, so FormActivity gets the same
                // data either way.
                int _id = reminders.get(info.position)._id;

                //Start Edit Activity, pass id there
                Intent intent = new Intent(this, FormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ACTION", FORM_EDIT);
                intent.putExtra("_id", _id);
                intent.putExtra("Name", reminders.get(info.position).Name);
                intent.putExtra("Lat", reminders.get(info.position).Lat);
                intent.putExtra("Lon", reminders.get(info.position).Lon);
                intent.putExtra("dist", reminders.get(info.position).dist);
                intent.putExtra("isNetwork", reminders.get(info.position).isNetwork);
                startActivityForResult(intent, 1);

                break;
            case CONTEXT_MENU_DELETE:
                //Delete data from DB
                deleteReminder(reminders.get(info.position)._id);
                //Delete correct row from LV by updating adapter
                updateAdapter();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * stopService stops ForService whatever the action; the action only labels the intent.
     */
    private void stopForeService() {
        Intent intent = new Intent(this, ForService.class);
        intent.setAction(STOPFOREGROUND_ACTION);
        stopService(intent);
    }

    /**
     * Called on every check that finds an active reminder, so a service that is already running
     * gets repeated start requests.
     */
    private void startForeService() {
        Intent intent = new Intent(this, ForService.class);
        intent.setAction(STARTFOREGROUND_ACTION);
        startService(intent);
    }

    /**
     * Collects each denied permission and asks for it again at once, so the prompt repeats for as
     * long as any are denied. Example: three requested and one denied leads to a new request for
     * only that one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        Log.d("happy", "onRequestPermissionsResult");
        ArrayList<String> sList = new ArrayList<>();

        //Create an arraylist of "not granted" permissions.
        for (int i = 0; i < grantResults.length; i++)
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                sList.add(permissions[i]);

        if (sList.size() > 0) {
            ActivityCompat.requestPermissions(this, sList.toArray(new String[0]),
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Filters out granted permissions and hands the rest to the Permiss activity instead of asking
     * directly; when all are granted, nothing is started.
     */
    public void requestPermissionsIfNecessary(String[] permissions) {
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                permissionsToRequest.add(permission);
            }
        }
        if (permissionsToRequest.size() > 0) {
            Intent intent = new Intent(this, Permiss.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("permissions", permissionsToRequest.toArray(new String[0]));
            startActivity(intent);
        }
    }

    //Notification
    private void updateNotification(String s) {
        //Custom sound is used only if it is enabled and a sound is selected
        String SoundPath = MainPrefs.getString("SelectSound", "");

        // Example: CustomSound true with an empty SelectSound takes the default path.
        if ((!MainPrefs.getBoolean("CustomSound", false)) || SoundPath.isEmpty()) {
            updateNotificationDefault(s);
        } else {
            updateNotificationCustom(s);
        }
    }

    /**
     * Posts the alert with the system notification sound. On Android O and later, sound and
     * vibration belong to the channel and cannot be changed after it is created, so the channel is
     * deleted and rebuilt each time. Earlier versions set the sound on the builder.
     */
    private void updateNotificationDefault(String notString) {
        Log.d("happy", "MainActivity Notification");
        Intent being = new Intent(mContext, MainActivity.class);
        being.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // The PendingIntent reopens this activity in a task, clearing any activities above it.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(mContext, 0, being, 0);

        NotificationManager mNotifyMgr;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mNotifyMgr = this.getSystemService(NotificationManager.class);
            if (mNotifyMgr.getNotificationChannel("com.telvafen.georeminder2") != null)
                mNotifyMgr.deleteNotificationChannel("com.telvafen.georeminder2");

            String CHANNEL_ID = "com.telvafen.georeminder2";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Geo Reminder Notification", NotificationManager.IMPORTANCE_HIGH);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);

            channel.enableVibration(true);
            // Android reads this array as alternating off and on durations in milliseconds,
            // starting with a delay.
            channel.setVibrationPattern(new long[]{100, 200, 2300, 400, 500, 400, 300, 2200, 400});


            Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            if (notSound != null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(notSound, attributes);
            }
            Log.d("happy", "chan URI: " + channel.getSound().toString());

            mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.createNotificationChannel(channel);
            // Id 104 is shared with the custom path, so each new alert replaces the previous one
            // instead of stacking.
            mNotifyMgr.notify(104, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(notString).setContentText(notString).
                            setContentIntent(pendingNotificationIntent).setAutoCancel(true).setPriority(Notification.PRIORITY_MAX)
                    .build());
        } else {
            // Below O there are no channels, so priority and sound go on the notification itself.
            NotificationCompat.Builder notBuild = new NotificationCompat.Builder(getApplicationContext());
            Uri notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification not = notBuild.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pendingNotificationIntent).setContentTitle(notString)
                    .setTicker("Geo Reminder").setContentText(notString)
                    .setAutoCancel(true).setSound(notSound)
                    .build();

            NotificationManager notmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notmgr.notify(104, not);
        }
    }

    /**
     * Posts the alert on a low-importance channel, which the system plays no sound for, and starts
     * SoundSer to play the chosen file instead. This channel id is created without being deleted
     * first, so the sound and vibration it was first created with stay in effect.
     */
    private void updateNotificationCustom(String notString) {
        Intent being = new Intent(mContext, MainActivity.class);
        being.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(mContext, 0, being, 0);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.telvafen.georeminder3";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Geo Reminder Notification Custom", NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableLights(true);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 2300, 400, 500, 400, 300, 2200, 400});

            Uri notSound;
            int priority;
            String SoundPath = MainPrefs.getString("SelectSound", "");
            Boolean CustomSound = MainPrefs.getBoolean("CustomSound", false);
            File f = new File(SoundPath);
            f.setReadable(true, false);

            // A stored path starts SoundSer and keeps the channel and notification low, leaving
            // sound to the service.
            if (!SoundPath.isEmpty()) {
                notSound = Uri.parse(SoundPath);

                // The custom sound is played by SoundSer
                Intent intentSS = new Intent(this, SoundSer.class);
                startService(intentSS.setAction("START_NOTIF"));

                channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                priority = Notification.PRIORITY_LOW;
            } else {
                notSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                priority = Notification.PRIORITY_MAX;
            }

            Uri notSoundX = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (notSoundX != null) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();
                channel.setSound(notSoundX, attributes);
            }
            Log.d("happy", "chan URI: " + channel.getSound().toString());

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
            // Uses id 104, so this replaces any default alert still showing.
            nm.notify(104, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher).setContentTitle(notString).setContentText(notString).
                            setContentIntent(pendingNotificationIntent).setAutoCancel(true).setPriority(priority)
                    .build());
        } else {
            NotificationCompat.Builder notBuild = new NotificationCompat.Builder(getApplicationContext());

            // Priority is set twice; the builder keeps the last value, PRIORITY_LOW.
            Notification not = notBuild.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentIntent(pendingNotificationIntent).setContentTitle(notString)
                    .setTicker("Geo Reminder").setContentText(notString)
                    .setAutoCancel(true).setPriority(Notification.PRIORITY_LOW)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            NotificationManager notmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notmgr.notify(104, not);

            // The sound service starts after the notification is posted, as on the O and later
            // path.
            Intent intentSS = new Intent(this, SoundSer.class);
            startService(intentSS.setAction("START_NOTIF"));

        }
    }

    /**
     * Opens the add form like the menu item, but without CLEAR_TOP; a View parameter is the
     * signature a layout onClick attribute needs.
     */
    public void AddReminder(View view) {
        Intent intent = new Intent(this, FormActivity.class);
        intent.putExtra("ACTION", FORM_ADD);
        startActivityForResult(intent, 1);
    }
}
