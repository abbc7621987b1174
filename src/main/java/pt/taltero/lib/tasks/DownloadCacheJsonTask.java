/*
 * Adds a file cache to the JSON download: a response is stored as json/<cacheKey>.json under the
 * app's cache directory and reused while the file is younger than the configured duration. Reading
 * the cache, falling back to the network through the parent's doInBackground and writing the fresh
 * result all happen on the background thread. The start, success and error callbacks still come
 * from DownloadJsonTask.
 */
package pt.taltero.lib.tasks;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import pt.taltero.lib.util.Log;

public class DownloadCacheJsonTask extends DownloadJsonTask {
	
	private static final String LOG_TAG = "DownloadCacheJsonTask";
	
    int timeDuration;
    String cacheKey;
    Context context;
	
	public DownloadCacheJsonTask(Context context, IDownloadJSONActivity handler, String cacheKey, int timeDuration, int taskId) {
		super(handler, taskId);
		this.context = context;
		this.cacheKey = cacheKey;
		// Converted from minutes to milliseconds so it can be compared with file timestamps, e.g.
		// 5 becomes 300000.
		this.timeDuration = timeDuration * 60 * 1000; // logo em minutos
        Log.i(LOG_TAG, "Cache duration: " + this.timeDuration);
	}
	
	@Override
	protected JSONObject doInBackground(String... params) {
		
		JSONObject result = null;

        // Cria o folder json onde são guardados todos os ficheiros json
        File dir = new File(this.context.getCacheDir(), "json");
        if(!dir.exists()){
            dir.mkdir();
        }

        // Cria ficheiro para ler, ou escrever
        File file = new File(dir, this.cacheKey + ".json");
        // Verifica se existe um ficheiro para este elemento, e se esta chave ainda não expirou
        // timeDuration | executionTime - lastModified [milliseconds]
        boolean updateCachedData = true;
        // Example: with a duration of 300000 ms, a file modified 120000 ms ago is read, while one
        // modified 400000 ms ago is fetched again.
        if(file.exists() && (System.currentTimeMillis() - file.lastModified()) < this.timeDuration){

            StringBuilder responseStrBuilder = new StringBuilder();
            try {
                
                // Lê ficheiro
                FileReader fr = new FileReader(file);
                BufferedReader br = new BufferedReader(fr);
                
                String line;

                while((line = br.readLine()) != null){
                    // Lines are joined without separators, which the JSON parser accepts.
                    responseStrBuilder.append(line);
                }

                // Fecha reader de ficheiro
                br.close();
                
                // An empty file falls through to the network, and updateCachedData stays true so
                // the file is rewritten.
                if(responseStrBuilder.toString().length() > 0) {
                    result = new JSONObject(responseStrBuilder.toString());

                    Log.w(LOG_TAG, "Read from cache: " + file.toString() + " :: " + responseStrBuilder.toString().length());
                    // A cache hit skips the rewrite, so the file's modification time, and with it
                    // the expiry, still counts from the last network fetch.
                    updateCachedData = false;
                }

            } catch (IOException e) {
                Log.e(LOG_TAG, "[doInBackground/readCache] IOException: " + e.getMessage());
            } catch (JSONException e) {
                Log.e(LOG_TAG, "[doInBackground/readCache] JSONException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "[doInBackground/readCache] Exception:" + e.getMessage());
            }
        }

        // Reached when the cache is stale, absent, empty or unreadable. A null network result
        // leaves any existing file untouched.
        if(result == null) {
        	result = super.doInBackground(params);
        }

        // Atualiza ficheiro da cópia local se necessário
        if(updateCachedData && result != null){
            try {
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(result.toString().getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "[doInBackground/saveFile] FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                Log.e(LOG_TAG, "[doInBackground/saveFile] IOException: " + e.getMessage());
            } catch (Exception e) {
                Log.e(LOG_TAG, "[doInBackground/saveFile] Exception: " + e.getMessage());
            }
        }
		
		return result;
	}

}
