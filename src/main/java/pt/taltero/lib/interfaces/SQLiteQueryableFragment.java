/*
 * Three callbacks keyed by a task id, so one fragment can serve several queries: query returns the
 * result object, and the other two report start and finish.
 */
package pt.taltero.lib.interfaces;

/**
 * @see pt.taltero.lib.tasks.SQLiteQueryTask
 */
public interface SQLiteQueryableFragment {

	Object query(int taskId);

	void onQueryStarted(int taskId);

	void onQueryFinished(int taskId, Object result);
}
