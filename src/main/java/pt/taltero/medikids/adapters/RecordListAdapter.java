/*
 * Fills each list row with one record of a child: a message chosen by record type, the name of the
 * share the record came from, and the record's date and hour. getView reads the backing list
 * directly and reuses recycled rows, so it resets every view it may change. Share names are loaded
 * from the database on first need and kept in a per-adapter map keyed by sync ID, so later rows
 * with the same share skip the query.
 */
package pt.taltero.medikids.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import pt.taltero.medikids.models.Record;
import pt.taltero.medikids.models.Share;

public class RecordListAdapter extends ArrayAdapter<Record> {
	public RecordListAdapter(Activity a, Child c, ArrayList<Record> d) {
		// The simple layout given to the parent is not used for rows, since getView inflates its
		// own layout.
		super(a, android.R.layout.simple_list_item_1, d);
		activity = a;
		data = d;
		child = c;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		shares = new HashMap<>();
	}

	public int getCount() {
		return data.size();
	}

	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	public boolean hasStableIds() {
		return true;
	}
	
	public int size(){
		return this.getCount();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null)
			vi = inflater.inflate(R.layout.record_list_row, null);

		Record r = data.get(position);

		// titulo ou mensagem
		FontTextView tv_message = (FontTextView) vi.findViewById(R.id.tv_message);
        ImageView iv_icon_user = (ImageView)vi.findViewById(R.id.iv_icon_user);
		FontTextView tv_share_name = (FontTextView)vi.findViewById(R.id.tv_share_name);

		// data
		FontTextView tv_date = (FontTextView) vi.findViewById(R.id.tv_date);
		FontTextView tv_hour = (FontTextView) vi.findViewById(R.id.tv_hour);
        LinearLayout ll_wrapper = (LinearLayout)vi.findViewById(R.id.ll_wrapper);
        ImageView iv_more = (ImageView)vi.findViewById(R.id.iv_more);

        // A recycled row may still show the share name, icon or another background, so each bind
        // resets them before deciding what to show.
        ll_wrapper.setBackgroundResource(android.R.color.white);
        iv_more.setVisibility(View.GONE);

		iv_icon_user.setVisibility(View.GONE);
		tv_share_name.setVisibility(View.GONE);

		// mensagem conforme o tipo de registo
		if (r.getRecordType() == MediKidConfig.RECORD_TYPE_CONSULTA){
			// Example: local X and an empty doctor give "Consulta X"; doctor Y gives "Consulta X,
			// Y".
			tv_message.setText("Consulta " + r.getLocal() + "" + (r.getDoctor().length() > 0 ? ", " : "") + r.getDoctor());
		}
		else if(r.getRecordType() == MediKidConfig.RECORD_TYPE_TAKE){

			// A value of 0 shows only the drug name; otherwise the formatted value in ml comes
			// first, and an unknown drug id with a nonzero value gives an empty message.
			// Html.fromHtml turns the sup and small tags into a raised, smaller mark.
			CharSequence message = (r.getValue() == 0 ? (r.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP ? "ib-u-ron <sup><small>®</small></sup>" : "paracetamol ben-u-ron <sup><small>®</small></sup>") : (r.getDrugID() == MediKidConfig.RECORD_DRUG_IBUP ? r.formattedValue() + " ml ib-u-ron <sup><small>®</small></sup>" : (r.getDrugID() == MediKidConfig.RECORD_DRUG_PARAC ? r.formattedValue() + " ml paracetamol ben-u-ron <sup><small>®</small></sup>":"")));
			tv_message.setText(Html.fromHtml(message.toString(), Html.FROM_HTML_MODE_LEGACY));
		}
        else if(r.getRecordType() == MediKidConfig.RECORD_TYPE_MEASURE){
			tv_message.setText(r.formattedValue() + "º");
        }

        if(child.isOwner(activity)){

        	if(r.getShareSyncID() != null && !r.getShareSyncID().equals("")){
        	    // On a cache miss the database is opened just for this query and then closed; a
        	    // share that is not found is not cached, so it is queried again on every bind.
        	    Share s = shares.get(r.getShareSyncID());
				if(s == null){
                    db = new DatabaseHelper(activity);
                    s = db.getShare(r.getShareSyncID());
                    db.closeDB();

                    if(s != null)
                    	shares.put(s.get_syncID(),s);
                }

                if(s != null){
					iv_icon_user.setVisibility(View.VISIBLE);
					tv_share_name.setVisibility(View.VISIBLE);
					tv_share_name.setText(s.getName());
				}
            }
        }

		// data
		SimpleDateFormat dp = new SimpleDateFormat("dd.MM.yyyy");
		tv_date.setText(dp.format(r.getDate()));

		// The quoted h is literal, giving hours such as 14h05.
		SimpleDateFormat dp2 = new SimpleDateFormat("HH'h'mm");
		tv_hour.setText(dp2.format(r.getDate()));
		
		return vi;
	}

	private Activity activity;
	private ArrayList<Record> data;
	private LayoutInflater inflater = null;
	private DatabaseHelper db;
	private HashMap<String,Share> shares;
	Child child;
}
