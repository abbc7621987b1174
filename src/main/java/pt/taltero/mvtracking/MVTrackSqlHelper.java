/*
 * Owns the mvtrack.db SQLite file as a process-wide singleton and reference-counts connections.
 * Many short-lived MVTrackSQL users share one writable database, which the first user opens and
 * the last one closes.
 */
package pt.taltero.mvtracking;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class MVTrackSqlHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mvtrack.db";
    private static final int DATABASE_VERSION = 2;
    private static MVTrackSqlHelper sInstance;
    private static AtomicInteger mOpenCounter = new AtomicInteger();
    private static final String TAG = "MVTrackSqlHelper - ";
    private SQLiteDatabase mDatabase;

    public static synchronized MVTrackSqlHelper getInstance(Context context)
    {
        // Keeps only the application context, so the singleton does not hold on to an Activity.
        if (sInstance == null)
            sInstance = new MVTrackSqlHelper(context.getApplicationContext());
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase()
    {
        // Example: three opens move the counter to 1, 2 and 3, and only the first one opens the
        // file. Three closes move it to 2, 1 and 0, and only the last one closes it.
        if(mOpenCounter.incrementAndGet() == 1) {
            mDatabase = sInstance.getWritableDatabase();
        }

        return mDatabase;
    }

    public synchronized void closeDatabase()
    {
        if(mOpenCounter.decrementAndGet() == 0) {
            mDatabase.close();
        }
    }

    private MVTrackSqlHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        //Criacao de Tabelas DB
        database.execSQL(MVTrackSQL.MV_TRACK_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // A version change drops the table and recreates it, discarding any stored tracks that
        // were not yet sent.
        database.execSQL(MVTrackSQL.MV_TRACK_DROP);
        onCreate(database);
    }

    /**
     * The empty body replaces SQLiteOpenHelper's default downgrade exception, leaving the existing
     * schema as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // ignorar downgrade
    }
}
