/*
 * Lets the user create, edit or delete one record of the "consulta" type for a child. onCreate
 * loads the child and, when a record ID is given, the stored record; otherwise it builds a new
 * record tied to the child's current episode. recordEditedDate is the date and time being edited
 * and is shared by the date picker, the time picker and the submit handler. Each picker writes its
 * fields into it and refreshes both text fields. Saving and deleting both write through the
 * DatabaseHelper opened in onCreate, post an EventBus event, pop the back stack and start a
 * RequestManager.
 */
package pt.taltero.medikids.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontButton;
import pt.taltero.mvlib.views.FontEditText;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.AppEvents;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvlib.activity.MVActivity;

/**
 * Screen da consulta médica
 */
public class DoctorFragment extends BaseFragment {


    FontTextView tvChildName;
    FontEditText etDate;
    FontEditText etHour;
    FontEditText etDoctor;
    FontEditText etObs;
    FontEditText etLocal;
    ImageView ivChildPhoto;
    FontButton btnSubmit;

    /**
     * Bundle keys shared by the two factories and onCreate; the record key is absent for a new
     * record.
     */
    private static final String ARG_CHILD_ID = "child_id";
    private static final String ARG_RECORD_ID = "record_id";
    private Child child;
    /**
     * Once onCreate completes this is non-null: either the stored record or a fresh unsaved one.
     */
    private Record record; //modify existing record
    /**
     * Working copy of the record's date and time, seeded from the record in onCreate and changed
     * by the pickers.
     */
    private Calendar recordEditedDate;
    /**
     * Opened in onCreate and kept open until onDestroy, because the submit and delete handlers
     * still use it.
     */
    private DatabaseHelper db;
    /**
     * True only when an existing record was loaded, so a record that has not been saved offers no
     * delete action.
     */
    private boolean showDelete = false;

    /**
     * new record
     */
    public static DoctorFragment newInstance(String childSyncID) {
        // No record ID is stored, so onCreate builds a new record for this child.
        DoctorFragment fragment = new DoctorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, childSyncID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * existing record
     */
    public static DoctorFragment newInstance(String childSyncID, String recordSyncID) {
        // The record ID makes onCreate load that record and enables the delete menu item.
        DoctorFragment fragment = new DoctorFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CHILD_ID, childSyncID);
        args.putString(ARG_RECORD_ID, recordSyncID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(getActivity().getApplicationContext());
        if (getArguments() != null) {
            String childSyncID = getArguments().getString(ARG_CHILD_ID);
            child = db.getChild(childSyncID);
            String recordID = getArguments().getString(ARG_RECORD_ID);
            // A missing or empty record ID means a new record; if getRecord finds nothing, record
            // stays null and the new-record branch below runs.
            if (recordID != null && recordID.length() > 0)
                record = db.getRecord(recordID);
        }

        // Defaults for a new record: the current time and the child's sync and episode IDs. This
        // relies on the child having been found for the given ID.
        if (record == null) {
            record = new Record();
            record.setRecordType(MediKidConfig.RECORD_TYPE_CONSULTA);
            record.setDate(new Date());
            record.setChildSyncID(child.get_syncID());
            record.setEpisodeSyncID(child.getEpisodeSyncID());
        } else showDelete = true; //show delete ONLY if record exists in the DB
        // Seeded from the record date, so editing an existing record starts at its stored date and
        // time.
        recordEditedDate = Calendar.getInstance();
        recordEditedDate.setTime(record.getDate());
        // parent_activity is also used later by the dialogs, the pickers and the submit handler.
        parent_activity = (MVActivity) getActivity();
        action_bar = parent_activity.getSupportActionBar();

        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        setActionBarColor(R.color.actionbar);
        setActionBarTitle("Consulta médica");
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_DOCTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        db.closeDB();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the delete item, when shown, as the only item this fragment
        // contributes.
        menu.clear();
        if (showDelete) {
            MenuItem addMenu;
            addMenu = menu.add(Menu.NONE, R.id.btn_delete_doctor, 1, R.string.delete);
            addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            addMenu.setIcon(R.drawable.ic_delete_24px);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Delete goes through a confirmation dialog; nothing changes until "Sim" is pressed.
        if (id == R.id.btn_delete_doctor) {
            deleteConfirmDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void deleteConfirmDialog() {
        new AlertDialog.Builder(parent_activity)
                .setTitle("Apagar consulta")
                .setMessage("Tem a certeza que deseja apagar a consulta?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Soft delete: the row stays, marked inactive and flagged for sync, so the
                        // next sync can carry the deletion.
                        record.setActive(0);
                        record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                        db.updateRecord(record);
                        UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_RECORD_DELETE,
                                UtilAnalytics.STATS_ACTIONS_CATEGORY_RECORD, child.get_syncID());
                        // Listeners are told before the fragment leaves. The request then uses the
                        // application context because the fragment is being popped.
                        EventBus.getDefault().post(new AppEvents.DoctorDeleteRecord());
                        getFragmentManager().popBackStack();
                        new RequestManager(parent_activity.getApplicationContext()).execute();

                    }
                })
                .setNegativeButton("Não", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Only inflates here; views are looked up and filled in onViewCreated, after onCreate has
        // loaded the child and record.
        View view = inflater.inflate(R.layout.fragment_doctor, container, false);


        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivChildPhoto = view.findViewById(R.id.iv_child_photo);
        ivChildPhoto.setImageBitmap(child.getPhoto(parent_activity));
        tvChildName = view.findViewById(R.id.tv_child_name);
        tvChildName.setText(child.getName());
        etDate = view.findViewById(R.id.et_date);
        etHour = view.findViewById(R.id.et_time);
        etLocal = view.findViewById(R.id.et_local);
        etDoctor = view.findViewById(R.id.et_doctor);
        etObs = view.findViewById(R.id.et_obs);
        btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(new ButtonSubmitClickListener());
        // Prefills the text fields from the record; for a new record these are whatever values a
        // fresh Record holds.
        if (record != null) {
            etDoctor.setText(record.getDoctor());
            etLocal.setText(record.getLocal());
            etObs.setText(record.getObs());
        }

        // Listeners are bound before updateDateAndTime writes the initial date and time text.
        bindDate();
        bindTime();

        updateDateAndTime();

    }

    /**
     * Saves the form. The sync ID decides whether the record is inserted or updated.
     */
    class ButtonSubmitClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String doctor = etDoctor.getText().toString();
            String local = etLocal.getText().toString();
            String obs = etObs.getText().toString();

            record.setDoctor(doctor);
            record.setLocal(local);
            record.setObs(obs);
            // Takes the date from recordEditedDate, which holds any picker changes.
            record.setDate(recordEditedDate.getTime());
            record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
            // Marks the record active and flagged for sync on every save, whether it is new or
            // edited.
            record.setActive(1);

            // A null or empty sync ID means the record was never stored. It gets a share ID and a
            // fresh UUID before insert, and later saves then go through updateRecord.
            if (record.get_syncID() == null || record.get_syncID().equals("")) {
                record.setShareSyncID(db.getShareIDInDB(parent_activity, child));
                record.set_syncID(MediKidConfig.generateUUID());
                db.createRecord(record);
            } else {
                db.updateRecord(record);
            }
            // The same event type is posted for both inserts and updates.
            EventBus.getDefault().post(new AppEvents.DoctorNewRecord());
            getFragmentManager().popBackStack();
            new RequestManager(parent_activity.getApplicationContext()).execute();
        }
    }


    /**
     * Rewrites both fields from recordEditedDate; for example 9:05 shows as "09:05", and the date
     * shows as zero-padded year-month-day.
     */
    private void updateDateAndTime() {
        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        etHour.setText(hourFormat.format(recordEditedDate.getTime()));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        etDate.setText(dateFormat.format(recordEditedDate.getTime()));
    }

    private void bindTime() {
        final TimePickerDialog.OnTimeSetListener hourSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only hour and minute change and the day is kept. The record's in-memory date is
                // updated at once, before submit.
                recordEditedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                recordEditedDate.set(Calendar.MINUTE, minute);
                record.setDate(recordEditedDate.getTime());
                updateDateAndTime();
            }
        };

        etHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode, preset to the time currently held.
                new TimePickerDialog(parent_activity,
                        hourSetListener,
                        recordEditedDate.get(Calendar.HOUR_OF_DAY),
                        recordEditedDate.get(Calendar.MINUTE),
                        true).show();
            }
        });


    }


    private void bindDate() {

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                recordEditedDate.set(Calendar.YEAR, year);
                // monthOfYear is zero-based, like Calendar.MONTH, so it is stored unchanged.
                recordEditedDate.set(Calendar.MONTH, monthOfYear);
                recordEditedDate.set(Calendar.DATE, dayOfMonth);
                record.setDate(recordEditedDate.getTime());
                updateDateAndTime();
            }

        };

        etDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset to the date currently held, so reopening shows the last choice.
                new DatePickerDialog(parent_activity, date,
                        recordEditedDate.get(Calendar.YEAR),
                        recordEditedDate.get(Calendar.MONTH),
                        recordEditedDate.get(Calendar.DATE)).show();

            }
        });


    }

}
