/*
 * Lets the user pick how a child's temperature is taken (axillary, tympanic, oral or rectal) and
 * stores that choice on the child record. The child is loaded by ID in onCreate, and the four
 * method buttons are wired in onCreateView. Every button click, and the first display, goes
 * through feverTypeChanged. That method redraws the selection, shows the matching guidance text
 * and writes the child back to the database only when the type actually changes. Both the measure
 * button and the info menu item lead to close, which swaps in the temperature-recording screen for
 * the same child.
 */
package pt.taltero.medikids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

public class KidFeverTypeFragment extends BaseFragment {

    /**
     * Bundle key for the child ID; newInstance writes it and onCreate reads it, so both must use
     * this same key.
     */
    private static final String ARG_CHILD_ID = "CHILD_ID";
    private Child child;
    private String childID;
    Button btnFeverOral;
    Button btnFeverAxilar;
    Button btnFeverTimpanica;
    Button btnFeverRectal;
    TextView tvFeverType;

    ImageView ivIndicatorAxilar;
    ImageView ivIndicatorTimpanica;
    ImageView ivIndicatorOral;
    ImageView ivIndicatorRectal;
    /**
     * Kept as a field because feverTypeChanged reuses this helper to save the child after onCreate
     * has read it.
     */
    private DatabaseHelper db;

    private static final String TAG = "KidFeverTypeFragment";
    public KidFeverTypeFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the ID through fragment arguments rather than a constructor lets the framework
     * restore it when it recreates the fragment.
     */
    public static KidFeverTypeFragment newInstance(String childID) {
        KidFeverTypeFragment fragment = new KidFeverTypeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, childID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The child is read once here and held for the fragment's lifetime; feverTypeChanged later
        // mutates and saves this same object.
        if (getArguments() != null) {
            childID = getArguments().getString(ARG_CHILD_ID);
            db = new DatabaseHelper(getActivity().getApplicationContext());
            child = db.getChild(childID);
            db.closeDB();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_kid_fever_type, container, false);
        setActionBarTitle(child.getName());

        tvFeverType = (TextView) v.findViewById(R.id.tv_fever_type);

        ivIndicatorAxilar = (ImageView) v.findViewById(R.id.iv_indicator_axilar);
        ivIndicatorTimpanica = (ImageView) v.findViewById(R.id.iv_indicator_timpanica);
        ivIndicatorOral = (ImageView) v.findViewById(R.id.iv_indicator_oral);
        ivIndicatorRectal = (ImageView) v.findViewById(R.id.iv_indicator_rectal);

        // Each of the four buttons passes a fixed Record constant to feverTypeChanged, so all
        // selection logic lives in that one method.
        btnFeverAxilar = v.findViewById(R.id.btn_fevertype_axilar);
        btnFeverAxilar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_AXILAR);
            }
        });

        btnFeverTimpanica = v.findViewById(R.id.btn_fevertype_timpanica);
        btnFeverTimpanica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_TIMPANICA);
            }
        });

        btnFeverOral = v.findViewById(R.id.btn_fevertype_oral);
        btnFeverOral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_ORAL);
            }
        });

        btnFeverRectal = v.findViewById(R.id.btn_fevertype_retal);
        btnFeverRectal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_RECTAL);
            }
        });




        // The measure button leaves this screen for the recording screen, carrying no extra state
        // beyond the child already saved.
        Button bt = (Button) v.findViewById(R.id.btn_measure);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Runs after every view is bound, because feverTypeChanged touches all buttons, indicators
        // and the text view. If the stored type is undefined, it becomes axilar, differs from the
        // stored value, and is saved on this first display.
        feverTypeChanged(child.getFeverMeasureType());

        return v;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The info item navigates forward exactly like the measure button; any other item goes to
        // the base class.
        if (item.getItemId() == R.id.menu_info) {
            close();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Resets the whole selection and then marks one method, so the screen shows exactly one active
     * method whatever was active before. It persists the choice as a side effect.
     */
    private void feverTypeChanged (int fever_type ){
        // An unset type (0) falls back to axilar
        if ( fever_type == Record.FEVER_MEASURE_TYPE_UNDEFINED ) {
            fever_type = Record.FEVER_MEASURE_TYPE_AXILAR;
        }

        //Turn them off first
        btnFeverAxilar.setSelected(false);
        btnFeverTimpanica.setSelected(false);
        btnFeverOral.setSelected(false);
        btnFeverRectal.setSelected(false);

        // Every button gets its off icon here; only the chosen one gets its on icon below, so this
        // reset is what clears the previous selection's icon.
        btnFeverAxilar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_1_off), null, null);
        btnFeverTimpanica.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_2_off), null, null);
        btnFeverOral.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_3_off), null, null);
        btnFeverRectal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_4_off), null, null);

        // INVISIBLE rather than GONE keeps each indicator's space in the layout while hiding it.
        ivIndicatorAxilar.setVisibility(View.INVISIBLE);
        ivIndicatorTimpanica.setVisibility(View.INVISIBLE);
        ivIndicatorOral.setVisibility(View.INVISIBLE);
        ivIndicatorRectal.setVisibility(View.INVISIBLE);

        //SET the active one
        switch (fever_type) {
            // A value outside the four constants matches no case, so every button stays off and
            // the text keeps its old content, yet that value still reaches the save step below.
            case Record.FEVER_MEASURE_TYPE_AXILAR :
                btnFeverAxilar.setSelected(true);
                btnFeverAxilar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_1_on), null, null);
                // Each case sets the Portuguese guidance for that measuring method, replacing
                // whatever text the previous selection left.
                tvFeverType.setText("É um método prático, ainda que não tão preciso como o retal. " +
                        "O termómetro de galinstan ou digital (desligado) devem ser colocados na axila, " +
                        "mantendo-se o braço firmemente encostado ao tronco, durante 5 minutos, ao fim dos quais " +
                        "se deve fazer a leitura. No caso do termómetro digital, este deve ser então ligado e " +
                        "esperar-se pelo 1o toque; se termómetro de galinstan, a leitura é feita aos 5 minutos.");
                ivIndicatorAxilar.setVisibility(View.VISIBLE);

                break;
            case Record.FEVER_MEASURE_TYPE_TIMPANICA:
                btnFeverTimpanica.setSelected(true);
                btnFeverTimpanica.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_2_on), null, null);
                tvFeverType.setText("Só se deve utilizar a partir dos 3 anos e avalia-se com termómetro de deteção de raios infravermelhos. " +
                        "A sonda deve ser orientada para a membrana do tímpano e não para a parede do camal " +
                        "auditivo. Devem ser sempre realizadas 3 determinações seguidas e deve adotar-se o " +
                        "valor medido mais elevado.");

                ivIndicatorTimpanica.setVisibility(View.VISIBLE);
                break;
            case Record.FEVER_MEASURE_TYPE_ORAL:
                btnFeverOral.setSelected(true);
                btnFeverOral.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_3_on), null, null);
                tvFeverType.setText("Só deve ser utilizada a partir dos 5 anos. Avalia-se na boca, " +
                        "com a ponta do termómetro digital ou de galinstam colocada debaixo da língua e " +
                        "mantendo a boca permanentemente fechada durante 3 minutos." +
                        " A leitura deve ser feita aos 3 minutos (seja termómetro digital ou de galinstan).");
                ivIndicatorOral.setVisibility(View.VISIBLE);

                break;
            case Record.FEVER_MEASURE_TYPE_RECTAL:
                btnFeverRectal.setSelected(true);
                btnFeverRectal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_4_on), null, null);
                tvFeverType.setText("É o método mais rigoroso. Com a criança deitada de costas, deve " +
                        "introduzir-se a ponta flexível do termómetro (de galinstan ou digital) em cerca de 3 cm " +
                        "no ânus, num trajeto paralelo às costas da criança. A leitura com o termómetro digital " +
                        "faz-se ao 1o toque e com o termómetro de galinstam aos 3 minutos.");
                ivIndicatorRectal.setVisibility(View.VISIBLE);
                break;
        }

        // Writes only when the type changes. For example, if the child stores oral and oral is
        // tapped again, nothing is saved; tapping rectal saves rectal and flags the child as
        // needing sync so the change is uploaded later.
        if(child.getFeverMeasureType()!= fever_type) {
            child.setFeverMeasureType(fever_type);
            child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

            db.updateChild(child);

        }
    }

    private void close(){
        // The recording screen is keyed by the child's sync ID, not by the ID this fragment
        // received.
        Fragment recordFeverFragment = RecordFeverFragment.newInstance(child.get_syncID());
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added to the back stack under the record tag, so Back returns to this selection screen.
        fragmentTransaction.replace(R.id.content_frame, recordFeverFragment).addToBackStack(MediKidConfig.RECORD_TEMP_FRAGMENT_TAG).commit();
        // Asks the activity to rebuild its options menu so it matches the newly shown fragment.
        parent_activity.supportInvalidateOptionsMenu();

    }

}
