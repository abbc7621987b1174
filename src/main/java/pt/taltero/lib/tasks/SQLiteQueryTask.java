package pt.taltero.lib.tasks;

import android.os.AsyncTask;

import pt.taltero.lib.interfaces.SQLiteQueryableFragment;

/**
 * Query task to be called inside query() of the SQLiteQueryableFragment
 * interface. This is so that the subclass can do the actual querying in a
 * background thread, but an AsyncTask can call the start and finished callbacks
 * on the UI thread.
 *
 * @see SQLiteQueryableFragment
 */
public class SQLiteQueryTask extends AsyncTask<Void, Void, Object> {

    SQLiteQueryableFragment queryableF;
    int taskId;

    public SQLiteQueryTask(SQLiteQueryableFragment queryableFragment,
                           int taskId) {
        super();
        this.queryableF = queryableFragment;
        this.taskId = taskId;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // Runs on a worker thread, so query() must not touch views.
        return queryableF.query(taskId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Called on the UI thread before query() starts.
        queryableF.onQueryStarted(taskId);
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Called on the UI thread with exactly the object query() returned, null included.
        queryableF.onQueryFinished(taskId, result);
    }
}
