/*
 * Feeds a list of Contact messages into a ListView, one row per entry in the given list. Messages
 * whose is_user equals 1 use the left row layout and all others use the right one.
 * getViewTypeCount and getItemViewType report these two layouts, so a recycled row is only handed
 * back for an item of the same kind. Each row shows the message text and its date.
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
import java.util.HashMap;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;
import pt.taltero.medikids.db.DatabaseHelper;
import pt.taltero.medikids.models.Contact;
import pt.taltero.medikids.models.Share;

public class ContactListAdapter extends ArrayAdapter<Contact> {
	private Activity activity;
	private LayoutInflater inflater=null;
	private ArrayList<Contact> data;
	private DatabaseHelper db;
    private HashMap<String, Share> shares;


	/**
	 * The list is kept by reference, so getCount and getView see later changes to it once the
	 * adapter is notified.
	 */
	public ContactListAdapter(Activity activity, ArrayList<Contact> data) {
		super(activity, android.R.layout.simple_list_item_1, data);
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.shares = new HashMap<String, Share>();
	}

	public int getCount() {
		return data.size();
	}

	public long getItemId(int position) {
		// The id comes from the contact's hashCode, which hasStableIds below reports as stable.
		return getItem(position).hashCode();
	}

	// User and non-user messages use different row layouts, so recycled rows must match
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position).getIs_user()==1 ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact contact = data.get(position);

        int layout = contact.getIs_user()==1 ? R.layout.contact_list_row_left : R.layout.contact_list_row_right;

		// A recycled row is reused as is, because the view type above guarantees it already has
		// the layout chosen for this item.
		if(convertView==null) {
			convertView = inflater.inflate(layout, null);
		}

		FontTextView message_tv = ((FontTextView)convertView.findViewById(R.id.tv_message));
		FontTextView date_tv = ((FontTextView)convertView.findViewById(R.id.tv_date));

        // The pattern gives day.month.year and then 24-hour time.
        date_tv.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(contact.getDate()));
        message_tv.setText(contact.getMsg());

		return convertView;
	}
    public int size(){
        return getCount();
    }

    public boolean hasStableIds() {
        return true;
    }
}
