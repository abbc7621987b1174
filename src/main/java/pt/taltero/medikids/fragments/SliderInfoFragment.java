/*
 * Shows the dosing explanation for the drug id in the fragment arguments: "parac" selects the
 * paracetamol text, and any other id selects the ibuprofen text. onCreateView reports the screen
 * view, sets the title, and fills the bula strip, background colour, HTML text and logo. onResume
 * reapplies the matching action bar colour each time the page resumes.
 */
package pt.taltero.medikids.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.medikids.views.BulaView;

public class SliderInfoFragment extends BaseFragment{
	String drug_id;
	
	/**
	 * The drug id is required, because onCreateView and onResume both call equals on it.
	 */
	public static SliderInfoFragment newInstance(String drug_id) {
		SliderInfoFragment f = new SliderInfoFragment();
        Bundle args = new Bundle();
        args.putString("drug_id", drug_id);
        f.setArguments(args);
        return f;
    }
	
	public SliderInfoFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	ImageView ivLogo;
	FontTextView tvText; 
	@Override
	public void onResume() {
		super.onResume();
		
		// drug_id is assigned in onCreateView, which runs before onResume.
		if(drug_id.equals("parac"))
		{
			this.setActionBarColor(R.color.actionbar_blue);
		}else{
			this.setActionBarColor(R.color.actionbar);
		}
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		this.drug_id = args.getString("drug_id");
		
		if(drug_id.equals("parac"))
		{
			UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_ADD_DRUG_PARACETAMOL_INFO);
		}else{
			UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_ADD_DRUG_IBUPROFENO_INFO);
		}
		this.setActionBarTitle("Informação");
		View v = inflater.inflate(R.layout.fragment_drug_info, container, false);
		BulaView b = (BulaView) v.findViewById(R.id.view_bula_strip);
		b.setDrug(drug_id);
		
		ivLogo = (ImageView)  v.findViewById(R.id.iv_drug_logo);
		
		tvText = (FontTextView)  v.findViewById(R.id.title);
		
		
		if(drug_id.equals("parac"))
		{
			// getColor with a theme argument needs API level 23 or later.
			v.setBackgroundColor( this.getResources().getColor(R.color.blue_par, null));
			// Html.fromHtml renders the sup, small and br tags; the trailing plain newline is
			// treated as whitespace.
			tvText.setText(Html.fromHtml(
			    "A dose de paracetamol ben-u-ron<sup><small>\u00ae</small></sup> 40 mg/ml xarope" +
			    " foi calculada com base numa dose única aproximada de 15 mg/kg, no" +
			    " máximo de 4 administrações diárias.<br /><br />" +
			    "No entanto, por indicação médica, pode haver aconselhamento de um esquema" +
			    " diferente, sem ultrapassar a dose máxima diária (em 24 horas) de 60 mg/kg.\n"));
			ivLogo.setImageResource(R.drawable.logo_benuron);
		}else{
			v.setBackgroundColor( this.getResources().getColor(R.color.orange_ibu, null));
			tvText.setText(Html.fromHtml(
					"O cálculo de ib-u-ron<sup><small>\u00ae</small></sup> 20 mg/ml suspensão oral tem como base a dose individual de 5 mg/kg/dose" +
				    " (máximo 4x/dia). No entanto, por indicação médica, pode haver o aconselhamento de um esquema" +
				    " diferente. A dose máxima diária (30 mg/kg/dia - todas as tomas realizadas em 24h) não deve ser" +
				    " ultrapassada."
			    ));
			ivLogo.setImageResource(R.drawable.logo_iburon);
		}
			
		return v;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only delegates, since this page inflates no menu of its own.
		return super.onOptionsItemSelected(item);	    
	}
	
}
