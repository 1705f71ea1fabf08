/*
 * Creates the local SQLite schema: t_user holds the logged-in user's uid, name and sid, and
 * t_messages stores received chat messages with a read flag.
 */
package com.callefen.my6love;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class My6OpenHelper extends SQLiteOpenHelper {
    // increment this number by 1 if the database schema change.
    // eg v1 -> v2; v2 -> v3 when upgrade becomes important.
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "com.callefen.my6love1.db";

    public My6OpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("CREATE TABLE t_user(_id INTEGER PRIMARY KEY," +
                "uid INTEGER UNIQUE," +
                "name TEXT," +
                "sid TEXT)");
        sqLiteDatabase.execSQL("CREATE TABLE t_messages(_id INTEGER PRIMARY KEY," +
                "id INTEGER UNIQUE," +
                "uid INTEGER," +
                "name TEXT," +
                "message TEXT," +
                "hasRead INTEGER," +
                "created INTEGER)");
    }

    /**
     * Raising DB_VERSION calls this on existing installs, but it changes nothing, so existing
     * tables are left as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
