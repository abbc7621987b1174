package pt.taltero.lib.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pt.taltero.lib.interfaces.SQLiteQueryableFragment;
import pt.taltero.lib.tasks.SQLiteQueryTask;

public class UtilSQLite {
	private static final String TAG = "UtilSQLite";

	public static int getInt(Cursor c, String columnName) {
		// getColumnIndex returns -1 for an unknown column name.
		return c.getInt(c.getColumnIndex(columnName));
	}

	public static String getString(Cursor c, String columnName) {
		return c.getString(c.getColumnIndex(columnName));
	}

	public static boolean getBoolean(Cursor c, String columnName) {
		return getBooleanFromInt(c.getInt(c.getColumnIndex(columnName)));
	}

	public static Cursor queryDB(SQLiteDatabase db, String sqlQuery) {
		Show.i(TAG, "query() - Query: " + sqlQuery);
		Cursor c = db.rawQuery(sqlQuery, null);
		// The returned cursor is already on its first row, or past the end when there are no rows.
		c.moveToFirst();
		return c;
	}

	public static boolean isCursorEmpty(Cursor cursor) {
		// Moves the cursor to its first row as a side effect.
		return (cursor.moveToFirst() == false || cursor.getCount() == 0);
	}

	public static void query(SQLiteQueryableFragment queryableFragment, int taskId) {
		new SQLiteQueryTask(queryableFragment, taskId).execute();
	}

	/* An easy way to launch an AsyncTask for getting data from the local DB. */
	public static void executeQueryTask(SQLiteQueryableFragment queryableFragment, int taskId) {
		// Same as query(). AsyncTask.execute() must be called from the UI thread.
		new SQLiteQueryTask(queryableFragment, taskId).execute();
	}

	/**
	 * Inserts the object into the database and updates it, in case it already
	 * exists, so you dont have to call the update() method if you dont want.
	 */
	public static long insertOrUpdate(SQLiteDatabase db, String table,
			ContentValues content) {
		// CONFLICT_REPLACE deletes the conflicting row and inserts the new one, so columns absent
		// from content get their defaults, not their old values. Returns the row id, or -1 on
		// error.
		return db.insertWithOnConflict(table, null, content,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static boolean getBooleanFromInt(int input) {
		// Any non-zero value is true, e.g. 2 and -1. getIntFromBoolean writes only 0 or 1.
		return (input == 0 ? false : true);
	}

	public static int getIntFromBoolean(boolean input) {
		return (input == false ? 0 : 1);
	}
}
