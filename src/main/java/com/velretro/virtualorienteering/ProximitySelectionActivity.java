/*
 * Shows a list of proximity distances as checkboxes, pre-checking the one that matches the current
 * tracks filter distance. A tap clears every row and then toggles the tapped one, so the list
 * works as a single choice. The on-screen back button and the hardware back key both call
 * returnData, which hands the checked row's id and the number from its label back to the caller
 * and closes the screen.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.velretro.customcontrols.BaseListActivity;
import com.velretro.customcontrols.ExtendedCheckBox;
import com.velretro.customcontrols.ExtendedCheckBoxListAdapter;
import com.velretro.customcontrols.ExtendedCheckBoxListView;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.pojos.ProximityInfo;

import java.util.List;

public class ProximitySelectionActivity extends BaseListActivity
{
	private Global global;
	private ExtendedCheckBoxListAdapter mListAdapter;
	Activity ctx = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximityselection);
		mListAdapter = new ExtendedCheckBoxListAdapter(this);
		global = ((Global)getApplication());
		initList();
	}

	public void initList()
	{
		// Each ProximityInfo becomes one row, using its proximity label as text and its id. The
		// adapter is attached only after every row has been added.
		List<ProximityInfo> lst = ProximityInfo.getProximitiesList();

		for (ProximityInfo info : lst)
		{
			mListAdapter.addItem(new ExtendedCheckBox(info.getProximity(), info.getId(), null, setDefaultCheckedState(info.getProximity())));
		}
		setListAdapter(mListAdapter);
	}

	/**
	 * Builds the filter distance as kilometres plus " KM" and compares it to the row label
	 * ignoring case. For example, if MetersToKilometers returns "2", only a row labelled "2 KM"
	 * (or "2 km") starts checked.
	 */
	public boolean setDefaultCheckedState(String proximity)
	{
		String selectedValue = Utils.MetersToKilometers(global.getTracksFilter().getDistance().intValue()) + " KM";

		if (selectedValue.equalsIgnoreCase(proximity))
			return true;

		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (v != null)
		{
			// Get the Checkbox from View
			ExtendedCheckBoxListView CurrentView = (ExtendedCheckBoxListView) v;

			if(CurrentView != null)
			{
				// Clearing all rows before toggling keeps at most one row checked, so
				// getCheckedItem in returnData sees a single choice.
				mListAdapter.deselectAll();
				CurrentView.toggleCheckBoxState();
			}
		}

		super.onListItemClick(l, v, position, id);
	}

	public void btnBackOnClick(View target)
	{
		returnData();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// Only the first back event, with a repeat count of zero, returns the result. Repeats from
		// a held key go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			returnData();
			handled = true;
		}
		else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	/**
	 * Name is the label text before its first space, so "5 KM" gives "5". With no row checked, Id
	 * 0 and Name "200" are sent. The result is RESULT_OK in both cases.
	 */
	private void returnData()
	{
		Intent intent = new Intent();

		ExtendedCheckBox currentChecked = mListAdapter.getCheckedItem();

		if (currentChecked != null)
		{
			intent.putExtra("Id", currentChecked.getId());
			intent.putExtra("Name", currentChecked.getText().substring(0, currentChecked.getText().indexOf(' ')));
		}
		else
		{
			intent.putExtra("Id", 0);
			intent.putExtra("Name", "200");// default value for the proximity filter
		}

		setResult(RESULT_OK, intent);
		finish();
	}

}
