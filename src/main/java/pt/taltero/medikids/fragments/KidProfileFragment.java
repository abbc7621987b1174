/*
 * Shows one child's profile screen: age, weight, dosages for ibuprofen and paracetamol, an alert
 * banner, the current fever or pain episode with its records, and the history of episodes, and
 * lets the user act on them. Every redraw goes through setUpdatedUI, which first reloads the
 * child, the current episode and that episode's active records through updateDataFromDB, then
 * rebuilds the banner, the button rows and a new list adapter from scratch. Each edit (giving a
 * dose, changing or deactivating a record, renaming or closing an episode, moving the alert time)
 * writes to the local database with a need-sync status and starts a RequestManager to post to the
 * server. Swipe-to-refresh and a tap on the history header pull from the server before redrawing,
 * and doctor record events from the EventBus also trigger a redraw. The fragment expects to be
 * built through newInstance, because onCreate reads the child id from its arguments.
 */
package pt.taltero.medikids.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.UtilFragment;
import pt.taltero.lib.util.UtilViews;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.adapters.EpisodeRecordAdapter;
import pt.taltero.medikids.app.AppEvents;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;

/**
 * Fragment that owns the profile views and the dialogs that edit the child's current episode and
 * its records.
 */
public class KidProfileFragment extends BaseFragment {
    private static final String TAG = KidProfileFragment.class.getSimpleName();

    /**
     * Database helper shared across methods. updateDataFromDB, giveMedication's dose check and the
     * record dialogs assign a fresh helper here, so later users of this field get whichever
     * instance was assigned last.
     */
    DatabaseHelper db;
    /**
     * Stays null when no child matches childID. onCreateView checks this to leave the screen
     * before any view is filled.
     */
    Child child;
    /**
     * Sync id of the child, read from the "child_id" argument that newInstance stores.
     */
    String childID;

    /**
     * Header of the current episode: its type name and the same "updated" text that the history
     * header shows.
     */
    FontTextView   tvEpisodeName;
    FontTextView   tvEpisodeUpdate;
    LinearLayout   llCurrentEpisode;
    /**
     * Alert banner. drawUserAlert shows it for children outside the app's scope or when a
     * temperature reminder time is set.
     */
    RelativeLayout viewWrapperAlert;
    FontTextView   tvAlertMsg;
    ImageButton    btnAlertClose;
    LinearLayout   llButtonsWrapper;
    FontTextView tv_ibup_dosage;
    FontTextView tv_parac_dosage;
    FontTextView tv_ibup_name;
    FontTextView tv_parac_name;
    ImageView iv_status_fever;
    ImageView iv_status_pain;
    FontTextView  tv_fever_value;
    ImageView     avatar;
    FontTextView tv_age_value;
    FontTextView tv_weight_value;

    /**
     * Row shown when the child has no current episode. Its two buttons start a fever or a pain
     * episode.
     */
    LinearLayout  llBtnsNoEpisode;
    FontTextView  btnFeverStart;
    FontTextView  btnPainStart;

    /**
     * Action rows for an open fever episode or an open pain episode. setUpdatedUI shows at most
     * one of these, or the no-episode row, and attaches new listeners on every redraw.
     */
    LinearLayout  llBtnsFever;
    ImageButton   btnFeverAdd;
    ImageButton   btnFeverClose;
    ImageButton   btnFeverEdit;
    ImageButton   btnFeverDoctor;
    LinearLayout  llBtnsPain;
    ImageButton   btnPainAdd;
    ImageButton   btnPainClose;
    ImageButton   btnPainEdit;
    ImageButton   btnPainDoctor;

    ListView listView;
    EpisodeRecordAdapter adapter;
    /**
     * Rows given to the adapter. EpisodeRecordOnClickListener indexes this list by the clicked
     * position, so it must be the same list the current adapter was built with.
     */
    ArrayList<EpisodeRecordAdapter.EpisodeRecordItem> data;
    SwipeRefreshLayout        swItems;
    /**
     * Episodes listed under the history header, reloaded on every updateDataFromDB.
     */
    ArrayList<Episode>        episodeHistory;
    /**
     * Active records of the current episode. This is an empty list, not null, when there is no
     * current episode.
     */
    ArrayList<Record>         lastEpisodeRecords;
    /**
     * The episode whose sync id the child stores as its current one. It is null when that id is
     * empty or no episode row matches it.
     */
    Episode                   lastEpisode;

    /**
     * Builds the fragment with the child's sync id under "child_id", the key onCreate reads back.
     */
    public static KidProfileFragment newInstance(String childId) {
        KidProfileFragment f = new KidProfileFragment();
        Bundle args = new Bundle();
        args.putString("child_id", childId);
        f.setArguments(args);
        return f;
    }

    /**
     * Loads the child before any view exists so that onCreateView can bail out on an unknown id.
     * The EventBus registration made here is undone in onDestroy, so the doctor record events
     * reach this fragment for its whole life, not only while its view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        childID = args.getString("child_id");

        updateDataFromDB();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kid_profile_fragment, container, false);
        // Required for onCreateOptionsMenu to run, which adds the owner-only edit and share items.
        setHasOptionsMenu(true);

        // With no child the fragment pops itself and returns no view. Android skips onViewCreated
        // for a null view, so setUpdatedUI never runs against a null child.
        if (child == null) {
            Log.e("debug", "invalid child id");
            getFragmentManager().popBackStack();
            return null;
        }
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_PROFILE);
        // Title and colour are set here and the title is set again in each setUpdatedUI, so a
        // renamed child shows after a reload.
        setActionBarTitle(child.getName());
        setActionBarColor(R.color.actionbar);

        ViewInitializer vi = new ViewInitializer(v);

        avatar = (ImageView) vi.get(R.id.avatar);

        tv_age_value = (FontTextView) vi.get(R.id.tv_age_value);
        tv_weight_value = (FontTextView) vi.get(R.id.tv_weight_value);

        viewWrapperAlert = (RelativeLayout) vi.get(R.id.view_wrapper_alert);
        tvAlertMsg = (FontTextView) vi.get(R.id.tv_alert_msg);
        btnAlertClose = (ImageButton) vi.get(R.id.btn_alert_close);

        llButtonsWrapper = (LinearLayout) vi.get(R.id.ll_wrapper_buttons);

        tv_ibup_dosage = (FontTextView) vi.get(R.id.tv_ibup_dosage);
        tv_parac_dosage = (FontTextView) vi.get(R.id.tv_parac_dosage);

        tv_ibup_name = (FontTextView) vi.get(R.id.tv_ibup_name);
        tv_parac_name = (FontTextView) vi.get(R.id.tv_parac_name);

        iv_status_fever = (ImageView) vi.get(R.id.iv_status_fever);
        iv_status_pain = (ImageView) vi.get(R.id.iv_status_pain);

        tv_fever_value = (FontTextView) vi.get(R.id.tv_fever_value);

        llBtnsNoEpisode = (LinearLayout) vi.get(R.id.ll_btns_no_episode);
        btnFeverStart = (FontTextView) vi.get(R.id.tv_start_fever_ep_btn);
        btnPainStart = (FontTextView) vi.get(R.id.tv_start_pain_ep_btn);

        llBtnsFever = (LinearLayout) vi.get(R.id.ll_btns_fever);
        btnFeverAdd = (ImageButton) vi.get(R.id.btn_fever_add);
        btnFeverClose = (ImageButton) vi.get(R.id.btn_fever_close);
        btnFeverEdit = (ImageButton) vi.get(R.id.btn_fever_edit);
        btnFeverDoctor = (ImageButton) vi.get(R.id.btn_fever_doctor);

        llBtnsPain = (LinearLayout) vi.get(R.id.ll_btns_pain);
        btnPainAdd = (ImageButton) vi.get(R.id.btn_pain_add);
        btnPainClose = (ImageButton) vi.get(R.id.btn_pain_close);
        btnPainEdit = (ImageButton) vi.get(R.id.btn_pain_edit);
        btnPainDoctor = (ImageButton) vi.get(R.id.btn_pain_doctor);


        swItems = (SwipeRefreshLayout) vi.get(R.id.sw_items);
        // Same two colours setUpdatedUI uses for fever and pain episode names.
        swItems.setColorSchemeResources(R.color.orange_ibu, R.color.blue_par);
        // Pulling the list down runs a server sync. The spinner is stopped, and the screen
        // redrawn, in updateContentsFromServer's callback.
        swItems.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateContentsFromServer();
            }
        });

        listView = (ListView) vi.get(R.id.lv_items);
        llCurrentEpisode = (LinearLayout) vi.get(R.id.ll_current_episode);
        tvEpisodeName = (FontTextView) vi.get(R.id.tv_episode_name);
        tvEpisodeUpdate = (FontTextView) vi.get(R.id.tv_episode_updated);

        // The views are only bound here. Their contents are filled by setUpdatedUI from
        // onViewCreated.
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has bound every field, since setUpdatedUI writes into all of
        // them.
        setUpdatedUI();
    }

    /**
     * Reads the child, its episode history, its current episode and that episode's active records
     * into the fields. It opens a new helper in db and closes it before returning on both paths.
     */
    private void updateDataFromDB() {
        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(childID);
        // With no child for this id nothing more is loaded, and onCreateView removes the screen.
        if (child == null) {
            db.closeDB();
            return;
        }
        // The history comes from the child's sync id, not from childID, so it uses the id stored
        // on the loaded row.
        episodeHistory = db.getActiveEpisodesForChild(child.get_syncID(), false);
        // Reset on every load so a previous episode and its records are not kept.
        lastEpisode = null;
        lastEpisodeRecords = new ArrayList<>();
        // An empty episode id on the child means no open episode. The close-episode listener
        // writes that empty id, and that is how a closed episode disappears from the header on the
        // next load.
        if (!child.getEpisodeSyncID().equals("")) {
            lastEpisode = db.getEpisode(child.getEpisodeSyncID());
            // When the id is set but no episode is found, lastEpisode stays null and the record
            // list stays empty, so the screen shows the no-episode buttons.
            if (lastEpisode != null) lastEpisodeRecords = db.getActiveRecordsForEpisode(lastEpisode.get_syncID());
        }
        db.closeDB();
    }

    private void updateContentsFromServer() {
        // RequestManager is subclassed only to drive the spinner around the server request. The
        // plain instances used elsewhere just post changes without touching the UI.
        RequestManager dbu = new RequestManager(parent_activity) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Also covers the case where the sync is started by tapping the history header
                // rather than by swiping.
                swItems.setRefreshing(true);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                super.onPostExecute(jsonObject);
                swItems.setRefreshing(false);
                // The request can finish after the user has left this screen. Redrawing then would
                // touch a fragment that is no longer attached, so the redraw only happens while
                // isAdded is true.
                if (isAdded()) setUpdatedUI();
            }
        };
        dbu.execute();
    }

    /**
     * Rebuilds the whole screen from the database. It is called after most local edits, after
     * server syncs and on doctor record events, so every part below must be safe to run repeatedly
     * on the same views.
     */
    public void setUpdatedUI() {

        // Reload first. Everything below reads the fields this refreshes, including child, which
        // can change after a sync.
        updateDataFromDB();
        setActionBarTitle(child.getName());
        drawUserAlert();
        // The avatar is only replaced when a photo path is stored. Otherwise the layout's default
        // image stays.
        if (!child.getPhotoPath().equals("")) avatar.setImageBitmap(child.getPhoto(parent_activity));
        // getAge is parsed as an integer to choose singular or plural, so it must hold a numeric
        // string. For example "1" gives the year string and "4" gives the years string.
        tv_age_value.setText(
                child.getAge() + " " + getResources().getString(Integer.parseInt(child.getAge()) == 1 ? R.string.year
                                                                                                      : R.string.years));
        // The weight is truncated for display, so 12.7 shows as 12 followed by the configured
        // weight unit.
        tv_weight_value.setText(((int) child.getWeight()) + " " + MediKidConfig.getInstance(parent_activity)
                                                                               .weight_unit);

        // The manual flag picks the stored dosage over the computed one. These values only decide
        // whether a dosage text or a dash is shown.
        float ibupDosage = child.calcIbuprofenoDosage();
        float ibupDosage_manual = 0;
        if (child.isIbuprofenoManualDosage()) ibupDosage_manual = child.getIbuprofenoDosage();
        else ibupDosage_manual = ibupDosage;
        float paracDosage = child.calcParacetamolDosage();
        float paracDosage_manual = 0;
        if (child.isParacetamolManualDosage()) paracDosage_manual = child.getParacetamolDosage();
        else paracDosage_manual = paracDosage;

        // A zero dosage, for example no manual value and a computed value of 0, shows " - ". Any
        // other value shows the child's formatted dosage with "ml".
        String ibupTxt = " - ";
        if (ibupDosage_manual != 0) ibupTxt = child.getFormattedIbuprofenoDosage() + " ml";
        tv_ibup_dosage.setText(ibupTxt);
        String paracTxt = " - ";
        if (paracDosage_manual != 0) paracTxt = child.getFormattedParacetamolDosage() + " ml";
        tv_parac_dosage.setText(paracTxt);
        // Fixed HTML labels: the name with a superscript registered sign, then a smaller line with
        // strength and form.
        tv_ibup_name.setText(Html.fromHtml(
                "ib-u-ron<sup><small>\u00AE</small></sup><br/><small><small>20mg/ml suspensão oral</small></small>"));
        tv_parac_name.setText(Html.fromHtml("<small>Paracetamol</small><br/>ben-u-ron<sup><small>\u00AE</small></sup><br/><small><small>40mg/ml xarope</small></small>"));

        // The same condition shows the red alert in drawUserAlert, so that alert shows in place of
        // the start buttons.
        if (!child.canStartEpisodes()) {
            llButtonsWrapper.setVisibility(View.GONE);
        } else {
            llButtonsWrapper.setVisibility(View.VISIBLE);
        }

        // A fresh list each time, in this order: the current episode block (start row, its
        // records, end row), then the history header, then one row per past episode.
        data = new ArrayList<>();

        // 4: topo do ultimo episodio, 3: registo do ultimo episodio, 5: fundo do ultimo episodio
        if (lastEpisodeRecords.size() > 0) {
            data.add(new EpisodeRecordAdapter.EpisodeRecordItem(EpisodeRecordAdapter.TYPE_RECORD_START, null));
            for (Record r : lastEpisodeRecords)
                data.add(new EpisodeRecordAdapter.EpisodeRecordItem(EpisodeRecordAdapter.TYPE_RECORD, r));
            data.add(new EpisodeRecordAdapter.EpisodeRecordItem(EpisodeRecordAdapter.TYPE_RECORD_END, null));
        }

        // Last update text
        SharedPreferences myPreferences = parent_activity.getSharedPreferences("MyPrefsFile",
                                                                               Context.MODE_PRIVATE);
        // The default of 0 means no sync has been recorded. The subtitle then stays empty.
        long lastSyncDate = myPreferences.getLong(MediKidConfig.SETTING_LAST_SYNC_DATE, 0);
        String updateTxt = "";
        if (lastSyncDate > 0) {
            // Elapsed time since the last sync. For 7500 s, hours = 2 and minutes = (7500 % 3600)
            // / 60 = 5, but only hours are shown ("2 horas"). Under one hour only minutes show,
            // and under one minute the text uses "momentos".
            int secondsUpdated = (int) ((System.currentTimeMillis() - lastSyncDate) / 1000);
            int update_minutes = (secondsUpdated % 3600) / 60;
            int update_hours = secondsUpdated / 3600;
            updateTxt = "Atualizado há " + (update_hours > 0 ? update_hours + " horas"
                                                            : (update_minutes > 0 ? update_minutes + " minutos"
                                                                                  : "momentos"));
        }

        //add history title and last update txt
        HashMap<String, String> historyHashMap = new HashMap<>();
        // The header row is always added, even with no history, because tapping it is the list's
        // way to start a server sync.
        historyHashMap.put("title", "Histórico");
        historyHashMap.put("subtitle", updateTxt);
        data.add(new EpisodeRecordAdapter.EpisodeRecordItem(EpisodeRecordAdapter.TYPE_HEADER, historyHashMap));

        //add episode history
        if (episodeHistory.size() > 0) {
            for (Episode e : episodeHistory)
                data.add(new EpisodeRecordAdapter.EpisodeRecordItem(EpisodeRecordAdapter.TYPE_EPISODE, e));
        }

        // A new adapter over the new list replaces the old one, so positions seen by the click
        // listener always match data.
        adapter = new EpisodeRecordAdapter(parent_activity, child, data);
        if (lastEpisode != null) {
            // The adapter is told the current episode's type, and the header shows the episode's
            // type name in orange for fever or blue for anything else.
            adapter.setEpisodeType(lastEpisode.getType());
            llCurrentEpisode.setVisibility(View.VISIBLE);
            tvEpisodeName.setText(lastEpisode.getTypeAsString(parent_activity));
            // Same "updated" text as the history header subtitle.
            tvEpisodeUpdate.setText(updateTxt);
            if (lastEpisode.getType() == MediKidConfig.EPISODE_TYPE_FEVER)
                tvEpisodeName.setTextColor(getResources().getColor(R.color.orange_ibu, null));
            else tvEpisodeName.setTextColor(getResources().getColor(R.color.blue_par, null));
        } else llCurrentEpisode.setVisibility(View.GONE);

        listView.setAdapter(adapter);

        // A new listener is set on every redraw. It reads the data field, which was just replaced
        // above.
        ListView.OnItemClickListener listener = new EpisodeRecordOnClickListener();
        listView.setOnItemClickListener(listener);
        adapter.notifyDataSetChanged();


        // Which button row shows depends on whether the child's current episode was found and on
        // that episode's type. An episode of neither type leaves the rows as they were.
        if (lastEpisode != null) {
            if (lastEpisode.getType() == MediKidConfig.EPISODE_TYPE_FEVER) {
                iv_status_fever.setVisibility(View.VISIBLE);
                iv_status_pain.setVisibility(View.GONE);
                // Shows the first record's value with a degree sign. When the open fever episode
                // has no records, the previous text is left as it was.
                if (lastEpisodeRecords.size() > 0)
                    tv_fever_value.setText(lastEpisodeRecords.get(0).getValue() + "\u00ba");

                llBtnsNoEpisode.setVisibility(View.GONE);
                llBtnsPain.setVisibility(View.GONE);
                llBtnsFever.setVisibility(View.VISIBLE);

                // The close, edit and doctor listeners are shared by both episode types. They act
                // on lastEpisode as it stands when clicked.
                btnFeverClose.setOnClickListener(new EpisodeButtonCloseClickListener());
                btnFeverEdit.setOnClickListener(new EpisodeButtonEditClickListener());
                btnFeverDoctor.setOnClickListener(new EpisodeButtonDoctorClickListener());
                btnFeverAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes isFromButton as false, so a user who has already seen the
                        // fever-type screen and set a measure type goes straight to recording a
                        // temperature.
                        openFeverTypeMessage();
                    }
                });
            } else if (lastEpisode.getType() == MediKidConfig.EPISODE_TYPE_PAIN) {
                iv_status_fever.setVisibility(View.GONE);
                iv_status_pain.setVisibility(View.VISIBLE);

                llBtnsNoEpisode.setVisibility(View.GONE);
                llBtnsPain.setVisibility(View.VISIBLE);
                llBtnsFever.setVisibility(View.GONE);

                btnPainClose.setOnClickListener(new EpisodeButtonCloseClickListener());
                btnPainEdit.setOnClickListener(new EpisodeButtonEditClickListener());
                btnPainDoctor.setOnClickListener(new EpisodeButtonDoctorClickListener());
                btnPainAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding to a pain episode repeats the drug of the episode's last
                        // medication. With no earlier medication record, the click does nothing.
                        final Record lastMedicationRecord = db.getLastMedicationRecordOfEpisode(lastEpisode.get_syncID());
                        if (lastMedicationRecord != null) {

                            db = new DatabaseHelper(getActivity().getApplicationContext());
                            // Projected daily totals: what was given today plus one more dose of
                            // the child's stored dosage. For example, 20 already given and a
                            // dosage of 7.5 gives 27.5, which is compared with the maximum for the
                            // child's weight truncated to an int.
                            float totalIbupToday = db.getTotalIbuprofenoToday(parent_activity, child) + child.getIbuprofenoDosage();
                            float totalParacToday = db.getTotalParacetomalToday(parent_activity, child) + child.getParacetamolDosage();
                            db.closeDB();

                            // Any drug id other than the ibuprofen id takes the paracetamol
                            // branch.
                            if (lastMedicationRecord.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) {
                                //Ibuprofeno
                                if (totalIbupToday > MediKidConfig.calcMaxDayDosageForIbuprofeno((int) child.getWeight())) {
                                    // Going over the daily maximum asks for confirmation. Only
                                    // "Sim" gives the dose, and "Cancelar" leaves everything
                                    // unchanged.
                                    UtilViews.showYesNoDialog(parent_activity, "Atenção!",
                                                              "Com esta toma irá ultrapassar a dose diária recomendada.\nTem a certeza que pretende dar a medicação?",
                                                              "Sim", "Cancelar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    giveMedication(lastEpisode, lastMedicationRecord);
                                                }
                                            });
                                } else {
                                    giveMedication(lastEpisode, lastMedicationRecord);
                                }
                            } else {
                                //Paracetamol
                                if (totalParacToday > MediKidConfig.calcMaxDayDosageForParacetamol((int) child.getWeight())) {
                                    UtilViews.showYesNoDialog(parent_activity, "Atenção!",
                                                              "Com esta toma irá ultrapassar a dose diária recomendada.\nTem a certeza que pretende dar a medicação?",
                                                              "Sim", "Cancelar", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    giveMedication(lastEpisode, lastMedicationRecord);
                                                }
                                            });
                                } else {
                                    giveMedication(lastEpisode, lastMedicationRecord);
                                }
                            }
                        }

                    }
                });
            }
        } else {
            // No current episode: both status icons and the fever value are cleared, and only the
            // start row is shown.
            iv_status_fever.setVisibility(View.GONE);
            iv_status_pain.setVisibility(View.GONE);
            tv_fever_value.setText("");

            llBtnsFever.setVisibility(View.GONE);
            llBtnsPain.setVisibility(View.GONE);
            llBtnsNoEpisode.setVisibility(View.VISIBLE);

            tv_fever_value.setText("");

            // The start buttons' labels are set in code each time this branch runs.
            btnFeverStart.setText("febre");
            btnFeverStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting from this button passes true, so a new fever episode always opens
                    // the fever-type screen first.
                    openFeverTypeMessage(true);
                }
            });
            btnPainStart.setText("dor");
            btnPainStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting a pain episode goes straight to the pain record screen, with this
                    // screen kept on the back stack.
                    RecordPainFragment ff = RecordPainFragment.newInstance(child.get_syncID());
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, ff).addToBackStack(
                            MediKidConfig.RECORD_PAIN_FRAGMENT_TAG).commit();
                    // Rebuilds the options menu so the next screen's fragment supplies its own
                    // items.
                    parent_activity.supportInvalidateOptionsMenu();
                }
            });
        }
        db.closeDB();
    }

    /**
     * Records one more dose of the same drug as lastMedicationRecord for the given episode. The
     * dosage and manual flag are taken from the child's settings for that drug, not copied from
     * the earlier record.
     */
    private void giveMedication(Episode episode, Record lastMedicationRecord) {
        float dosage;
        if (lastMedicationRecord.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) dosage = child.getIbuprofenoDosage();
        else dosage = child.getParacetamolDosage();

        boolean isManual;
        if (lastMedicationRecord.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) isManual = child.isIbuprofenoManualDosage();
        else isManual = child.isParacetamolManualDosage();

        Record newRecord = new Record();
        newRecord.setChildSyncID(child.get_syncID());
        newRecord.setRecordType(MediKidConfig.RECORD_TYPE_TAKE);
        newRecord.setEpisodeSyncID(episode.get_syncID());
        // The share id is read through db, which must still be usable here.
        newRecord.setShareSyncID(db.getShareIDInDB(parent_activity, child));
        newRecord.setDrugID(lastMedicationRecord.getDrugID());
        newRecord.setValue(dosage);
        newRecord.setManualDosage(isManual);
        newRecord.setDate(new Date());
        // Each new record gets a fresh UUID as its sync id, so repeated doses are separate
        // records.
        newRecord.set_syncID(MediKidConfig.generateUUID());
        newRecord.setActive(1);
        // Marks the record so the RequestManager started at the end of this method includes it in
        // the post to the server.
        newRecord.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

        // The insert uses its own helper, opened and closed around the single write, and leaves
        // the db field alone.
        DatabaseHelper db_helper = new DatabaseHelper(parent_activity);
        db_helper.createRecord(newRecord);
        db_helper.closeDB();

        // Redraws before the analytics and the sync start, so the new dose shows in the list at
        // once.
        setUpdatedUI();

        // analytics
        String action = UtilAnalytics.STATS_ACTIONS_PAIN_GIVE_MEDICATION;
        String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_PAIN;
        String name;
        if (lastMedicationRecord.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) name = "ib-u-ron";
        else name = "ben-u-ron";
        name = child.get_syncID() + "|" + name;
        UtilAnalytics.trackAction(getActivity(), action, category, name, dosage);


        RequestManager dbu = new RequestManager(parent_activity);
        dbu.execute();
    }

    /**
     * Fills the alert banner. A child that cannot start episodes gets a fixed red message with no
     * close button. Otherwise the banner follows the child's alert date: hidden when there is
     * none, red when that time has passed, brown when it is still ahead.
     */
    private void drawUserAlert() {
        if (!child.canStartEpisodes()) {
            viewWrapperAlert.setVisibility(View.VISIBLE);
            int months = child.calculateAgeInMonths();
            // These checks run in order and each overwrites the text, so the over-43 kg message
            // wins when several hold. For example, a child of 50 kg gets the scope message.
            if (months < 3) {
                tvAlertMsg.setText("Em caso de febre ou dor contacte o seu médico.");
            }
            if (child.getWeight() < 3) {
                tvAlertMsg.setText("Em caso de febre ou dor contacte o seu médico.");
            }
            if (child.getWeight() > 43) {
                tvAlertMsg.setText(
                        "O âmbito desta aplicação é apenas para crianças até 43Kg. A partir deste peso deve " +
                        "consultar o seu médico ou farmacêutico.");
            }
            viewWrapperAlert.setBackgroundColor(Color.rgb(211, 29, 39));
            // Hiding the close button keeps this blocking message from being dismissed or
            // rescheduled.
            btnAlertClose.setVisibility(View.GONE);
            return;
        }

        String txt;
        Date d = child.getAlertDate();
        if (d == null) {
            viewWrapperAlert.setVisibility(View.GONE);
        } else {
            viewWrapperAlert.setVisibility(View.VISIBLE);
            // A positive value means the reminder time has passed. With an alert at 10:00, 10:05
            // gives 300 (missed, red), while 9:50 gives -600 (upcoming, brown).
            int elapsedSeconds = (int) ((System.currentTimeMillis() - d.getTime()) / 1000);
            if (elapsedSeconds > 0) {
                viewWrapperAlert.setBackgroundColor(Color.rgb(211, 29, 39));
                txt = "Medição de temperatura perdida às {TIME}";
            } else {
                viewWrapperAlert.setBackgroundColor(Color.rgb(164, 82, 49));
                txt = "Medir temperatura às {TIME}";
            }
            // The {TIME} placeholder is replaced with the alert's hour as formatted by
            // MediKidConfig.
            txt = txt.replace("{TIME}", MediKidConfig.hourToString(d));
            tvAlertMsg.setText(txt);
            // Despite its name, the close button opens a time picker to move the reminder rather
            // than remove it.
            btnAlertClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    View dialogView = View.inflate(parent_activity, R.layout.dialog_time_picker, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(parent_activity).create();

                    final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                    // Show currentAlarmDate as the date
                    Calendar cal = Calendar.getInstance();
                    // The picker starts at the current alert's hour and minute and uses a 24-hour
                    // view.
                    cal.setTime(child.getAlertDate());
                    timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
                    timePicker.setIs24HourView(true);

                    dialogView.findViewById(R.id.date_time_set).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The new time is today with the picked hour and minute,
                                    // keeping the current seconds. Picking 09:00 at 14:20 gives a
                                    // time in the past, which is rejected by the toast below
                                    // rather than moved to tomorrow.
                                    Calendar newAlarmDateCal = Calendar.getInstance();
                                    newAlarmDateCal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
                                    newAlarmDateCal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
                                    if (newAlarmDateCal.getTimeInMillis() > System.currentTimeMillis()) {

                                        long oldAlertDateMillis = child.getAlertDate().getTime();
                                        long newAlertDateMillis = newAlarmDateCal.getTime().getTime();
                                        // How far the reminder moved, tracked in minutes. Moving
                                        // from 15:00 to 15:30 gives 1800 s, which is 30.
                                        long elapsed_sec = (newAlertDateMillis - oldAlertDateMillis) / 1000;
                                        float elapsed_minutes = elapsed_sec / 60;

                                        String action = UtilAnalytics.STATS_ACTIONS_CHILD_ALARM_UPDATE;
                                        String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_CHILD;
                                        UtilAnalytics.trackAction(getActivity(), action, category,
                                                                  child.get_syncID(), elapsed_minutes);

                                        // A notification is created for the new time, then the
                                        // banner is redrawn from the child's alert date.
                                        Child.createTempMeasureNotification(parent_activity, db, child,
                                                                            newAlarmDateCal.getTime());
                                        drawUserAlert();
                                        RequestManager dbu = new RequestManager(parent_activity);
                                        dbu.execute(); //post to server
                                        Log.d(TAG, "[onClick] New alert date: " + newAlarmDateCal.toString());
                                        // The dialog is only dismissed on success, so after the
                                        // past-time toast the user can pick again.
                                        alertDialog.dismiss();
                                    } else
                                        Toast.makeText(parent_activity, "Não pode definir data no passado",
                                                       Toast.LENGTH_SHORT).show();

                                }
                            });

                    alertDialog.setView(dialogView);
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Opens a numeric dialog to change a record's value. Temperature measures are range-checked,
     * and a successful update is posted to the server before the screen is redrawn.
     */
    private void recordEditValue(Record r) {
        final EditText edittext = new EditText(parent_activity);
        // Allows a sign and a decimal part. Commas are converted before parsing.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                              | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Prefills the current value so the user edits it rather than retyping it.
        if (r != null) edittext.setText(r.getValue() + "");
        final Record record = r;

        AlertDialog.Builder alert = new AlertDialog.Builder(parent_activity);
        alert.setMessage(getString(R.string.insert_value));
        alert.setTitle("Editar valor");
        alert.setView(edittext);

        alert.setPositiveButton(getString(pt.taltero.mvlib.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                parent_activity.hideSoftKeyboard();

                NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());

                try {
                    // Accepts either decimal mark. "38,5" becomes "38.5" and parses to 38.5. Empty
                    // or non-numeric input throws, and the catch below shows a toast.
                    float value = Float.parseFloat(edittext.getText().toString().trim()
                                                           .replace(",", "."));
                    if (record.getRecordType() == MediKidConfig.RECORD_TYPE_MEASURE) {
                        // caso seja um registo de temperatura tens de fazer aquela validacao
                        if (value < MediKidConfig.FEVER_MIN || value > MediKidConfig.FEVER_MAX) {
                            Toast.makeText(parent_activity, "Introduza um valor entre 34ºC e 42ºC",
                                           Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    record.setValue(value);
                    // Marks the record for the next sync. The RequestManager below only starts
                    // when the update succeeds.
                    record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

                    db = new DatabaseHelper(parent_activity);
                    long result = db.updateRecord(record);
                    db.closeDB();

                    // A positive result from updateRecord counts as success. Otherwise only an
                    // error toast is shown.
                    if (result > 0) {
                        // reload a lista para ja mostrar
                        adapter.notifyDataSetInvalidated();
                        RequestManager dbu = new RequestManager(parent_activity);
                        dbu.execute(); //post to server
                        Toast.makeText(parent_activity, "Registo atualizado", Toast.LENGTH_SHORT).show();

                        // analytics
                        String action = UtilAnalytics.STATS_ACTIONS_RECORD_UPDATE_VALUE;
                        String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_RECORD;
                        String name = child.get_syncID();
                        UtilAnalytics.trackAction(getActivity(), action, category, name);
                    } else {
                        Toast.makeText(parent_activity, "Ocorreu um erro ao atualizar o registo",
                                       Toast.LENGTH_SHORT).show();
                    }
                    parent_activity.hideSoftKeyboard();

                    // Reloads from the database after both outcomes, so the list shows the stored
                    // value.
                    setUpdatedUI();
                } catch (NumberFormatException nfe) {
                    Toast.makeText(parent_activity, "Introduza um valor para o registo", Toast.LENGTH_SHORT).show();
                    Log.e(TAG, "[recordEditValue/setPositiveButton/onClick] " + nfe.getLocalizedMessage());
                }
            }
        });
        alert.setNegativeButton(getString(pt.taltero.mvlib.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                parent_activity.hideSoftKeyboard();
            }
        });
        alert.show();
        edittext.requestFocus();

        parent_activity.showSoftKeyboard();
    }

    /**
     * Opens a date and time picker preset to the record's date and stores the chosen moment on the
     * record. Dates before the child's birthday are refused.
     */
    private void recordEditDate(Record r) {
        final Record record = r;
        View dialogView = View.inflate(parent_activity, R.layout.dialog_datetime_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(parent_activity).create();
        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        Calendar cal = Calendar.getInstance();
        cal.setTime(r.getDate());
        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        timePicker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The five-field constructor leaves seconds and milliseconds at zero.
                Calendar newRecordDateCal = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(),
                                                                  datePicker.getDayOfMonth(),
                                                                  timePicker.getCurrentHour(),
                                                                  timePicker.getCurrentMinute());

                // A date before the birthday is refused with a toast. The dialog stays open so
                // another date can be picked.
                if (newRecordDateCal.getTimeInMillis() < child.getBirthday().getTime()) {
                    Toast.makeText(parent_activity, "A data não pode ser inferior à data de nascimento",
                                   Toast.LENGTH_SHORT).show();
                    return;
                }

                record.setDate(newRecordDateCal.getTime());
                record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

                db = new DatabaseHelper(parent_activity);
                long result = db.updateRecord(record);
                db.closeDB();

                if (result > 0) {
                    // Only the list is redrawn, from the same record objects. There is no full
                    // reload through setUpdatedUI here.
                    adapter.notifyDataSetInvalidated();
                    RequestManager dbu = new RequestManager(parent_activity);
                    dbu.execute(); //post to server
                    // analytics
                    String action = UtilAnalytics.STATS_ACTIONS_RECORD_UPDATE_DATE;
                    String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_RECORD;
                    String name = child.get_syncID();
                    UtilAnalytics.trackAction(getActivity(), action, category, name);

                    Toast.makeText(parent_activity, "Registo atualizado", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(parent_activity, "Ocorreu um erro ao atualizar o registo", Toast.LENGTH_SHORT).show();
                }

                // Closes the dialog after a success or a failed update alike.
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();

    }

    /**
     * Confirms, then deactivates the record by setting active to 0 instead of removing the row.
     * setUpdatedUI then reloads only active records, so the record drops out of the list.
     */
    private void recordDelete(Record r) {
        final Record record = r;
        UtilViews.showYesNoDialog(parent_activity, getString(R.string.record_delete),
                                  getString(R.string.record_delete_text),
                                  getString(pt.taltero.mvlib.R.string.yes),
                                  getString(pt.taltero.mvlib.R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // analytics
                        String action = UtilAnalytics.STATS_ACTIONS_RECORD_DELETE;
                        String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_RECORD;
                        String name = child.get_syncID();
                        // The analytics event is sent as soon as "yes" is chosen, before the
                        // update and whatever its result.
                        UtilAnalytics.trackAction(getActivity(), action, category, name);

                        record.setActive(0);
                        // Marks the change so the deactivation is posted to the server.
                        record.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

                        db = new DatabaseHelper(parent_activity);
                        long result = db.updateRecord(record);
                        db.closeDB();

                        if (result > 0) {
                            // reload a lista para ja mostrar
                            adapter.notifyDataSetInvalidated();
                            RequestManager dbu = new RequestManager(parent_activity);
                            dbu.execute(); //post to server
                            Toast.makeText(parent_activity, getString(R.string.record_deleted), Toast.LENGTH_SHORT)
                                 .show();
                        } else {
                            Toast.makeText(parent_activity, getString(R.string.record_delete_error), Toast.LENGTH_SHORT)
                                 .show();
                        }

                        // Runs after both outcomes and redraws the list from the active records.
                        setUpdatedUI();
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items left by other fragments, so only this screen's items show.
        menu.clear();

        // The edit and share items are only added for the child's owner, so for others the switch
        // below never sees their ids.
        if (child.isOwner(parent_activity)) {

            // edit kid option

            MenuItem edit_kid_ab = menu.add(Menu.NONE, R.id.edit_kid_ab_btn, 1, R.string.edit_kid_ab_btn);
            edit_kid_ab.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            edit_kid_ab.setIcon(R.drawable.ic_edit);

            MenuItem share_ip_ab_btn = menu.add(Menu.NONE, R.id.share_ab_btn, 2, "Partilhar");
            share_ip_ab_btn.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            share_ip_ab_btn.setIcon(R.drawable.ic_share_24px);

        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share_ab_btn:
                ShareKidFragment f = ShareKidFragment.newInstance(child.get_syncID());
                UtilFragment.replaceFragmentAddToBackstack(getActivity(), f, R.id.content_frame,
                                                           MediKidConfig.SHARE_KID_FRAGMENT_TAG);
                // Rebuilds the menu so the share screen supplies its own items.
                parent_activity.supportInvalidateOptionsMenu();
                return true;
            case R.id.edit_kid_ab_btn:
                openEditProfile();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Opens the profile editor for this child with this screen on the back stack. The reload in
     * setUpdatedUI shows the changes on return.
     */
    private void openEditProfile() {

        KidProfileEditFragment ff = KidProfileEditFragment.newInstance(child.get_syncID());
        UtilFragment.replaceFragmentAddToBackstack(getActivity(), ff, R.id.content_frame,
                                                   MediKidConfig.KID_PROFILE_EDIT_FRAGMENT_TAG);

        parent_activity.supportInvalidateOptionsMenu();
    }

    /**
     * Opens the dosage screen for this child, stacked under the add-kid tag.
     */
    private void openEditDosage() {
        ProfileDosageFragment ff = ProfileDosageFragment.newInstance(child.get_syncID());
        UtilFragment.replaceFragmentAddToBackstack(getActivity(), ff, R.id.content_frame,
                                                   MediKidConfig.ADD_KID_FRAGMENT_TAG);
        parent_activity.supportInvalidateOptionsMenu();
    }

    /**
     * Entry for the fever add button. It may skip the fever-type screen.
     */
    private void openFeverTypeMessage() {
        openFeverTypeMessage(false);
    }

    /**
     * Chooses between recording a temperature directly and showing the fever-type screen first.
     */
    private void openFeverTypeMessage(boolean isFromButton) {
        SharedPreferences myPreferences
                = getActivity().getSharedPreferences(MediKidConfig.SETTING_FILE,
                                                                         Context.MODE_PRIVATE);
        boolean seenFeverTypeMsg = myPreferences.getBoolean(MediKidConfig.SETTING_USER_SEEN_FEVER_TYPE_MSG, false);
        // The direct path needs all three conditions: the message was seen before, the call did
        // not come from the start button, and the child has a fever measure type. Any other case
        // shows the fever-type screen.
        if (seenFeverTypeMsg && !isFromButton && child.getFeverMeasureType() != Record.FEVER_MEASURE_TYPE_UNDEFINED) {
            RecordFeverFragment f = RecordFeverFragment.newInstance(child.get_syncID());
            getFragmentManager().beginTransaction().replace(R.id.content_frame, f).addToBackStack(
                    MediKidConfig.RECORD_TEMP_FRAGMENT_TAG).commit();
            parent_activity.supportInvalidateOptionsMenu();
        } else {
            // primeira vez, a partir do botao ou sem tipo de febre: mostra msg sobre tipo de febre
            SharedPreferences.Editor myPrefsEditor = myPreferences.edit();
            // commit writes synchronously, so the flag is stored before the next screen opens.
            // Both paths use the same back stack tag.
            myPrefsEditor.putBoolean(MediKidConfig.SETTING_USER_SEEN_FEVER_TYPE_MSG, true).commit();
            KidFeverTypeFragment f = KidFeverTypeFragment.newInstance(child.get_syncID());
            getFragmentManager().beginTransaction().replace(R.id.content_frame, f).addToBackStack(
                    MediKidConfig.RECORD_TEMP_FRAGMENT_TAG).commit();
            parent_activity.supportInvalidateOptionsMenu();
        }

    }

    // receber eventos
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppEvents.DoctorNewRecord event) {
        // Doctor records are added and deleted on other screens. These handlers run on the main
        // thread, as the subscribe mode sets, so setUpdatedUI can touch views directly.
        setUpdatedUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AppEvents.DoctorDeleteRecord event) {
        setUpdatedUI();
    }

    /**
     * Handles list taps by row type. Start and end marker rows match no case and do nothing.
     */
    private class EpisodeRecordOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The position indexes data directly, which holds because the adapter was built from
            // that same list with no extra header views.
            EpisodeRecordAdapter.EpisodeRecordItem item = data.get(position);

            switch (item.type) {
                // A past episode opens its detail screen, stacked under the pain record tag.
                case EpisodeRecordAdapter.TYPE_EPISODE:  // Episode
                    Episode episode = (Episode) item.object;
                    EpisodeDetailFragment f = EpisodeDetailFragment.newInstance(child.get_syncID(),
                                                                                episode.get_syncID());
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, f).addToBackStack(
                            MediKidConfig.RECORD_PAIN_FRAGMENT_TAG).commit();
                    parent_activity.supportInvalidateOptionsMenu();
                    break;
                // Tapping the history header runs the same server sync as swipe-to-refresh.
                case EpisodeRecordAdapter.TYPE_HEADER:  // History title
                    updateContentsFromServer();
                    break;
                case EpisodeRecordAdapter.TYPE_RECORD:  // Last episode record
                    final Record r = (Record) item.object;

                    // Consultation records open the doctor screen for that record instead of the
                    // edit options.
                    if (r.getRecordType() == MediKidConfig.RECORD_TYPE_CONSULTA) {
                        DoctorFragment doctorFragment = DoctorFragment.newInstance(child.get_syncID(), r.get_syncID());
                        UtilFragment.replaceFragmentAddToBackstack(getActivity(), doctorFragment, R.id.content_frame,
                                                                   MediKidConfig.FRAGMENT_TAG_DOCTOR);
                        parent_activity.supportInvalidateOptionsMenu();
                    } else {
                        // The option order must match the cases 0, 1 and 2 in the switch below.
                        final CharSequence[] items = {"Apagar", "Editar valor", "Editar data"};
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle("Opções:");
                        alert.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case 0:  // Delete record
                                        recordDelete(r);
                                        break;
                                    case 1:  // Edit record - Value
                                        recordEditValue(r);
                                        break;
                                    case 2:  // Edit record - Date
                                        recordEditDate(r);
                                        break;
                                }
                                dialogInterface.dismiss();
                            }
                        });
                        alert.show();
                    }
                    break;
            }
        }
    }

    ////// Episode Button Listeners /////
    private class EpisodeButtonEditClickListener implements View.OnClickListener {
        /**
         * Renames the current episode. An empty or all-blank name is ignored and the dialog closes
         * with no change. A valid name is saved through db, the screen is redrawn and the change
         * is posted to the server.
         */
        public void onClick(View v) {

            final EditText input = new EditText(parent_activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(lastEpisode.getTitle());

            AlertDialog.Builder alert = new AlertDialog.Builder(parent_activity);
            alert.setTitle("Editar nome do episódio");
            alert.setView(input);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString().trim();
                    if (value.length() > 0) {
                        lastEpisode.setTitle(value);
                        lastEpisode.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                        // The update goes through the shared db helper. The false flag differs
                        // from the close listener, which passes true.
                        db.updateEpisode(lastEpisode, false);
                        setUpdatedUI();
                        parent_activity.hideSoftKeyboard();
                        RequestManager dbu = new RequestManager(parent_activity);
                        dbu.execute(); //post to server
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    parent_activity.hideSoftKeyboard();
                }
            });

            alert.show();

            input.requestFocus();
            parent_activity.showSoftKeyboard();
        }
    }

    /**
     * Opens the doctor screen for the child with no record id, so a new consultation is started
     * rather than an existing one shown.
     */
    private class EpisodeButtonDoctorClickListener implements View.OnClickListener {
        public void onClick(View v) {
            DoctorFragment f = DoctorFragment.newInstance(child.get_syncID());
            getFragmentManager().beginTransaction().replace(R.id.content_frame, f).addToBackStack(
                    MediKidConfig.FRAGMENT_TAG_DOCTOR).commit();
            parent_activity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Asks for confirmation, then ends the current episode and detaches it from the child.
     */
    private class EpisodeButtonCloseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The episode's type word in the question: "febre" for fever, "dor" for any other
            // type.
            final String name = (lastEpisode.getType() == MediKidConfig.EPISODE_TYPE_FEVER ? "febre" : "dor");
            new AlertDialog.Builder(parent_activity).setTitle("Terminar episódio").setMessage(
                    "Tem a certeza que deseja terminar o episódio de " + name + "?").setPositiveButton("Sim",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The end date is the moment of confirmation.
                            lastEpisode.setEndDate(new Date());
                            lastEpisode.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                            db.updateEpisode(lastEpisode, true);
                            // Clearing the child's alert and episode id is what makes the next
                            // updateDataFromDB find no current episode, so the no-episode buttons
                            // return.
                            child.setAlertDate(null);
                            child.setAlertMsg(null);
                            child.setEpisodeSyncID("");
                            child.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);
                            db.updateChild(child);
                            RequestManager dbu = new RequestManager(parent_activity);
                            dbu.execute(); //post to server


                            // analytics
                            if (lastEpisode.getType() == MediKidConfig.EPISODE_TYPE_PAIN) {
                                final Record lastMedicationRecord = db.getLastMedicationRecordOfEpisode(
                                        lastEpisode.get_syncID());
                                if (lastMedicationRecord != null) {
                                    String action = UtilAnalytics.STATS_ACTIONS_PAIN_CLOSE;
                                    String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_PAIN;
                                    String name;
                                    if (lastMedicationRecord.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP)
                                        name = "ib-u-ron";
                                    else
                                        name = "ben-u-ron";
                                    name = child.get_syncID() + "|" + name;
                                    UtilAnalytics.trackAction(getActivity(), action, category, name);
                                }
                            } else {
                                String action = UtilAnalytics.STATS_ACTIONS_FEVER_CLOSE;
                                String category = UtilAnalytics.STATS_ACTIONS_CATEGORY_FEVER;
                                String name = child.get_syncID();
                                UtilAnalytics.trackAction(getActivity(), action, category, name);
                            }

                            // The refresh hides the current-episode header after closing.
                            lastEpisode = null;
                            // setUpdatedUI reloads lastEpisode from the child, which now has an
                            // empty episode id, so it stays null after the redraw.
                            setUpdatedUI();
                        }
                    }).setNegativeButton(
                    "Não", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }
}
