/*
 * Stores and reads the app's children, episodes, records, alarm notifications, shares and contacts
 * in a local SQLite database through Android's SQLiteOpenHelper. Every table except alarm_notif is
 * keyed by a text _sync_id, carried together with _sync_status and _sync_timestamp columns. The
 * create, get, update and parse methods convert between model objects and rows through
 * ContentValues and Cursor column lookups. Dates are stored as strings written by dateToString and
 * read back by stringToDate, so the writer and the reader of a column must use the same pattern.
 * Children, episodes, records and contacts are mostly deleted softly, by setting active to 0,
 * while alarm notifications and a shared child's data are removed outright.
 */
package pt.taltero.medikids.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import pt.taltero.lib.util.Log;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Contact;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Notification;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;
import pt.taltero.mvtracking.Util;

/**
 * Each public method gets its own handle from getReadableDatabase or getWritableDatabase, so
 * callers hold only the helper. The upgrade steps name the tables with literal SQL text rather
 * than these constants, so renaming a constant alone does not rename a table.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    // Database Version
    private static final int DATABASE_VERSION = 7;

    // Database Name
    private static final String DATABASE_NAME = "medikids_db";

    // Table Names
    private static final String TABLE_CHILD = "child";
    private static final String TABLE_EPISODE = "episode";
    private static final String TABLE_RECORD = "record";
    /**
     * alarm_notif is the only table with an integer id primary key instead of a _sync_id, and its
     * rows are deleted outright rather than flagged inactive.
     */
    private static final String TABLE_ALARM_NOTIF = "alarm_notif";
    private static final String TABLE_SHARE = "share";
    private static final String TABLE_CONTACT = "contact";

    // Table Create Statements
    private static final String CREATE_TABLE_CHILD = "CREATE TABLE "
            + TABLE_CHILD + "(" + "app_user_id integer," +
            "name varchar(40) NOT NULL," +
            "birthday date NOT NULL,"
            + "weight integer NOT NULL,"
            + "episode_sync_id varchar(60) NOT NULL,"
            + "photo_path varchar(100),"
            + "share_sync_id varchar(60),"
            + "ibuprofeno_dosage float NOT NULL DEFAULT 0,"
            + "ibuprofeno_manual_dosage INTEGER NOT NULL DEFAULT 0,"
            + "paracetamol_dosage float NOT NULL DEFAULT 0,"
            + "paracetamol_manual_dosage INTEGER NOT NULL DEFAULT 0,"
            + "ibuprofeno_concentration float NOT NULL DEFAULT 5,"
            + "paracetamol_concentration float NOT NULL DEFAULT 15,"
            + "alert_title varchar(40),"
            + "alert_msg varchar(200),"
            + "alert_date datetime,"
            + "active int(1) DEFAULT 1,"
            + "fever_measure_type INTEGER DEFAULT 0,"
            + "_sync_id varchar(60) NOT NULL," +
                "_sync_status integer DEFAULT 1," +
                "_sync_timestamp integer DEFAULT 0" +
            ")";

    /**
     * Episodes point at their child through child_sync_id text, with no FOREIGN KEY clause, so SQL
     * does not check that the child exists. The title column is added by upgrade step 4.
     * start_date and end_date are declared date, but createEpisode and updateEpisode write them
     * with a time part.
     */
    private static final String CREATE_TABLE_EPISODE = "CREATE TABLE "
            + TABLE_EPISODE + "(" + "child_sync_id varchar(60) NOT NULL," +
            "type integer NOT NULL,"
            + "pain_type integer NOT NULL,"
            + "start_date date NOT NULL,"
            + "end_date date,"
            + "active int(1) DEFAULT 1,"
            + "_sync_id varchar(60) NOT NULL," +
                "_sync_status integer DEFAULT 1," +
                "_sync_timestamp integer DEFAULT 0" +
            ")";

    /**
     * Only episode_sync_id of the two parent ids is NOT NULL at the SQL level, so createRecord
     * checks the child id itself. doctor, local and obs come from upgrade step 4.
     * fever_measure_type is already declared here, which is why onCreate does not run step 3.
     * SQLite does not enforce the varchar lengths in any of these statements.
     */
    private static final String CREATE_TABLE_RECORD = "CREATE TABLE "
            + TABLE_RECORD
            + "("
            + "record_type integer NOT NULL,"
            + "child_sync_id varchar(60),"
            + "episode_sync_id varchar(60) NOT NULL,"
            + "share_sync_id varchar(60),"
            + "drug_id integer NOT NULL,"
            + "value float NOT NULL,"
            + "manual_dosage INTEGER DEFAULT 0,"
            + "date datetime NOT NULL,"
            + "active int(1) DEFAULT 1,"
            + "fever_measure_type INTEGER DEFAULT 0,"
            + "_sync_id varchar(40) NOT NULL," +
                "_sync_status integer DEFAULT 1," +
                "_sync_timestamp integer DEFAULT 0" +
            ")";

    /**
     * The AUTOINCREMENT id is what createNotification returns and what deleteNotification matches.
     * The timestamp text is compared by range in getNotificationByTimeStamp, so it must keep the
     * yyyy-MM-dd HH:mm:ss layout.
     */
    private static final String CREATE_TABLE_ALARM_NOTIF = "CREATE TABLE "
            + TABLE_ALARM_NOTIF
            + "("
            + "id"
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "child_sync_id varchar(60) NOT NULL,"
            + "episode_sync_id varchar(60) NOT NULL,"
            + "timestamp DATETIME,"
            + "message TEXT" + ")";

    /**
     * A share links a child to an app user through child_sync_id and app_user_id, and
     * getShareIDInDB looks up exactly that pair. code and creation_date are NOT NULL, so an insert
     * of a share that lacks either one fails.
     */
    private static final String CREATE_TABLE_SHARE = "CREATE TABLE "
            + TABLE_SHARE + "(" + "child_sync_id varchar(60) NOT NULL," +
            "app_user_id integer,"
            + "name varchar(40) NOT NULL,"
            + "state integer NOT NULL DEFAULT 1,"
            + "push_notifications integer NOT NULL DEFAULT 1,"
            + "activation_date datetime,"
            + "activation_status int(1) DEFAULT 0,"
            + "code varchar(40) NOT NULL,"
            + "active int(1) DEFAULT 1,"
            + "creation_date datetime NOT NULL,"
            + "_sync_id varchar(60) NOT NULL," +
                "_sync_status integer DEFAULT 1," +
                "_sync_timestamp integer DEFAULT 0" +
            ")";

    /**
     * Unlike the other statements, this one uses IF NOT EXISTS. It runs only from upgrade step 4,
     * which onCreate also runs, so a repeated run leaves an existing contact table untouched.
     */
    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CONTACT + "(" + "app_user_id integer," +
            "msg varchar(400) NOT NULL,"
            + "date datetime,"
            + "is_user int(1) DEFAULT 1,"
            + "active int(1) DEFAULT 1,"
            + "_sync_id varchar(60) NOT NULL," +
            "_sync_status integer DEFAULT 1," +
            "_sync_timestamp integer DEFAULT 0" +
            ")";

    /**
     * No CursorFactory is passed. DATABASE_VERSION decides whether onCreate or onUpgrade runs when
     * a handle is first requested.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file does not exist yet. The base statements describe the tables as
     * they were before versions 4, 5 and 7, and those three upgrade steps then bring the tables to
     * the current layout. Step 3 is left out because fever_measure_type is already in the child
     * and record statements, and adding it a second time would fail as a duplicate column.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // creating required tables
        db.execSQL(CREATE_TABLE_CHILD);
        db.execSQL(CREATE_TABLE_EPISODE);
        db.execSQL(CREATE_TABLE_RECORD);
        db.execSQL(CREATE_TABLE_ALARM_NOTIF);
        db.execSQL(CREATE_TABLE_SHARE);

        // apply the later schema changes to the fresh tables
        onUpgrade(db, 4);
        onUpgrade(db, 5);
        // If DATABASE_VERSION is raised and a new case is added to the private onUpgrade, a
        // matching call is needed here too. Otherwise upgraded databases get the change but fresh
        // installs miss it.
        onUpgrade(db, 7);

    }

    /**
     * SQLiteOpenHelper calls this when the stored version is below DATABASE_VERSION, inside its
     * own transaction. Every version after oldVersion, up to newVersion, is applied in turn. For
     * example, a database at version 2 opened with version 7 runs steps 3, 4, 5, 6 and 7, and step
     * 6 falls to the empty default.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "[onUpgrade] " + oldVersion + " > " + newVersion);
        for (int version = oldVersion +1; version <= newVersion; version++ ) {
            Log.i(TAG, "[onUpgrade] Version: " + version);
            onUpgrade(db, version);
        }
    }

    /**
     * Applies the schema change for a single version. Each case ends with break, so the order of
     * the cases in the switch has no effect. A version with no change, such as 2 or 6, reaches
     * default and does nothing.
     */
    private void onUpgrade(SQLiteDatabase db, int version) {
        switch (version) {
            default:
                break;

            case 7:
                // createChild, updateChild and parseChild all use this column, so it must exist
                // before any of them runs. Rows that already exist get NULL.
                db.execSQL("ALTER TABLE child ADD COLUMN avatar_preset_image VARCHAR(40);");
                break;

            case 5:
                // parseChild reads position, and getAllActiveChilds sorts by it. Rows that already
                // exist get NULL, which SQLite sorts before any number in ascending order.
                db.execSQL("ALTER TABLE child ADD COLUMN position INTEGER;");
                break;
            case 4:
                // The contact table first appears at this version, for upgraded and fresh
                // databases alike.
                db.execSQL(CREATE_TABLE_CONTACT);

                // These three record columns and episode.title have no default, so rows that
                // existed before this step read back as null for them.
                db.execSQL("ALTER TABLE record ADD COLUMN doctor VARCHAR(100);");
                db.execSQL("ALTER TABLE record ADD COLUMN local VARCHAR(100);");
                db.execSQL("ALTER TABLE record ADD COLUMN obs TEXT;");
                db.execSQL("ALTER TABLE episode ADD COLUMN title VARCHAR(100);");
                // Existing episodes get a title derived from type. Types 1 and 2 each get a fixed
                // label, and episodes of any other type keep a NULL title.
                db.execSQL("UPDATE episode SET title='Febre' WHERE type=1;");
                db.execSQL("UPDATE episode SET title='Dor' WHERE type=2;");
                break;
            case 3:
                // Reached only by upgrades from a version below 3. Fresh databases get these
                // columns from the create statements.
                db.execSQL("ALTER TABLE child ADD COLUMN fever_measure_type INTEGER DEFAULT 0");
                db.execSQL("ALTER TABLE " + TABLE_RECORD + " ADD COLUMN fever_measure_type INTEGER DEFAULT 0");
                break;
        }
    }



    /**
     * Overriding this with a body that only logs means a lower DATABASE_VERSION no longer makes
     * opening fail. The tables keep their newer layout.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "[onDowngrade] " + oldVersion + " > " + newVersion);
    }

    /**
     * Synchronized, so two threads cannot interleave the isOpen check with the close. Getting a
     * readable handle may open the database only to close it again. Any later helper call opens a
     * new connection.
     */
    public synchronized void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen()) {
            db.close();
            super.close();
        }
    }


    //convert date to string
    private String dateToString(Date date, String format) {
        // A null date passes through as null, and ContentValues then stores SQL NULL for it.
        if (date == null) return null;
        // An empty pattern falls back to the date-only form. Every caller in this class passes a
        // pattern explicitly.
        if (format.equals("")) format = "yyyy-MM-dd";

        // Each call builds its own formatter, so no SimpleDateFormat, which keeps mutable state,
        // is shared between threads. For example, with yyyy-MM-dd HH:mm:ss, five minutes and three
        // seconds past nine in the evening gives the time part 21:05:03. Every field has fixed
        // width, which is what makes text order match time order in the queries below.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        String newDateStr = formatter.format(date);

        return newDateStr;
    }

    private Date stringToDate(String date_string, String format) {
        // A NULL column value gives null, and callers keep that as an unset date.
        if (date_string == null) return null;
        if (format.equals("")) format = "yyyy-MM-dd";

        Date date = null;
        try {
            // Parsing is lenient by default and rolls out-of-range fields over. A zero month or
            // day therefore still yields a Date, which is why parseChild checks the all-zero
            // alert_date text separately.
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
            date = sdf.parse(date_string);
        } catch (ParseException e) {
        }
        // Text that does not match the pattern throws ParseException, which is swallowed here. The
        // result is then null, the same as for a null input.
        return date;
    }

    /*
     * Creating a Child
	 */
    public long createChild(Child child) {
        // Inserts a new child row and returns its SQLite row id, or -1 if the insert fails, for
        // example when name, birthday, episode_sync_id or _sync_id is null. The concentrations,
        // fever_measure_type and alert columns are not set here. A new child therefore starts with
        // the table defaults: concentrations of 5 and 15, fever_measure_type 0 and no alert.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("app_user_id", child.getAppUserID());
        values.put("name", child.getName());
        values.put("birthday", dateToString(child.getBirthday(), "yyyy-MM-dd"));
        values.put("weight", child.getWeight());
        values.put("episode_sync_id", child.getEpisodeSyncID());
        values.put("photo_path", child.getPhotoPath());
        values.put("ibuprofeno_dosage", child.getIbuprofenoDosage());
        // ContentValues stores a boolean as 1 or 0, which matches the == 1 test in parseChild.
        values.put("ibuprofeno_manual_dosage", child.isIbuprofenoManualDosage());
        values.put("paracetamol_dosage", child.getParacetamolDosage());
        values.put("paracetamol_manual_dosage", child.isParacetamolManualDosage());
        values.put("avatar_preset_image", child.getAvatarPresetImage());

        values.put("_sync_id", child.get_syncID());
        values.put("_sync_status", child.getSyncStatus());
        values.put("_sync_timestamp", child.getSyncTimestamp());
        values.put("active", child.getActive());
        values.put("position", child.getPosition());

        long child_id = db.insert(TABLE_CHILD, null, values);

        return child_id;
    }

    /*
	 * get single child
	 */
    public Child getChild(String child_sync_id) {

        // Looks up one child by its bound _sync_id and returns null when no row matches. Inactive
        // children are included, so a soft-deleted child comes back with active 0.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CHILD + " WHERE "
                + "_sync_id = ?";

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(child_sync_id)});
        Child o = null;
        if (c != null && c.moveToFirst()) {
            o = parseChild(c);
        }
        c.close();
        return o;
    }

    /**
     * Returns every child row, active or not, with no ORDER BY, so the order is whatever SQLite
     * yields.
     */
    public ArrayList<Child> getAllChilds() {
        return getAllChilds("SELECT  * FROM " + TABLE_CHILD);
    }

    /**
     * Returns only children with active=1, ordered by position ascending. Children whose position
     * is NULL, such as rows from before upgrade step 5, come first.
     */
    public ArrayList<Child> getAllActiveChilds() {
        return getAllChilds("SELECT  * FROM " + TABLE_CHILD + " WHERE active=1 ORDER BY position ASC");
    }

    /**
     * Runs a fixed query with no bind arguments and maps each row through parseChild. No rows
     * gives an empty list, never null.
     */
    private ArrayList<Child> getAllChilds(String selectQuery) {
        ArrayList<Child> child_list = new ArrayList<Child>();
        SQLiteDatabase db = this.getReadableDatabase();

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Child o = parseChild(c);
                child_list.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return child_list;
    }

    /**
     * Fills a Child one field at a time from the cursor's current row. Any exception from a column
     * read is logged and stops the filling. The Child is then returned with only the fields set
     * before the failure, and the exception does not reach the caller.
     */
    private Child parseChild(Cursor c) {
        Child o = new Child();
        try {
            o.setAppUserID(c.getInt(c.getColumnIndex("app_user_id")));
            o.setName(c.getString(c.getColumnIndex("name")));
            o.setBirthday(stringToDate(c.getString(c.getColumnIndex("birthday")), "yyyy-MM-dd"));
            o.setWeight(c.getInt(c.getColumnIndex("weight")));
            o.setEpisodeSyncID(c.getString(c.getColumnIndex("episode_sync_id")));
            o.setPhotoPath(c.getString(c.getColumnIndex("photo_path")));
            o.setIbuprofenoDosage(c.getFloat(c.getColumnIndex("ibuprofeno_dosage")));
            o.setIbuprofenoManualDosage(c.getInt(c.getColumnIndex("ibuprofeno_manual_dosage")) == 1);
            o.setIbuprofenoConcentration(c.getFloat(c.getColumnIndex("ibuprofeno_concentration")));
            o.setParacetamolDosage(c.getFloat(c.getColumnIndex("paracetamol_dosage")));
            o.setParacetamolManualDosage(c.getInt(c.getColumnIndex("paracetamol_manual_dosage")) == 1);
            o.setParacetamolConcentration(c.getFloat(c.getColumnIndex("paracetamol_concentration")));

            o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
            o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
            o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
            o.setActive(c.getInt(c.getColumnIndex("active")));
            o.setAlertMsg(c.getString(c.getColumnIndex("alert_msg")));
            o.setAlertDate(stringToDate(c.getString(c.getColumnIndex("alert_date")), "yyyy-MM-dd HH:mm:ss"));
            o.setFeverMeasureType(c.getInt(c.getColumnIndex("fever_measure_type")));
            o.setAvatarPresetImage(c.getString(c.getColumnIndex("avatar_preset_image")));
            o.setPosition(c.getInt(c.getColumnIndex("position")));

            // All-zero alert_date text would parse leniently into a real date, long past. The date
            // parsed a few lines above is therefore replaced with null for that exact text.
            if (c.getString(c.getColumnIndex("alert_date")) != null && c.getString(c.getColumnIndex("alert_date")).equals("0000-00-00 00:00:00"))
                o.setAlertDate(null);
        } catch (Exception e) {
            android.util.Log.e(TAG, "parseChild: " + e.getLocalizedMessage(), e);
        }
        return o;
    }

    /**
     * Counts active children only. COUNT(*) returns exactly one row, so an empty table gives 0,
     * and the initial -1 is returned only if that row cannot be read.
     */
    public int countChilds() {
        String countQuery = "select count(*) from " + TABLE_CHILD + " where active = 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = -1;

        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();

        return count;
    }

	/*
     * Updating a child
	 */

    public int updateChild(Child child) {
        // Overwrites the listed columns of the row whose _sync_id matches and returns the number
        // of rows changed, which is 0 when no child has that id. A fever measure type of 0, the
        // column default, is only logged as a warning and is still written.
        if (child.getFeverMeasureType() == 0)
            android.util.Log.w(TAG, "updateChild: NO MEASURE TYPE");

        SQLiteDatabase db = this.getWritableDatabase();

        // A null alert date becomes null here, which clears alert_date in the row.
        String alertDate = dateToString(child.getAlertDate(), "yyyy-MM-dd HH:mm:ss");

        ContentValues values = new ContentValues();
        values.put("app_user_id", child.getAppUserID());
        values.put("name", child.getName());
        values.put("birthday", dateToString(child.getBirthday(), "yyyy-MM-dd"));
        values.put("weight", child.getWeight());
        values.put("episode_sync_id", child.getEpisodeSyncID());
        values.put("photo_path", child.getPhotoPath());
        values.put("ibuprofeno_dosage", child.getIbuprofenoDosage());
        values.put("ibuprofeno_manual_dosage", child.isIbuprofenoManualDosage());
        values.put("paracetamol_dosage", child.getParacetamolDosage());
        values.put("paracetamol_manual_dosage", child.isParacetamolManualDosage());
        values.put("ibuprofeno_concentration", child.getIbuprofenoConcentration());
        values.put("paracetamol_concentration", child.getParacetamolConcentration());
        values.put("fever_measure_type", child.getFeverMeasureType());

        // _sync_id is written with the same value the WHERE clause matches, so this method never
        // changes the key.
        values.put("_sync_id", child.get_syncID());
        values.put("_sync_status", child.getSyncStatus());
        values.put("_sync_timestamp", child.getSyncTimestamp());
        values.put("active", child.getActive());
        values.put("alert_msg", child.getAlertMsg());
        values.put("alert_date", alertDate);
        values.put("avatar_preset_image", child.getAvatarPresetImage());
        // position is written only when it is positive. For example, a Child whose position is 0
        // leaves a stored position of 3 unchanged.
        if (child.getPosition() > 0)
            values.put("position", child.getPosition());

        // updating row
        return db.update(TABLE_CHILD, values, "_sync_id = ?",
                new String[]{String.valueOf(child.get_syncID())});
    }

    /*
     * Remove a shared child and all its data from the local database
     */

    public void changeShareOwner(String child_sync_id) {
        // Every delete here is physical, and none of them sets a sync flag. Each statement runs on
        // its own, with no enclosing transaction.
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(TABLE_CHILD, "_sync_id = ?",
                new String[]{child_sync_id});
        //apagar todos os registos e episodio ligados à partilha
        db.delete(TABLE_RECORD, "episode_sync_id IN (SELECT _sync_id FROM " + TABLE_EPISODE + " WHERE child_sync_id=?)",
                new String[]{child_sync_id});
        // Episodes are deleted only after records, because the record delete finds its rows
        // through a subquery on episode.child_sync_id. If these episodes were already gone, that
        // subquery would match nothing.
        db.delete(TABLE_EPISODE, "child_sync_id = ?",
                new String[]{child_sync_id});
        // Shares are matched on child_sync_id alone, so every share of this child is removed,
        // whichever app user it belongs to.
        db.delete(TABLE_SHARE, "child_sync_id = ?",
                new String[]{child_sync_id});

    }

    /*
     * Deleting a child
     */
    public void deleteChild(Child child) {
        // Soft-deletes the child by saving active 0 and a need-syncing status through updateChild,
        // which rewrites every other column from the object as well. The child's alarm
        // notifications are then deleted for good. Its episodes and records are left untouched.
        child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
        child.setActive(0);
        this.updateChild(child);

        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ALARM_NOTIF, "child_sync_id = ?",
                new String[]{String.valueOf(child.get_syncID())});
    }

    /*
     * Deleting an episode
     */
    public void deleteEpisode(Episode episode) throws Exception {

        SQLiteDatabase db = this.getWritableDatabase();

        // The episode, its records, its notifications and the pointer of a child whose current
        // episode it is change together. If any step throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back all three.
        db.beginTransaction();

        try {
            // Disable episode
            ContentValues values = new ContentValues();
            // Only active and _sync_status change, so the rest of the episode row, including
            // end_date, stays as stored.
            values.put("_sync_status", Episode.SYNC_STATUS_NEED_SYNCHING);
            values.put("active", 0);
            db.update(TABLE_EPISODE, values, "_sync_id=?", new String[]{String.valueOf(episode.get_syncID())});


            // Disable records for this episode
            values = new ContentValues();
            values.put("active", 0);
            values.put("_sync_status", Episode.SYNC_STATUS_NEED_SYNCHING);
            db.update(TABLE_RECORD, values, "episode_sync_id = ?",
                    new String[]{String.valueOf(episode.get_syncID())});

            // Delete all notifications for this episode
            db.delete(TABLE_ALARM_NOTIF, "episode_sync_id = ?",
                    new String[]{String.valueOf(episode.get_syncID())});

            // A child whose current episode this was has none now, and sends that to the server
            values = new ContentValues();
            // An empty string, not NULL, marks that there is no current episode, because
            // episode_sync_id is NOT NULL in the child table. closeEpisode and updateEpisode use
            // the same empty value.
            values.put("episode_sync_id", "");
            values.put("_sync_status", Episode.SYNC_STATUS_NEED_SYNCHING);
            db.update(TABLE_CHILD, values, "episode_sync_id = ?",
                    new String[]{String.valueOf(episode.get_syncID())});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // The exception is rethrown unchanged, so the caller sees it after the finally block
            // has rolled the transaction back.
            throw e;
        } finally {
            db.endTransaction();
        }

    }

    /*
     * Creating a episode
     */
    public String createEpisode(Episode episode) {
        // Inserts an episode and returns the episode's own _sync_id, which is the key every other
        // episode method uses. The row id returned by insert is not used.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("child_sync_id", episode.getChildSyncID());
        values.put("title", episode.getTitle());
        values.put("type", episode.getType());
        values.put("pain_type", episode.getPainType());
        values.put("start_date", dateToString(episode.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        // end_date is left out for an open episode, so the column stays NULL, and parseEpisode
        // then leaves the end date unset.
        if (episode.getEndDate() != null)
            values.put("end_date", dateToString(episode.getEndDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("_sync_id", episode.get_syncID());
        values.put("_sync_status", episode.getSyncStatus());
        values.put("_sync_timestamp", episode.getSyncTimestamp());
        values.put("active", episode.getActive());

        db.insert(TABLE_EPISODE, null, values);

        return episode.get_syncID();
    }

    /*
     * get single episode
     */
    public Episode getEpisode(String episode_sync_id) {

        // Returns the episode with this _sync_id, active or not, or null when none matches.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_EPISODE + " WHERE "
                + "_sync_id = ?";

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(episode_sync_id)});
        Episode o = null;
        if (c != null && c.moveToFirst())
            o = parseEpisode(c);

        return o;
    }

    /*
     * get all active episodes for a child
     */

    public ArrayList<Episode> getActiveEpisodesForChild(String child_sync_id, boolean limit) {
        // Returns the active episodes of one child, latest start first. Dates are stored as
        // zero-padded yyyy-MM-dd HH:mm:ss text, so descending text order is descending time order.
        // With limit true the list holds at most the latest episode, and an empty list means there
        // are none.
        ArrayList<Episode> episodes = new ArrayList<Episode>();
        String selectQuery = "SELECT  * FROM " + TABLE_EPISODE + " WHERE "
                + "child_sync_id = ? and active=1 ORDER BY start_date DESC";


        if (limit)
            selectQuery += " LIMIT 1";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(child_sync_id)});

        if (c.moveToFirst()) {
            do {
                Episode o = parseEpisode(c);
                episodes.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return episodes;
    }

    /*
     * get all episodes for a child
     */

    public ArrayList<Episode> getAllEpisodesForChild(String child_sync_id, boolean limit) {
        // Works like getActiveEpisodesForChild but also returns soft-deleted episodes, whose
        // active is 0.
        ArrayList<Episode> episodes = new ArrayList<Episode>();
        String selectQuery = "SELECT  * FROM " + TABLE_EPISODE + " WHERE "
                + "child_sync_id = ? ORDER BY start_date DESC";


        if (limit)
            selectQuery += " LIMIT 1";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(child_sync_id)});

        if (c.moveToFirst()) {
            do {
                Episode o = parseEpisode(c);
                episodes.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return episodes;
    }

	/*
     * Updating active episode
	 */

    public int updateEpisode(Episode episode, boolean delete_child) {
        // Rewrites the episode row by _sync_id and returns the number of rows changed. end_date is
        // always written, so a null end date clears a stored one. With delete_child true, the
        // child's current-episode pointer is cleared and the episode's alarms are deleted first.
        // Those two statements run even if the final update matches no row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("child_sync_id", episode.getChildSyncID());
        values.put("title", episode.getTitle());
        values.put("type", episode.getType());
        values.put("pain_type", episode.getPainType());
        values.put("start_date", dateToString(episode.getStartDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("_sync_id", episode.get_syncID());
        values.put("_sync_status", episode.getSyncStatus());
        values.put("_sync_timestamp", episode.getSyncTimestamp());
        values.put("active", episode.getActive());
        values.put("end_date", dateToString(episode.getEndDate(), "yyyy-MM-dd HH:mm:ss"));


        // update episode in child table
        if (delete_child) {
            ContentValues values_child = new ContentValues();
            values_child.put("episode_sync_id", ""); // empty sync_id

            // The child is found by its own _sync_id, taken from the episode, so the pointer is
            // cleared even if it names another episode. closeEpisode instead matches on the
            // pointer's value.
            db.update(TABLE_CHILD, values_child, "_sync_id = ?",
                    new String[]{String.valueOf(episode.getChildSyncID())});

            // delete all alarms
            db.delete(TABLE_ALARM_NOTIF, "episode_sync_id = ?",
                    new String[]{String.valueOf(episode.get_syncID())});
        }

        // updating row
        return db.update(TABLE_EPISODE, values, "_sync_id = ?",
                new String[]{String.valueOf(episode.get_syncID())});
    }

    /*
     * Closing an episode
     */
    public void closeEpisode(String episode_sync_ID) {
        // Leaves the episode row itself unchanged. Only the pointer of a child whose current
        // episode this is gets cleared, and the episode's alarms are deleted. Unlike
        // deleteEpisode, this does not touch the child's _sync_status.
        SQLiteDatabase db = this.getWritableDatabase();

        // clear the child's active episode sync id
        ContentValues values = new ContentValues();
        values.put("episode_sync_id", ""); // empty episode
        // set value
        db.update(TABLE_CHILD, values, "episode_sync_id = ?",
                new String[]{String.valueOf(episode_sync_ID)});

        //delete all alarms
        db.delete(TABLE_ALARM_NOTIF, "episode_sync_id = ?",
                new String[]{String.valueOf(episode_sync_ID)});
    }


    /*
     * Updating a record
     */
    public long updateRecord(Record record) {
        // Rewrites the record row that matches _sync_id and returns the changed-row count widened
        // to long. A result of 0 means no record had that id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("record_type", record.getRecordType());
        values.put("child_sync_id", record.getChildSyncID());
        values.put("episode_sync_id", record.getEpisodeSyncID());
        values.put("share_sync_id", record.getShareSyncID());
        values.put("drug_id", record.getDrugID());
        values.put("value", record.getValue());
        values.put("manual_dosage", record.isManualDosage());
        values.put("date", dateToString(record.getDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("local", record.getLocal());
        values.put("doctor", record.getDoctor());
        values.put("obs", record.getObs());

        values.put("_sync_id", record.get_syncID());
        values.put("_sync_status", record.getSyncStatus());
        values.put("_sync_timestamp", record.getSyncTimestamp());
        values.put("active", record.getActive());
        values.put("fever_measure_type", record.getFeverMeasureType());

        return db.update(TABLE_RECORD, values, "_sync_id = ?",
                new String[]{String.valueOf(record.get_syncID())});

    }

    /*
     * Recording a medication
     */
    public String createRecord(Record record) {

        // A record needs a non-empty child sync id. A null or empty one throws here, before the
        // database is opened.
        if (record.getChildSyncID()==null || record.getChildSyncID().equals("")){
            throw new IllegalStateException("Try to save a record without child sync ID");
        }

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("child_sync_id", record.getChildSyncID());
        values.put("record_type", record.getRecordType());
        values.put("episode_sync_id", record.getEpisodeSyncID());
        values.put("share_sync_id", record.getShareSyncID());
        values.put("drug_id", record.getDrugID());
        values.put("value", record.getValue());
        values.put("manual_dosage", record.isManualDosage());
        values.put("date", dateToString(record.getDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("local", record.getLocal());
        values.put("doctor", record.getDoctor());
        values.put("obs", record.getObs());

        values.put("_sync_id", record.get_syncID());
        values.put("_sync_status", record.getSyncStatus());
        values.put("_sync_timestamp", record.getSyncTimestamp());
        values.put("active", record.getActive());
        values.put("fever_measure_type", record.getFeverMeasureType());

        // insertOrThrow raises SQLException instead of returning -1, for example when
        // episode_sync_id or date is null against its NOT NULL column. A failed insert therefore
        // never reaches the return.
        db.insertOrThrow(TABLE_RECORD, null, values);

        // Returns the _sync_id the caller supplied on the object, not a value generated by the
        // database.
        return record.get_syncID();
    }

    /*
     * get single record
     */
    public Record getRecord(String record_sync_id) {

        // Returns the record with this _sync_id, active or not, or null when none matches.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_RECORD + " WHERE "
                + "_sync_id = ?";

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(record_sync_id)});
        Record o = null;
        if (c != null && c.moveToFirst())
            o = parseRecord(c);

        return o;
    }

    /*
     * get all active records for a episode
     */

    public ArrayList<Record> getActiveRecordsForEpisode(String episode_id) {
        // Returns the active records of one episode, latest date first. Records are matched on
        // episode_sync_id alone, not on child.
        ArrayList<Record> records = new ArrayList<Record>();
        String selectQuery = "SELECT  * FROM " + TABLE_RECORD + " WHERE "
                + "episode_sync_id = ? and active=1 ORDER BY date DESC";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(episode_id)});

        if (c.moveToFirst()) {
            do {
                Record o = parseRecord(c);
                records.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return records;
    }

    /*
     * get all records for a episode
     */

    public ArrayList<Record> getAllRecordsForEpisode(String episode_id) {
        // Works like getActiveRecordsForEpisode but also returns records whose active is 0.
        ArrayList<Record> records = new ArrayList<Record>();
        String selectQuery = "SELECT  * FROM " + TABLE_RECORD + " WHERE "
                + "episode_sync_id = ? ORDER BY date DESC";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(episode_id)});

        if (c.moveToFirst()) {
            do {
                Record o = parseRecord(c);
                records.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return records;
    }


    /**
     * get records for child
     *
     * @param childSyncId "": any
     * @param episodeSyncId "": any
     * @param episodeType -1: any
     * @param recordType -1: any
     * @param drug_type -1: any
     * @param limit only return the most recent record
     */
    public ArrayList<Record> getRecordsForChildByFilters(String childSyncId, String episodeSyncId, int episodeType, int recordType, int drug_type, boolean limit) {
        // Builds one query from optional filters over records joined to their episodes. Both the
        // record and its episode must be active, so an active record of a soft-deleted episode is
        // excluded. Text ids are bound as ? arguments, while the integer filters go into the SQL
        // as quoted literals. The compared columns have INTEGER affinity, so SQLite converts a
        // literal such as '2' to 2 before comparing.
        ArrayList<Record> records = new ArrayList<Record>();
        ArrayList<String> args = new ArrayList<String>();

        String selectQuery = "SELECT record.* FROM " + TABLE_EPISODE + " JOIN " + TABLE_RECORD + " ON " + TABLE_EPISODE + "._sync_id = " + TABLE_RECORD + ".episode_sync_id WHERE "
                + TABLE_RECORD + ".active=1 and " + TABLE_EPISODE + ".active=1 ";


        // A non-empty child id replaces the base query with one that adds the child condition, so
        // the child's ? comes before any later one. Arguments are added in the order their
        // placeholders appear, child then episode. For example, child c1 and episode e1 give [c1,
        // e1], while an empty child and episode e1 give just [e1].
        if (!"".equals(childSyncId)) {
            selectQuery = "SELECT record.* FROM " + TABLE_EPISODE + " JOIN " + TABLE_RECORD + " ON " + TABLE_EPISODE + "._sync_id = " + TABLE_RECORD + ".episode_sync_id WHERE "
                    + TABLE_RECORD + ".active=1 and " + TABLE_EPISODE + ".active=1 " +
                    " and " + TABLE_EPISODE + ".child_sync_id=? ";
            args.add(String.valueOf(childSyncId));
        }

        if (drug_type != -1) // filter by drug id (ibuprofen, paracetamol)
            selectQuery += " and " + TABLE_RECORD + ".drug_id='" + drug_type + "' ";

        if (!"".equals(episodeSyncId)) {
            selectQuery += " and " + TABLE_EPISODE + "._sync_id =? ";
            args.add(String.valueOf(episodeSyncId));
        }

        if (recordType != -1) // filter by record type (medication, measure)
            selectQuery += " and " + TABLE_RECORD + ".record_type='" + recordType + "' ";

        if (episodeType != -1) // filter by episode type (fever, pain)
            selectQuery += " and " + TABLE_EPISODE + ".type='" + episodeType + "' ";

        // Results are sorted newest record first, so with limit true the single row is the latest
        // matching record.
        selectQuery += " ORDER BY " + TABLE_RECORD + ".date DESC ";

        if (limit)
            selectQuery += " LIMIT 1";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, args.toArray(new String[0]));

        if (c.moveToFirst()) {
            do {
                Record o = parseRecord(c);
                records.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return records;
    }

    /**
     * Counts every alarm notification, since WHERE 1 is always true. As in countChilds, -1 is
     * returned only if the count row cannot be read.
     */
    public int countNotifications() {
        String countQuery = "select count(*) from " + TABLE_ALARM_NOTIF
                + " where 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = -1;

        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();

        return count;
    }

    /**
     * Creating a notification
     */
    public long createNotification(Notification notif) {
        // Stores a local alarm and returns its AUTOINCREMENT id, or -1 if the insert fails, for
        // example when either sync id is null.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        // The timestamp uses the yyyy-MM-dd HH:mm:ss text that getNotificationByTimeStamp compares
        // as strings. Any other format would break that range match.
        values.put("timestamp", dateToString(notif.getTimestamp(), "yyyy-MM-dd HH:mm:ss"));
        values.put("message", notif.getMessage());
        values.put("child_sync_id", notif.getChild_sync_id());
        values.put("episode_sync_id", notif.getEpisode_sync_id());

        long _id = db.insert(TABLE_ALARM_NOTIF, null, values);

        return _id;
    }

    /**
     * get single notification by timestamp
     */
    public Notification getNotificationByTimeStamp(Date timestamp) {

        // Finds the earliest notification whose stored timestamp lies strictly within 100 seconds
        // of the given time, or returns null. Both bounds are compared as text, which orders
        // correctly because they share the stored zero-padded pattern.
        SQLiteDatabase db = this.getReadableDatabase();

        // set a 100 seconds margin
        Calendar cal = Calendar.getInstance();
        cal.setTime(timestamp);
        // For example, for 10:00:00, subtracting 100 seconds gives 09:58:20, and adding 200 to
        // that gives 10:01:40. Rows from 09:58:21 through 10:01:39 match, while rows exactly at
        // either bound are excluded by > and <.
        cal.add(Calendar.SECOND, -100);
        String startDate = dateToString(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

        //get the top date for the range
        cal.add(Calendar.SECOND, 200);
        String endDate = dateToString(cal.getTime(), "yyyy-MM-dd HH:mm:ss");

        String selectQuery = "SELECT  * FROM " + TABLE_ALARM_NOTIF + " WHERE "
                + "timestamp > \"" + startDate + "\" AND "
                + "timestamp < \"" + endDate + "\" ORDER BY timestamp asc LIMIT 1";

        Notification o = null;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c != null && c.moveToFirst()) {
            // The returned object gets its id, message and both sync ids, but its timestamp field
            // is not set from the row.
            o = new Notification();
            o.setId(c.getInt(c.getColumnIndex("id")));
            o.setMessage(c.getString(c.getColumnIndex("message")));
            o.setChild_sync_id(c.getString(c.getColumnIndex("child_sync_id")));
            o.setEpisode_sync_id(c.getString(c.getColumnIndex("episode_sync_id")));
        }

        return o;
    }

    /**
     * Deleting a notification
     */
    public void deleteNotification(long id) {
        // Removes one alarm by its integer id. An unknown id deletes nothing and raises no error.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ALARM_NOTIF, "id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * get_list of alarms
     */
    public ArrayList<Notification> getAllNotifications() {
        // Returns all alarms in table order, with timestamps parsed back to Date. A timestamp that
        // fails to parse becomes null.
        ArrayList<Notification> notifications = new ArrayList<Notification>();
        String selectQuery = "SELECT  * FROM " + TABLE_ALARM_NOTIF;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Notification o = new Notification();
                o.setId(c.getInt(c.getColumnIndex("id")));
                o.setMessage(c.getString(c.getColumnIndex("message")));
                o.setChild_sync_id(c.getString(c.getColumnIndex("child_sync_id")));
                o.setEpisode_sync_id(c.getString(c.getColumnIndex("episode_sync_id")));
                o.setTimestamp(stringToDate(c.getString(c.getColumnIndex("timestamp")), "yyyy-MM-dd HH:mm:ss"));

                notifications.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return notifications;
    }

    /*
     * Creating a share
     */
    public long createShare(Share share) {
        // Inserts a share and returns its row id, or -1 if the insert fails. A null activation
        // date is stored as NULL.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("child_sync_id", share.getChildSyncID());
        values.put("app_user_id", share.getAppUserID());
        values.put("name", share.getName());
        values.put("state", share.getState());
        values.put("push_notifications", share.getPushNotifications());
        values.put("activation_date", dateToString(share.getActivationDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("activation_status", share.getActivationStatus());
        values.put("code", share.getCode());
        values.put("active", share.getActive());
        values.put("creation_date", dateToString(share.getCreationDate(), "yyyy-MM-dd HH:mm:ss"));

        values.put("_sync_id", share.get_syncID());
        values.put("_sync_status", share.getSyncStatus());
        values.put("_sync_timestamp", share.getSyncTimestamp());
        long _id = db.insert(TABLE_SHARE, null, values);

        return _id;
    }

    /*
	 * get single share
	 */
    public Share getShare(String share_sync_id) {

        // Returns the share with this _sync_id, active or not, or null. This column mapping
        // repeats the one in getSharesForChild, so a new share column has to be read in both
        // places.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_SHARE + " WHERE "
                + "_sync_id = ?";

        logQuery(selectQuery);

        Share o = null;
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(share_sync_id)});
        if (c != null && c.moveToFirst()) {
            o = new Share();
            o.setAppUserID(c.getInt(c.getColumnIndex("app_user_id")));
            o.setName(c.getString(c.getColumnIndex("name")));
            o.setActive(c.getInt(c.getColumnIndex("active")));
            o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
            o.setChildSyncID(c.getString(c.getColumnIndex("child_sync_id")));
            o.setActivationDate(stringToDate(c.getString(c.getColumnIndex("activation_date")), "yyyy-MM-dd HH:mm:ss"));
            o.setActivationStatus(c.getInt(c.getColumnIndex("activation_status")));
            o.setCode(c.getString(c.getColumnIndex("code")));
            o.setCreationDate(stringToDate(c.getString(c.getColumnIndex("creation_date")), "yyyy-MM-dd HH:mm:ss"));
            o.setPushNotifications(c.getInt(c.getColumnIndex("push_notifications")));
            o.setState(c.getInt(c.getColumnIndex("state")));
            o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
            o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
            o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
        }

        return o;
    }

    /*
     * get all active shares for a child
	 */
    public ArrayList<Share> getSharesForChild(String childSyncID) {
        // Defaults to active shares only.
        return getSharesForChild(childSyncID, true);
    }

    /**
     * Returns the shares of one child, newest creation_date first. With onlyActive false, shares
     * with active 0 are included too. The active filter is fixed text spliced into the SQL, so the
     * child id is the only bound argument.
     */
    public ArrayList<Share> getSharesForChild(String childSyncID, boolean onlyActive) {
        ArrayList<Share> shares = new ArrayList<Share>();
        String selectQuery = "SELECT  * FROM " + TABLE_SHARE + " WHERE "
                + "child_sync_id = ? "+(onlyActive?" and active=1 ":"")+" ORDER BY creation_date DESC";

        logQuery(selectQuery);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(childSyncID)});

        if (c.moveToFirst()) {
            do {
                Share o = new Share();
                o.setAppUserID(c.getInt(c.getColumnIndex("app_user_id")));
                o.setName(c.getString(c.getColumnIndex("name")));
                o.setActive(c.getInt(c.getColumnIndex("active")));
                o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
                o.setChildSyncID(c.getString(c.getColumnIndex("child_sync_id")));
                o.setActivationDate(stringToDate(c.getString(c.getColumnIndex("activation_date")), "yyyy-MM-dd HH:mm:ss"));
                o.setActivationStatus(c.getInt(c.getColumnIndex("activation_status")));
                o.setCode(c.getString(c.getColumnIndex("code")));
                o.setCreationDate(stringToDate(c.getString(c.getColumnIndex("creation_date")), "yyyy-MM-dd HH:mm:ss"));
                o.setPushNotifications(c.getInt(c.getColumnIndex("push_notifications")));
                o.setState(c.getInt(c.getColumnIndex("state")));
                o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
                o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
                o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));

                shares.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return shares;
    }

    /*
     * Updating a share
     */
    public long updateShare(Share share) {
        // Rewrites the share row that matches _sync_id and returns the changed-row count as a
        // long, 0 when none matches.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("child_sync_id", share.getChildSyncID());
        values.put("app_user_id", share.getAppUserID());
        values.put("name", share.getName());
        values.put("state", share.getState());
        values.put("push_notifications", share.getPushNotifications());
        values.put("activation_date", dateToString(share.getActivationDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("activation_status", share.getActivationStatus());
        values.put("code", share.getCode());
        values.put("active", share.getActive());
        values.put("creation_date", dateToString(share.getCreationDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("_sync_id", share.get_syncID());
        values.put("_sync_status", share.getSyncStatus());
        values.put("_sync_timestamp", share.getSyncTimestamp());

        // updating row
        return db.update(TABLE_SHARE, values, "_sync_id = ?",
                new String[]{String.valueOf(share.get_syncID())});
    }

    /**
     * Returns the _sync_id of the share that gives the current app user access to this child, or
     * null. A child the user owns returns null without a query, and so does a child with no
     * matching share row. The user id is bound as text, and the INTEGER affinity of app_user_id
     * converts numeric text before comparing.
     */
    public String getShareIDInDB(Context context, Child child) {

        if (child.isOwner(context)) {
            return null;
        } else {
            String APP_USER_ID = Util.getUserAppId(context);

            SQLiteDatabase db = this.getReadableDatabase();

            String selectQuery = "SELECT _sync_id FROM " + TABLE_SHARE + " WHERE child_sync_id=? AND app_user_id=?";

            logQuery(selectQuery);

            Cursor c = db.rawQuery(selectQuery, new String[]{child.get_syncID(), APP_USER_ID});
            if (c != null && c.moveToFirst()) {
                return c.getString(c.getColumnIndex("_sync_id"));
            }
        }

        return null;
    }

    /**
     * Get last record of the episode
     *
     * @param episodeID - the episode ID to search
     * @return the last record of the episode or a null otherwise
     */
    public Record getLastRecordOfEpisode(String episodeID) {
        // Returns the latest active record of the episode, of any type, by date text, or null when
        // there is none.
        String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE episode_sync_id=? AND active=1 ORDER BY date DESC LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{episodeID});
        if (cursor != null && cursor.moveToFirst()) {
            return parseRecord(cursor);
        }

        return null;
    }

    /**
     * Works like getLastRecordOfEpisode but only for records of type RECORD_TYPE_TAKE, bound as
     * decimal text.
     */
    public Record getLastMedicationRecordOfEpisode(String episodeID) {
        String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE episode_sync_id=? AND active=1 AND record_type=? ORDER BY date DESC LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{episodeID, "" + MediKidConfig.RECORD_TYPE_TAKE});

        if (cursor != null && cursor.moveToFirst()) {
            return parseRecord(cursor);
        }

        return null;
    }

    /**
     * Returns the latest active RECORD_TYPE_TAKE record for drug RECORD_DRUG_IBUP in this episode,
     * or null.
     */
    public Record getLastMedicationIbuprofenoRecordOfEpisode(String episodeID) {
        String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE episode_sync_id=? AND active=1 AND record_type=? AND drug_id=? ORDER BY date DESC LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();
        // This drug id must stay the same id that getTotalIbuprofenoToday binds.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{episodeID, "" + MediKidConfig.RECORD_TYPE_TAKE, "" + MediKidConfig.RECORD_DRUG_IBUP});

        if (cursor != null && cursor.moveToFirst()) {
            return parseRecord(cursor);
        }

        return null;
    }

    /**
     * Returns the latest active RECORD_TYPE_TAKE record for drug RECORD_DRUG_PARAC in this
     * episode, or null.
     */
    public Record getLastMedicationParacetamolRecordOfEpisode(String episodeID) {
        String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE episode_sync_id=? AND active=1 AND record_type=? AND drug_id=? ORDER BY date DESC LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();
        // This drug id must stay the same id that getTotalParacetomalToday binds.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{episodeID, "" + MediKidConfig.RECORD_TYPE_TAKE, "" + MediKidConfig.RECORD_DRUG_PARAC});

        if (cursor != null && cursor.moveToFirst()) {
            return parseRecord(cursor);
        }

        return null;
    }

    /**
     * Returns the latest active record of type RECORD_TYPE_MEASURE in this episode, or null.
     */
    public Record getLastMeasureRecordOfEpisode(String episodeID) {
        String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE episode_sync_id=? AND active=1 AND record_type=? ORDER BY date DESC LIMIT 1";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{episodeID, "" + MediKidConfig.RECORD_TYPE_MEASURE});

        if (cursor != null && cursor.moveToFirst()) {
            return parseRecord(cursor);
        }

        return null;
    }

    /**
     * Unlike parseChild, nothing is caught here, so any exception from a column read reaches the
     * caller. title is NULL for episodes that existed before upgrade step 4 and had a type other
     * than 1 or 2.
     */
    public Episode parseEpisode(Cursor c) {
        Episode o = new Episode();
        o.setChildSyncID(c.getString(c.getColumnIndex("child_sync_id")));
        o.setTitle(c.getString(c.getColumnIndex("title")));
        o.setType(c.getInt(c.getColumnIndex("type")));
        o.setPainType(c.getInt(c.getColumnIndex("pain_type")));
        o.setStartDate(stringToDate(c.getString(c.getColumnIndex("start_date")), "yyyy-MM-dd HH:mm:ss"));
        // end_date stays unset when the column is NULL, which is how an open episode is stored.
        if (c.getString(c.getColumnIndex("end_date")) != null)
            o.setEndDate(stringToDate(c.getString(c.getColumnIndex("end_date")), "yyyy-MM-dd HH:mm:ss"));
        o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
        o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
        o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
        o.setActive(c.getInt(c.getColumnIndex("active")));

        return o;
    }

    /**
     * Parse a Cursor of a record table row to object
     * @param c
     * @return The object with all record parameters
     */
    public Record parseRecord(Cursor c) {
        // Maps one record row with no try block, so a read error reaches the caller. manual_dosage
        // becomes true only for a stored value of 1. Rows written before upgrade step 4 have null
        // doctor, local and obs.
        Record o = new Record();
        o.setChildSyncID(c.getString(c.getColumnIndex("child_sync_id")));
        o.setRecordType(c.getInt(c.getColumnIndex("record_type")));
        o.setEpisodeSyncID(c.getString(c.getColumnIndex("episode_sync_id")));
        o.setShareSyncID(c.getString(c.getColumnIndex("share_sync_id")));
        o.setDrugID(c.getInt(c.getColumnIndex("drug_id")));
        o.setValue(c.getFloat(c.getColumnIndex("value")));
        o.setManualDosage(c.getInt(c.getColumnIndex("manual_dosage")) == 1);
        o.setDate(stringToDate(c.getString(c.getColumnIndex("date")), "yyyy-MM-dd HH:mm:ss"));
        o.setLocal(c.getString(c.getColumnIndex("local")));
        o.setDoctor(c.getString(c.getColumnIndex("doctor")));
        o.setObs(c.getString(c.getColumnIndex("obs")));

        o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
        o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
        o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
        o.setActive(c.getInt(c.getColumnIndex("active")));
        o.setFeverMeasureType(c.getInt(c.getColumnIndex("fever_measure_type")));

        return o;
    }

    public float getTotalParacetomalToday(Context context, Child child) {
        // Covers the 24 hours before now, not a calendar day, compared in the device time zone that
        // record dates are stored in. Only active records of the taken type with drug_id 2 count.
        // Example: records of 5.0 and 7.5 inside the window give 12.5.
        String selectQuery = "SELECT SUM(value) AS val FROM " + TABLE_RECORD + " WHERE "
                + "active=1 AND "
                + "child_sync_id=? AND "
                + "record_type=? AND "
                + "drug_id=? AND DATETIME(date) > ?";

        logQuery(selectQuery);
        SQLiteDatabase db = getReadableDatabase();

        // The cutoff is 24 * 3600 * 1000 = 86,400,000 milliseconds before now. It is formatted in
        // the same pattern as stored dates, so DATETIME(date) and the bound text compare in one
        // form. The L suffix makes the product a long.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{child.get_syncID(), "" + MediKidConfig.RECORD_TYPE_TAKE, "" + MediKidConfig.RECORD_DRUG_PARAC,
                dateToString(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), "yyyy-MM-dd HH:mm:ss")});
        float total = 0;
        if (cursor != null && cursor.moveToFirst()) {
            total = cursor.getFloat(cursor.getColumnIndex("val"));
        }
        cursor.close();
        return total;
    }

    /**
     * Computes the same rolling 24-hour sum as getTotalParacetomalToday, for drug
     * RECORD_DRUG_IBUP. SUM returns a single row even when no record matches, with NULL as its
     * value, so moveToFirst succeeds either way.
     */
    public float getTotalIbuprofenoToday(Context context, Child child) {
        String selectQuery = "SELECT SUM(value) AS val FROM " + TABLE_RECORD + " WHERE "
                + "active=1 AND "
                + "child_sync_id=? AND "
                + "record_type=? AND "
                + "drug_id=? AND DATETIME(date) > ?";

        logQuery(selectQuery);
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, new String[]{child.get_syncID(), "" + MediKidConfig.RECORD_TYPE_TAKE, "" + MediKidConfig.RECORD_DRUG_IBUP,
                dateToString(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L), "yyyy-MM-dd HH:mm:ss")});
        float total = 0;
        if (cursor != null && cursor.moveToFirst()) {
            total = cursor.getFloat(cursor.getColumnIndex("val"));
        }
        cursor.close();
        return total;
    }


    /*
     * Creating a Contact
	 */
    public long createContact(Contact contact) {
        // Inserts a contact message and returns its row id, or -1 on failure, for example when msg
        // or _sync_id is null. The contact table exists only once upgrade step 4 has run.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("app_user_id", contact.getAppUserID());
        values.put("msg", contact.getMsg());
        values.put("date", dateToString(contact.getDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("is_user", contact.getIs_user());
        values.put("active", contact.getActive());
        values.put("_sync_id", contact.get_syncID());
        values.put("_sync_status", contact.getSyncStatus());
        values.put("_sync_timestamp", contact.getSyncTimestamp());

        long contact_id = db.insert(TABLE_CONTACT, null, values);

        return contact_id;
    }

    /*
	 * get single contact
	 */
    public Contact getContact(String contact_sync_id) {

        // Returns the contact with this _sync_id, active or not, or null when none matches.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CONTACT + " WHERE "
                + "_sync_id = ?";

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(contact_sync_id)});
        Contact o = null;
        if (c != null && c.moveToFirst()) {
            o = parseContact(c);
        }
        return o;
    }

    /**
     * get all contacts from database
     *
     * @return all contacts
     */
    public ArrayList<Contact> getAllContacts() {
        // Returns all contacts, including those with active 0, in table order.
        return getAllContacts("SELECT  * FROM " + TABLE_CONTACT);
    }

    /**
     * get all active contacts from database
     *
     * @return all active contacts
     */
    public ArrayList<Contact> getAllActiveContacts() {
        // Returns only contacts with active=1. There is no ORDER BY, so the order is whatever
        // SQLite returns.
        return getAllContacts("SELECT  * FROM " + TABLE_CONTACT + " WHERE active=1");
    }

    /**
     * Runs a fixed query and maps each row through parseContact. No rows gives an empty list.
     */
    private ArrayList<Contact> getAllContacts(String selectQuery) {
        ArrayList<Contact> contact_list = new ArrayList<Contact>();
        SQLiteDatabase db = this.getReadableDatabase();

        logQuery(selectQuery);

        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                Contact o = parseContact(c);
                contact_list.add(o);
            } while (c.moveToNext());
        }
        c.close();

        return contact_list;
    }

    /**
     * As in parseChild, a failing column read is logged, and the partly filled Contact is still
     * returned.
     */
    private Contact parseContact(Cursor c) {
        Contact o = new Contact();
        try {
            o.setAppUserID(c.getInt(c.getColumnIndex("app_user_id")));
            o.setMsg(c.getString(c.getColumnIndex("msg")));
            o.setDate(stringToDate(c.getString(c.getColumnIndex("date")), "yyyy-MM-dd HH:mm:ss"));
            o.setIs_user(c.getInt(c.getColumnIndex("is_user")));
            o.setActive(c.getInt(c.getColumnIndex("active")));
            o.set_syncID(c.getString(c.getColumnIndex("_sync_id")));
            o.setSyncStatus(c.getInt(c.getColumnIndex("_sync_status")));
            o.setSyncTimestamp(c.getInt(c.getColumnIndex("_sync_timestamp")));
        } catch (Exception e) {
            android.util.Log.e(TAG, "parseContact: " + e.getLocalizedMessage(), e);
        }
        return o;
    }

    /**
     * Counts active contacts. COUNT(*) returns one row, so an empty table gives 0, and -1 is
     * returned only if that row is not read.
     */
    public int countContacts() {
        String countQuery = "select count(*) from " + TABLE_CONTACT + " where active = 1";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = -1;

        if (cursor.moveToFirst())
            count = cursor.getInt(0);
        cursor.close();

        return count;
    }

	/*
     * Updating a contact
	 */

    public int updateContact(Contact contact) {

        // Rewrites the contact row that matches _sync_id and returns the number of changed rows.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("app_user_id", contact.getAppUserID());
        values.put("msg", contact.getMsg());
        values.put("date", dateToString(contact.getDate(), "yyyy-MM-dd HH:mm:ss"));
        values.put("is_user", contact.getIs_user());
        values.put("active", contact.getActive());
        values.put("_sync_id", contact.get_syncID());
        values.put("_sync_status", contact.getSyncStatus());
        values.put("_sync_timestamp", contact.getSyncTimestamp());

        // updating row
        return db.update(TABLE_CONTACT, values, "_sync_id = ?",
                new String[]{String.valueOf(contact.get_syncID())});
    }

    /*
     * Deleting a contact
     */
    public void deleteContact(Contact contact) {

        // Soft-deletes the contact by saving active 0 through updateContact, together with the
        // object's other fields. The sync status is written as the object holds it, not set to
        // need-syncing as deleteChild does.
        contact.setActive(0);
        this.updateContact(contact);

        this.getWritableDatabase();

    }


    // query logging is disabled
    private void logQuery(String query) {
    }

}
