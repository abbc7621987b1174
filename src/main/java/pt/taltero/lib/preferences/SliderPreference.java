/*
 * Dialog-based preference that takes its settings from XML attributes and, when the dialog closes,
 * only passes the result on to DialogPreference.
 */
package pt.taltero.lib.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class SliderPreference extends DialogPreference{

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
	}

}
