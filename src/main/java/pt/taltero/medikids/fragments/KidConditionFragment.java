/*
 * Asks how a feverish child feels, showing the recorded temperature and a question worded by
 * gender. Tapping one of the two buttons opens KidConditionDescriptionFragment in comfortable or
 * uncomfortable mode. The child is loaded from the database in onCreate using the id passed to
 * newInstance, and the fever value is carried unchanged to the next screen.
 */
package pt.taltero.medikids.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;

public class KidConditionFragment extends BaseFragment {
    // the fragment initialization parameters
    private static final String ARG_CHILD_ID = "CHILD_ID";
    private static final String ARG_FEVER_VALUE = "FEVER_VALUE";

    private String childID;
    private float feverValue;

    private DatabaseHelper db;
    private Child child;

    TextView tvTemperature;
    TextView tvQuestion;

    LinearLayout btnDesconfort;
    LinearLayout btnConfort;

    public static KidConditionFragment newInstance(String child_id, float fever_value) {
        KidConditionFragment fragment = new KidConditionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, child_id);
        args.putFloat(ARG_FEVER_VALUE, fever_value);
        fragment.setArguments(args);
        return fragment;
    }

    public KidConditionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // child stays null without arguments, and onCreateView calls child.getName() without a
        // check, so creation must go through newInstance.
        if (getArguments() != null) {
            childID = getArguments().getString(ARG_CHILD_ID);
            feverValue = getArguments().getFloat(ARG_FEVER_VALUE);

            db = new DatabaseHelper(getActivity().getApplicationContext());
            child = db.getChild(childID);
            db.closeDB();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_kid_condition, container, false);

        setActionBarTitle(child.getName());

        tvTemperature = (TextView) v.findViewById(R.id.tv_temperature);
        // String.valueOf on a float: 38.5 shows as 38.5, and a whole 39 shows as 39.0.
        tvTemperature.setText(String.valueOf(feverValue));

        tvQuestion = (TextView) v.findViewById(R.id.tv_question);
        // Male uses o, female uses a, and unknown puts the name first with no article. Any other
        // gender value leaves the text from the layout.
        switch (child.getGenderByName()) {
            case Child.GENDER_MALE: {
                tvQuestion.setText("Como se sente o {CHILD}?".replace("{CHILD}", child.getName()));
                break;
            }
            case Child.GENDER_FEMALE: {
                tvQuestion.setText("Como se sente a {CHILD}?".replace("{CHILD}", child.getName()));
                break;
            }
            case Child.GENDER_UNKNOWN: {
                tvQuestion.setText("{CHILD} - Como se sente?".replace("{CHILD}", child.getName()));
            }
        }

        // Each button only navigates; the mode it passes decides which checklist the description
        // screen shows first.
        btnConfort = (LinearLayout) v.findViewById(R.id.btn_confort);
        btnConfort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfortable();
            }
        });

        btnDesconfort = (LinearLayout) v.findViewById(R.id.btn_desconfort);
        btnDesconfort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            showUnconfortable();
            }
        });

        return v;
    }

    /**
     * Goes straight to the actions screen through the two-argument newInstance, which passes no
     * action option and skips the description step.
     */
    private void showActions(){
        // Set the container fragment
        RecordFeverActionsFragment fragment = RecordFeverActionsFragment.newInstance(childID, feverValue);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.RECORD_TEMP_ACTIONS_FRAGMENT_TAG).commit();
        parent_activity.supportInvalidateOptionsMenu();
    }

    /**
     * All three navigation methods use the same back-stack tag, so Back from the next screen
     * returns here. The options menu is invalidated so the activity can rebuild it for the new
     * fragment.
     */
    private void showConfortable(){
        // Set the container fragment
        KidConditionDescriptionFragment fragment = KidConditionDescriptionFragment.newInstance(childID, feverValue, KidConditionDescriptionFragment.MODE_CONFORTABLE);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.RECORD_TEMP_ACTIONS_FRAGMENT_TAG).commit();
        parent_activity.supportInvalidateOptionsMenu();
    }

    private void showUnconfortable(){
        // Set the container fragment
        KidConditionDescriptionFragment fragment = KidConditionDescriptionFragment.newInstance(childID, feverValue, KidConditionDescriptionFragment.MODE_UNCONFORTABLE);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.RECORD_TEMP_ACTIONS_FRAGMENT_TAG).commit();
        parent_activity.supportInvalidateOptionsMenu();
    }
}
