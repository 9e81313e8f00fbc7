/*
 * Opens the article database file named by DB_NAME at schema version 1. On first creation it
 * builds a single article table keyed by id. The table has read, favor and date_picked integers
 * that default to 0, and a data blob.
 */
package com.veltadex.android.core.database;

import android.content.Context;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;
    public static final String DB_NAME = "veltadex_handpick.db";

    public static final String TABLE_ARTICLE = "article";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_FAVOR = "favor";
    public static final String COLUMN_DATE_PICKED = "date_picked";
    public static final String COLUMN_DATA = "data";


    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION, new DefaultDatabaseErrorHandler());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * This method is empty, so raising VERSION would apply no schema change to existing databases.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTables(SQLiteDatabase db){
        // Builds CREATE TABLE article (id INTEGER NOT NULL,read INTEGER DEFAULT 0,...,PRIMARY KEY
        // (id)); inserting a second row with the same id violates the key.
        db.execSQL("CREATE TABLE " + TABLE_ARTICLE + (" " +
                "(" +
                COLUMN_ID + " INTEGER NOT NULL," +
                COLUMN_READ + " INTEGER DEFAULT 0," +
                COLUMN_FAVOR + " INTEGER DEFAULT 0," +
                COLUMN_DATE_PICKED + " INTEGER DEFAULT 0," +
                COLUMN_DATA + " BLOB," +
                "PRIMARY KEY (" + COLUMN_ID + ")" +
                ");"));
    }

}
