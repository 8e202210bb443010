/*
 * Shows the tracks finished on this device as a list, which the inner BackTask reads from the
 * local database off the main thread and hands to a DoneTracksLazyAdapter. A long press on a row
 * opens a context menu. Publish is offered only when the database has a user name, and delete is
 * always offered. Publishing stores the chosen track and a publish mode on the shared Global
 * application object, then starts UploadActivity. Deleting asks for confirmation, removes the
 * execution from the database and, once the user acknowledges, reloads the list with a new
 * BackTask; pausing or destroying the screen cancels the stored task and stops the adapter's image
 * loader thread.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velretro.customcontrols.BaseListActivity;
import com.velretro.customcontrols.MyDialog;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.DoneTracksLazyAdapter;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.pojos.GeneralTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class DoneTracksActivity extends BaseListActivity {

	/**
	 * Filled by BackTask on its worker thread and replaced with a new list on each run.
	 */
	private ArrayList<GeneralTrackInfo> lstGeneralTracksInfo = null;
	/**
	 * Shared by the menu handlers on the UI thread and by BackTask, and each caller opens and
	 * closes it around its own calls; the open made in doInBackground lasts until onPostExecute or
	 * onCancelled closes it.
	 */
	DBAdapter db = new DBAdapter(this);
	Activity ctx = this;
	Global global = null;
	private LinearLayout progressBar;
	private TextView txtStatus;
	/**
	 * Holds only the task started in onCreate, which is the one onPause and onDestroy cancel; the
	 * reload after a deletion runs a local BackTask.
	 */
	BackTask backTask;
	/**
	 * Stays null until a load returns a non-empty list, so the lifecycle methods check it before
	 * stopping its image loader.
	 */
	DoneTracksLazyAdapter adapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donetracks);
		registerForContextMenu(getListView());
		global = (Global) getApplication();
		progressBar = (LinearLayout)findViewById(R.id.progressBar);
		txtStatus = (TextView)findViewById(R.id.txtStatus);
				
		lstGeneralTracksInfo = new ArrayList<GeneralTrackInfo>();
		
		backTask = new BackTask();
		backTask.execute();
	}
	
	
	/**
	 * These values serve both as item ids and as order values in menu.add, which puts publish
	 * above delete.
	 */
	protected static final int CONTEXT_PUBLISH = 0;
	protected static final int CONTEXT_DELETE = 1;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);        
	    menu.setHeaderIcon(android.R.drawable.ic_menu_more);
	    menu.setHeaderTitle(ctx.getString(R.string.menu));
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    // The row is read from the adapter currently set on the list, at the position that was
	    // long-pressed.
	    DoneTracksLazyAdapter lazy = (DoneTracksLazyAdapter) getListView().getAdapter();
	    GeneralTrackInfo tr  = lazy.getCurrentTrack(cmi.position);
	    // The database is opened here only for the user name check; the publish label depends on
	    // getIsPublished, where 0 gives "publish" and any other value gives "publish again".
	    db.open();
	    if(db.getUserName() != null)
	    {
	    	//Publish
	    	if(tr.getIsPublished() == 0)
	    		menu.add(0, CONTEXT_PUBLISH, CONTEXT_PUBLISH, R.string.publish);
	    	else
	    		menu.add(0, CONTEXT_PUBLISH, CONTEXT_PUBLISH, R.string.publish_again);		    		
	    		
	    }
	    db.close();
	    //Delete
	    menu.add(0, CONTEXT_DELETE, CONTEXT_DELETE, R.string.menu_delete_track);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = true;
		AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		DoneTracksLazyAdapter lazy = (DoneTracksLazyAdapter) getListView().getAdapter();
		// Declared final so that the confirmation listener can still use the track after the menu
		// has closed.
		final GeneralTrackInfo tr  = lazy.getCurrentTrack(cmi.position);
		switch (item.getItemId()) {
			case CONTEXT_PUBLISH:
				// The track and the publish mode are placed on Global before UploadActivity
				// starts; this activity is not finished, so it stays on the back stack.
				global.setGeneralTrackInfo(tr);
				global.setPublish(Constants.PublishDoneTrack);
				Intent intent = new Intent(ctx, UploadActivity.class);
				startActivity(intent);
				break;
			case CONTEXT_DELETE:
				MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
				customBuilder
				.setMessage(ctx.getString(R.string.track_delete))
				.setNegativeButton(ctx.getString(R.string.no), ctx.getResources().getDrawable(R.drawable.blue_menu_button),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				}
				})
				.setPositiveButton(ctx.getString(R.string.yes), ctx.getResources().getDrawable(R.drawable.red_menu_button),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					db.open();
					// Only a result above 0 counts as a successful delete; 0 or a negative value
					// shows the error dialog and leaves the list as it is.
					long isOk = db.removeLocalTrackExecution(tr.getExecutionId());
					db.close();
					
					if(isOk > 0)
					{					
						MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
						customBuilder
						.setMessage(ctx.getString(R.string.track_deleted))
						.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button),
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The adapter is cleared before reloading so the removed row
								// disappears; if the reload finds no tracks, the list stays empty,
								// because onPostExecute sets an adapter only for a non-empty
								// result.
								setListAdapter(null);
								BackTask bt = new BackTask();
								bt.execute();
								dialog.dismiss();
							}
						});
			
						MyDialog dialog2 = customBuilder.create();
						dialog2.show();
					}
					else
					{
						MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
						customBuilder
						.setMessage(ctx.getString(R.string.track_deleted_error))
						.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.red_menu_button),
						new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
						});
			
					MyDialog dialog2 = customBuilder.create();
					dialog2.show();
					}
					// The confirmation dialog is dismissed only after the result dialog has been
					// shown over it.
					dialog.dismiss();
				}
				});
	
	
				MyDialog dialog = customBuilder.create();
				dialog.show();
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	public void btnBackonClick(View target) {
		  Intent intent = new Intent(this, MainActivity.class);
		  startActivity(intent);
		  finish();
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Checking for a repeat count of 0 means holding back triggers the jump to MainActivity
		// only once; every other key goes to the base class.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();       
		} 
		else 
			result = super.onKeyDown(keyCode, event);

		return result;
	}
	
	@Override
	public void onPause()
	{
		// cancel(true) may interrupt the worker, and onCancelled then closes the database and
		// hides the progress bar in place of onPostExecute.
		if(backTask!=null && !backTask.isCancelled())
			backTask.cancel(true);
		
		if(adapter != null)
			adapter.imageLoader.stopThread();
			
		super.onPause();
	}
	 
	@Override
	public void onDestroy() {
		
		if(backTask!=null && !backTask.isCancelled())
			backTask.cancel(true);
		 
		if(adapter != null)
		{
			adapter.imageLoader.stopThread();
			// Detaching the adapter releases the list's reference to it before the activity is
			// destroyed.
			setListAdapter(null);
		}
		super.onDestroy();
	    
	}
	
	
	
	/**
	 * The Context parameters are never read; the progress values are status strings shown in
	 * txtStatus.
	 */
	protected class BackTask extends AsyncTask<Context, String, List<GeneralTrackInfo>>{
		private String error = null;
		
		protected List<GeneralTrackInfo> doInBackground(Context... params) {
			List<GeneralTrackInfo> result = null;			
			db.open();
			// The list is replaced before the query, so if the query throws, the field holds an
			// empty list instead of the previous results.
			lstGeneralTracksInfo = new ArrayList<GeneralTrackInfo>();
			
			try{
				// publishProgress delivers the status text to onProgressUpdate on the UI thread.
				publishProgress(ctx.getString(R.string.get_data_database));				
				lstGeneralTracksInfo = db.getDoneTracks();
				
			}
			catch(Exception ex){
				error = Utils.getErrorMessage(ex);
				// onPostExecute closes the database, hides the progress bar and shows the error.
				return result;
			}
			
						
			// A cancelled task or a null query result returns null, and onPostExecute treats null
			// like an empty list by only hiding the progress bar.
			if(!isCancelled() && lstGeneralTracksInfo != null)
				result = lstGeneralTracksInfo;
			
			return result;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			txtStatus.setText(values[0]);
		}
		
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			db.close();
			progressBar.setVisibility(View.GONE);
		}
		
		protected void onPostExecute(List<GeneralTrackInfo> result) {
		
			// This closes the database opened in doInBackground, and it runs before any of the
			// three branches below.
			db.close();
			super.onPostExecute(result);
			
			if(error != null)
			{
				progressBar.setVisibility(View.GONE);
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			}
			
			else if(result != null && !result.isEmpty())
			{
				// If building the adapter throws, the message is shown as a toast.
				try{
					adapter = new DoneTracksLazyAdapter(ctx, result);
					setListAdapter(adapter);
					progressBar.setVisibility(View.GONE);
				}
				catch(Exception ex){
					Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
				}		
			} 
			else
				progressBar.setVisibility(View.GONE);
			
			
		}

	}

}
