/*
 * Shows a weight slider for one of two drugs and turns the chosen weight into a dose in ml. The
 * drug id comes from the fragment arguments: "parac" selects paracetamol, and any other id selects
 * ibuprofen. The unit and the last weight are read from the "MyPrefsFile" preferences. The bar,
 * the typed-in value dialog and the stored weight all feed the weight field, and each change goes
 * through getResult, which redraws, saves, converts pounds to kilograms and shows either the dose
 * or the ask-your-doctor text.
 */
package pt.taltero.medikids.fragments;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import androidx.core.view.GestureDetectorCompat;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.UtilNumber;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.interfaces.InsertValueDialogFragment;
import pt.taltero.medikids.util.InsertValueDialog;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.medikids.util.UtilSeekBar;
import pt.taltero.medikids.views.BulaView;

public class SliderFragment extends BaseFragment implements InsertValueDialogFragment{
	
	SeekBar sbWeight;
	RelativeLayout result_wrapper;
	FontTextView tvResultInfo;
	FontTextView tvResultUnits;
	/**
	 * Current weight as a whole number in the active unit; getResult and setSeekBars both read it.
	 */
	int weight;
	/**
	 * Bounds in the active unit, set in initializeViews before the first setSeekBars; they bound
	 * both the bar mapping and the dose display.
	 */
	private int minWeight;
	private int maxWeight;
	FontTextView tvWeight;
	FontTextView tv_weight_unit;

	BulaView footer;
	
	private static int MAX_WEIGHT_KG = 40;
	private static int MAX_WEIGHT_LBS = 90;
	
	SeekBar sb_weight;
	FontTextView tvResult;
	/**
	 * Lowercased in onCreateView; only "lbs" triggers conversion, so any unit other than "lbs" is
	 * treated as kilograms.
	 */
	String active_unit = "kg";
	String drug_id;
	
	/**
	 * The drug id must be set here, since onCreateView reads it back from the arguments and calls
	 * equals on it.
	 */
	public static SliderFragment newInstance(String drug_id) {
		SliderFragment f = new SliderFragment();
        Bundle args = new Bundle();
        args.putString("drug_id", drug_id);
        f.setArguments(args);
        return f;
    }
	
	public SliderFragment() {
				
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_slider, container, false);		
		SharedPreferences prefs = parent_activity.getSharedPreferences("MyPrefsFile", 0);
		// A unit saved by getResult takes precedence over the configured default; lowercasing lets
		// the "kg"/"lbs" comparisons match either case.
		this.active_unit = prefs.getString("last_weight_unit", MediKidConfig.getInstance(parent_activity).weight_unit).toLowerCase();
		
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		this.drug_id = args.getString("drug_id");
		
		
		
		if(drug_id.equals("parac"))
		{
			UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_ADD_DRUG_PARACETAMOL);
		}else{
			UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_ADD_DRUG_IBUPROFENO);
		}
				
		
		
		// Views and bounds must be ready before setStuff, which styles them and calls getResult.
		initializeStuff(rootView);
		setStuff();
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		  inflater.inflate(R.menu.fragment_slider_menu, menu);
		  super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
	    
		// Opens the info page for the same drug in the content frame and keeps this fragment on
		// the back stack, so back returns here; the menu is then rebuilt for the new page.
		if (itemId == R.id.menu_info) {
			
			SliderInfoFragment info_fragment = SliderInfoFragment.newInstance(this.drug_id);
			UtilFragment.replaceFragmentAddToBackstack(parent_activity, info_fragment, R.id.content_frame, MediKidConfig.SLIDER_FRAGMENT_TAG);	
			parent_activity.supportInvalidateOptionsMenu();
			return true;
			
        } else {
            return super.onOptionsItemSelected(item);
        }

	}
	
	private void initializeStuff(View rootView)
	{
		this.initializeViews(rootView);
	}

	private int dip_to_px(int dip)
	{
		Resources r = getResources();
		
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics()));
	}

	private void initializeViews(View rootView) {
		ViewInitializer v_i = new ViewInitializer(rootView);
		this.footer = v_i.get(R.id.footer);
		this.footer.setDrug(drug_id);
		this.action_bar = parent_activity.getSupportActionBar();
		

		this.tvResult = v_i.get(R.id.tv_result);
		this.tvResultUnits = v_i.get(R.id.tv_result_units);
		this.tvResultInfo = v_i.get(R.id.tv_result_info);
		this.tvWeight = v_i.get(R.id.tv_weight);

		sbWeight = v_i.get(R.id.sb_weight);
		
		// The detector is created before the touch listener is attached, so the listener never
		// reads a null field.
		initializeSeekBarsGestureDetectors();
		initializeSeekBars();
		
		this.tv_weight_unit = v_i.get(R.id.tv_weight_unit);

		// Both the number and its unit label open the value dialog with id -1; onValueInserted
		// ignores the id, so the result is handled like any other typed-in weight.
		OnClickListener onClick = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InsertValueDialog idg = new InsertValueDialog(getActivity(), SliderFragment.this, -1, getResources().getString(R.string.insert_value) + ":", getResources().getString(R.string.weight) + " (" + active_unit + ")" );
				idg.show();				
			}
		};
		tv_weight_unit.setOnClickListener(onClick);
		tvWeight.setOnClickListener(onClick);
		this.sb_weight = v_i.get(R.id.sb_weight);
	
		this.result_wrapper = v_i.get(R.id.result_wrapper);

		//load last weight
		SharedPreferences prefs = parent_activity.getSharedPreferences("MyPrefsFile", 0);
		// getResult always stores the weight as an integer string; with nothing stored, the weight
		// starts at 20.
		weight = Integer.parseInt(prefs.getString("last_weight", "20"));
		tvWeight.setText(weight + "");
		
		tv_weight_unit.setText(active_unit);
		
		
		if(this.active_unit.equals("kg")){
			this.maxWeight = MAX_WEIGHT_KG;
		}else{
			this.maxWeight = MAX_WEIGHT_LBS;
		}	

		if(drug_id.equals("parac"))
		{
			this.maxWeight = MediKidConfig.DRUG_MAXWEIGHT_PARACETAMOL;
			this.minWeight = MediKidConfig.DRUG_MINWEIGHT_PARACETAMOL;
		}else{
			this.maxWeight = MediKidConfig.DRUG_MAXWEIGHT_IBUPROFENO;
			this.minWeight = MediKidConfig.DRUG_MINWEIGHT_IBUPROFENO;
		}
		// In pounds the bounds are the whole pounds within the same kg range.
		if(this.active_unit.equals("lbs")){
			this.minWeight = (int) Math.ceil(MediKidConfig.getInstance(parent_activity).kg_to_lbs(minWeight));
			this.maxWeight = (int) MediKidConfig.getInstance(parent_activity).kg_to_lbs(maxWeight);
		}

		// Runs only after the bounds are final, because the bar position is derived from them.
		setSeekBars();


		getResult();
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Applied on every resume, so the colour is restored when coming back from the info page.
		if(drug_id.equals("parac"))
		{
			this.setActionBarColor(R.color.actionbar_blue);
		}else{
			this.setActionBarColor(R.color.actionbar);
		}
		
	}

	GestureDetectorCompat weightSeekBarDetector;
	private void initializeSeekBarsGestureDetectors() {
		weightSeekBarDetector = new GestureDetectorCompat(getActivity().getApplicationContext(), new SeekBarGestureListener(sbWeight));
	}
	
	private void initializeSeekBars() {
		// Returning false passes each touch on to the SeekBar, so dragging still works while the
		// detector also sees the events.
		sbWeight.setOnTouchListener(new OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				weightSeekBarDetector.onTouchEvent(event);
				return false;
			}
		});
		
		sbWeight.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Skipping non-user changes stops setSeekBars' setProgress from turning the bar
				// position back into a rounded weight that would overwrite a typed-in value.
				if(fromUser)
					getResultFromSeekBar();
			}
		});
	}
	
	private void setStuff(){
		// Shows the weight set in initializeViews as it is, even outside the bar's bounds.
		getResult();

		// Each drug gets its own thumb, unit label, dosing note, result colour and action bar
		// logo.
		if(drug_id.equals("parac"))
		{
			sbWeight.setThumb(getResources().getDrawable(R.drawable.dragger_round_blue));
			tvResultUnits.setText(Html.fromHtml("ml de paracetamol ben-u-ron<sup><small>\u00ae</small></sup> xarope 40mg/ml"));
			tvResultInfo.setText("Esta dose tem como base a dose individual de 15 mg/kg/dose (máximo 4x/dia).");
			
			result_wrapper.setBackgroundColor( getResources().getColor(R.color.blue_par));
			setActionBarImage(R.drawable.logo_benuron);
		}else{
			sbWeight.setThumb(getResources().getDrawable(R.drawable.dragger_round_orange));
			tvResultUnits.setText(Html.fromHtml("ml de ib-u-ron<sup><small>\u00ae</small></sup> 20 mg/ml suspensão oral"));
			tvResultInfo.setText("Esta dose tem como base a dose individual de 5 mg/kg/dose (máximo 4x/dia).");
			result_wrapper.setBackgroundColor( getResources().getColor(R.color.orange_ibu));
			setActionBarImage(R.drawable.logo_iburon);
		}		
	}

	class SeekBarGestureListener extends GestureDetector.SimpleOnGestureListener {
		SeekBar sb;
		
		public SeekBarGestureListener( SeekBar sb )
		{
			super();
			this.sb = sb;
		}
		private void showInputDialog() {
			showDialogWeight();
		}
		private void showDialogWeight() {
			InsertValueDialog idg = new InsertValueDialog(getActivity(), SliderFragment.this, this.sb.getId(), getResources().getString(R.string.insert_value) + ":", getResources().getString(R.string.weight) + " (" + active_unit + ")" );
			idg.show();
		}
		/**
		 * The tap is only consumed here; the SeekBar still receives it because the touch listener
		 * returns false.
		 */
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
        }
		
		/**
		 * Returning true from onDown lets GestureDetector keep tracking the gesture, so it can
		 * report a confirmed single tap.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

	}
	
	private void getResultFromSeekBar() {
		// The bar position is mapped back to a value between minWeight and maxWeight and rounded
		// to a whole number in the active unit.
		this.weight = (int) UtilNumber.round(UtilSeekBar.getSmartProgress(sbWeight, minWeight, maxWeight), 0);	
		this.getResult();
    }

	private void getResult() {

		this.tvWeight.setText(this.weight + "" );
		if( this.weight > 0 ){
			// Only positive weights are stored, so a zero leaves the last saved weight in place;
			// the unit is stored alongside it, so the two are always read back together.
			SharedPreferences.Editor editor = parent_activity.getSharedPreferences("MyPrefsFile", 0).edit();
			editor.putString("last_weight", this.weight + "" );
			editor.putString("last_weight_unit", this.active_unit + "" );
		    editor.commit();
		}
		// The dose is always computed in kilograms, so a pound weight is converted first.
		Float weight_in_kg = this.weight * (1.0f);
		if(this.active_unit.equals("lbs"))
			weight_in_kg = MediKidConfig.getInstance(parent_activity).lbs_to_kg( weight_in_kg);
		float result = 0;
		if(drug_id.equals("parac"))
			result = MediKidConfig.getInstance(parent_activity).calculateParacetamol( weight_in_kg);
		else
			result = MediKidConfig.getInstance(parent_activity).calculateIbuprofeno( weight_in_kg);
		
		// The bounds are in the active unit, so they are compared with the weight as shown. For
		// example, with "parac" (3..32 kg) a weight of 2 kg shows the ask-your-doctor text instead
		// of a dose.
		if(this.weight >= minWeight && this.weight <= maxWeight){
			
			tvResultInfo.setVisibility(View.VISIBLE);
			tvResultUnits.setVisibility(View.VISIBLE);
			
			// A large size for the numeric dose and a smaller size for the longer ask-your-doctor
			// sentence.
			tvResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100 );
			if(drug_id.equals("parac"))
				tvResult.setText( MediKidConfig.stringFromFloat( result, MediKidConfig.DRUG_DECIMALHOUSES_PARACETAMOL) );	
			else
				tvResult.setText( MediKidConfig.stringFromFloat( result, MediKidConfig.DRUG_DECIMALHOUSES_IBUPROFENO) );	
		}else{
			tvResultInfo.setVisibility(View.GONE);
			tvResultUnits.setVisibility(View.GONE);
			tvResult.setTextSize(TypedValue.COMPLEX_UNIT_SP, 27 );
			tvResult.setText(getResources().getString(R.string.ask_your_doctor));
		}
		
	}
	
	@Override
	public void onValueInserted(int id, float value) {
		// The cast drops any fraction, so 12.7 becomes 12. The value may fall outside the bounds,
		// and getResult then shows the ask-your-doctor text while the bar is placed from the same
		// value.
		this.weight = (int) value;
		setSeekBars();
		getResult();
		
	}
	
	private void setSeekBars(){
		// Maps the weight, taken within minWeight..maxWeight, to a bar position.
		int progress = (int) UtilSeekBar.buildRegularProgress( this.weight, minWeight, maxWeight ) ;
				
		this.sbWeight.setProgress(progress);

	}

}
