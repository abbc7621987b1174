package pt.taltero.mvlib.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility methods for databases
 */

public class DBUtil {

    final private static String TAG = "DBUtil";

    /**
     * Copy application's database from internal app private storage to another location. Warning: this will exclude -wal file, so this method should be invoked after has executed WAL checkpoint.
     *
     * @param context Caller application's context.
     * @param dbName   The database filename to be dumped to destination file
     * @param destinationFile      Destination file for device's folder.
     */
    public static void dumpDatabase(Context context, String dbName, String destinationFile)
    {
        Log.d(TAG, "[dumpDatabase] Dump " + dbName + " database to " + destinationFile);

        // Path of the main database file only; files stored beside it are not copied.
        File dbFile = context.getDatabasePath(dbName);

        if(!dbFile.exists())
        {
            Log.e(TAG, "[dumpDatabase] DB File don't exist");
            // A missing source returns without creating or touching destinationFile.
            return;
        }

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileInputStream = new FileInputStream(dbFile);
            fileOutputStream = new FileOutputStream(destinationFile);
            int one;
            // Copies one byte per read/write call until end of file (-1).
            while ((one = fileInputStream.read()) != -1) {
                fileOutputStream.write(one);
            }

            //Flush output stream.
            fileOutputStream.flush();

            Log.i(TAG, "[dumpDatabase] DB dump OK");

        }catch (Exception ex)
        {
            // Errors are logged, not rethrown. The caller cannot tell a failed copy from a good
            // one, and the destination may be left partly written.
            Log.e(TAG, "[dumpDatabase] DB dump ERROR: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }finally {
            // The output is closed first. A close error is ignored, and if the output close
            // throws, the input is not closed.
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
                if (fileInputStream != null)
                    fileInputStream.close();
            }catch (IOException ioex)
            {}
        }
    }

}
