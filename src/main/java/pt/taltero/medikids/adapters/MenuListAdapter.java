/*
 * Fills a navigation drawer list from an array of titles, one row per title, reusing recycled
 * rows. Titles at positions 7 and 8 are drawn in grey, and the row at 7 also gets a top border.
 */
package pt.taltero.medikids.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import pt.mitebex.febreidor.R;
import pt.taltero.mvlib.views.FontTextView;

public class MenuListAdapter extends BaseAdapter {

	Context context;
	String[] mTitle;
	String[] mSubTitle;
	int[] mIcon;
	LayoutInflater inflater;

	public MenuListAdapter(Context context, String[] title, String[] subtitle,
			int[] icon) {
		this.context = context;
		mTitle = title;
		mSubTitle = subtitle;
		mIcon = icon;
	}

	@Override
	public int getCount() {
		return mTitle.length;
	}

	@Override
	public Object getItem(int position) {
		return mTitle[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FontTextView txtTitle;

		if (convertView == null) {
			// The inflater is fetched the first time a row has to be created and is then kept in
			// the field.
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.drawer_list_item, parent,
					false);
		}

		txtTitle = (FontTextView) convertView.findViewById(R.id.title);

		// Entries from this position on are shown as secondary items
		int dataLength = 7;
		if (position == dataLength){
			convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.border_top));
		}
		if ((position == dataLength) || (position == dataLength + 1)){
			txtTitle.setTextColor(context.getResources().getColor(pt.taltero.mvlib.R.color.rgb_999999));
		}
		txtTitle.setText(mTitle[position]);

		return convertView;
	}
}
