/*
 * Callback that receives a float value together with an int source code.
 */
package pt.taltero.medikids.interfaces;

public interface InsertValueDialogFragment {

    public void onValueInserted(int source, float value);
}
