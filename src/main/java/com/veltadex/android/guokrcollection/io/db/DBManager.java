/*
 * Process-wide access point to the app's SQLite database, wrapping one
 * VeltadexCollectionOpenHelper. init(Context) must run before any other method, because every
 * database getter goes through mDBHelper, which is null until then. Statements run either one at a
 * time through execSQL, which serializes callers on a static lock, or as a batch inside one
 * transaction; queries return raw cursors.
 */
package com.veltadex.android.guokrcollection.io.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.android.core.util.DebugLog;

public class DBManager {
	private static final String TAG = DBManager.class.getSimpleName();
	private static Object mDBLock = new Object();

	private static class InstanceHolder {
		public static DBManager holder = new DBManager();
	}

	DBManager() {
	}

	public void beginTransaction() {
		SQLiteDatabase database = getWritableDatabase();
		database.beginTransaction();
	}

	/**
	 * Android commits only if setTransactionSuccessful was called on this database after
	 * beginTransaction. The caller must make that call through getWritableDatabase, or the work is
	 * rolled back.
	 */
	public void endTransaction() {
		SQLiteDatabase database = getWritableDatabase();
		database.endTransaction();
	}

	public static DBManager getInstance() {
		return InstanceHolder.holder;
	}

	public Boolean execSQL(String sql) {
		try {
			synchronized (mDBLock) {
				SQLiteDatabase database = getWritableDatabase();
				database.execSQL(sql);
			}
			
		} catch (SQLException ex) {
			DebugLog.error(TAG, ex.getMessage());
			// Only SQLException is caught; the failure is logged and reported as false.
			return false;
		}

		return true;
	}

	public SQLiteDatabase getReadableDatabase() {
		return mDBHelper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDatabase() {
		return mDBHelper.getWritableDatabase();
	}

	/**
	 * Later calls replace the stored context but keep the first helper.
	 */
	public void init(Context context) {
		mContext = context;
		if (mDBHelper == null) {
			mDBHelper = new VeltadexCollectionOpenHelper(mContext);
		}

	}

	/**
	 * Null entries are skipped. If any statement throws, setTransactionSuccessful is not reached,
	 * so the endTransaction call in finally rolls back the whole batch. Example: {a, null, b} runs
	 * a and b together or not at all.
	 */
	public boolean insertBatch(String[] sql) {
		SQLiteDatabase database = getWritableDatabase();

		database.beginTransaction();
		try {
			int k = 0;
			while (k < sql.length) {
				if (sql[k] != null) {
					database.execSQL(sql[k]);
				}
				k++;
			}

			database.setTransactionSuccessful();
			return true;
		} catch (Exception ex) {
			DebugLog.error(TAG, ex.getMessage());
			return false;
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Returns null on SQLException; otherwise the caller owns the cursor and must close it.
	 */
	public Cursor select(String sql) {
		Cursor cursor = null;
		try {
			SQLiteDatabase database = getReadableDatabase();
			cursor = database.rawQuery(sql, null);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		return cursor;
	}

	private Context mContext;
	private VeltadexCollectionOpenHelper mDBHelper;
}
