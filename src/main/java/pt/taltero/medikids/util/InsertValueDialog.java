/*
 * Builds a one-field numeric prompt. The constructor only stores its arguments, and show builds a
 * fresh dialog each time it is called. The source int goes back to the listener unchanged, so one
 * listener can tell which prompt answered. Cancel has no listener and only dismisses.
 */
package pt.taltero.medikids.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import pt.taltero.medikids.interfaces.InsertValueDialogFragment;

/**
 * Dialog with one number field. OK hands the typed value to the listener with the source given
 * here; empty or non-numeric text gives no callback.
 */
public class InsertValueDialog {

    private Context context;
    private InsertValueDialogFragment listener;
    private int source;
    private String title, label;

    public InsertValueDialog(Context context, InsertValueDialogFragment listener, int source, String title, String label) {
        this.context = context;
        this.listener = listener;
        this.source = source;
        this.title = title;
        this.label = label;
    }

    public void show() {
        final EditText edittext = new EditText(context);
        // Asks for a numeric keyboard that allows a decimal point. The text is still parsed
        // defensively below.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(label)
                .setView(edittext)
                .setPositiveButton(pt.taltero.mvlib.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The positive button closes the dialog whether or not parsing works, so a
                        // bad entry is dropped without a retry.
                        try {
                            // A decimal comma is accepted: "12,5" parses as 12.5.
                            float value = Float.parseFloat(edittext.getText().toString().trim().replace(",", "."));
                            listener.onValueInserted(source, value);
                        } catch (NumberFormatException e) {
                        }
                    }
                })
                .setNegativeButton(pt.taltero.mvlib.R.string.cancel, null)
                .show();
    }
}
