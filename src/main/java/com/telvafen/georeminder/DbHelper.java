/*
 * Creates and opens the SQLite database file that holds the reminders table, whose schema is
 * written once when the file is first created; callers reach it through the inherited
 * getWritableDatabase.
 */
package com.telvafen.georeminder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class DbHelper extends SQLiteOpenHelper {

    Context mContext;
    static final int DB_VERSION = 1;
    public static final String DB_TABLE = "reminders";
    public static final String DB_NAME = "reminders.db";
    /**
     * One row per reminder: a name, an active flag, target latitude and longitude, a flag choosing
     * network over GPS, a trigger radius, and the last computed distance as a number and as
     * display text.
     */
    private static final String DB_CREATE =
                "CREATE TABLE " + DB_TABLE + " ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT,  "  +
                        "Name TEXT,  " +
                        "isActive INTEGER, " +
                        " Lat NUMERIC, Lon NUMERIC," +
                        " isNetwork INTEGER," +
                        " dist NUMERIC," +
                        " calcDist NUMERIC," +
                        " stringDist TEXT," +
                        " resInt NUMERIC," +
                        " resString TEXT" +
                        ");";

    /**
     * The context may be null per the annotation; it is stored in mContext but not read in this
     * class.
     */
    public DbHelper(@Nullable Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int il) {

    }
}
