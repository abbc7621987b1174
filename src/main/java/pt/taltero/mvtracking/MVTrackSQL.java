/*
 * Stores tracking events in the MV_TRACK SQLite table and reads them back as MVTrack objects. The
 * connection comes from the shared helper, so open() must run before any insert, query or delete.
 * Each open() should be matched by close(), because the helper counts them. Each create method
 * inserts a row and then reads it back by its new id, so the returned object carries the
 * database's default date and column values.
 */
package pt.taltero.mvtracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

class MVTrackSQL {
    public static String TABLE_MV_TRACK = "MV_TRACK";

    /**
     * track_date defaults to CURRENT_TIMESTAMP, which SQLite fills in UTC as "YYYY-MM-DD
     * HH:MM:SS". category, label and value default to empty text and is_action to 0, so a screen
     * insert only has to supply action_id and ref_id.
     */
    public static String MV_TRACK_CREATE = "create table " + TABLE_MV_TRACK +
            "(id INTEGER PRIMARY KEY, " +
            "action_id TEXT, " +
            "ref_id TEXT, " +
            "track_date DATETIME DEFAULT CURRENT_TIMESTAMP, " +
            "category TEXT DEFAULT '', " +
            "label TEXT DEFAULT '', " +
            "value TEXT DEFAULT '', " +
            "is_action INTEGER DEFAULT(0));";

    public static String MV_TRACK_DROP = "DROP TABLE IF EXISTS " + TABLE_MV_TRACK;

    /**
     * The order matters: getTrack and getTracks read columns by these positions, from 0 for id to
     * 7 for is_action.
     */
    public static String[] COLUMN_NAMES = new String[]{"id", "action_id", "ref_id", "track_date", "category", "label", "value", "is_action"};

    /**
     * Stays null until open() runs.
     */
    private SQLiteDatabase database;
    private MVTrackSqlHelper dbHelper;


    public MVTrackSQL(Context context) {
        dbHelper = MVTrackSqlHelper.getInstance(context);
    }

    public void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    public void close() {
        dbHelper.closeDatabase();
    }

    public MVTrack createTrack(String action_id, String ref_id) {
        ContentValues values = new ContentValues();

        values.put("action_id", action_id);
        values.put("ref_id", ref_id);

        // insert returns the new row id, or -1 if it fails. A -1 makes the lookup below find no
        // row and return null.
        long trackId = database.insert(TABLE_MV_TRACK, null, values);

        MVTrack newTrack = getTrack((int) trackId);

        return newTrack;
    }

    public MVTrack createTrack(String action_id, String category, String label, String value, String ref_id) {

        ContentValues values = new ContentValues();

        values.put("action_id", action_id);
        values.put("ref_id", ref_id);

        values.put("category", category);
        values.put("label", label);
        values.put("value", value);

        // Marks the row as an action; the screen variant leaves the column at its default of 0.
        values.put("is_action", 1);

        long trackId = database.insert(TABLE_MV_TRACK, null, values);

        MVTrack newTrack = getTrack((int) trackId);

        return newTrack;
    }

    private MVTrack getTrack(int trackId) {
        Cursor cursor = database.query(TABLE_MV_TRACK, COLUMN_NAMES,
                " id = ?",
                new String[]{String.valueOf(trackId)}, null, null, null, null);

        MVTrack track;
        String v_id, v_action_id, v_ref_id, v_createdate, v_category, v_label, v_value, v_isaction;

        // moveToFirst is false on an empty cursor, so an unknown id yields null rather than an
        // exception.
        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            cursor.moveToFirst();
            v_id = cursor.getString(0);
            v_action_id = cursor.getString(1);
            v_ref_id = cursor.getString(2);
            v_createdate = cursor.getString(3);
            v_category = cursor.getString(4);
            v_label = cursor.getString(5);
            v_value = cursor.getString(6);
            v_isaction = cursor.getString(7);

            // id is read as text and parsed back to an int. is_action is parsed inside the string
            // constructor.
            track = new MVTrack(Integer.parseInt(v_id), v_action_id, v_ref_id, v_createdate, v_category, v_label, v_value, v_isaction);
        }
        else {
            track = null;
        }

        cursor.close();
        return track;
    }

    public void deleteAllRecords() {
        // A null where clause deletes every row in the table.
        database.delete(TABLE_MV_TRACK, null, null);
    }

    public ArrayList<MVTrack> getTracks() {
        // An empty selection adds no WHERE clause, so every row is returned. With no ORDER BY, the
        // list order is whatever SQLite yields.
        Cursor cursor = database.query(TABLE_MV_TRACK, COLUMN_NAMES,
                "", new String[] {}, null, null, null, null);

        ArrayList<MVTrack> trackList;

        String v_id, v_action_id, v_ref_id, v_createdate, v_category, v_label, v_value, v_isaction;

        if (cursor.moveToFirst() && cursor.getCount() != 0) {
            trackList = new ArrayList<MVTrack>();

            if (cursor.moveToFirst()) {
                // Walks exactly getCount() rows from the first one, calling moveToNext after each
                // object is built.
                for (int i = 0; i < cursor.getCount(); i++) {
                    v_id = cursor.getString(0);
                    v_action_id = cursor.getString(1);
                    v_ref_id = cursor.getString(2);
                    v_createdate = cursor.getString(3);
                    v_category = cursor.getString(4);
                    v_label = cursor.getString(5);
                    v_value = cursor.getString(6);
                    v_isaction = cursor.getString(7);

                    MVTrack track = new MVTrack(Integer.parseInt(v_id), v_action_id, v_ref_id, v_createdate, v_category, v_label, v_value, v_isaction);
                    trackList.add(track);
                    cursor.moveToNext();
                }
            }
        }
        else {
            // Never returns null: an empty table gives an empty list.
            trackList = new ArrayList<MVTrack>();
        }

        cursor.close();
        return trackList;
    }
}
