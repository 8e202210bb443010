/*
 * Lets the user pick a difficulty level from a checkbox list and return it to the activity that
 * started this one for a result. initList adds one ExtendedCheckBox per LevelInfo entry and checks
 * the row whose id matches the level in the shared filter. A tap clears every row and then toggles
 * the tapped one. Back, from the button or the key, returns the checked item's id and text with
 * RESULT_OK, or id 0 with "All" when nothing is checked.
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
import com.velretro.pojos.LevelInfo;

import java.util.List;

public class LevelSelectionActivity extends BaseListActivity {
	Activity ctx = this;
	private ExtendedCheckBoxListAdapter mListAdapter;
	private Global global;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.levelselection);
		mListAdapter = new ExtendedCheckBoxListAdapter(this);
		global = (Global) this.getApplication();
		initList();
		
	}
	
	public void initList(){
		List<LevelInfo> lst = LevelInfo.getLevelsList();
		
		for (LevelInfo o : lst) {
			// Id 0 gets the select_all icon; every other id has its drawable looked up by name, so
			// id 2 uses "level_big_2".
			if (o.getId() == 0)
			{
				mListAdapter.addItem(new ExtendedCheckBox(o.getLevel(), o.getId(), ctx.getResources().getDrawable(R.drawable.select_all), setDefaultCheckedState(o.getId())));	
			}				
			else
			{
				mListAdapter.addItem(new ExtendedCheckBox(o.getLevel(), o.getId(), ctx.getResources().getDrawable(Utils.getDrawableIdentifier(ctx, "level_big_" + o.getId().toString())), setDefaultCheckedState(o.getId())));
			}
				
		}
	  	setListAdapter(mListAdapter);
	}
	
	/**
	 * Returns true only when value equals the filter's level, so a filter level of 0 starts with
	 * the id-0 row checked; it needs the filter on Global to be non-null.
	 */
	public boolean setDefaultCheckedState(int value) {
		Boolean result = false;

		int selectedValue = global.getTracksFilter().getLevel();

		if (selectedValue == value)
			result = true;

		return result;
	}
	
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (v != null) {

			ExtendedCheckBoxListView CurrentView  = (ExtendedCheckBoxListView) v;

			if (CurrentView  != null) {
				// Clearing every row before toggling keeps the selection to a single level.
				mListAdapter.deselectAll();
				CurrentView.toggleCheckBoxState();
			}
		}

		super.onListItemClick(l, v, position, id);

	}
    
    public void btnBackOnClick(View target) {		 
		returnData();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			returnData();			       
		} 
		else 
			result = super.onKeyDown(keyCode, event);

		return result;
	}
    
    private void returnData(){
    	// get data
		Intent intent = new Intent();
		
		// Data is returned even when the user changed nothing, so the caller's level is set to
		// whatever row is checked, or to id 0.
		ExtendedCheckBox currentChecked = mListAdapter.getCheckedItem();
		
		if(currentChecked != null)
		{
			intent.putExtra("Id", currentChecked.getId());
			intent.putExtra("Name", currentChecked.getText());
		}
		else
		{
			intent.putExtra("Id", 0);
			intent.putExtra("Name", "All");
		}
		    	
		setResult(RESULT_OK, intent);

		// close activity
		finish();
    	
    }
}
