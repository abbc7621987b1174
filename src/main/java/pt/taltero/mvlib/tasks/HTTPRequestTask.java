/*
 * Performs the request in doInBackground on AsyncTask's worker thread and collects the response
 * body line by line.
 */
package pt.taltero.mvlib.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET request of one url. The result is the response body, or "" when the request fails.
 */

public class HTTPRequestTask extends AsyncTask<Void, Void, String> {

    final private static String TAG = "HTTPRequestTask";

    private String url;

    public HTTPRequestTask(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... voids) {

        StringBuilder body = new StringBuilder();

        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are in milliseconds: 25 s to connect, then 20 s between reads. A
            // timeout is an IOException, so the result is "".
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);

            // The body is decoded as UTF-8 whatever the server declares. An error status makes
            // getInputStream throw, which also yields "".
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // readLine strips line endings and each line gets "\n" back, so CRLF becomes LF
                // and a body without a final newline gains one.
                body.append(line).append("\n");
            }
            in.close();

        } catch (IOException e) {
            Log.e(TAG, "[doInBackground] " + e.getLocalizedMessage(), e);
            return "";
        }

        return body.toString();
    }
}
