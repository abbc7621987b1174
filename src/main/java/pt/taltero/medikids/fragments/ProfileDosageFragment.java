/*
 * Shows and edits one stored child's Iburon and Paracetamol doses, either by typing a dose or by
 * tapping one of three concentration buttons per drug. onCreate loads the child by the "child_id"
 * argument, and onCreateView fills the fields and attaches a text watcher and three click
 * listeners per drug. Every change is written into the shared child object and persisted through
 * saveChildData, which flags it for syncing. A button recomputes the dose from weight and
 * concentration and clears the manual flag, while typing sets the manual flag and shows a yellow
 * background.
 */
package pt.taltero.medikids.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontEditText;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.util.UtilAnalytics;

public class ProfileDosageFragment extends BaseFragment {

	/**
	 * Segmented-button colours: white for the selected button's text, light for the unselected
	 * middle background, gray for unselected text.
	 */
	final int white = Color.parseColor("#ffffff");
	final int light = Color.parseColor("#d9d6ce");
	final int gray = Color.parseColor("#898989");
	
	/**
	 * Concentrations offered by the buttons. They are matched with == against the stored
	 * concentration when the view opens; all six are exactly representable as floats, so equality
	 * holds when the same value was stored.
	 */
	private static final float IBURON_BUTTON1_VALUE = 5.0f;
	private static final float IBURON_BUTTON2_VALUE = 7.5f;
	private static final float IBURON_BUTTON3_VALUE = 10.0f;
	private static final float PARACETAMOL_BUTTON1_VALUE = 12.5f;
	private static final float PARACETAMOL_BUTTON2_VALUE = 15.0f;
	private static final float PARACETAMOL_BUTTON3_VALUE = 20.0f;
	
	DatabaseHelper db; 
	String childID;
	Child child;
	
	FontEditText etIburon;
	FontTextView tvIburonFirst, tvIburonSecond, tvIburonThird;

	/**
	 * True only while updateIburon writes the computed dose, so afterTextChanged ignores that
	 * write; without it, tapping a button would at once re-flag the dose as manual and turn the
	 * field yellow.
	 */
	private boolean ibuprofenoBlockTextWatcher = false;
	
	FontEditText etParacetamol;
	FontTextView tvParacetamolFirst, tvParacetamolSecond, tvParacetamolThird;
	
	private boolean paracetamolBlockTextWatcher = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
		setActionBarTitle("Editar dosagens");
		
		// The child must be loaded here, before onCreateView dereferences it; getArguments only
		// carries "child_id" when the fragment was built by newInstance.
		db = new DatabaseHelper(getActivity().getApplicationContext());
		childID = getArguments().getString("child_id");
		this.child = db.getChild(childID);

		UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PROFILE_EDIT_DOSAGE);

	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Starts a RequestManager run each time the fragment pauses; edits have already been
		// written to the database by then.
		new RequestManager(parent_activity).execute();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_profile_dosage, container, false);
		
		ViewInitializer vi = new ViewInitializer(rootView);
		
		etIburon = (FontEditText) vi.get(R.id.et_iburon);
		// The stored dose is set before the watcher is attached, so this initial text does not
		// count as a manual edit.
		etIburon.setText(child.getFormattedIbuprofenoDosage());
		
		if(child.isIbuprofenoManualDosage()) {
			etIburon.setBackgroundColor(getResources().getColor(R.color.yellow));
		}
		
		etIburon.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!ibuprofenoBlockTextWatcher) {
					// Commas become dots so "7,5" parses as 7.5. Empty text is skipped, and
					// non-numeric text is caught below. The parsed value is stored as typed, with
					// no rounding and no comparison to the current dose.
					String strIbuprofeno = s.toString().replace(',', '.');
					if (strIbuprofeno.length() > 0) {
						try {
							etIburon.setBackgroundColor(getResources().getColor(R.color.yellow));
							child.setIbuprofenoManualDosage(true);
							child.setIbuprofenoDosage(Float.parseFloat(strIbuprofeno));
							saveChildData();
							// The analytics label is the child's sync id plus a fixed suffix, and
							// the event value is the typed dose.
							UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_EDIT_DOSAGE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child.get_syncID() + "|ib-u-ron", Float.parseFloat(strIbuprofeno));
						} catch(NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		tvIburonFirst = (FontTextView) vi.get(R.id.tv_iburon_first);
		tvIburonSecond = (FontTextView) vi.get(R.id.tv_iburon_second);
		tvIburonThird = (FontTextView) vi.get(R.id.tv_iburon_third);
		
		// The select methods only change the in-memory child, so each click must save afterwards
		// to persist the new concentration and dose.
		tvIburonFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectIburonFirst();
				saveChildData();
			}
		});

		tvIburonSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectIburonSecond();
				saveChildData();
			}
		});

		tvIburonThird.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectIburonThird();
				saveChildData();
			}
		});
		
		
		/* PARACETAMOL HERE */
		
		etParacetamol = (FontEditText) vi.get(R.id.et_paracetamol);
		etParacetamol.setText(child.getFormattedParacetamolDosage());
		
		if(child.isParacetamolManualDosage()) {
			etParacetamol.setBackgroundColor(getResources().getColor(R.color.yellow));
		}

		etParacetamol.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(!paracetamolBlockTextWatcher) {
					try {
						// Empty or non-numeric text throws NumberFormatException here and is
						// ignored; zero or negative values fall through without any change.
						String str = s.toString().replace(',', '.');
						float value = Float.parseFloat(str);
						if (value > 0) {
							// Rounds to the nearest quarter: 3.1 gives 12.4, which rounds to 12
							// and becomes 3.0; 3.2 gives 12.8, which rounds to 13 and becomes
							// 3.25.
							value = Math.round(value * 4.0f) / 4.0f;
							// Writes only when the rounded value is positive and differs from the
							// stored dosage. Retyping the same dose, or one that rounds to it, does
							// not switch to manual.
							if (value > 0 && value != child.getParacetamolDosage()) {
								etParacetamol.setBackgroundColor(getResources().getColor(R.color.yellow));
								child.setParacetamolManualDosage(true);
								child.setParacetamolDosage(value);
								saveChildData();
								// The event value is the unrounded text, so typing 3.2 reports 3.2
								// while 3.25 is stored.
								UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_EDIT_DOSAGE, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child.get_syncID() + "|ben-u-ron", Float.parseFloat(str));
							}
						}
					} catch(NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		tvParacetamolFirst = (FontTextView) vi.get(R.id.tv_paracetamol_first);
		tvParacetamolSecond = (FontTextView) vi.get(R.id.tv_paracetamol_second);
		tvParacetamolThird = (FontTextView) vi.get(R.id.tv_paracetamol_third);
		
		tvParacetamolFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectParacetamolFirst();
				saveChildData();
			}
		});

		tvParacetamolSecond.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectParacetamolSecond();
				saveChildData();
			}
		});

		tvParacetamolThird.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectParacetamolThird();
				saveChildData();
			}
		});
		
		
		// Check which one is selected
		
		if(!child.isIbuprofenoManualDosage()) {
			// Runs only for non-manual doses. The button matching the stored concentration is
			// highlighted, and updateIburon then recomputes the dose from the current weight and
			// logs an event; this is not saved until a later save. If no constant matches, no
			// button is highlighted and the stored dose stays in the field.
			if(child.getIbuprofenoConcentration() == IBURON_BUTTON1_VALUE) {
				selectIburonFirst();
			}
			if(child.getIbuprofenoConcentration() == IBURON_BUTTON2_VALUE) {
				selectIburonSecond();
			}
			if(child.getIbuprofenoConcentration() == IBURON_BUTTON3_VALUE) {
				selectIburonThird();
			}
		}
		
		// Same preselection as above for Paracetamol, with the same recompute-without-save effect.
		if(!child.isParacetamolManualDosage()) {
			if(child.getParacetamolConcentration() == PARACETAMOL_BUTTON1_VALUE) {
				selectParacetamolFirst();
			}
			if(child.getParacetamolConcentration() == PARACETAMOL_BUTTON2_VALUE) {
				selectParacetamolSecond();
			}
			if(child.getParacetamolConcentration() == PARACETAMOL_BUTTON3_VALUE) {
				selectParacetamolThird();
			}
		}
		
		// Button labels come from the same constants, with 1 decimal for Iburon and 2 for
		// Paracetamol.
		tvIburonFirst.setText(MediKidConfig.stringFromFloat(IBURON_BUTTON1_VALUE, 1));
		tvIburonSecond.setText(MediKidConfig.stringFromFloat(IBURON_BUTTON2_VALUE, 1));
		tvIburonThird.setText(MediKidConfig.stringFromFloat(IBURON_BUTTON3_VALUE, 1));
		
		tvParacetamolFirst.setText(MediKidConfig.stringFromFloat(PARACETAMOL_BUTTON1_VALUE, 2));
		tvParacetamolSecond.setText(MediKidConfig.stringFromFloat(PARACETAMOL_BUTTON2_VALUE, 2));
		tvParacetamolThird.setText(MediKidConfig.stringFromFloat(PARACETAMOL_BUTTON3_VALUE, 2));
		
		return rootView;
	}
	
	/**
	 * Marks the child as needing sync before writing, so the database row carries the flag. Any
	 * exception is printed and swallowed, leaving the in-memory child changed even if the write
	 * failed.
	 */
	private void saveChildData() {
		try {
			child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
			db.updateChild(child);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateIburon(float newValue) {
		// Dose comes from the child's weight and the chosen concentration. The concentration, dose
		// and manual flag are set in memory only, so callers must call saveChildData.
		float calculateValue = MediKidConfig.calculateIbuprofeno(child.getWeight(), newValue);
		
		child.setIbuprofenoConcentration(newValue);
		child.setIbuprofenoDosage(calculateValue);
		child.setIbuprofenoManualDosage(false);
		
		// Guards the setText below from the watcher; the flag is reset right after, so later
		// typing is handled again.
		ibuprofenoBlockTextWatcher = true;
		etIburon.setBackgroundColor(getResources().getColor(android.R.color.white));
		etIburon.setText(MediKidConfig.stringFromFloat(calculateValue, MediKidConfig.DRUG_DECIMALHOUSES_IBUPROFENO));
		ibuprofenoBlockTextWatcher = false;
		UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_EDIT_DILUTION, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child.get_syncID() + "|ib-u-ron", newValue);
	}
	
	/**
	 * Left button dark and the others light, then the first concentration is applied.
	 */
	private void selectIburonFirst() {
		tvIburonFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_dark);
		tvIburonSecond.setBackgroundColor(light);
		tvIburonThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
		
		tvIburonFirst.setTextColor(white);
		tvIburonSecond.setTextColor(gray);
		tvIburonThird.setTextColor(gray);
		
		updateIburon(IBURON_BUTTON1_VALUE);
	}
	
	private void selectIburonSecond() {
		tvIburonFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
		// A colour resource id is used as the background resource for the selected middle button.
		tvIburonSecond.setBackgroundResource(pt.taltero.mvlib.R.color.rgb_333333);
		tvIburonThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
		
		tvIburonFirst.setTextColor(gray);
		tvIburonSecond.setTextColor(white);
		tvIburonThird.setTextColor(gray);
		
		updateIburon(IBURON_BUTTON2_VALUE);
	}
	
	private void selectIburonThird() {
		tvIburonFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
		tvIburonSecond.setBackgroundColor(light);
		tvIburonThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_dark);
		
		tvIburonFirst.setTextColor(gray);
		tvIburonSecond.setTextColor(gray);
		tvIburonThird.setTextColor(white);

		updateIburon(IBURON_BUTTON3_VALUE);
	}
	
	/** PARACETAMOL HERE */
	
	private void updateParacetamol(float newValue) {
		// Mirrors updateIburon for Paracetamol, using its own calculation, decimal count and block
		// flag.
		float calculateValue = MediKidConfig.calculateParacetamol(child.getWeight(), newValue);
		
		child.setParacetamolConcentration(newValue);
		child.setParacetamolDosage(calculateValue);
		child.setParacetamolManualDosage(false);
		// Keeps the watcher from applying quarter rounding and the manual flag to this
		// programmatic text.
		paracetamolBlockTextWatcher = true;
		etParacetamol.setBackgroundColor(getResources().getColor(android.R.color.white));
		etParacetamol.setText(MediKidConfig.stringFromFloat(calculateValue, MediKidConfig.DRUG_DECIMALHOUSES_PARACETAMOL));
		paracetamolBlockTextWatcher = false;
		UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_CHILD_EDIT_DILUTION, UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD, child.get_syncID() + "|ben-u-ron", newValue);
	}

	/**
	 * Highlights the left Paracetamol button, dims the others, then applies the first
	 * concentration.
	 */
	private void selectParacetamolFirst() {
		tvParacetamolFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_dark);
		tvParacetamolSecond.setBackgroundColor(light);
		tvParacetamolThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
		
		tvParacetamolFirst.setTextColor(white);
		tvParacetamolSecond.setTextColor(gray);
		tvParacetamolThird.setTextColor(gray);
		
		updateParacetamol(PARACETAMOL_BUTTON1_VALUE);
	}
	
	private void selectParacetamolSecond() {
		tvParacetamolFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
		tvParacetamolSecond.setBackgroundResource(pt.taltero.mvlib.R.color.rgb_333333);
		tvParacetamolThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
		
		tvParacetamolFirst.setTextColor(gray);
		tvParacetamolSecond.setTextColor(white);
		tvParacetamolThird.setTextColor(gray);
		
		updateParacetamol(PARACETAMOL_BUTTON2_VALUE);
	}
	
	private void selectParacetamolThird() {
		tvParacetamolFirst.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
		tvParacetamolSecond.setBackgroundColor(light);
		tvParacetamolThird.setBackgroundResource(R.drawable.rounded_corners_bar_right_dark);
		
		tvParacetamolFirst.setTextColor(gray);
		tvParacetamolSecond.setTextColor(gray);
		tvParacetamolThird.setTextColor(white);

		updateParacetamol(PARACETAMOL_BUTTON3_VALUE);
	}
	
	/**
	 * Puts the child id under "child_id", the key onCreate reads; a fragment made without these
	 * arguments cannot load its child.
	 */
	public static ProfileDosageFragment newInstance(String childID) {
		ProfileDosageFragment f = new ProfileDosageFragment();
		
		Bundle args = new Bundle();
		args.putString("child_id", childID);
		f.setArguments(args);

        return f;
    }
}
