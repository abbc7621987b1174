package pt.taltero.lib.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

public class UtilViews {

	public static void showYesNoDialog(Context context, String title, String message, String yes, String no, DialogInterface.OnClickListener onYes) {
		// The "no" button has no listener, so it only dismisses.
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(yes, onYes)
				.setNegativeButton(no, null)
				.show();
	}
}
