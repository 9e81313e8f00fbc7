/*
 * Saves and loads the signed-in User record in the "user" table. insert(User) stamps the current
 * time into insert_time, query() reads back the first row, and delete() clears the table. Nothing
 * here limits the table to one row; with several rows, query() returns whichever one SQLite yields
 * first, since no order is given.
 */
package com.veltadex.android.guokrcollection.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.veltadex.android.guokrcollection.io.data.User;
import com.veltadex.android.guokrcollection.io.db.DBManager;

public class UserDao {
    public static final String TABLE_NAME      = "user";

    public static final String COLUMN_UKEY             = "ukey";
    public static final String COLUMN_NICKNAME         = "nickname";
    public static final String COLUMN_ACCESS_TOKEN     = "access_token";
    public static final String COLUMN_EXPIRES_IN       = "expires_in";
    public static final String COLUMN_INSERT_TIME      = "insert_time";

    public static void insert(String ukey, String nickname, String access_token, long expires_in, long insert_time) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_UKEY, ukey);
        values.put(COLUMN_NICKNAME, nickname);
        values.put(COLUMN_ACCESS_TOKEN, access_token);
        values.put(COLUMN_EXPIRES_IN, expires_in);
        values.put(COLUMN_INSERT_TIME, insert_time);
        DBManager.getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * insert_time comes from System.currentTimeMillis(), the moment of saving in milliseconds, not
     * from the User, so it changes on each save; expires_in is copied as given.
     */
    public static void insert(User user) {
        insert(
                user.getUkey(),
                user.getNickname(),
                user.getAccess_token(),
                user.getExpires_in(),
                System.currentTimeMillis());
    }

    /**
     * Never returns null: with an empty table the fresh User is returned with no fields set.
     */
    public static User query() {
        User user = new User();
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            user.setUkey(cursor.getString(cursor.getColumnIndex(COLUMN_UKEY)));
            user.setNickname(cursor.getString(cursor.getColumnIndex(COLUMN_NICKNAME)));
            user.setAccess_token(cursor.getString(cursor.getColumnIndex(COLUMN_ACCESS_TOKEN)));
            user.setExpires_in(cursor.getLong(cursor.getColumnIndex(COLUMN_EXPIRES_IN)));
            user.setInsert_time(cursor.getLong(cursor.getColumnIndex(COLUMN_INSERT_TIME)));
        }
        cursor.close();
        return user;
    }

    /**
     * A null where clause removes every stored user row.
     */
    public static void delete() {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, null, null);
    }
}
