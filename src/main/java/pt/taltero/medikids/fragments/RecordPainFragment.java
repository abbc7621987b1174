/*
 * Records a new pain episode for one child and its first medication dose, then schedules dose
 * reminders. The child is loaded by the id in the fragment arguments; if none is found, the
 * fragment pops itself off the back stack and shows no view. The user picks a pain type and one of
 * two drugs, which restyles the two drug buttons and refills the dose field. Register validates
 * the form, then SavePainRecord reads the fields on the main thread and, in the background, writes
 * an Episode, updates the Child, writes a Record and adds one alarm plus Notification row per
 * reminder. Afterwards it starts a sync request and opens the kid profile. The UI handlers and the
 * task share the child, db and drug_selected fields.
 */
package pt.taltero.medikids.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;
import java.util.Date;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontEditText;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.alarm.MyReceiver;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Notification;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.medikids.views.BulaView;

/**
 * This fragment lets the user record a new pain episode for a kid.
 * Kid ID argument is needed.
 */

public class RecordPainFragment extends BaseFragment {

    Spinner sp_pain_type;
    FontTextView btn_ibup, btn_parac, tv_register_btn;
    FontEditText et_dose, et_horas, et_dias;
    /**
     * Starts as the ibuprofen choice and changes only through the two drug buttons; the save task
     * reads it to pick the record's drug id, the manual-dosage flag and the drug name in analytics
     * and reminders.
     */
    int drug_selected = MediKidConfig.RECORD_DRUG_IBUP;
    Child child;
    DatabaseHelper db;
    /**
     * Filled from the arguments in onCreateView and read again in onPostExecute to build the
     * profile fragment.
     */
    String child_id = "";
    BulaView viewBula;

    private static final String TAG = "RecordPainFragment";

    /**
     * Reassigned on every loop pass in the save task, so it ends up holding only the last
     * reminder's PendingIntent.
     */
    private PendingIntent pendingIntent;

    public RecordPainFragment() {
    }

    /**
     * Puts the id into the arguments Bundle under "child_id", the key onCreateView reads;
     * arguments survive fragment recreation.
     */
    public static RecordPainFragment newInstance(String child_id) {
        RecordPainFragment fragment = new RecordPainFragment();

        Bundle args = new Bundle();
        args.putString("child_id", child_id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Walks the view tree depth first and gives every view except EditText fields a touch listener
     * that hides the keyboard. A ViewGroup gets the listener and is also recursed into. The
     * listener returns false, so the touch still reaches the view's own handling.
     */
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    parent_activity.hideSoftKeyboard();
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    private int dip_to_px(int pixelValue) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelValue, getResources().getDisplayMetrics()));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.record_pain_fragment, container, false);

        setHasOptionsMenu(true);

        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PAIN);

        // Reading the child closes the helper straight away, but the db field stays set and is
        // used again by the save task.
        child_id = getArguments().getString("child_id");
        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(child_id);
        db.closeDB();
        // When the id matches no child, popping the back stack and returning null avoids building
        // a screen whose handlers would dereference a null child.
        if(child == null) {
            Log.e("debug", "invalid child id");
            getFragmentManager().popBackStack();
            return null;
        }

        setActionBarTitle("Dor");
        setActionBarColor(R.color.actionbar);

        ViewInitializer vi = new ViewInitializer(rootView);
        sp_pain_type = (Spinner) vi.get(R.id.sp_pain_type);

        btn_ibup = (FontTextView) vi.get(R.id.btn_ibup);
        // fromHtml renders the registered mark as a small superscript and puts the concentration
        // on a smaller second line.
        btn_ibup.setText(Html.fromHtml("ib-u-ron<sup><small>\u00ae</small></sup><br/><small>20 mg/ml suspens\u00e3o oral</small>"));

        btn_parac = (FontTextView) vi.get(R.id.btn_parac);
        btn_parac.setText(Html.fromHtml("paracetamol ben-u-ron<sup><small>\u00ae</small></sup><br/><small>40 mg/ml xarope</small>"));

        et_dose = (FontEditText) vi.get(R.id.et_dose);
        et_horas = (FontEditText) vi.get(R.id.et_horas);
        et_dias = (FontEditText) vi.get(R.id.et_dias);
        tv_register_btn = (FontTextView) vi.get(R.id.tv_register_btn);
        viewBula = (BulaView) vi.get(R.id.view_bula_strip);

        // The spinner shows the configured pain_types list. The save task stores the selected
        // position as the pain type and uses it as an index into the same list for analytics, so
        // positions must line up with that list.
        ArrayAdapter dataAdapter = new ArrayAdapter (parent_activity, android.R.layout.simple_spinner_item, MediKidConfig.getInstance(getActivity()).pain_types);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_pain_type.setAdapter(dataAdapter);

        setupUI(rootView.findViewById(R.id.mainView));

        btn_parac.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Acts only when the selection changes. It points the leaflet strip at the drug,
                // makes this button dark with white text and the other light with grey text, and
                // overwrites any typed dose with the child's formatted paracetamol dosage.
                if (drug_selected != MediKidConfig.RECORD_DRUG_PARAC) {
                    viewBula.setDrug("parac");
                    drug_selected = MediKidConfig.RECORD_DRUG_PARAC;
                    btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
                    btn_parac.setBackgroundResource(R.drawable.rounded_corners_bar_right_dark);
                    btn_ibup.setTextColor(Color.parseColor("#898989"));
                    btn_parac.setTextColor(Color.parseColor("#ffffff"));

                    et_dose.setText(child.getFormattedParacetamolDosage());

                }

            }
        });

        btn_ibup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Mirror of the paracetamol handler: same checks and restyling, and it refills the
                // dose with the child's formatted ibuprofen dosage.
                if (drug_selected != MediKidConfig.RECORD_DRUG_IBUP) {
                    viewBula.setDrug("ibup");
                    drug_selected = MediKidConfig.RECORD_DRUG_IBUP;
                    btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_dark);
                    btn_parac.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
                    btn_ibup.setTextColor(Color.parseColor("#ffffff"));
                    btn_parac.setTextColor(Color.parseColor("#898989"));

                    et_dose.setText(child.getFormattedIbuprofenoDosage());

                }
            }
        });

        // Fills the initial dose from the current choice. On a new fragment drug_selected holds
        // its ibuprofen default, so the first branch runs.
        if (drug_selected == MediKidConfig.RECORD_DRUG_IBUP) {
            et_dose.setText(child.getIbuprofenoDosage() + "");
        } else if (drug_selected == MediKidConfig.RECORD_DRUG_PARAC) {
            et_dose.setText(child.getParacetamolDosage() + "");
        }

        tv_register_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The task reparses the same fields, so it runs only after they pass validation.
                if(validate_form()) {
                    new SavePainRecord(getActivity()).execute();

                }
            }
        });

        return rootView;
    }

    /**
     * A comma becomes a dot, so "2,5" parses as 2.5. Empty fields become zero, which fails the
     * range checks rather than throwing. Accepted ranges are dose above 0 up to 99, hours 1 to 99
     * and days 1 to 3. Each failing check shows a toast and returns false. Non-numeric text throws
     * NumberFormatException, which is logged and returns false with no toast.
     */
    private boolean validate_form() {
        String dose_v = et_dose.getText().toString().replace(',', '.');
        String horas_v = et_horas.getText().toString();
        String dias_v = et_dias.getText().toString();

        try {
            Float dose = Float.parseFloat(dose_v.equals("") ? "0.0" : dose_v);
            int horas = Integer.parseInt(horas_v.equals("") ? "0" : horas_v);
            int dias = Integer.parseInt(dias_v.equals("") ? "0" : dias_v);

            if (dose <= 0.0f || dose > 99.0f) {
                Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!(horas >= 1 && horas <= 99)) {
                Toast.makeText(parent_activity, getResources().getString(R.string.invalid_values), Toast.LENGTH_SHORT).show();
                return false;
            }

            if (!(dias >= 1 && dias <= 3)) {
                Toast.makeText(parent_activity, getResources().getString(R.string.input_error_ibuprofeno_days), Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException nfe) {
            Log.e(TAG, nfe.getLocalizedMessage());
            nfe.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * Reads the fields in onPreExecute, writes to the database in doInBackground and navigates in
     * onPostExecute. The result is always 1, and nothing uses it.
     */
    private class SavePainRecord extends AsyncTask<String, Integer, Integer> {
        String alarm_value;
        String et_dias_value;
        Context context;
        float et_dose_value;
        int painType;

        public SavePainRecord(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The views are read here on the main thread, and doInBackground works only from these
            // copies.
            alarm_value = et_horas.getText().toString();
            et_dias_value = et_dias.getText().toString();
            et_dose_value = Float.parseFloat(et_dose.getText().toString().replace(",", "."));
            painType = sp_pain_type.getSelectedItemPosition();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // A fresh Episode gets new UUIDs and the current time, and is flagged as needing sync
            // so the later RequestManager run can upload it.
            Episode episode = new Episode();
            episode.setChildSyncID(child.get_syncID());
            episode.setType(MediKidConfig.EPISODE_TYPE_PAIN);
            episode.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            episode.setStartDate(new Date());
            episode.set_syncID(MediKidConfig.generateUUID());
            episode.setPainType(painType);
            episode.setTitle(episode.getTypeAsString(context));
            db.createEpisode(episode);

            // Links the child to the new episode; the notifications below take their episode id
            // from this field.
            child.setEpisodeSyncID(episode.get_syncID());
            child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            db.updateChild(child);

            int horas = Integer.parseInt(alarm_value.equals("") ? "0" : alarm_value);
            int dias = Integer.parseInt(et_dias_value.equals("") ? "0" : et_dias_value);

            boolean manual_dosage = false;

            // The manual-dosage flag comes from whichever drug is selected, so the record says
            // whether that drug's dose was set by hand.
            if(drug_selected == MediKidConfig.RECORD_DRUG_IBUP)
                manual_dosage = child.isIbuprofenoManualDosage();
            else
                manual_dosage = child.isParacetamolManualDosage();

            Record record = new Record();
            record.setChildSyncID(child.get_syncID());
            record.setRecordType(MediKidConfig.RECORD_TYPE_TAKE);
            record.setEpisodeSyncID(episode.get_syncID());
            record.setDrugID(drug_selected);
            record.setValue(et_dose_value);
            record.setManualDosage(manual_dosage);
            record.setChildSyncID(child.get_syncID());

            // Only when the current user does not own the child does the record carry the share id
            // found in the database.
            if(!child.isOwner(parent_activity)) {
                record.setShareSyncID(db.getShareIDInDB(context, child));
            }

            record.setDate(new Date());
            record.set_syncID(MediKidConfig.generateUUID());
            record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            db.createRecord(record);

            String pain_type = MediKidConfig.getInstance(getActivity()).pain_types.get(painType);
            String drug_type = (drug_selected == MediKidConfig.RECORD_DRUG_IBUP ? "ib-u-ron" : "ben-u-ron");

            // Sends two analytics events, one for the episode start and one for the dose given.
            // Both use pipe-joined labels and the dose as the value.
            UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_PAIN_START, UtilAnalytics.STATS_ACTIONS_CATEGORY_PAIN, child.get_syncID() + "|" + pain_type + "|" + drug_type, et_dose_value);
            UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_PAIN_GIVE_MEDICATION, UtilAnalytics.STATS_ACTIONS_CATEGORY_PAIN, child.get_syncID() + "|" + drug_type, et_dose_value);

            if (horas > 0 && dias > 0) {
                Calendar c = Calendar.getInstance();
                AlarmManager alarmManager = (AlarmManager)parent_activity.getSystemService(Context.ALARM_SERVICE);
                c.setTime(new Date());

                // one reminder every "horas" hours over the given number of days
                int times = (dias * 24) / horas;

                while (times > 0) {
                    // The same Calendar advances on each pass, so every alarm falls horas hours
                    // after the previous one.
                    c.add(Calendar.HOUR, horas);

                    Intent alarmIntent = new Intent(parent_activity, MyReceiver.class);
                    // PendingIntents whose intents are equal differ only by request code, so a
                    // code taken from the alarm time keeps each reminder from replacing the one
                    // before.
                    int _id = (int) c.getTimeInMillis();
                    pendingIntent = PendingIntent.getBroadcast(parent_activity, _id, alarmIntent, 0);

                    // RTC_WAKEUP alarms wake the device, so a reminder is on time even when it sleeps.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);

                    // Each alarm gets a matching Notification row. Its message holds the child's
                    // name, the dose in ml and the drug name, and its timestamp is the alarm time.
                    Notification n = new Notification();

                    String drugName = (drug_selected == MediKidConfig.RECORD_DRUG_PARAC ? "paracetamol ben-u-ron\u00ae" : "ib-u-ron\u00ae");
                    n.setMessage(child.getName() + " " + getResources().getString(R.string.needs_to_take) + " " +  et_dose_value + "ml de " + drugName);
                    n.setTimestamp(c.getTime());
                    n.setChild_sync_id(child.get_syncID());
                    n.setEpisode_sync_id(child.getEpisodeSyncID());
                    db.createNotification(n);

                    db.closeDB();

                    times--;
                }
            }

            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            new RequestManager(
                    parent_activity).execute();
            KidProfileFragment fragment = KidProfileFragment.newInstance(child_id);

            FragmentManager fm = getFragmentManager();

            fm.popBackStack();
            fm.popBackStack();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.addToBackStack(MediKidConfig.KID_PROFILE_FRAGMENT_TAG);

            transaction.commit();

            parent_activity.supportInvalidateOptionsMenu();
        }
    }

}
