/*
 * Imports articles from an older database file into the current store. migrate opens that file
 * read-only and reads rows from its article and feeds tables through the nested readers, merging
 * them in a set. It then marks read and favorite flags from the article_state and collection id
 * lists and saves the result through ArticleRepository. Each reader runs its own query on the
 * shared open database and closes its cursor; migrate closes the database itself. Nothing here
 * removes the old file, so each call repeats the import for as long as the file exists.
 */
package com.veltadex.android.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.veltadex.android.core.util.DebugLog;
import com.veltadex.android.model.Article;
import com.veltadex.android.server.ArticleRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MigrateHelper {

    private static final String TAG = "MigrateHelper";

    /**
     * The path is in the app's databases directory. The file may not exist, which migrate checks
     * before opening it.
     */
    private File oldDatabaseFile;

    public MigrateHelper(Context context){
        // 老的数据库文件放在内部目录中，不需要 SD 卡权限
        oldDatabaseFile = context.getDatabasePath("guokrcollection.db");
        DebugLog.info(TAG, "old version database file path " +
                oldDatabaseFile.getAbsolutePath());
    }

    public void migrate(){
        // A missing file means there is nothing to import, so the method returns without touching
        // any database.
        if (oldDatabaseFile == null || !oldDatabaseFile.exists()){
            DebugLog.info(TAG, "database file not exists, no need to migrate");
            return;
        }
        SQLiteDatabase db = null;
        try {
            // Read-only access is enough because rows are only queried. A SQLiteException from
            // opening the file, or from querying a missing table, lands in the catch below and
            // aborts the whole import, so nothing is saved.
            db = SQLiteDatabase.openDatabase(oldDatabaseFile.getAbsolutePath(),
                    null, SQLiteDatabase.OPEN_READONLY);
            Set<Article> articleSet = new HashSet<>();
            List<Article> articles = LegacyArticleReader.readArticles(db);
            ArrayList<Article> feeds = LegacyFeedReader.readArticles(db);
            // Articles are added before feeds, and HashSet.addAll keeps an element that is already
            // present. When Article's equals treats a feed row as equal to an article row, the
            // article-table copy, with its content and links, wins.
            articleSet.addAll(articles);
            articleSet.addAll(feeds);
            List<Integer> readIds = LegacyArticleStateReader.readIds(db);
            List<Integer> favoriteIds = LegacyCollectionReader.readIds(db);
            // Flags are only ever set to true here. A feed whose viewed column is "0" still
            // becomes read if its id appears in article_state. Each contains call scans its list
            // linearly.
            for (Article article : articleSet){
                if (readIds.contains(article.getId())) article.setIsRead(true);
                if (favoriteIds.contains(article.getId())) article.setIsFavor(true);
            }
            // The set's iteration order is arbitrary, so the date ordering applied by the feed
            // reader does not carry into what gets saved.
            ArticleRepository.saveArticlesToDb(new ArrayList<Article>(articleSet));
        } catch (SQLiteException e){
            e.printStackTrace();
            DebugLog.error(TAG, "can't open database, migrate failed");
        } finally {
            if (db != null) db.close();
        }

    }

    private static class LegacyArticleReader {

        private static final String TABLE = "article";

        private static final String COLUMN_ID = "id";
        private static final String COLUMN_TITLE = "title";
        private static final String COLUMN_SUMMARY = "summary";
        private static final String COLUMN_PAGE_SOURCE = "page_source";
        private static final String COLUMN_AUTHOR = "author";
        private static final String COLUMN_HEADLINE_IMG = "headline_img";
        private static final String COLUMN_SOURCE_NAME = "source_name";
        private static final String COLUMN_DATE_PICKED = "date_picked";
        private static final String COLUMN_LINK = "link";
        private static final String COLUMN_LINK_V2 = "link_v2";

        /**
         * Reads every row of the old article table in storage order. page_source becomes the
         * article content, and each column index is looked up by name on every row.
         */
        public static List<Article> readArticles(SQLiteDatabase db){
            List<Article> articles = new ArrayList<>();
            Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Article article = new Article();
                    article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    article.setHeadline_img(cursor.getString(cursor.getColumnIndex(COLUMN_HEADLINE_IMG)));
                    article.setAuthor(cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR)));
                    article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
                    article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                    article.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_PAGE_SOURCE)));
                    article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
                    article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
                    article.setLink(cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
                    article.setLink_v2(cursor.getString(cursor.getColumnIndex(COLUMN_LINK_V2)));
                    articles.add(article);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return articles;
        }

    }

    private static class LegacyFeedReader {

        private static final String TABLE = "feeds";

        private static final String COLUMN_ID = "id";
        private static final String COLUMN_TITLE = "title";
        private static final String COLUMN_SUMMARY = "summary";
        private static final String COLUMN_VIEWED = "viewed";
        private static final String COLUMN_SOURCE_NAME = "source_name";
        private static final String COLUMN_DATE_PICKED = "date_picked";
        private static final String COLUMN_HEADLINE_IMG_TB = "headline_img_tb";

        /**
         * Feed rows fill only the thumbnail, title, source, date, summary and read state, with no
         * content or links. Rows come newest date_picked first.
         */
        public static ArrayList<Article> readArticles(SQLiteDatabase db){
            ArrayList<Article> articles = new ArrayList<>();
            Cursor cursor = db.query(TABLE, null, null, null, null, null,
                    COLUMN_DATE_PICKED + " DESC");
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    Article article = new Article();
                    article.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    article.setHeadline_img_tb(cursor.getString(cursor.getColumnIndex(COLUMN_HEADLINE_IMG_TB)));
                    article.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                    article.setSource_name(cursor.getString(cursor.getColumnIndex(COLUMN_SOURCE_NAME)));
                    article.setDate_picked(cursor.getLong(cursor.getColumnIndex(COLUMN_DATE_PICKED)));
                    article.setSummary(cursor.getString(cursor.getColumnIndex(COLUMN_SUMMARY)));
                    // Any viewed value other than the string "0" counts as read: "0" gives unread,
                    // "1" gives read, and a NULL column, whose getString is null, also gives read.
                    article.setIsRead(!("0".equals(cursor.getString(cursor.getColumnIndex(COLUMN_VIEWED)))));
                    articles.add(article);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return articles;
        }

    }

    private static class LegacyCollectionReader {

        public static final String TABLE = "collection";

        public static final String COLUMN_ID = "id";
        public static final String COLUMN_DATE_PICKED = "date_picked";

        /**
         * Returns the ids of collected articles, newest first. migrate only checks membership, so
         * the order does not matter there.
         */
        public static ArrayList<Integer> readIds(SQLiteDatabase db){
            ArrayList<Integer> ids = new ArrayList<>();
            Cursor cursor = db.query(TABLE, null, null, null, null, null,
                    COLUMN_DATE_PICKED + " DESC");
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    ids.add(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return ids;
        }

    }

    private static class LegacyArticleStateReader {

        private static final String TABLE = "article_state";

        public static final String COLUMN_ID = "id";

        /**
         * An id's mere presence in article_state marks the article read; no state column is
         * inspected.
         */
        public static ArrayList<Integer> readIds(SQLiteDatabase db){
            ArrayList<Integer> ids = new ArrayList<>();
            Cursor cursor = db.query(TABLE, null, null, null, null, null, null);
            if (cursor.moveToFirst()){
                while (!cursor.isAfterLast()){
                    ids.add(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return ids;
        }

    }

}
