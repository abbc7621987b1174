/*
 * Shows one child's episodes and records as a flat list of mixed rows. Each row is an
 * EpisodeRecordItem whose type picks the layout and whose object holds the data. Headers show a
 * title and subtitle, episode rows show kind, start date and latest temperature, and record rows
 * show a consultation, dose or measurement with date and time. Record, start and end rows are
 * coloured orange or blue from the type passed to setEpisodeType, and for an owner, record rows
 * name their share, which is cached after the first database read.
 */
package pt.taltero.medikids.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Child;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;

public class EpisodeRecordAdapter extends BaseAdapter {
    private ArrayList<EpisodeRecordItem> data;
    private Activity activity;

    // Row types
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_EPISODE = 2;
    public static final int TYPE_RECORD = 3;
    public static final int TYPE_RECORD_START = 4;
    public static final int TYPE_RECORD_END = 5;

    /**
     * Caches shares by sync ID and is filled in getView as records name them, so each share that
     * is found is read from the database only once.
     */
    private HashMap<String, Share> shares;
    private Child child;

    /**
     * getView reads this for record, start and end rows. It holds 0 until setEpisodeType is
     * called, so it needs to be set before the list is drawn.
     */
    private int episodeType;

    public EpisodeRecordAdapter(Activity activity, Child c, ArrayList<EpisodeRecordItem> data) {
        this.activity = activity;
        this.data = data;
        this.child = c;
        this.shares = new HashMap<String, Share>();
    }

    public void setEpisodeType(int type) {
        this.episodeType = type;
    }

    public int getEpisodeType() {
        return this.episodeType;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int i) {
        return data.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EpisodeRecordItem item = (EpisodeRecordItem) getItem(i);
        if (item.type == TYPE_HEADER) {
            // Every branch inflates a new row for its type and ignores the passed-in view, so no
            // state from an earlier row can carry over.
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_list_header_row, null);

            FontTextView title = (FontTextView) view.findViewById(R.id.title);
            FontTextView subtitle = (FontTextView) view.findViewById(R.id.subtitle);

            // A header item must carry a String-to-String HashMap with title and subtitle keys;
            // any other object type fails this cast at runtime.
            HashMap<String, String> header_content = (HashMap<String, String>) item.object;

            title.setText(header_content.get("title"));
            subtitle.setText(header_content.get("subtitle"));

        } else if (item.type == TYPE_EPISODE) {
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.episode_list_row, null);

            Episode episode = (Episode) item.object;
            FontTextView episode_type = (FontTextView) view.findViewById(R.id.tv_episode_type);
            FontTextView date = (FontTextView) view.findViewById(R.id.tv_date);
            FontTextView value = (FontTextView) view.findViewById(R.id.tv_fever_value);

            episode_type.setText(episode.getTypeAsString(activity));
            date.setText(new SimpleDateFormat("dd.MM.yyyy").format(episode.getStartDate()));

            if (episode.getType() == MediKidConfig.EPISODE_TYPE_FEVER) {
                DatabaseHelper db = new DatabaseHelper(activity.getApplicationContext());
                // The last active record gives the temperature. With none, the new row's value
                // field keeps its text from the layout.
                ArrayList<Record> episode_records = db.getActiveRecordsForEpisode(episode.get_syncID());
                db.closeDB();

                if (episode_records.size() > 0) {
                    value.setText(episode_records.get(episode_records.size() - 1).formattedValue() + "ºC");
                }
            } else {
                value.setText("");
            }

        } else if (item.type == TYPE_RECORD) {
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_list_row, null);

            Record record = (Record) item.object;
            FontTextView title = (FontTextView) view.findViewById(R.id.tv_message);
            ImageView iv_iconuser = (ImageView) view.findViewById(R.id.iv_icon_user);
            ImageView iv_more = (ImageView) view.findViewById(R.id.iv_more);
            FontTextView share_name = (FontTextView) view.findViewById(R.id.tv_share_name);
            FontTextView date = (FontTextView) view.findViewById(R.id.tv_date);
            FontTextView hour = (FontTextView) view.findViewById(R.id.tv_hour);
            LinearLayout ll_wrapper = (LinearLayout) view.findViewById(R.id.ll_wrapper);

            // The colour follows the adapter-wide episodeType, not the record, so all record rows
            // share one colour.
            if (episodeType == MediKidConfig.EPISODE_TYPE_FEVER) {
                ll_wrapper.setBackgroundResource(R.color.orange_bg_light);
            } else {
                ll_wrapper.setBackgroundResource(R.color.blue_bg_light);
            }

            // The share icon and name start hidden and are shown below only when a share is found
            // for an owner.
            iv_iconuser.setVisibility(View.GONE);
            share_name.setVisibility(View.GONE);

            if (record.getRecordType() == MediKidConfig.RECORD_TYPE_CONSULTA) {
                // The place comes first, and the doctor follows after a comma only when non-empty,
                // so a place of Centro and an empty doctor give Consulta Centro.
                title.setText("Consulta " + record.getLocal() + "" + ((record.getDoctor().length() > 0) ? ", " : "") + record.getDoctor());
                iv_more.setImageResource(R.drawable.ic_chevron_right);
            } else if (record.getRecordType() == MediKidConfig.RECORD_TYPE_TAKE) {
                // The dose label is built as HTML with a superscript mark. A value of exactly 0
                // leaves the amount off; otherwise formattedValue plus ml is appended, so a value
                // formatted as 5 gives 5ml. Other drug IDs keep an empty title.
                CharSequence drug = "";
                if (record.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) {
                    if (record.getValue() == 0F) {
                        drug = Html.fromHtml("ib-u-ron <sup><small>®</small></sup>", Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        drug = Html.fromHtml("ib-u-ron <sup><small>®</small></sup> "+record.formattedValue()+"ml", Html.FROM_HTML_MODE_LEGACY);
                    }
                }
                if (record.getDrugID() == MediKidConfig.RECORD_DRUG_PARAC) {
                    if (record.getValue() == 0F) {
                        drug = Html.fromHtml("<small>Paracetamol</small><br/>ben-u-ron<sup><small>®</small></sup> xarope", Html.FROM_HTML_MODE_LEGACY);
                    } else {
                        drug = Html.fromHtml("<small>Paracetamol</small><br/>ben-u-ron<sup><small>®</small></sup> xarope "+record.formattedValue()+"ml", Html.FROM_HTML_MODE_LEGACY);
                    }
                }

                if (record.getDrugID() == MediKidConfig.RECORD_DRUG_PARAC) {
                    title.setText(drug);
                } else {
                    title.setText(drug);
                }

                iv_more.setImageResource(R.drawable.ic_ellipsis);

                // The text colour tells the two drugs apart, and other drug IDs keep the layout's
                // colour.
                if (record.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP) {
                    title.setTextColor(activity.getResources().getColor(R.color.orange_ibu));
                } else if (record.getDrugID() == MediKidConfig.RECORD_DRUG_PARAC){
                    title.setTextColor(activity.getResources().getColor(R.color.blue_par));
                }
            } else if (record.getRecordType() == MediKidConfig.RECORD_TYPE_MEASURE) {
                title.setText(record.formattedValue() + "º");
                iv_more.setImageResource(R.drawable.ic_ellipsis);
            }

            // Share names are shown only to the child's owner, and only for records whose share
            // sync ID is non-null and non-empty.
            if (child.isOwner(activity)) {
                if (record.getShareSyncID() != null && !record.getShareSyncID().equals("")) {
                    Share share = shares.get(record.getShareSyncID());
                    if (share == null) {
                        // A cache miss opens the database once. A share that is not found is not
                        // cached, so it is looked up again the next time that row is drawn.
                        DatabaseHelper db = new DatabaseHelper(activity);
                        share = db.getShare(record.getShareSyncID());
                        db.closeDB();
                        if (share != null)
                            shares.put(share.get_syncID(), share);
                    }
                    if (share != null) {
                        iv_iconuser.setVisibility(View.VISIBLE);
                        share_name.setVisibility(View.VISIBLE);

                        share_name.setText(share.getName());
                    }
                }
            }

            date.setText(new SimpleDateFormat("dd.MM.yyyy").format(record.getDate()));
            // The quoted h is literal, so 14:05 is shown as 14h05.
            hour.setText(new SimpleDateFormat("HH'h'mm").format(record.getDate()));
        } else if (item.type == TYPE_RECORD_START) {
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_list_row_start, null);

            LinearLayout ll_wrapper = (LinearLayout) view.findViewById(R.id.ll_wrapper);

            // Start and end rows use the rounded background drawable that matches the colour
            // record rows get from episodeType.
            if (episodeType == MediKidConfig.EPISODE_TYPE_FEVER) {
                ll_wrapper.setBackgroundResource(R.drawable.bg_record_list_start_orange);
            } else {
                ll_wrapper.setBackgroundResource(R.drawable.bg_record_list_start_blue);
            }

        } else if (item.type == TYPE_RECORD_END) {
            view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.record_list_row_end, null);

            LinearLayout ll_wrapper = (LinearLayout) view.findViewById(R.id.ll_wrapper);

            if (episodeType == MediKidConfig.EPISODE_TYPE_FEVER) {
                ll_wrapper.setBackgroundResource(R.drawable.bg_record_list_end_orange);
            } else {
                ll_wrapper.setBackgroundResource(R.drawable.bg_record_list_end_blue);
            }
        } else {
            return null;
        }

        return view;
    }

    /**
     * Pairs a row type constant with its data: a title and subtitle map for TYPE_HEADER, an
     * Episode for TYPE_EPISODE, and a Record for TYPE_RECORD. Start and end rows need no object,
     * which the one-argument constructor allows.
     */
    public static class EpisodeRecordItem {
        public int type;
        public Object object;

        public EpisodeRecordItem() {}
        public EpisodeRecordItem(int type) {
            this.type = type;
        }
        public EpisodeRecordItem(int type, Object object) {
            this.type = type;
            this.object = object;
        }
    }
}
