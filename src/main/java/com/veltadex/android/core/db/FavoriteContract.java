/*
 * Defines the SQLite schema for the favorite table: column name constants and the CREATE TABLE
 * statement built from them.
 */
package com.veltadex.android.core.db;

import android.provider.BaseColumns;

public class FavoriteContract {
	
	
	public static abstract class FavoriteEntry implements BaseColumns {
		
        public static final String TABLE_NAME = "favorite";
        
        public static final String COLUMN_PICK_ID = "pick_id";
        
        public static final String COLUMN_TIMESTAMP = "timestamp";
        
        public static final String COLUMN_OP = "op";
        
        public static final String COLUMN_SYNC = "sync";
        
        public static final String COLUMN_MODEL = "model";
        
        public static final String COLUMN_URL = "url";
        
    }
	
	
	/**
	 * pick_id is the primary key, so each pick has at most one row and a second insert with the
	 * same pick_id conflicts; _id is a plain integer column here. IF NOT EXISTS makes the
	 * statement a no-op on an existing table, so column changes made here don't reach tables
	 * already created.
	 */
	public static final String FAVORITE_TABLE_SQL = 
            "CREATE TABLE IF NOT EXISTS " + FavoriteEntry.TABLE_NAME + " (" +
            FavoriteEntry._ID + " INTEGER," +
            FavoriteEntry.COLUMN_PICK_ID + " INTEGER PRIMARY KEY," + 
            FavoriteEntry.COLUMN_TIMESTAMP + " INTEGER DEFAULT 0," +
            FavoriteEntry.COLUMN_OP + " INTEGER DEFAULT 0," + 
            FavoriteEntry.COLUMN_SYNC + " INTEGER DEFAULT 0," + 
            FavoriteEntry.COLUMN_URL + " TEXT," + 
            FavoriteEntry.COLUMN_MODEL + " BLOB);";
	

}
