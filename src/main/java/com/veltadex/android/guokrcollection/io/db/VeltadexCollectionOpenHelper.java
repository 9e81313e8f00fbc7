/*
 * Defines the app's local SQLite file: a version-30 schema of five tables (user, feeds,
 * collection, article and article_state) and a one-time copy of user and collection rows out of an
 * older article.db. SQLiteOpenHelper calls onCreate only when the database file does not exist
 * yet, and onCreate runs the migration last, after every table exists. Column definitions are
 * string fragments that each end with a comma, so they can be joined in any order before the
 * closing UNIQUE clause.
 */
package com.veltadex.android.guokrcollection.io.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * APP所有的本地化存储
 */
public class VeltadexCollectionOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_FILE_NAME = "guokrcollection.db";
	private static final int DATABASE_VERSION = 30;

	private Context context;
	private final String TABLE_USER = "user";
	private final String TABLE_FEEDS = "feeds";
	private final String TABLE_COLLECTION = "collection";
	private final String TABLE_ARTICLE = "article";
	private final String TABLE_ARTICLE_STATE = "article_state";
	// 用户信息
	private final String FIELD_UKEY = "ukey TEXT,";
	private final String FIELD_NICKNAME = "nickname TEXT,";
	private final String FIELD_ACCESS_TOKEN = "access_token TEXT,";
	private final String FIELD_EXPIRES_IN = "expires_in INTEGER,";
	private final String FIELD_INSERT_TIME = "insert_time INTEGER,";

	// 文章
	private final String FIELD_ID = "id INTEGER,";
	private final String FIELD_HEADLINE_IMG_TB = "headline_img_tb TEXT,";
	private final String FIELD_TITLE = "title TEXT,";
	private final String FIELD_SOURCE_NAME = "source_name TEXT,";
	private final String FIELD_DATE_PICKED = "date_picked INTEGER,";
	private final String FIELD_SUMMARY = "summary TEXT,";
	private final String FIELD_PAGE_SOURCE = "page_source TEXT,";
	private final String FIELD_HEADLINE_IMG = "headline_img TEXT,";
	private final String FIELD_AUTHOR = "author TEXT,";
	private final String FIELD_VIEWED = "viewed TEXT,";
	private final String FIELD_LINK = "link TEXT,";
	private final String FIELD_LINK_V2 = "link_v2 TEXT,";

	public VeltadexCollectionOpenHelper(Context context) {
		super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * This constructor leaves context null, so onCreate reached through it needs context set
	 * before migrateDatabase calls getPackageName.
	 */
	public VeltadexCollectionOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, version, errorHandler);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String tableCreateSql = "";
		// veltadex collection user
		tableCreateSql = "CREATE TABLE user(" + FIELD_UKEY + FIELD_NICKNAME
				+ FIELD_ACCESS_TOKEN + FIELD_EXPIRES_IN + FIELD_INSERT_TIME

				+ "UNIQUE (access_token))";
		db.execSQL(tableCreateSql);

		// veltadex collection feeds
		tableCreateSql = "CREATE TABLE feeds(" + FIELD_ID
				+ FIELD_HEADLINE_IMG_TB + FIELD_TITLE + FIELD_SOURCE_NAME
				+ FIELD_DATE_PICKED + FIELD_SUMMARY + FIELD_VIEWED

				+ "UNIQUE (id))";
		db.execSQL(tableCreateSql);

		// veltadex collection my collection
		tableCreateSql = "CREATE TABLE collection(" + FIELD_ID + FIELD_TITLE
				+ FIELD_SUMMARY + FIELD_SOURCE_NAME + FIELD_DATE_PICKED

				+ "UNIQUE (id))";
		db.execSQL(tableCreateSql);

		// veltadex collection article
		tableCreateSql = "CREATE TABLE article(" + FIELD_ID + FIELD_HEADLINE_IMG
				+ FIELD_AUTHOR + FIELD_DATE_PICKED + FIELD_TITLE + FIELD_PAGE_SOURCE + FIELD_SUMMARY
				+ FIELD_SOURCE_NAME + FIELD_LINK + FIELD_LINK_V2

				+ "UNIQUE (id))";
		db.execSQL(tableCreateSql);
		
		// Yields "CREATE TABLE article_state(id INTEGER,UNIQUE (id))", a single unique id column.
		tableCreateSql = "CREATE TABLE article_state(" + FIELD_ID + "UNIQUE (id))";

		db.execSQL(tableCreateSql);
		

		

		// migrate user and collection data from the old article.db
		migrateDatabase(db);
	}

	/**
	 * Empty, so when DATABASE_VERSION rises, existing databases keep the tables they were created
	 * with; only fresh files get onCreate's schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}

	/**
	 * Copies rows from the legacy article.db in the app's databases directory, then deletes them
	 * there so the copy is not repeated. If that file cannot be opened, openDatabase throws
	 * SQLiteException, which is caught, and nothing is migrated. The finally block closes the
	 * legacy database whenever it was opened.
	 */
	private void migrateDatabase(SQLiteDatabase db) {

		SQLiteDatabase dbMedia = null;
		String medioDBFile = "/data/data/"+context.getPackageName()+"/databases/article.db";
		try {
			dbMedia = SQLiteDatabase.openDatabase(medioDBFile, null, SQLiteDatabase.OPEN_READWRITE);
			if(dbMedia != null ){



				Cursor  cuCollection = dbMedia.query(TABLE_USER,null, null
						, null, null, null, null);
				while (cuCollection.moveToNext()) {

					ContentValues valueArticle = new ContentValues();	

					// ukey is not read from the legacy row; every copied user gets an empty
					// string.
					valueArticle.put("ukey", "");
					valueArticle.put("nickname", cuCollection.getString(cuCollection.getColumnIndex("nickname")));
					valueArticle.put("access_token", cuCollection.getString(cuCollection.getColumnIndex("access_token")));
					// Numbers are read as text and parsed, so "3600" becomes 3600L, while a
					// non-numeric value becomes SQL NULL instead of failing the copy.
					valueArticle.put("expires_in", parseLongOrNull(cuCollection.getString(cuCollection.getColumnIndex("expires_in"))));
					valueArticle.put("insert_time", parseLongOrNull(cuCollection.getString(cuCollection.getColumnIndex("insert_time"))));
					// SQLiteDatabase.insert reports a conflict, such as a repeated access_token,
					// by returning -1 rather than throwing, so the loop goes on with the next row.
					db.insert(TABLE_USER, null, valueArticle);
				}
				cuCollection.close();
				// Old rows are deleted only after all of them have been read and inserted; an
				// exception before this point leaves them in place.
				dbMedia.delete(TABLE_USER, null, null);


				cuCollection = dbMedia.query(TABLE_COLLECTION
						,null, null, null, null, null, null);
				while(cuCollection.moveToNext()){
					ContentValues valueArticle = new ContentValues();				
					valueArticle.put("id", cuCollection.getInt(cuCollection.getColumnIndex("id")));
					valueArticle.put("title", cuCollection.getString(cuCollection.getColumnIndex("title")));
					valueArticle.put("summary", cuCollection.getString(cuCollection.getColumnIndex("summary")));
					valueArticle.put("source_name", cuCollection.getString(cuCollection.getColumnIndex("source_name")));
					valueArticle.put("date_picked", parseLongOrNull(cuCollection.getString(cuCollection.getColumnIndex("date_picked"))));

					db.insert(TABLE_COLLECTION, null, valueArticle);
				}
				cuCollection.close();
				dbMedia.delete(TABLE_COLLECTION, null, null);
			}


		} catch (SQLiteException se ){ 
			se.printStackTrace();
		} finally {
			if (dbMedia != null) {
				dbMedia.close();
			}
		}
	}

	/**
	 * Example: "42" gives 42L; "4.2" or "abc" give null through NumberFormatException; null gives
	 * null.
	 */
	private static Long parseLongOrNull(String value) {
		if (value == null) {
			return null;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

}
