/*
 * A screen for recording a child's temperature, with a seek bar to pick the value and four buttons
 * to pick how it was measured. onCreateView loads the child from the database and leaves the
 * screen if there is none. It fills the temperature text from the latest measure record of the
 * child's current episode and wires the listeners. The temperature TextView is the shared state:
 * seek-bar drags write it, while getFever, validateForm and setSeekBar parse it, and
 * checkHighFever colours it against the fever threshold for the selected measure type. Registering
 * runs SaveTempRecord, which creates a fever episode when the child has none and stores the
 * reading in the background, then picks the next screen from the reading and the episode's recent
 * paracetamol and ibuprofen records.
 */
package pt.taltero.medikids.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.UtilNumber;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.medikids.util.UtilSeekBar;
import pt.taltero.mvlib.util.AssetsUtil;

/**
 * Fragmento que permite guardar a temperatura do filho, perguntando <b>com que aparelho mediu</b> a mesma.
 */
public class RecordFeverFragment extends BaseFragment {
    private static final String TAG = "RecordFeverFragment";
    /**
     * Starts empty and is replaced in onCreateView by the "child_id" argument that newInstance
     * stores.
     */
    String childId = "";

    Child child;
    DatabaseHelper db;
    TextView tvLastResult;
    TextView tvTemperature;
    SeekBar sbFeverValue;

    TextView tvRegisterBtn;

    /**
     * Set only by feverTypeChanged, which onCreateView calls last, so it holds the child's stored
     * type (or the axillary default) before any click; read by validateForm, checkHighFever and
     * the save task.
     */
    int feverMeasureType;

    Button btnFeverAxilar;
    Button btnFeverTimpanica;
    Button btnFeverOral;
    Button btnFeverRectal;

    ImageView ivIndicatorAxilar;
    ImageView ivIndicatorTimpanica;
    ImageView ivIndicatorOral;
    ImageView ivIndicatorRectal;

    private PendingIntent pendingIntent;

    /**
     * Lower and upper temperature bounds, used both to map seek-bar progress to degrees and as the
     * inclusive range accepted by validateForm.
     */
    private static float MIN_TEMP_VALUE = MediKidConfig.FEVER_MIN;
    private static float MAX_TEMP_VALUE = MediKidConfig.FEVER_MAX;

    /**
     * Parsed from the temperature text on the register click before the task starts, so the
     * background save and the next screen get the value shown at that moment.
     */
    float temperatureToSave;

    /**
     * New instance of the Fragment with the selected child
     *
     * @param childID the childId Sync ID
     * @return RecordFeverFragment
     */
    public static RecordFeverFragment newInstance(String childID) {

        // The ID goes in the arguments bundle under "child_id", the key onCreateView reads back.
        RecordFeverFragment frag = new RecordFeverFragment();
        Bundle args = new Bundle();
        args.putString("child_id", childID);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.record_fever_fragment, container, false);

        super.setHasOptionsMenu(true);
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_FEVER);

        childId = getArguments().getString("child_id");

        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(childId);
        db.closeDB();

        // Without a child nothing below can work, so the screen pops itself off the back stack and
        // returns no view before any field or listener is set.
        if (child == null) {
            Log.e("debug", "invalid child id");
            getFragmentManager().popBackStack();
            return null;
        }

        setActionBarTitle(child.getName());
        super.setActionBarColor(R.color.actionbar);

        ViewInitializer viewInitializer = new ViewInitializer(rootView);
        tvLastResult = (TextView) viewInitializer.get(R.id.tv_last_result);
        tvTemperature = (TextView) viewInitializer.get(R.id.tv_temperature);

        sbFeverValue = (SeekBar) viewInitializer.get(R.id.sb_fever_value);
        tvRegisterBtn = (TextView) viewInitializer.get(R.id.tv_register_btn);

        btnFeverAxilar = (Button) viewInitializer.get(R.id.btn_fevertype_axilar);
        btnFeverTimpanica = (Button) viewInitializer.get(R.id.btn_fevertype_timpanica);
        btnFeverOral = (Button) viewInitializer.get(R.id.btn_fevertype_oral);
        btnFeverRectal = (Button) viewInitializer.get(R.id.btn_fevertype_retal);

        ivIndicatorAxilar = (ImageView) rootView.findViewById(R.id.iv_indicator_axilar);
        ivIndicatorTimpanica = (ImageView) rootView.findViewById(R.id.iv_indicator_timpanica);
        ivIndicatorOral = (ImageView) rootView.findViewById(R.id.iv_indicator_oral);
        ivIndicatorRectal = (ImageView) rootView.findViewById(R.id.iv_indicator_rectal);


        // Progress runs 0 to 1000; setSeekBar multiplies the helper's progress by 10 to place the
        // thumb in this range.
        sbFeverValue.setMax(1000);

        //get last temperature
        ArrayList<Record> lastRecords = db.getRecordsForChildByFilters(childId,
                child.getEpisodeSyncID(),
                -1,
                MediKidConfig.RECORD_TYPE_MEASURE,
                -1, true);

        // Element 0 is taken as the previous reading; its value fills both the notice and the
        // temperature text, so the slider and the form start from it.
        if (lastRecords.size() > 0) {
            tvLastResult.setVisibility(View.VISIBLE);
            tvLastResult.setText("Registo anterior: " + lastRecords.get(0).getValue() + "º");
            tvTemperature.setText("" + lastRecords.get(0).getValue());
        } else {
            tvLastResult.setVisibility(View.GONE);
        }

        // Must come after the temperature text is filled, because it parses that text to position
        // the thumb and colour the value.
        setSeekBar();

        sbFeverValue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text, so the setProgress call in setSeekBar does not
                // write a rounded value back over the loaded reading.
                if (fromUser)
                    getResultFromSeekBar();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        tvRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    // validateForm has already checked this same text is within the bounds, so the
                    // parse yields an in-range value.
                    temperatureToSave = Float.parseFloat(tvTemperature.getText().toString());

                    // Keeps the child's stored measure type in step with the selection;
                    // onCreateView preselects that stored type next time the screen opens.
                    if (feverMeasureType != child.getFeverMeasureType()) {
                        child.setFeverMeasureType(feverMeasureType);
                        db.updateChild(child);
                    }

                    // The database writes and the navigation happen in the task, not on this
                    // click.
                    new SaveTempRecord(getActivity()).execute();

                } else {

                    // Shown when the temperature is outside the bounds or no measure type is set.
                    Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnFeverAxilar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_AXILAR);
            }
        });

        btnFeverTimpanica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_TIMPANICA);
            }
        });

        btnFeverOral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_ORAL);
            }
        });

        btnFeverRectal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feverTypeChanged(Record.FEVER_MEASURE_TYPE_RECTAL);
            }
        });

        // Selects the child's stored type, falling back to axillary when undefined; this also sets
        // feverMeasureType and colours the temperature for that type.
        feverTypeChanged(child.getFeverMeasureType());

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_info) {
            // The stylesheet is inlined in a style tag ahead of the advice HTML, so the HTML
            // fragment renders one self-contained string.
            String html = AssetsUtil.readFromAssetsFile(getContext(), "html/advice_3.html");
            String css = AssetsUtil.readFromAssetsFile(getContext(), "html/style.css");
            html = "<style>" + css + "</style>" + html;

            HTMLFragment fragment = HTMLFragment.newInstance("Conselhos", html, false);

            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(MediKidConfig.FRAGMENT_TAG_HTML)
                    .commit();

        }
        // The super call runs even after the advice screen was opened, and its result is returned.
        return super.onOptionsItemSelected(item);
    }


    private void feverTypeChanged(int type) {
        // An undefined type is shown and stored as axillary, so the form always has a measure type
        // once the screen opens.
        if (type == Record.FEVER_MEASURE_TYPE_UNDEFINED) {
            type = Record.FEVER_MEASURE_TYPE_AXILAR; // default measure type
        }

        // All four buttons, icons and indicators are reset first, so exactly one is highlighted
        // afterwards for the four known types; any other value leaves none highlighted but is
        // still stored.
        btnFeverAxilar.setSelected(false);
        btnFeverTimpanica.setSelected(false);
        btnFeverOral.setSelected(false);
        btnFeverRectal.setSelected(false);

        btnFeverAxilar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_1_off), null, null);
        btnFeverTimpanica.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_2_off), null, null);
        btnFeverOral.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_3_off), null, null);
        btnFeverRectal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_4_off), null, null);

        ivIndicatorAxilar.setVisibility(View.INVISIBLE);
        ivIndicatorTimpanica.setVisibility(View.INVISIBLE);
        ivIndicatorOral.setVisibility(View.INVISIBLE);
        ivIndicatorRectal.setVisibility(View.INVISIBLE);

        switch (type) {
            case Record.FEVER_MEASURE_TYPE_AXILAR:
                btnFeverAxilar.setSelected(true);
                btnFeverAxilar.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_1_on), null, null);
                ivIndicatorAxilar.setVisibility(View.VISIBLE);
                break;
            case Record.FEVER_MEASURE_TYPE_TIMPANICA:
                btnFeverTimpanica.setSelected(true);
                btnFeverTimpanica.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_2_on), null, null);
                ivIndicatorTimpanica.setVisibility(View.VISIBLE);
                break;
            case Record.FEVER_MEASURE_TYPE_ORAL:
                btnFeverOral.setSelected(true);
                btnFeverOral.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_3_on), null, null);
                ivIndicatorOral.setVisibility(View.VISIBLE);
                break;
            case Record.FEVER_MEASURE_TYPE_RECTAL:
                btnFeverRectal.setSelected(true);
                btnFeverRectal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_measuretype_4_on), null, null);
                ivIndicatorRectal.setVisibility(View.VISIBLE);
                break;
        }
        feverMeasureType = type;

        // A changed type is written to the child at once and flagged as needing sync, independent
        // of whether a reading is later saved.
        if (child.getFeverMeasureType() != type) {
            child.setFeverMeasureType(type);
            child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            db.updateChild(child);
        }

        // The fever threshold depends on the measure type, so the current temperature is
        // recoloured after every type change.
        checkHighFever(getFever());
    }

    private float getFever() {
        String someValue = tvTemperature.getText().toString();

        // Empty text is treated as 0.0, which the range check in validateForm compares against the
        // bounds like any other value.
        if (someValue.equals("")) someValue = "0.0";

        return Float.parseFloat(someValue);
    }

    private boolean validateForm() {
        float actualValue = getFever();

        // Both bounds are inclusive: a value equal to either limit passes.
        if (actualValue < MIN_TEMP_VALUE || actualValue > MAX_TEMP_VALUE) {
            return false;
        }

        if (feverMeasureType == Record.FEVER_MEASURE_TYPE_UNDEFINED) return false;

        return true;
    }

    private void setSeekBar() {
        String valueToSet = tvTemperature.getText().toString();
        if (valueToSet.equals("")) valueToSet = "0.0";

        float value = Float.parseFloat(valueToSet);

        int real_progress = (int) UtilSeekBar.buildRegularProgress(value, MIN_TEMP_VALUE, MAX_TEMP_VALUE);

        // The helper's progress is scaled by 10 to match the 0 to 1000 range set in onCreateView.
        sbFeverValue.setProgress(real_progress * 10);

        checkHighFever(value);
    }

    private void getResultFromSeekBar() {

        // Maps the current progress back to degrees between the bounds; the text then shows it
        // rounded to one decimal.
        float temp_result = UtilSeekBar.getSmartProgress(sbFeverValue, MIN_TEMP_VALUE, MAX_TEMP_VALUE);

        checkHighFever(temp_result);

        tvTemperature.setText("" + UtilNumber.round(temp_result, 1));

    }

    private void checkHighFever(float value) {

        // Locale.US gives a dot decimal separator so Float.valueOf can parse the result; with one
        // fixed fraction digit, 37.96 formats as "38.0" and is compared as 38.0.
        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(1);
        formatter.setMinimumFractionDigits(1);

        value = Float.valueOf(formatter.format(value));
        float maxfever = Child.maxFeverByType(feverMeasureType);


        // At or above the type's threshold the value turns orange; below it uses the normal text
        // colour.
        if (value >= maxfever)
            tvTemperature.setTextColor(getResources().getColor(R.color.main_orange));
        else
            tvTemperature.setTextColor(getResources().getColor(R.color.main_text));
    }


    /**
     * Saves the temperature record in the background and then opens the next screen.
     */
    private class SaveTempRecord extends AsyncTask<String, Integer, Integer> {
        Context context;

        /**
         * Instantiates a new Save temp record.
         *
         * @param context the context
         */
        public SaveTempRecord(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {

            // A null or empty episode ID means no open episode, so a fever episode is created
            // first and the record below is attached to it.
            if (child.getEpisodeSyncID() == null || child.getEpisodeSyncID().equals("")) {
                //create new episode
                Episode episode = new Episode();
                episode.setChildSyncID(child.get_syncID());
                episode.setTitle("Febre");
                episode.setType(MediKidConfig.EPISODE_TYPE_FEVER);
                episode.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                episode.setStartDate(new Date());
                episode.set_syncID(MediKidConfig.generateUUID());
                db.createEpisode(episode);

                // Linking the child to the new episode makes the record below and later episode
                // lookups in onPostExecute use it.
                child.setEpisodeSyncID(episode.get_syncID());
                child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                db.updateChild(child);

                // The start action is tracked only when a new episode is created, while the
                // measure action below is tracked on every save.
                UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_FEVER_START, UtilAnalytics.STATS_ACTIONS_CATEGORY_FEVER, child.get_syncID(), temperatureToSave);
            }

            Record record_temperature = new Record();
            record_temperature.setChildSyncID(child.get_syncID());
            record_temperature.setRecordType(MediKidConfig.RECORD_TYPE_MEASURE);
            record_temperature.setEpisodeSyncID(child.getEpisodeSyncID());
            record_temperature.setShareSyncID(db.getShareIDInDB(parent_activity, child));

            record_temperature.setValue(temperatureToSave);
            record_temperature.setManualDosage(false);
            record_temperature.setDate(new Date());
            record_temperature.setFeverMeasureType(feverMeasureType);
            record_temperature.set_syncID(MediKidConfig.generateUUID());
            record_temperature.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            // The record is stored with a fresh UUID and a need-syncing status, alongside the
            // measure type chosen on screen.
            db.createRecord(record_temperature);

            UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_FEVER_MEASURE, UtilAnalytics.STATS_ACTIONS_CATEGORY_FEVER, child.get_syncID(), temperatureToSave);

            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Started on the UI thread once the record is in the database.
            new RequestManager(parent_activity).execute();

            BaseFragment fragmentToGo;

            // Below the threshold the actions screen always follows. At or above it, the actions
            // screen is chosen when paracetamol is missing or older than 21600 s (6 h), or was
            // given under 7200 s (2 h) ago. Between 2 and 6 hours the actions screen follows only
            // if ibuprofen was given after that paracetamol. Example: paracetamol 3 h ago and
            // ibuprofen 1 h ago leads to actions; paracetamol 3 h ago and no ibuprofen leads to
            // KidConditionFragment.
            if (getFever() >= Child.maxFeverByType(feverMeasureType)) {
                Record lastMedParacetamolRecord = db.getLastMedicationParacetamolRecordOfEpisode(child.getEpisodeSyncID());
                Record lastMedIbuprofenoRecord = db.getLastMedicationIbuprofenoRecordOfEpisode(child.getEpisodeSyncID());

                // no paracetamol in the last 6 hours
                if (lastMedParacetamolRecord == null
                        || (new Date().getTime() - lastMedParacetamolRecord.getDate().getTime()) / 1000 > 60 * 60 * 6) {
                    Log.d(TAG, "onPostExecute: ");
                    fragmentToGo = RecordFeverActionsFragment.newInstance(childId, temperatureToSave);
                } else {
                    //paracetamol given less than 2 hours ago
                    long diffInTime = (new Date().getTime() - lastMedParacetamolRecord.getDate().getTime()) / 1000;
                    if (diffInTime < 60 * 60 * 2) {
                        fragmentToGo = RecordFeverActionsFragment.newInstance(childId, temperatureToSave);
                    } else {
                        //compare with the last ibuprofeno
                        if (lastMedParacetamolRecord == null || lastMedIbuprofenoRecord == null) {
                            fragmentToGo = KidConditionFragment.newInstance(childId, temperatureToSave);
                        } else if (lastMedIbuprofenoRecord.getDate().getTime() > lastMedParacetamolRecord.getDate().getTime()) {
                            fragmentToGo = RecordFeverActionsFragment.newInstance(childId, temperatureToSave);
                        } else {
                            fragmentToGo = KidConditionFragment.newInstance(childId, temperatureToSave);
                        }
                    }
                }
            } else {
                fragmentToGo = RecordFeverActionsFragment.newInstance(childId, temperatureToSave);
            }

            // The task can finish after the user has left the screen, so navigation only happens
            // while the fragment is still attached.
            if (isAdded()) {
                getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, fragmentToGo)
                        .addToBackStack(MediKidConfig.RECORD_TEMP_ACTIONS_FRAGMENT_TAG)
                        .commit();

                // Rebuilds the options menu after the new fragment is committed.
                parent_activity.supportInvalidateOptionsMenu();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

}
