/*
 * Lists track categories from CategoryInfo as single-choice checkbox rows. The row whose id equals
 * the category in Global's tracks filter starts checked. Tapping a row clears every row and then
 * toggles the tapped one. Leaving by the Back button or the back key returns RESULT_OK with the Id
 * and Name of the checked row, or 0 and "All" when none is checked.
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
import com.velretro.pojos.CategoryInfo;

import java.util.List;

public class TypeSelectionActivity extends BaseListActivity {
    /**
     * Used only to reach resources while building the rows.
     */
    Activity ctx = this;
    private Global global;
    private ExtendedCheckBoxListAdapter mListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.typeselection);

        mListAdapter = new ExtendedCheckBoxListAdapter(this);
        global = (Global) getApplication();

        // This runs after global is assigned, because setDefaultCheckedState reads the tracks
        // filter from it.
        initList();
    }

    public void initList() {
        List<CategoryInfo> lst = CategoryInfo.getCategoriesList();
        for (CategoryInfo o : lst) {
            // Id 0 gets the select_all icon. Other rows get an icon looked up by name, so a
            // category named " Forest" resolves to "category_big_forest".
            if (o.getId() == 0)
                mListAdapter.addItem(new ExtendedCheckBox(o.getCategoryName(), o.getId(), ctx.getResources().getDrawable(R.drawable.select_all), setDefaultCheckedState(o.getId())));
            else
                mListAdapter.addItem(new ExtendedCheckBox(o.getCategoryName(), o.getId(), ctx.getResources().getDrawable(Utils.getDrawableIdentifier(ctx, "category_big_" + o.getCategoryName().toLowerCase().trim())), setDefaultCheckedState(o.getId())));
        }

        setListAdapter(mListAdapter);
    }

    /**
     * Returns true for each row whose id equals the filter's current category. This preselects the
     * earlier choice when the screen opens.
     */
    public boolean setDefaultCheckedState(int value) {
        int selectedValue = global.getTracksFilter().getCategory();
        return (selectedValue == value);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (v != null) {
            // This cast assumes every row view comes from ExtendedCheckBoxListAdapter.
            ExtendedCheckBoxListView CurrentView = (ExtendedCheckBoxListView) v;
            if (CurrentView != null) {
                // Clearing every row before the toggle keeps the selection limited to the tapped
                // row.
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
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            returnData();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * RESULT_OK is sent even when nothing is checked. The fallback of 0 and "All" matches the id 0
     * row, so the caller always gets a usable category.
     */
    private void returnData() {
        Intent intent = new Intent();
        ExtendedCheckBox currentChecked = mListAdapter.getCheckedItem();
        if (currentChecked != null) {
            intent.putExtra("Id", currentChecked.getId());
            intent.putExtra("Name", currentChecked.getText());
        } else {
            intent.putExtra("Id", 0);
            intent.putExtra("Name", "All");
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
