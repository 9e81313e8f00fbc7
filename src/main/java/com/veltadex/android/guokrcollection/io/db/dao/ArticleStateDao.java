/*
 * Keeps a one-column table of article ids in "article_state": insert adds an id, query lists every
 * stored id, and queryViewed checks one.
 */
package com.veltadex.android.guokrcollection.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.veltadex.android.guokrcollection.io.db.DBManager;

import java.util.ArrayList;

public class ArticleStateDao {
    private static final String TABLE_NAME      = "article_state";

    public static final String COLUMN_ID = "id";

    public static void insert(int id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        DBManager.getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * An empty table yields an empty list; no order clause is given, so ids come back in whatever
     * order SQLite returns them.
     */
    public static ArrayList<Integer> query() {
        ArrayList<Integer> articleStateList = new ArrayList<Integer>();
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                articleStateList.add(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return articleStateList;
    }

    /**
     * True only for exactly one matching row, so an id inserted twice reads as false.
     */
    public static boolean queryViewed(int id) {
        boolean viewed = false;
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            viewed = true;
        }
        cursor.close();
        return viewed;
    }
}
