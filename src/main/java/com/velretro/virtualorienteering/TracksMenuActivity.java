/*
 * Shows the track menu, where the My Tracks button is enabled only when the local database returns
 * a stored user name. Each track button writes an operation, a search type and an own-tracks flag
 * into the shared Global application object. It then opens FilterTracksMenuActivity and finishes.
 * The intents carry no extras, so the choice reaches the next screen only through Global. The Back
 * button and the hardware back key both return to MainActivity.
 */
package com.velretro.virtualorienteering;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;

public class TracksMenuActivity extends BaseActivity {

    private Global global;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tracksmenu);

        global = (Global) getApplication();

        Button btnMyTracks = (Button) findViewById(R.id.btnMyTracks);

        // The database is opened only for this single query and closed right after, so the button
        // state is fixed when the screen is created.
        DBAdapter db = new DBAdapter(this);
        db.open();
        if (db.getUserName() != null) {
            btnMyTracks.setEnabled(true);
        } else {
            btnMyTracks.setEnabled(false);
        }
        db.close();
    }

    public void btnMyTracksOnClick(View target) {
        Intent i = new Intent(this, FilterTracksMenuActivity.class);
        // These three settings must be written before startActivity, because Global is the only
        // channel to the filter screen.
        global.setOperation(Constants.MyTracks);
        global.setSearchType(Constants.SearchLocal);
        global.setMyOwnTracks(true);
        startActivity(i);
        // Finishing removes this menu from the back stack, so the next screen does not sit on top
        // of it.
        finish();
    }

    public void btnFavouriteTracksOnClick(View target) {
        Intent i = new Intent(this, FilterTracksMenuActivity.class);
        global.setOperation(Constants.Favorite);
        global.setSearchType(Constants.SearchLocal);
        global.setMyOwnTracks(false);
        startActivity(i);
        finish();
    }

    public void btnLookAroundOnClick(View target) {
        Intent i = new Intent(this, FilterTracksMenuActivity.class);
        global.setOperation(Constants.LookAround);
        global.setSearchType(Constants.SearchWeb);
        global.setMyOwnTracks(false);
        startActivity(i);
        finish();
    }

    public void btnBackOnClick(View target) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Checking for a repeat count of 0 acts only on the first event of a held key. Returning
        // true consumes it, so the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
