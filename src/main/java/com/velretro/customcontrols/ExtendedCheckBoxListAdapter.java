package com.velretro.customcontrols;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over ExtendedCheckBox items. Each item gets its ExtendedCheckBoxListView row when
 * it is added, and that row is shown for it.
 */
public class ExtendedCheckBoxListAdapter extends BaseAdapter {

	private Context mContext;
	private List<ExtendedCheckBox> mItems = new ArrayList<ExtendedCheckBox>();
	private List<ExtendedCheckBoxListView> mRows = new ArrayList<ExtendedCheckBoxListView>();

	public ExtendedCheckBoxListAdapter(Context context) {
		mContext = context;
	}

	public void addItem(ExtendedCheckBox item) {
		mItems.add(item);
		mRows.add(new ExtendedCheckBoxListView(mContext, item));
	}

	/**
	 * Unchecks every item and its row.
	 */
	public void deselectAll() {
		for (ExtendedCheckBoxListView row : mRows)
			row.unCheckBox();
	}

	/**
	 * The first checked item, or null when none is checked.
	 */
	public ExtendedCheckBox getCheckedItem() {
		for (ExtendedCheckBox item : mItems)
			if (item.getChecked())
				return item;
		return null;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return mRows.get(position);
	}
}
