/*
 * Process-wide holder for the article database. init creates a DatabaseHelper. Each getter opens
 * its database on first use and returns that same instance afterwards. Any getter call before init
 * throws IllegalStateException.
 */
package com.veltadex.android.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;
    private DatabaseHelper helper;

    /**
     * The holder class loads on the first getInstance call, so the class loader creates the
     * singleton lazily and only once.
     */
    private static final class InstanceHolder{
        public static final DBManager INSTANCE = new DBManager();
    }

    public static DBManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private DBManager(){
    }

    public void init(Context context){
        helper = new DatabaseHelper(context);
    }

    private void checkInitialized(){
        if (helper == null){
            throw new IllegalStateException("DBManager hasn't been initialized yet, " +
                    "use DBManager#init(Context) to initialize it");
        }
    }

    public SQLiteDatabase getWritableDatabase() {
        checkInitialized();
        // The opened database is cached. Calling init again replaces the helper but not a database
        // that is already cached.
        if (writableDatabase == null){
            writableDatabase = helper.getWritableDatabase();
        }
        return writableDatabase;
    }

    public SQLiteDatabase getReadableDatabase() {
        checkInitialized();
        if (readableDatabase == null){
            readableDatabase = helper.getReadableDatabase();
        }
        return readableDatabase;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (writableDatabase != null){
            writableDatabase.close();
        }
        if (readableDatabase != null){
            readableDatabase.close();
        }
    }

}
