/*
 * Maps Article objects to and from rows of the "article" table, keyed by article id, through the
 * database handles from DBManager.getInstance(). The ten-argument insert is the one write path,
 * and the Article overload only unpacks getters into it. query(int) rebuilds an Article from the
 * same ten columns, and the delete overloads remove one id or every row.
 */
package com.veltadex.android.guokrcollection.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.veltadex.android.guokrcollection.io.data.Article;
import com.veltadex.android.guokrcollection.io.db.DBManager;

public class ArticleDao {
    private static final String TABLE_NAME      = "article";

    private static final String COLUMN_ID           = "id";
    private static final String COLUMN_HEADLINE_IMG = "headline_img";
    private static final String COLUMN_AUTHOR       = "author";
    private static final String COLUMN_DATE_PICKED  = "date_picked";
    private static final String COLUMN_TITLE        = "title";
    private static final String COLUMN_PAGE_SOURCE  = "page_source";
    private static final String COLUMN_SUMMARY      = "summary";
    private static final String COLUMN_SOURCE_NAME  = "source_name";
    private static final String COLUMN_LINK         = "link";
    private static final String COLUMN_LINK_V2      = "link_v2";

    /**
     * Each parameter goes under the column of the matching constant; SQLiteDatabase.insert returns
     * -1 instead of throwing when a row cannot be written, and that result is not read here.
     */
    public static void insert(int id, String headline_img, String author, long date_picked, String title, String page_source, String summary, String source_name, String link, String link_v2) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, id);
        values.put(COLUMN_HEADLINE_IMG, headline_img);
        values.put(COLUMN_AUTHOR, author);
        values.put(COLUMN_DATE_PICKED, date_picked);
        values.put(COLUMN_TITLE, title);
        values.put(COLUMN_PAGE_SOURCE, page_source);
        values.put(COLUMN_SUMMARY, summary);
        values.put(COLUMN_SOURCE_NAME, source_name);
        values.put(COLUMN_LINK, link);
        values.put(COLUMN_LINK_V2, link_v2);
        DBManager.getInstance().getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Arguments follow the exact positional order of the ten-argument insert; swapping two String
     * getters would still compile and store values in the wrong columns.
     */
    public static void insert(Article article) {
        insert(
                article.getId(),
                article.getHeadline_img(),
                article.getAuthor(),
                article.getDate_picked(),
                article.getTitle(),
                article.getPageSource(),
                article.getSummary(),
                article.getSource_name(),
                article.getLink(),
                article.getLink_v2());
    }

    /**
     * Counts as downloaded only when exactly one row has this id: no row gives false, and two rows
     * with id 7 also give false because getCount() is 2.
     */
    public static boolean queryDownloaded(int id) {
        boolean downloaded = false;
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            downloaded = true;
        }
        cursor.close();
        return downloaded;
    }

    /**
     * Never returns null: when no row matches, the new Article comes back with whatever values its
     * constructor leaves, so a miss looks like an empty record. Only the first matching row is
     * read.
     */
    public static Article query(int id) {
        Article article = new Article();
        Cursor cursor = DBManager.getInstance().getReadableDatabase().query(TABLE_NAME, null, COLUMN_ID + " = ?", new String[]{Integer.toString(id)}, null, null, null);
        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a column that is not in the result, so each constant
            // must name a real column of the table.
            article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
            article.setHeadline_img(cursor.getString(cursor.getColumnIndex(COLUMN_HEADLINE_IMG)));
            article.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR)));
            article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
            article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
            article.setPageSource(cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_SOURCE)));
            article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
            article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
            article.setLink(cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
            article.setLink_v2(cursor.getString(cursor.getColumnIndex(COLUMN_LINK_V2)));
        }
        cursor.close();
        return article;
    }

    /**
     * A null where clause makes SQLite delete every row of the table.
     */
    public static void delete() {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, null, null);
    }

    public static void delete(int id) {
        DBManager.getInstance().getWritableDatabase().delete(TABLE_NAME, COLUMN_ID + " = ?", new String[]{Integer.toString(id)});
    }

    public static void delete(Article article) {
        delete(article.getId());
    }
}
