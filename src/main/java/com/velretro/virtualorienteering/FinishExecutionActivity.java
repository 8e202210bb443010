/*
 * Shown at the end of a track run: it takes the track from Global, shows the track's name and the
 * total time the database returns for its id, and hides the upload button when the database has no
 * user name. Upload goes to UploadActivity, while menu and back go to MainActivity, and each of
 * these finishes this screen.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.pojos.GeneralTrackInfo;

public class FinishExecutionActivity extends BaseActivity {
	DBAdapter db = new DBAdapter(this);
	Activity ctx = this;
	private Global global;
	private TextView txtTime;
	private TextView txtTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finishexecution);
		global = (Global) this.getApplication();
		txtTime= (TextView) findViewById(R.id.txtTime);
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		// Global must already hold the track; the database is opened once for both queries and
		// closed right after them.
		GeneralTrackInfo track = global.getGeneralTrackInfo();
		db.open();
		txtTime.setText(db.getTrackTotalTime(track.getId()));
		txtTitle.setText(track.getTrackName());
		if(db.getUserName() == null)
		{
			Button btnUpload =(Button)findViewById(R.id.btnUpload);
			// INVISIBLE hides the button but keeps its space in the layout.
			btnUpload.setVisibility(View.INVISIBLE);
		}
		db.close();
	}
	
	public void btnUploadOnClick(View target) {
		  Intent intent = new Intent(this, UploadActivity.class);
		  startActivity(intent);
		  finish();
		}	
	
	public void btnMenuOnClick(View target) {
		  Intent intent = new Intent(this, MainActivity.class);
		  startActivity(intent);
		  finish();
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();       
		} 
		else 
			result = super.onKeyDown(keyCode, event);

		return result;
	}

}
