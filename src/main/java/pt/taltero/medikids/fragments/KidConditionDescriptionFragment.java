/*
 * Shows one of two fever checklists for a child, a reassuring-signs list or an alert-signs list,
 * and routes the parent's yes or no answer to the fever actions screen. The child id, fever value
 * and mode arrive as newInstance arguments; onCreate loads the Child from the database, and
 * prepareUI fills the title, image and text from the mode and the child's gender. Answering No on
 * the reassuring list does not navigate; it switches the mode to the alert list in place. Every
 * other answer replaces this fragment with RecordFeverActionsFragment and passes one of its option
 * constants.
 */
package pt.taltero.medikids.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import pt.mitebex.febreidor.R;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;

public class KidConditionDescriptionFragment extends BaseFragment {

    // the fragment initialization parameters
    private static final String ARG_CHILD_ID = "CHILD_ID";
    private static final String ARG_FEVER_VALUE = "FEVER_VALUE";
    private static final String ARG_MODE = "MODE";

    /**
     * Modes are only compared with ==. A missing mode argument reads as 0, which matches neither,
     * and prepareUI then shows the alert version.
     */
    public static final int MODE_CONFORTABLE = 0x0001;
    public static final int MODE_UNCONFORTABLE = 0x0002;

    private String childID;
    private float feverValue;
    /**
     * The No button changes this at runtime, so it holds the current mode, not only the one passed
     * in.
     */
    private int mode;

    private DatabaseHelper db;
    private Child child;

    private CheckBox cbDontShow;
    private TextView tvTitle, tvDesc;
    private ImageView ivState;
    private Button btnNo, btnYes;

    /**
     * feverValue is only forwarded to RecordFeverActionsFragment, while the child id is also used
     * to load the child.
     */
    public static KidConditionDescriptionFragment newInstance(String child_id, float fever_value, int mode) {
        KidConditionDescriptionFragment fragment = new KidConditionDescriptionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, child_id);
        args.putFloat(ARG_FEVER_VALUE, fever_value);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public KidConditionDescriptionFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // child is set only inside this branch, but onCreateView and prepareUI read it without a
        // check, so the fragment has to be built through newInstance.
        if (getArguments() != null) {
            childID = getArguments().getString(ARG_CHILD_ID);
            feverValue = getArguments().getFloat(ARG_FEVER_VALUE);
            mode = getArguments().getInt(ARG_MODE);

            // The database is opened for this single read and closed immediately after.
            db = new DatabaseHelper(getActivity().getApplicationContext());
            child = db.getChild(childID);
            db.closeDB();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setActionBarTitle("Febre");
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_kid_condition_description, container, false);

        cbDontShow = (CheckBox) v.findViewById(R.id.cb_askagain);

        tvTitle = (TextView) v.findViewById(R.id.tv_title);
        tvDesc = (TextView) v.findViewById(R.id.tv_desc);

        ivState = (ImageView) v.findViewById(R.id.iv_state);

        // prepareUI needs tvTitle, tvDesc, ivState and cbDontShow already bound, so it must run
        // after the findViewById calls above. The buttons do not depend on it.
        prepareUI();

        btnNo = (Button) v.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved before either branch runs, so a checked box counts even
                // when the answer only switches the mode.
                checkDontShow();
                // No on the alert list leads to OPTION_IBURON. No on the reassuring list redraws
                // this same fragment as the alert list without touching the back stack.
                if(mode == MODE_UNCONFORTABLE) {
                    jumpToActions(RecordFeverActionsFragment.OPTION_IBURON);
                }
                else {
                    mode = MODE_UNCONFORTABLE;
                    prepareUI();
                }
            }
        });
        btnYes = (Button) v.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDontShow();
                // Yes on the alert list leads to OPTION_SNS, and Yes on the reassuring list leads
                // to OPTION_WAIT.
                if(mode == MODE_UNCONFORTABLE) {
                    jumpToActions(RecordFeverActionsFragment.OPTION_SNS);
                }
                else {
                    jumpToActions(RecordFeverActionsFragment.OPTION_WAIT);
                }
            }
        });

        return v;
    }

    /**
     * Any mode other than MODE_CONFORTABLE takes the alert branch. In both branches the title's
     * article follows the gender: O for male, A for female and none for unknown. A gender outside
     * these three leaves the previous title in place.
     */
    private void prepareUI(){
        if(mode == MODE_CONFORTABLE) {
            switch (child.getGenderByName()) {
                case Child.GENDER_MALE: {
                    tvTitle.setText("O {CHILD} apresenta sinais tranquilizadores?".replace("{CHILD}", child.getName()));
                    break;
                }
                case Child.GENDER_FEMALE: {
                    tvTitle.setText("A {CHILD} apresenta sinais tranquilizadores?".replace("{CHILD}", child.getName()));
                    break;
                }
                case Child.GENDER_UNKNOWN: {
                    tvTitle.setText("{CHILD} apresenta sinais tranquilizadores?".replace("{CHILD}", child.getName()));
                }
            }
            ivState.setImageDrawable(getResources().getDrawable(R.drawable.ic_childstate_1_default));
            String desc = " • A criança brinca e tem atividade normal;\n • come menos mas não recusa os alimentos líquidos;\n " +
                    "• tem sorriso aberto ou fácil;\n • acalma ao colo e fica com um comportamento quase habitual;\n\n" +
                    "Os sintomas que se seguem podem ser incomodativos para a criança e exigirem consulta médica, mas sugerem doença sem gravidade:\n" +
                    " • tosse seca e irritativa muito frequente, sendo o sintoma que mais perturba a criança;\n " +
                    "• dor a engolir com placas brancas na garganta e/ou associada a olhos vermelhos e/ou a tosse;\n " +
                    "• gengivas dolorosas, vermelhas, sangrantes;\n " +
                    "• aftas orais;\n " +
                    "• olhos vermelhos com secreções;\n " +
                    "• diarreia ligeira (ou moderada) sem sangue, muco ou pus;\n " +
                    "• pieira sem dificuldade respiratória;\n " +
                    "• manchas vermelhas dispersas, que surgem só a partir do 4\u00b0 dia de febre. ";
            tvDesc.setText(desc);
        }
        else {
            switch (child.getGenderByName()) {
                case Child.GENDER_MALE: {
                    tvTitle.setText("O {CHILD} apresenta sinais de alerta?".replace("{CHILD}", child.getName()));
                    break;
                }
                case Child.GENDER_FEMALE: {
                    tvTitle.setText("A {CHILD} apresenta sinais de alerta?".replace("{CHILD}", child.getName()));
                    break;
                }
                case Child.GENDER_UNKNOWN: {
                    tvTitle.setText("{CHILD} apresenta sinais de alerta?".replace("{CHILD}", child.getName()));
                }
            }
            ivState.setImageDrawable(getResources().getDrawable(R.drawable.ic_childstate_2_default));
            String desc = " • Sonolência excessiva ou incapacidade em adormecer;\n " +
                    "• face/olhar de sofrimento;\n " +
                    "• irritabilidade e/ou gemido mantido;\n " +
                    "• choro inconsolável;\n " +
                    "• não tolerar o colo;\n " +
                    "• dor perturbadora;\n • convulsão;\n " +
                    "• aparecimento de manchas na pele nas primeiras 24 a 48 horas de febre;\n " +
                    "• respiração rápida com cansaço;\n " +
                    "• vómitos repetidos entre as refeições;\n " +
                    "• recusa alimentar completa superior a 12 horas;\n " +
                    "• sede insaciável;\n • lábios ou unhas roxas e/ou tremores intensos e prolongados na subida da temperatura;\n " +
                    "• dificuldade em mobilizar um membro ou alteração na marcha;\n " +
                    "• urina turva e/ou com mau cheiro;\n " +
                    "• febre com duração superior a 5 dias completos.";
            tvDesc.setText(desc);
            // The checkbox is hidden only on the alert list, and nothing here shows it again.
            // After a switch from the reassuring list, whatever state it had stays and is still
            // read by checkDontShow.
            cbDontShow.setVisibility(View.GONE);
        }
    }

    /**
     * Forwards 0 as the action mode.
     */
    private void jumpToActions(){
        jumpToActions(0);
    }
    /**
     * Replaces whatever fills content_frame and adds the transaction to the back stack under
     * RECORD_TEMP_ACTIONS_FRAGMENT_TAG, so Back returns to this checklist. Invalidating the
     * options menu lets the activity rebuild it for the new screen.
     */
    private void jumpToActions(int action_mode){
        // Set the container fragment
        RecordFeverActionsFragment fragment = RecordFeverActionsFragment.newInstance(childID, feverValue, action_mode);
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(MediKidConfig.RECORD_TEMP_ACTIONS_FRAGMENT_TAG).commit();
        parent_activity.supportInvalidateOptionsMenu();
    }

    private void checkDontShow(){
        // Writes only when the box is checked and only ever writes true; nothing here clears the
        // setting. commit() stores the change synchronously before returning.
        if(cbDontShow.isChecked()) {
            SharedPreferences sp = getActivity().getSharedPreferences(MediKidConfig.SETTING_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(MediKidConfig.SETTING_USER_UNCONFORTABLE_DONT_SHOW, true);
            editor.commit();
        }
    }

}
