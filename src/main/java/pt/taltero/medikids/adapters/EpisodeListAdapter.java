/*
 * Renders Episode entries in a ListView with one shared row layout that shows the episode kind,
 * its start date and, for fever episodes, a temperature. Fever episodes get a fixed label. Pain
 * episodes get the entry from MediKidConfig's pain_types for their pain type, or a fixed label
 * when that type is 0. The temperature is read per row through DatabaseHelper, which is opened and
 * closed on each call.
 */
package pt.taltero.medikids.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.app.MediKidConfig;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Episode;
import pt.taltero.medikids.models.Record;

public class EpisodeListAdapter extends ArrayAdapter<Episode> {
	private Activity activity;
	private LayoutInflater inflater=null;
	private ArrayList<Episode> data;
	private DatabaseHelper db;


	public EpisodeListAdapter(Activity activity, ArrayList<Episode> data) {
		super(activity, android.R.layout.simple_list_item_1, data);
		this.activity = activity; 
		this.data = data;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public long getItemId(int position) {
		return getItem(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Only one layout is used, so any recycled row can be reused directly.
		if(convertView==null) {
			view = inflater.inflate(R.layout.episode_list_row, null);
		}
        Episode episode = data.get(position);
        FontTextView episode_type = (FontTextView) view.findViewById(R.id.tv_episode_type);
        FontTextView date = (FontTextView) view.findViewById(R.id.tv_date);
        FontTextView value = (FontTextView) view.findViewById(R.id.tv_fever_value);

        if (episode.getType() == MediKidConfig.EPISODE_TYPE_FEVER) {
            episode_type.setText("Febre");
        } else if (episode.getType() == MediKidConfig.EPISODE_TYPE_PAIN) {
            if (episode.getPainType() != 0) {
                MediKidConfig mkc = MediKidConfig.getInstance(activity);
                episode_type.setText(mkc.pain_types.get(episode.getPainType()));
            } else {
                episode_type.setText("Dor");
            }
        }
        // Only day.month.year is shown, with no time of day in this list.
        date.setText(new SimpleDateFormat("dd.MM.yyyy").format(episode.getStartDate()));
        if (episode.getType() == MediKidConfig.EPISODE_TYPE_FEVER) {
            db = new DatabaseHelper(activity.getApplicationContext());
            // Records are fetched by the episode's sync ID, and the helper is closed right after,
            // so no connection stays open between rows.
            ArrayList<Record> episode_records = db.getActiveRecordsForEpisode(episode.get_syncID());
            db.closeDB();

            // The last record in the returned list is the one shown. With no records, the value
            // is cleared, so a recycled row does not keep another episode's temperature.
            if (episode_records.size() > 0) {
                value.setText(episode_records.get(episode_records.size() - 1).formattedValue() + "ºC");
            } else {
                value.setText("");
            }
        } else {
            // Non-fever episodes never show a value, so the field is emptied in case the row was
            // recycled.
            value.setText("");
        }

		return view;
	}
    public int size(){
        return getCount();
    }

    public boolean hasStableIds() {
        return true;
    }
}
