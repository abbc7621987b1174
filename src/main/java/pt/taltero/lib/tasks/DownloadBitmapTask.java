/*
 * Downloads an image on a background thread and decodes it into a Bitmap, then hands the bitmap
 * and the caller's task id to an IDownloadBitmapTask callback on the UI thread. The task id lets
 * one callback tell several downloads apart. Any failure gives a null bitmap rather than an
 * exception.
 */
package pt.taltero.lib.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import pt.taltero.lib.util.Log;

public class DownloadBitmapTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = "DownloadBitmapTask";

    protected IDownloadBitmapTask context;
	protected int taskId;

    // Resize
    private boolean resizable = false;
    protected int maxWidth;
    protected int maxHeight;
    
    public interface IDownloadBitmapTask {
        abstract public void onDownloadedData(int taskId, Bitmap bitmap);
    }

    public DownloadBitmapTask(IDownloadBitmapTask context, int taskId) {
        this.context = context;
        this.taskId = taskId;

    }

    public void setResizable(int maxWidth, int maxHeight){
        resizable = true;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }


    @Override
    protected Bitmap doInBackground(String... strings) {

        Bitmap bitmap = null;

        try {

            // Only the first argument is used as the address, and a malformed one is logged and
            // gives null.
            URL msgURL = new URL(strings[0]);

            HttpGet httpRequest = new HttpGet(msgURL.toString());

            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            // A body with any status other than 200 is ignored, so the result stays null.
            // decodeByteArray also returns null when the bytes are not an image.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                byte[] bytes = EntityUtils.toByteArray(httpResponse.getEntity());

                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "[doInBackground] MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, "[doInBackground] IOException: " + e.getMessage());
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // Called even when the bitmap is null, so the callback must handle that case.
        this.context.onDownloadedData(this.taskId, bitmap);
    }


}
