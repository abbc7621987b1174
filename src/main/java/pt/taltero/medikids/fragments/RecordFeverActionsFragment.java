/*
 * Shows the fever-action screen for one child. It reads the child and the current episode's
 * records from DatabaseHelper, picks a suggested option among ibuprofen, paracetamol, waiting and
 * an SNS panel, and fills each option's panel with dose text, warnings and an alarm hour.
 * onCreateView does all the reading and layout work in one pass. The fields it sets
 * (pos_suggested, pos_selected, waitHours, last_med_time, last_med_taken) are later read by the
 * tab handlers and by SavePainRecord. Pressing register runs SavePainRecord in the background,
 * which saves a take and schedules a temperature alarm for the selected tab, sends an analytics
 * action, then starts a RequestManager and returns to the child's profile.
 */
package pt.taltero.medikids.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Date;

import pt.mitebex.febreidor.R;
import pt.taltero.lib.util.views.ViewInitializer;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.http.RequestManager;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.util.UtilAnalytics;
import pt.taltero.mvlib.util.AssetsUtil;

/**
 * Screen state lives in plain fields that the selection helpers change together with the bound
 * views, so those helpers can only run after onCreateView has looked the views up.
 */
public class RecordFeverActionsFragment extends BaseFragment {

    private static final String TAG = RecordFeverActionsFragment.class.getSimpleName();
    /**
     * Option codes shared by pos_selected, pos_suggested and the optionDefinedOutside argument; 0
     * in pos_suggested or optionDefinedOutside means no option.
     */
    public static final int OPTION_IBURON = 1;
    public static final int OPTION_PARACETAMOL = 2;
    public static final int OPTION_WAIT = 3;
    public static final int OPTION_SNS = 4;

    /**
     * Shared helper: onCreateView and SavePainRecord read through it, and addNewTakeRecord and
     * addNewAlarm write through it.
     */
    DatabaseHelper db;
    /**
     * Temperatures at or above this show the high-fever alert on all three panels; this limit is
     * fixed, unlike maxFeverValue, which depends on how the temperature was measured.
     */
    float HIGH_FEVER_VAL = 39.1f;

    String child_id = "";
    float fever_value_actual;
    Child child;
    LinearLayout parac_wrapper;
    FontTextView tv_temperature;
    private float maxFeverValue;
    LinearLayout layout_parac_wrapper;
    LinearLayout layout_ibup_wrapper;
    LinearLayout layout_wait_wrapper;
    LinearLayout llSNSWrapper;
    FontTextView btn_ibup;
    FontTextView btn_parac;
    FontTextView btn_wait;
    FontTextView tvSNSWarning;
    LinearLayout llRoundedButtons;
    RelativeLayout rl_checkmark;
    RelativeLayout rl_arrow;
    /**
     * Tab currently shown; it starts as OPTION_IBURON and only the select_* helpers and
     * selectSNSTab change it, from the end of onCreateView or from the tab buttons.
     */
    int pos_selected = RecordFeverActionsFragment.OPTION_IBURON;
    /**
     * Option marked by the checkmark; one set*AsSuggested helper sets it in onCreateView, and it
     * is reported as the recommendation in analytics.
     */
    int pos_suggested = 0;
    /**
     * Whole hours since the first take record returned for the episode, truncated by
     * get_date_diff_in_hours; Long.MAX_VALUE when there is none, so every hour comparison below
     * fails.
     */
    long last_med_time;
    /**
     * Drug id of that same take, or 0 when the episode has no takes.
     */
    int last_med_taken;
    FontTextView ibup_main_text;
    FontTextView ibup_alarm_top;
    FontTextView ibup_warn, ibup_alert, ibup_highfever_alert, wait_highfever_alert;

    FontTextView parac_main_text;
    FontTextView parac_alarm_top;
    FontTextView parac_warn, parac_alert, parac_highfever_alert;

    FontTextView wait_main_text;
    FontTextView wait_alarm_top;
    FontTextView wait_warn, waitInfo;

    FontTextView tv_register_btn;

    private static final String ARG_OPTION_DEFINED_OUTSIDE = "option_defined_outside";

    private PendingIntent pendingIntent;
    /**
     * Hours until the alarm set when the wait tab is registered; onCreateView sets 4, 1 or 2 from
     * the last take and the fever, and it stays 2 when that block is skipped.
     */
    int waitHours = 2;
    /**
     * Option chosen by the caller. It is used only when paracetamol was taken between 2 and 6 h
     * ago and no ibuprofen was taken after it.
     */
    int optionDefinedOutside = 0;

    /**
     * Builds the fragment with no outside option by storing 0, so the suggestion switch falls to
     * its default case and suggests waiting.
     */
    public static RecordFeverActionsFragment newInstance(String child_id, float fever_val) {
        RecordFeverActionsFragment fragment = new RecordFeverActionsFragment();
        Bundle args = new Bundle();
        args.putString("child_id", child_id);
        args.putFloat("fever_value", fever_val);
        args.putInt(ARG_OPTION_DEFINED_OUTSIDE, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as above but with a caller-chosen option code; any value other than the four OPTION_
     * constants behaves like 0.
     */
    public static RecordFeverActionsFragment newInstance(String child_id, float fever_val, int optionDefinedOutside) {
        RecordFeverActionsFragment fragment = new RecordFeverActionsFragment();
        Bundle args = new Bundle();
        args.putString("child_id", child_id);
        args.putFloat("fever_value", fever_val);
        args.putInt(ARG_OPTION_DEFINED_OUTSIDE, optionDefinedOutside);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts density-independent pixels to rounded pixels for the current display, used for the
     * arrow and checkmark offsets.
     */
    private int dip_to_px(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Returns whole hours, truncating at each division; 3 h 59 min gives 3, and an early date
     * later than the later one gives zero or a negative value.
     */
    private long get_date_diff_in_hours(Date later, Date early) {
        long diff = later.getTime() - early.getTime();
        long diffSeconds = diff / 1000;
        long diffMinutes = diffSeconds / 60;
        long diffHours = diffMinutes / 60;
        return diffHours;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.record_fever_actions_fragment, container, false);
        UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_FEVER_ACTION);
        setHasOptionsMenu(true);

        // getArguments() is read without a null check, so the fragment must be created through one
        // of the newInstance methods.
        Bundle args = getArguments();
        child_id = args.getString("child_id");
        fever_value_actual = args.getFloat("fever_value");
        optionDefinedOutside = args.getInt(ARG_OPTION_DEFINED_OUTSIDE);

        // A fresh helper is opened for the child lookup. When the id matches no child, the
        // fragment pops itself off the back stack and returns no view.
        db = new DatabaseHelper(getActivity().getApplicationContext());
        child = db.getChild(child_id);
        db.closeDB();

        if (child == null) {
            Log.e("debug", "invalid child id");
            getFragmentManager().popBackStack();
            return null;
        }

        // The fever limit comes from the measure type of the episode's last measure, through
        // Child.maxFeverByType; the same value drives the suggestion, the panel texts and the wait
        // info below.
        Record rLastFeverMeasure = db.getLastMeasureRecordOfEpisode(child.getEpisodeSyncID());
        maxFeverValue = Child.maxFeverByType(rLastFeverMeasure.getFeverMeasureType());

        setActionBarTitle("Febre");
        setActionBarColor(R.color.actionbar);

        ViewInitializer vi = new ViewInitializer(v);

        this.llRoundedButtons = (LinearLayout) vi.get(R.id.ll_rounded);
        this.llSNSWrapper = (LinearLayout) vi.get(R.id.ll_sns_wrapper);
        this.tvSNSWarning = (FontTextView) vi.get(R.id.tv_sns_warn);


        this.tv_temperature = (FontTextView) vi.get(R.id.tv_temperature);
        this.btn_ibup = (FontTextView) vi.get(R.id.btn_ibup);
        // Html.fromHtml renders the small superscript registered sign after the name, which plain
        // setText would show as raw tags.
        this.btn_ibup.setText(Html.fromHtml("ib-u-ron<sup><small>\u00AE</small></sup>"));
        this.btn_parac = (FontTextView) vi.get(R.id.btn_parac);
        this.btn_parac.setText(Html.fromHtml("ben-u-ron<sup><small>\u00AE</small></sup>"));
        this.btn_wait = (FontTextView) vi.get(R.id.btn_wait);
        this.rl_checkmark = (RelativeLayout) vi.get(R.id.rl_checkmark);
        this.rl_arrow = (RelativeLayout) vi.get(R.id.rl_arrow);
        this.layout_parac_wrapper = (LinearLayout) vi.get(R.id.layout_parac_wrapper);
        this.parac_wrapper = (LinearLayout) vi.get(R.id.ll_wrapper_para);
        this.parac_main_text = (FontTextView) vi.get(R.id.parac_main_text);
        this.parac_alarm_top = (FontTextView) vi.get(R.id.parac_alarm_top);
        this.parac_warn = (FontTextView) vi.get(R.id.parac_warn);
        this.parac_alert = (FontTextView) vi.get(R.id.parac_alert);
        this.layout_ibup_wrapper = (LinearLayout) vi.get(R.id.layout_ibup_wrapper);
        this.ibup_main_text = (FontTextView) vi.get(R.id.ibup_main_text);
        this.ibup_alarm_top = (FontTextView) vi.get(R.id.ibup_alarm_top);
        this.ibup_warn = (FontTextView) vi.get(R.id.ibup_warn);
        this.ibup_alert = (FontTextView) vi.get(R.id.ibup_alert);
        this.layout_wait_wrapper = (LinearLayout) vi.get(R.id.layout_wait_wrapper);
        this.wait_main_text = (FontTextView) vi.get(R.id.wait_main_text);
        this.wait_alarm_top = (FontTextView) vi.get(R.id.wait_alarm_top);
        this.wait_warn = (FontTextView) vi.get(R.id.wait_warn);
        this.waitInfo = (FontTextView) vi.get(R.id.wait_info);
        this.ibup_highfever_alert = (FontTextView) vi.get(R.id.ibup_fever_alert);
        this.parac_highfever_alert = (FontTextView) vi.get(R.id.parac_fever_alert);
        this.wait_highfever_alert = (FontTextView) vi.get(R.id.wait_fever_alert);
        this.tv_register_btn = (FontTextView) vi.get(R.id.tv_register_btn);

        // Concatenating with an empty string formats the float as Java does, so 38.5 shows as
        // "38.5" and 39 as "39.0".
        this.tv_temperature.setText(fever_value_actual + "");

        // Take records of the current episode for this child. The code treats the first element as
        // the latest take, both for the drug id and for the hour count.
        final ArrayList<Record> records = db.getRecordsForChildByFilters(child_id,
                child.getEpisodeSyncID(), -1,
                MediKidConfig.RECORD_TYPE_TAKE, -1, true);


        if (records.size() > 0) {
            last_med_taken = records.get(0).getDrugID();
            last_med_time = get_date_diff_in_hours(new Date(), records.get(0).getDate());
        } else {
            last_med_taken = 0;
            last_med_time = Long.MAX_VALUE; //way before 4H
        }

        String s;
        Spanned displayTextIbup;
        // A dose line is shown when a manual dose is set or the weight is above the ibuprofen
        // minimum, with " (dose manual)" appended for manual doses; otherwise the panel shows only
        // the doctor notice.
        if (child.isIbuprofenoManualDosage() || (child.getWeight() > MediKidConfig.DRUG_MINWEIGHT_IBUPROFENO)) {
            s = "<strong>Administrar " + child.getFormattedIbuprofenoDosage() + " ml de ib-u-ron<sup><small>\u00AE</small></sup></strong> 20 mg/ml suspens\u00e3o oral";
            displayTextIbup = Html.fromHtml((child.isIbuprofenoManualDosage()) ? s + " (dose manual)" : s);
        } else {
            s = "Em caso de febre ou dor contacte o seu médico. Este medicamento não deve ser utilizado em crianças com menos de 3 meses ou peso inferior a 5 Kg.";
            displayTextIbup = Html.fromHtml(s);
        }

        Spanned displayTextParac;
        // Paracetamol uses the opposite weight test: a dose line when the dose is manual or the
        // weight is below the maximum, otherwise a note that this syrup is indicated only up to
        // that weight.
        if (child.isParacetamolManualDosage() || (child.getWeight() < MediKidConfig.DRUG_MAXWEIGHT_PARACETAMOL)) {
            s = "<strong>Administrar " + child.getFormattedParacetamolDosage() + " ml de paracetamol ben-u-ron<sup><small>\u00AE</small></sup></strong> 40 mg/ml xarope";
            displayTextParac = Html.fromHtml((child.isParacetamolManualDosage()) ? s + " (dose manual)" : s);
        } else {
            s = "Paracetamol ben-u-ron<sup><small>\u00AE</small></sup> 40 mg/ml xarope está indicado em crianças até 32 Kg. A partir deste peso deve consultar o seu médico ou farmacêutico.";
            displayTextParac = Html.fromHtml(s);
        }

        // Example: 39.1 shows the alert on all three panels, and 39.0 hides it on all three.
        if (fever_value_actual >= HIGH_FEVER_VAL) {
            this.ibup_highfever_alert.setVisibility(FontTextView.VISIBLE);
            this.parac_highfever_alert.setVisibility(FontTextView.VISIBLE);
            this.wait_highfever_alert.setVisibility(FontTextView.VISIBLE);
        } else {
            this.ibup_highfever_alert.setVisibility(FontTextView.GONE);
            this.parac_highfever_alert.setVisibility(FontTextView.GONE);
            this.wait_highfever_alert.setVisibility(FontTextView.GONE);
        }

        // Rules for the suggested option. Below the type's fever limit, waiting is suggested.
        // Otherwise, paracetamol taken more than 6 h ago, or never, suggests paracetamol.
        // Paracetamol taken under 2 h ago, or ibuprofen taken after it, suggests waiting. Any
        // other case uses the caller's option, or waiting when it gives none.
        if (fever_value_actual < Child.maxFeverByType(rLastFeverMeasure.getFeverMeasureType())) {
            setWaitAsSuggested();
        } else {
            Record recLastPara = db.getLastMedicationParacetamolRecordOfEpisode(child.getEpisodeSyncID());

            Record recLastIbup = db.getLastMedicationIbuprofenoRecordOfEpisode(child.getEpisodeSyncID());

            // Elapsed times are compared in whole seconds: 21600 s is 6 h and 7200 s is 2 h.
            // Example: paracetamol 90 min ago (5400 s) suggests waiting; 3 h ago with no ibuprofen
            // after it uses the caller's option; 7 h ago (25200 s) falls to the outer else and
            // suggests paracetamol.
            if (recLastPara != null && ((new Date().getTime() - recLastPara.getDate().getTime()) / 1000) <= 21600) {
                if (((new Date().getTime() - recLastPara.getDate().getTime()) / 1000) < 7200) {
                    setWaitAsSuggested();
                } else if (recLastPara != null && recLastIbup != null && (recLastIbup.getDate().getTime() > recLastPara.getDate().getTime())) {
                    setWaitAsSuggested();
                } else {

                    // Without an outside option (0) waiting is suggested, so a tab is always
                    // shown and register saves what it shows.
                    switch (optionDefinedOutside) {
                        case OPTION_PARACETAMOL:
                            setParacAsSuggested();
                            break;
                        case OPTION_IBURON:
                            setIbupAsSuggested();
                            break;
                        case OPTION_WAIT:
                            setWaitAsSuggested();
                            break;
                        case OPTION_SNS:
                            setSNSAsSuggested();
                            break;
                        default:
                            setWaitAsSuggested();
                            break;
                    }
                }
            } else {
                setParacAsSuggested();
            }
        }

        // Fills the panels in time bands of last_med_time: under 4 h, then by fever against
        // maxFeverValue, with a 6 h split on the last drug. On a first creation pos_selected still
        // holds OPTION_IBURON here, because tabs are selected only further down.
        if (pos_selected != OPTION_SNS && pos_selected > 0) {
            // A take under 4 whole hours ago warns against both drugs with the same text and sets
            // a 4 h wait. Example: a take 3 h 50 min ago gives last_med_time 3.
            if (last_med_time < 4) {
                this.ibup_main_text.setText(displayTextIbup);
                this.ibup_alarm_top.setVisibility(FontTextView.GONE);
                this.ibup_warn.setText("Não deve medicar novamente antes da anterior medicação produzir efeito");

                this.parac_main_text.setText(displayTextParac);
                this.parac_alarm_top.setVisibility(FontTextView.GONE);
                this.parac_warn.setText("Não deve medicar novamente antes da anterior medicação produzir efeito");

                waitHours = 4;
                this.wait_main_text.setText("Aguardar 4h");
                this.wait_alarm_top.setVisibility(FontTextView.GONE);
            } else {
                // From here the last take is at least 4 h old, or there is none. At or above the
                // limit the wait is 1 h, and the alarm hour below appears on each drug panel that
                // carries no warning.
                if (fever_value_actual >= maxFeverValue) {
                    Record lastRecord = records.size() > 0 ? records.get(0) : null;
                    Date lastRecordDate = (lastRecord != null && last_med_time < 6) ? lastRecord.getDate() : new Date();
                    // 21600000 ms is 6 h after the latest take, or after now when there is none or
                    // it was 6 h ago or more. Example: a take at 14:00 gives "Medir temperatura às
                    // 20:00".
                    Date timeDate = new Date(lastRecordDate.getTime() + 21600000L);
                    String alarm_hour = "Medir temperatura às " + MediKidConfig.hourToString(timeDate);

                    waitHours = 1;
                    this.wait_main_text.setText("Aguardar 1h");
                    this.wait_alarm_top.setVisibility(FontTextView.GONE);
                    this.wait_warn.setText("A OMS aconselha a medicar a criança sempre que a temperatura é superior a " + maxFeverValue + "ºC");

                    // No take in the episode: paracetamol gets the alarm hour, while ibuprofen
                    // carries the note that paracetamol should be the first approach.
                    if (last_med_taken == 0) {
                        this.ibup_main_text.setText(displayTextIbup);
                        this.ibup_alarm_top.setVisibility(FontTextView.GONE);
                        this.ibup_warn.setText("A OMS sugere que a primeira abordagem terapêutica à febre deve ser feita com paracetamol");

                        this.parac_main_text.setText(displayTextParac);
                        this.parac_alarm_top.setText(alarm_hour);
                        this.parac_warn.setVisibility(FontTextView.GONE);
                    } else if (last_med_taken == MediKidConfig.RECORD_DRUG_PARAC) {
                        if (last_med_time < 6) {
                            this.ibup_main_text.setText(displayTextIbup);
                            this.ibup_alarm_top.setText(alarm_hour);
                            this.ibup_warn.setVisibility(FontTextView.GONE);

                            this.parac_main_text.setText(displayTextParac);
                            this.parac_alarm_top.setVisibility(FontTextView.GONE);
                            this.parac_warn.setText("Voltar a medicar paracetamol poderá ultrapassar a dose máxima recomendada");
                        } else {
                            this.ibup_main_text.setText(displayTextIbup);
                            this.ibup_alarm_top.setText(alarm_hour);
                            this.ibup_warn.setVisibility(FontTextView.GONE);

                            this.parac_main_text.setText(displayTextParac);
                            this.parac_alarm_top.setText(alarm_hour);
                            this.parac_warn.setVisibility(FontTextView.GONE);
                        }
                    } else {
                        // Any other last drug id: paracetamol always shows the alarm hour, and
                        // ibuprofen is warned against only when that take was under 6 h ago.
                        this.parac_main_text.setText(displayTextParac);
                        this.parac_alarm_top.setText(alarm_hour);
                        this.parac_warn.setVisibility(FontTextView.GONE);

                        if (last_med_time < 6) {
                            this.ibup_main_text.setText(displayTextIbup);
                            this.ibup_alarm_top.setVisibility(FontTextView.GONE);
                            this.ibup_warn.setText("Voltar a medicar ibuprofeno poderá ultrapassar a dose máxima recomendada");
                        } else {
                            this.ibup_main_text.setText(displayTextIbup);
                            this.ibup_alarm_top.setText(alarm_hour);
                            this.ibup_warn.setVisibility(FontTextView.GONE);
                        }
                    }
                } else {
                    // Below the limit both drug panels say medication is advised only above it,
                    // and waiting is 2 h, with a reminder that the episode closes after 24 h
                    // without fever.
                    this.ibup_main_text.setText(displayTextIbup);
                    this.ibup_alarm_top.setVisibility(FontTextView.GONE);
                    this.ibup_warn.setText("A OMS apenas aconselha a medicar a criança quando a temperatura é superior a " + maxFeverValue + "ºC");

                    this.parac_main_text.setText(displayTextParac);
                    this.parac_alarm_top.setVisibility(FontTextView.GONE);
                    this.parac_warn.setText("A OMS apenas aconselha a medicar a criança quando a temperatura é superior a " + maxFeverValue + "ºC");

                    waitHours = 2;
                    this.wait_main_text.setText("Aguardar 2h");
                    this.wait_alarm_top.setVisibility(FontTextView.GONE);
                    this.wait_warn.setText("Volte a medir a temperatura após 2 horas, após 24 horas sem febre o episódio será encerrado");
                }
            }
        }

        // The helper is reopened just for today's totals and closed right after.
        db = new DatabaseHelper(getActivity().getApplicationContext());
        float ibu_today = db.getTotalIbuprofenoToday(parent_activity, child);
        float para_today = db.getTotalParacetomalToday(parent_activity, child);
        db.closeDB();

        // The int cast truncates the weight, so 12.8 kg is passed as 12 to both daily-maximum
        // calculations.
        float max_daily_ibu = MediKidConfig.calcMaxDayDosageForIbuprofeno((int) child.getWeight());
        float max_daily_parac = MediKidConfig.calcMaxDayDosageForParacetamol((int) child.getWeight());

        // Alert when one more standard dose would take today's total over the daily maximum.
        // Example: 10 given today, a dose of 5 and a cap of 14 give 15 > 14, so the alert shows.
        if (ibu_today + child.getIbuprofenoDosage() > max_daily_ibu) {
            ibup_alert.setVisibility(FontTextView.VISIBLE);
        } else {
            ibup_alert.setVisibility(FontTextView.GONE);
        }
        if (para_today + child.getParacetamolDosage() > max_daily_parac) {
            parac_alert.setVisibility(FontTextView.VISIBLE);
        } else {
            parac_alert.setVisibility(FontTextView.GONE);
        }
        // The wait info is set only at or above the limit; below it, its visibility and text stay
        // as the layout defines them.
        if (fever_value_actual >= maxFeverValue) {
            waitInfo.setVisibility(FontTextView.VISIBLE);
            waitInfo.setText("Para ajudar a baixar a temperatura garanta que a criança não está demasiado vestida ou coberta, consulte o menu \"conselhos\"");
            waitInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the advice page. The CSS file's text is wrapped in a style tag and put
                    // before the HTML, and the result replaces the content frame with a back stack
                    // entry, so back returns here.
                    String bestPractice = AssetsUtil.readFromAssetsFile(parent_activity, "html/good.html");

                    String style = AssetsUtil.readFromAssetsFile(parent_activity, "html/style.css");
                    style = "<style>" + style + "</style>";

                    String header = "Conselhos";
                    String contents = style + bestPractice;

                    HTMLFragment frag = HTMLFragment.newInstance(header, contents, true, R.drawable.logo_iburon);
                    UtilAnalytics.sendScreenView(parent_activity, UtilAnalytics.STATS_SCREEN_BEST_PRACT);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, frag)
                            .addToBackStack(MediKidConfig.GOOD_PRACTICE_FRAGMENT_TAG).commit();
                }
            });
        }

        // Every path of the suggestion logic calls one set*AsSuggested helper, so one case here
        // matches and the suggested tab opens first.
        switch (pos_suggested) {
            case RecordFeverActionsFragment.OPTION_IBURON:
                select_ibup_tab();
                break;
            case RecordFeverActionsFragment.OPTION_PARACETAMOL:
                select_parac_tab();
                break;
            case RecordFeverActionsFragment.OPTION_WAIT:
                select_wait_tab();
                break;
            case RecordFeverActionsFragment.OPTION_SNS:
                selectSNSTab();
                break;
        }


        // Each tab button reselects only when its tab is not already shown; none of these
        // listeners switches to the SNS panel.
        this.btn_ibup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos_selected != RecordFeverActionsFragment.OPTION_IBURON) {
                    RecordFeverActionsFragment.this.select_ibup_tab();
                }
            }
        });


        this.btn_parac.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos_selected != RecordFeverActionsFragment.OPTION_PARACETAMOL) {
                    RecordFeverActionsFragment.this.select_parac_tab();
                }
            }
        });

        this.btn_wait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pos_selected != RecordFeverActionsFragment.OPTION_WAIT) {
                    RecordFeverActionsFragment.this.select_wait_tab();
                }
            }
        });

        // Register hands off to SavePainRecord, which reads pos_selected and waitHours at the
        // moment it runs.
        tv_register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SavePainRecord(getActivity()).execute();
            }
        });

        return v;
    }

    /**
     * Shows only the SNS panel. The three option wrappers, the arrow and the rounded button bar
     * are hidden, and every button is drawn unselected.
     */
    private void selectSNSTab() {
        this.pos_selected = RecordFeverActionsFragment.OPTION_SNS;
        this.btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
        this.btn_parac.setBackgroundColor(Color.parseColor("#d9d6ce"));
        this.btn_wait.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
        this.btn_ibup.setTextColor(Color.parseColor("#898989"));
        this.btn_parac.setTextColor(Color.parseColor("#898989"));
        this.btn_wait.setTextColor(Color.parseColor("#898989"));

        this.rl_arrow.setVisibility(RelativeLayout.GONE);
        this.layout_ibup_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_parac_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_wait_wrapper.setVisibility(LinearLayout.GONE);
        this.llSNSWrapper.setVisibility(LinearLayout.VISIBLE);
        this.llRoundedButtons.setVisibility(LinearLayout.GONE);

    }

    /**
     * Each select_* helper sets pos_selected, draws its own button dark with white text and the
     * other two light, moves the arrow under it and shows only its own panel. Arrow offsets are
     * 32, 122 and 212 dp, 90 dp apart.
     */
    private void select_ibup_tab() {
        this.pos_selected = RecordFeverActionsFragment.OPTION_IBURON;
        this.btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_dark);
        this.btn_parac.setBackgroundColor(Color.parseColor("#d9d6ce"));
        this.btn_wait.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
        this.btn_ibup.setTextColor(Color.parseColor("#ffffff"));
        this.btn_parac.setTextColor(Color.parseColor("#898989"));
        this.btn_wait.setTextColor(Color.parseColor("#898989"));

        this.rl_arrow.setVisibility(RelativeLayout.VISIBLE);
        this.rl_arrow.setPadding(dip_to_px(32), 0, 0, 0);
        this.layout_ibup_wrapper.setVisibility(LinearLayout.VISIBLE);
        this.layout_parac_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_wait_wrapper.setVisibility(LinearLayout.GONE);
    }

    private void select_parac_tab() {
        this.pos_selected = RecordFeverActionsFragment.OPTION_PARACETAMOL;
        this.btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
        this.btn_parac.setBackgroundColor(Color.parseColor("#333333"));
        this.btn_wait.setBackgroundResource(R.drawable.rounded_corners_bar_right_light);
        this.btn_ibup.setTextColor(Color.parseColor("#898989"));
        this.btn_parac.setTextColor(Color.parseColor("#ffffff"));
        this.btn_wait.setTextColor(Color.parseColor("#898989"));

        this.rl_arrow.setVisibility(RelativeLayout.VISIBLE);
        this.rl_arrow.setPadding(dip_to_px(122), 0, 0, 0);
        this.layout_ibup_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_parac_wrapper.setVisibility(LinearLayout.VISIBLE);
        this.layout_wait_wrapper.setVisibility(LinearLayout.GONE);
    }

    private void select_wait_tab() {
        this.pos_selected = RecordFeverActionsFragment.OPTION_WAIT;
        this.btn_ibup.setBackgroundResource(R.drawable.rounded_corners_bar_left_light);
        this.btn_parac.setBackgroundColor(Color.parseColor("#d9d6ce"));
        this.btn_wait.setBackgroundResource(R.drawable.rounded_corners_bar_right_dark);
        this.btn_ibup.setTextColor(Color.parseColor("#898989"));
        this.btn_parac.setTextColor(Color.parseColor("#898989"));
        this.btn_wait.setTextColor(Color.parseColor("#ffffff"));

        this.rl_arrow.setVisibility(RelativeLayout.VISIBLE);
        this.rl_arrow.setPadding(dip_to_px(212), 0, 0, 0);
        this.layout_ibup_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_parac_wrapper.setVisibility(LinearLayout.GONE);
        this.layout_wait_wrapper.setVisibility(LinearLayout.VISIBLE);
    }

    /**
     * The checkmark sits 4 dp left of the arrow for the same tab: 28, 118 and 208 dp.
     */
    private void setIbupAsSuggested() {
        this.pos_suggested = RecordFeverActionsFragment.OPTION_IBURON;
        this.rl_checkmark.setPadding(dip_to_px(28), 0, 0, 0);
    }

    private void setParacAsSuggested() {
        this.pos_suggested = RecordFeverActionsFragment.OPTION_PARACETAMOL;
        this.rl_checkmark.setPadding(dip_to_px(118), 0, 0, 0);
    }

    private void setWaitAsSuggested() {
        this.pos_suggested = RecordFeverActionsFragment.OPTION_WAIT;
        this.rl_checkmark.setPadding(dip_to_px(208), 0, 0, 0);
    }

    /**
     * Instead of being moved, the checkmark is hidden for SNS.
     */
    private void setSNSAsSuggested() {
        this.pos_suggested = RecordFeverActionsFragment.OPTION_SNS;
        this.rl_checkmark.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Saves one take for the current episode. A drugId equal to RECORD_DRUG_IBUP uses the
     * ibuprofen dose and manual flag; any other id uses the paracetamol ones. The record is dated
     * now, gets a new UUID and is marked as needing sync, then written through the shared helper
     * before the analytics action is sent with the dose as its value.
     */
    private void addNewTakeRecord(int drugId) {
        float drugDosage = (drugId == MediKidConfig.RECORD_DRUG_IBUP) ? child.getIbuprofenoDosage() : child.getParacetamolDosage();
        boolean isManualDosage = (drugId == MediKidConfig.RECORD_DRUG_IBUP) ? child.isIbuprofenoManualDosage() : child.isParacetamolManualDosage();

        Record r = new Record();
        r.setChildSyncID(child.get_syncID());
        r.setRecordType(MediKidConfig.RECORD_TYPE_TAKE);
        r.setEpisodeSyncID(child.getEpisodeSyncID());
        r.setDrugID(drugId);
        r.setValue(drugDosage);
        r.setManualDosage(isManualDosage);
        r.setDate(new Date());
        r.set_syncID(MediKidConfig.generateUUID());
        r.setSyncStatus(Episode.SYNC_STATUS_NEED_SYNCHING);

        db.createRecord(r);

        sendActionTrack(drugDosage);
    }

    /**
     * Sends one fever action labelled "<child sync id>|R:<suggested>|A:<selected>"; an option
     * outside the four codes leaves its part empty. The value is the dose, or 0 for wait and SNS.
     */
    private void sendActionTrack(float drugDosage) {

        String strSuggestedOption = "";

        switch (this.pos_suggested) {
            case OPTION_IBURON:
                strSuggestedOption = "ib-u-ron";
                break;
            case OPTION_PARACETAMOL:
                strSuggestedOption = "ben-u-ron";
                break;
            case OPTION_WAIT:
                strSuggestedOption = "wait";
                break;
            case OPTION_SNS:
                strSuggestedOption = "sns";
                break;
        }

        String strSelectedOption = "";

        switch (this.pos_selected) {
            case OPTION_IBURON:
                strSelectedOption = "ib-u-ron";
                break;
            case OPTION_PARACETAMOL:
                strSelectedOption = "ben-u-ron";
                break;
            case OPTION_WAIT:
                strSelectedOption = "wait";
                break;
            case OPTION_SNS:
                strSelectedOption = "sns";
                break;
        }

        String strTrackLabel = child.get_syncID() + "|R:" + strSuggestedOption + "|A:" + strSelectedOption;

        UtilAnalytics.trackAction(getActivity(), UtilAnalytics.STATS_ACTIONS_FEVER_ACTION,
                UtilAnalytics.STATS_ACTIONS_CATEGORY_FEVER,
                strTrackLabel, drugDosage);
    }

    /**
     * Adds numHoursIn hours to the current time in long arithmetic; 4 hours is 14,400,000 ms.
     */
    private void addNewAlarmIn(int numHoursIn) {
        Date timeDate = new Date(System.currentTimeMillis() + ((long) numHoursIn * 60 * 60 * 1000));
        addNewAlarm(timeDate);
    }

    /**
     * Both alarm paths end here, passing the fragment's helper to
     * Child.createTempMeasureNotification.
     */
    private void addNewAlarm(Date timeDate) {
        Child.createTempMeasureNotification(parent_activity, db, child, timeDate);
    }

    /**
     * Runs the register action off the main thread, then navigates on the main thread in
     * onPostExecute. It reads the fragment's fields directly, so pos_selected and waitHours are
     * taken as they are when doInBackground runs.
     */
    private class SavePainRecord extends AsyncTask<String, Integer, Integer> {

        Context context;

        public SavePainRecord(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.d(TAG, "[SavePainRecord/doInBackground] Position " + pos_selected);

            Record lastMedRecord = db.getLastMedicationParacetamolRecordOfEpisode(child.getEpisodeSyncID());

            // The alarm is anchored to the last paracetamol take of the episode even when
            // ibuprofen is chosen, and with none, or one 6 h ago or more, it falls back to now.
            // This read comes before addNewTakeRecord below, so the take being saved never moves
            // the alarm. Example: paracetamol at 10:00, ibuprofen saved at 13:00, alarm at 16:00.
            long now = new Date().getTime();
            long timeNext = (lastMedRecord != null && lastMedRecord.getDate().getTime() + 21600000L > now) ? lastMedRecord.getDate().getTime() : now;
            timeNext += 21600000L;
            Date timeDate = new Date(timeNext);

            // Drug tabs save a take and set the 6 h alarm computed above. The wait tab saves no
            // record and sets an alarm waitHours from now. SNS only sends the action.
            switch (pos_selected) {
                case OPTION_IBURON:
                    addNewTakeRecord(MediKidConfig.RECORD_DRUG_IBUP);
                    addNewAlarm(timeDate);
                    break;
                case OPTION_PARACETAMOL:
                    addNewTakeRecord(MediKidConfig.RECORD_DRUG_PARAC);
                    addNewAlarm(timeDate);
                    break;
                case OPTION_WAIT:
                    addNewAlarmIn(waitHours);
                    sendActionTrack(0);
                    break;
                case OPTION_SNS:
                    sendActionTrack(0);
                    break;
            }


            // The result is always 1, and onPostExecute does not use it.
            return 1;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Integer result) {
            // The request manager starts before the isAdded check, so it runs even when the
            // fragment is no longer attached.
            RequestManager req = new RequestManager(parent_activity);
            req.execute();

            if (!RecordFeverActionsFragment.this.isAdded()) {
                return;
            }

            KidProfileFragment frag = KidProfileFragment.newInstance(child_id);
            FragmentManager fragmentManager = getFragmentManager();
            // Three entries are popped before the profile is pushed. FragmentManager queues the
            // pops and the transaction and runs them in that order, so the profile ends on top of
            // what remains.
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
            fragmentManager.popBackStack();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, frag)
                    .addToBackStack(MediKidConfig.KID_PROFILE_FRAGMENT_TAG).commit();

            // Rebuilds the activity's options menu for the profile screen.
            parent_activity.supportInvalidateOptionsMenu();

        }
    }
}
