/*
 * A one-method callback contract for fragments that need to react when they are resumed.
 */
package pt.taltero.lib.interfaces;

public interface ResumableFragment {

	void onResumeFragment();
}
