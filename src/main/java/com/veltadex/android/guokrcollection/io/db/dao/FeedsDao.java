/*
 * Caches feed entries in the "feeds" table as Article rows that carry a viewed flag. insert writes
 * one row, query() returns the first twenty by picked date, queryPage returns twenty from a given
 * offset ordered by id, and setFeedViewed sets the flag for one id. Both readers map the same
 * seven columns and turn the stored flag back into a boolean, so a column change must be made in
 * insert and in both loops.
 */
package com.veltadex.android.guokrcollection.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.io.db.DBManager;

import java.util.ArrayList;

public class FeedsDao {
    private static final String TABLE_NAME      = "feeds";

    private static final String COLUMN_ID           = "id";
    private static final String COLUMN_HEADLINE_IMG_TB = "headline_img_tb";
    private static final String COLUMN_TITLE        = "title";
    private static final String COLUMN_SOURCE_NAME  = "source_name";
    private static final String COLUMN_DATE_PICKED  = "date_picked";
    private static final String COLUMN_SUMMARY      = "summary";
    private static final String COLUMN_VIEWED       = "viewed";

    /**
     * ContentValues stores the boolean as an integer, 1 for true and 0 for false, which is why the
     * readers compare its text form with "0".
     */
    public static void insert(int id, String headline_img_tb, String title, String source_name, long date_picked, String summary, boolean viewed) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_HEADLINE_IMG_TB, headline_img_tb);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_SOURCE_NAME, source_name);
        values.put(COLUMN_DATE_PICKED, date_picked);
        values.put(COLUMN_SUMMARY, summary);
        values.put(COLUMN_VIEWED, viewed);
        DBManager.getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    public static void insert(Article article) {
        insert(
                article.getId(),
                article.getHeadline_img_tb(),
                article.getTitle(),
                article.getSource_name(),
                article.getDate_picked(),
                article.getSummary(),
                article.isViewed());
    }

    /**
     * True only when exactly one row matches, so zero or duplicate rows return false.
     */
    public static boolean queryExisted(int id) {
        boolean existed = false;
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            existed = true;
        }
        cursor.close();
        return existed;
    }

    public static ArrayList<Article> query() {
        ArrayList<Article> feedsList = new ArrayList<Article>();
        // The limit and offset are appended to the order-by argument, so SQLite receives ORDER BY
        // date_picked DESC limit 20 offset 0 and returns at most the twenty rows with the latest
        // picked date.
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, null, null, null, null, COLUMN_DATE_PICKED + " DESC " + " limit 20 offset 0 ");
        if (cursor.moveToFirst()) {
            do {
                Article article = new Article();
                article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                article.setHeadline_img_tb(cursor.getString(cursor.getColumnIndex(COLUMN_HEADLINE_IMG_TB)));
                article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
                article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
                article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
                // Only the text "0" means unviewed; "1" and also a NULL value, for which getString
                // returns null, both set viewed to true.
                if ("0".equals(cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED)))) {
                    article.setViewed(false);
                } else {
                    article.setViewed(true);
                }
                feedsList.add(article);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return feedsList;
    }

    public static ArrayList<Article> queryPage(int offsets) {
        ArrayList<Article> feedsList = new ArrayList<Article>();
        // Unlike query(), this orders by id rather than date_picked; with offsets 40 it returns
        // rows 41 to 60 of that order, and an offset past the end gives an empty list.
        String paramSql = "select * from feeds order by id desc limit 20 offset "+offsets;
        Cursor cursor = DBManager.getInstance().getReadableDatabase().rawQuery(paramSql,null);
        if (cursor.moveToFirst()) {
            do {
                Article article = new Article();
                article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                article.setHeadline_img_tb(cursor.getString(cursor.getColumnIndex(COLUMN_HEADLINE_IMG_TB)));
                article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
                article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
                article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
                if ("0".equals(cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED)))) {
                    article.setViewed(false);
                } else {
                    article.setViewed(true);
                }
                feedsList.add(article);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return feedsList;
    }

    /**
     * A null where clause deletes every row.
     */
    public static void delete() {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    public static void delete(int id) {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{Integer.toString(id)});
    }

    /**
     * Writes the text '1' into viewed, which the readers treat as viewed because it is not "0".
     * Runs through DBManager.execSQL rather than the database handle used by the rest of the
     * class.
     */
    public static void setFeedViewed(int id){
        String sql = " update feeds set viewed='1'  where id='"+id+"' ";
        DBManager.getInstance().execSQL(sql);
    }
}
