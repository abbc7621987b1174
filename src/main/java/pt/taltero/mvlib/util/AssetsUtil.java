/*
 * Reads a named file from the application's assets as UTF-8 text and returns it as one string.
 */
package pt.taltero.mvlib.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Utility methods for application assets
 */

public class AssetsUtil {

    @SuppressWarnings("unused")
    public static String readFromAssetsFile(Context context, String fileName) {

        StringBuilder buf = new StringBuilder();

        try {
            InputStream jsonInputStream = context.getApplicationContext().getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(jsonInputStream, "UTF-8"));

            String str;
            while ((str = in.readLine()) != null) {
                // readLine drops line terminators and none are added back, so a file holding
                // "a\nb" yields "ab".
                buf.append(str);
            }

            in.close();

        } catch (IOException e) {
            // Whatever text was read before the exception is returned; this is empty if the file
            // could not be opened.
            e.printStackTrace();
        }

        return buf.toString();
    }
}
