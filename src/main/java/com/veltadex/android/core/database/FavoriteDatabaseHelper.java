/*
 * Opens a favorites database for each user. The file name is the MD5 hex of appUser plus ".db", so
 * each distinct user name maps to its own file. onCreate adds a single favorite table to that
 * file.
 */
package com.veltadex.android.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.veltadex.android.core.util.Md5Utils;

public class FavoriteDatabaseHelper extends SQLiteOpenHelper {

    public static final int VERSION = 1;

    public FavoriteDatabaseHelper(Context context, @NonNull String appUser) {
        super(context, Md5Utils.md5Hex(appUser) + ".db", null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // Assembles CREATE TABLE IF NOT EXISTS favorite (_id INTEGER,pick_id INTEGER PRIMARY
        // KEY,timestamp INTEGER DEFAULT 0,op INTEGER DEFAULT 0,sync INTEGER DEFAULT 0,url
        // TEXT,model BLOB); the key is pick_id, not _id, and as an INTEGER PRIMARY KEY it aliases
        // SQLite's rowid.
        sql.append("CREATE TABLE IF NOT EXISTS").append(" ")
                .append("favorite").append(" ").append("(")
                .append("_id").append(" ").append("INTEGER").append(",")
                .append("pick_id").append(" ").append("INTEGER").append(" ")
                .append("PRIMARY KEY").append(",")
                .append("timestamp").append(" ").append("INTEGER DEFAULT 0").append(",")
                .append("op").append(" ").append("INTEGER DEFAULT 0").append(",")
                .append("sync").append(" ").append("INTEGER DEFAULT 0").append(",")
                .append("url").append(" ").append("TEXT").append(",")
                .append("model").append(" ").append("BLOB")
                .append(")").append(";");
        db.execSQL(sql.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
