/*
 * Names the local SQLite tables and columns and holds the CREATE statements for the user table and
 * the messages table. Both tables key rows by the BaseColumns _ID. A uid is unique in the user
 * table and the message id is unique in the messages table, so a second row with the same value
 * violates the UNIQUE constraint.
 */
package com.callefen.my6love;

import android.provider.BaseColumns;

public class My6Contract implements BaseColumns {
    public static final String TABLE_USER = "t_user";
    public static final String COLUMN_SID = "sid";
    public static final String COLUMN_UID = "uid";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_IS_READ = "hasRead";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_MESSAGE = "message";
    public static final String TABLE_MESSAGES = "t_messages";
    static final String CREATE_USER_TABLE =
            "CREATE TABLE " + TABLE_USER + "(" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_UID + " INTEGER UNIQUE," +
                    COLUMN_NAME + " TEXT," +
                    COLUMN_SID + " TEXT)";
    static final String CREATE_MESSAGES_TABLE =
            "CREATE TABLE " + TABLE_MESSAGES + "(" +
                    _ID + " INTEGER PRIMARY KEY," +
                    COLUMN_ID + " INTEGER UNIQUE," +
                    COLUMN_UID + " INTEGER," +
                    COLUMN_NAME + " TEXT," +
                    COLUMN_MESSAGE + " TEXT," +
                    COLUMN_IS_READ + " INTEGER," +
                    COLUMN_CREATED + " INTEGER)";

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private My6Contract() {
    }
}
