/*
 * Counts and clears checked rows of a ListView: one method tallies the positions the view reports
 * as checked, the other unchecks a given number of rows from the top.
 */
package pt.taltero.lib.util;

import android.annotation.TargetApi;
import android.util.SparseBooleanArray;
import android.widget.ListView;

public class UtilListView {

	@TargetApi(8)
	public static int countCheckedItemsAPI8(ListView listView) {
		int ret = 0;
		SparseBooleanArray booleans = listView.getCheckedItemPositions();
		if (booleans != null) {
			int size = booleans.size();
			for (int i = 0; i < size; ++i) {
				// The array can hold entries whose value is false, so each value is tested rather
				// than taking its size.
				if (booleans.get(booleans.keyAt(i))) {
					++ret;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Unchecks the first numberListviewItems items of the list view.
	 */
	public static void uncheckAllItems(int numberListviewItems, ListView listView) {
		for (int i = 0; i < numberListviewItems; ++i)
			listView.setItemChecked(i, false);
	}

}
