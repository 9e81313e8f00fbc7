/*
 * Stores a reduced copy of an Article in the "collection" table, writing and reading back only id,
 * title, summary, source name and picked date. insert(Article) feeds the five-argument insert,
 * query() returns all rows as Article objects with the latest picked date first, queryCollected
 * tests one id, and the delete overloads remove one id or every row. The column constants are
 * public, so other code can refer to this schema directly.
 */
package com.veltadex.android.guokrcollection.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.io.db.DBManager;

import java.util.ArrayList;

public class CollectionDao {
    public static final String TABLE_NAME      = "collection";

    public static final String COLUMN_ID           = "id";
    public static final String COLUMN_TITLE        = "title";
    public static final String COLUMN_SUMMARY      = "summary";
    public static final String COLUMN_SOURCE_NAME  = "source_name";
    public static final String COLUMN_DATE_PICKED  = "date_picked";

    public static void insert(int id, String title, String summary, String source_name, long date_picked) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SUMMARY, summary);
        values.put(COLUMN_SOURCE_NAME, source_name);
        values.put(COLUMN_DATE_PICKED, date_picked);
        DBManager.getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Any other Article fields, such as links or images, are dropped here and will be unset in
     * objects that query() later returns.
     */
    public static void insert(Article article) {
        insert(
                article.getId(),
                article.getTitle(),
                article.getSummary(),
                article.getSource_name(),
                article.getDate_picked());
    }

    /**
     * True only when exactly one row has this id; zero or duplicate rows give false.
     */
    public static boolean queryCollected(int id) {
        boolean collected = false;
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            collected = true;
        }
        cursor.close();
        return collected;
    }

    public static ArrayList<Article> query() {
        ArrayList<Article> collectionList = new ArrayList<Article>();
        // Ordering by date_picked DESC puts the largest value first, so picks stored as 300 and
        // 100 come back as 300, then 100; an empty table yields an empty list.
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN_DATE_PICKED + " DESC");
        if (cursor.moveToFirst()) {
            do {
                Article article = new Article();
                article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
                article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
                article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
                collectionList.add(article);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return collectionList;
    }

    public static void delete(int id) {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{Integer.toString(id)});
    }

    /**
     * Passing null as the where clause removes all rows.
     */
    public static void delete() {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, null, null);
    }
}
