/*
 * Shows the details of the track held in Global: its icon, name, length, category, level, PC count
 * and author, plus a large map image loaded in the background. onCreate reads the track and sets
 * up both buttons, then starts BackTask. BackTask takes the map from the local database if it is
 * there, or else downloads its details and image and caches both. The favorite button's handler
 * and the start button's handler write the track and its control points to the local database
 * through the shared DBAdapter, opening and closing it around each use. trackInfo's favorite flag
 * is the in-memory state that decides the button drawables and whether the track still needs
 * saving.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velretro.customcontrols.BaseActivity;
import com.velretro.customcontrols.MyDialog;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.helpers.ImageLoader;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.LocationPoint;
import com.velretro.pojos.TrackLargeImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class TrackDetailsActivity extends BaseActivity {
	
	/**
	 * Application object; supplies the selected track and the current operation mode that picks
	 * which buttons and dialogs appear.
	 */
	private Global global;
	/**
	 * Track being shown, taken from Global in getData; its favorite flag (1 or 0) is updated here
	 * as tracks are saved or removed.
	 */
	public GeneralTrackInfo trackInfo;
	/**
	 * Map details read from the local database by BackTask; null when the track has no stored map.
	 */
	private TrackLargeImage trackMap;
	/**
	 * Map details downloaded by BackTask when nothing was stored locally; the save handlers copy
	 * them into the database, so they stay null when the map came from the cache or the download
	 * failed.
	 */
	private TrackLargeImage trackMapWeb;
	/**
	 * Shared by getData and the button handlers; each caller opens it before use and closes it
	 * afterwards.
	 */
	DBAdapter db = new DBAdapter(this);
	private LinearLayout progressBar;
	private TextView txtStatus;
	private ImageView imgTrackMap;
	private Button btnFavorite;
	private Button btnStart;
	/**
	 * Map loader started once in onCreate; onPause and onDestroy cancel it.
	 */
	BackTask backTask;
	/**
	 * The activity itself, used as the Context for dialogs, resources and image loading, including
	 * inside the anonymous listeners and BackTask.
	 */
	Activity ctx = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set main layout
		setContentView(R.layout.trackdetails);
		
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		imgTrackMap = (ImageView) findViewById(R.id.imgTrackMap);
		btnFavorite = (Button) findViewById(R.id.btnFavorite);
		btnStart = (Button) findViewById(R.id.btnStart);
		global = (Global) getApplication();
		
		// getData must run after the views and global are assigned, because the button status
		// methods use btnFavorite, btnStart and global.
		getData();
		backTask = new BackTask();
		// The task ignores its Context argument, so an empty array is passed.
		backTask.execute(new Context[0]);
		
	}
	
	/**
	 * Fills the header views from trackInfo; each optional view is null-checked, so the same code
	 * works with layouts that leave some of them out.
	 */
	private void getData(){
		trackInfo = global.getGeneralTrackInfo();
		
		getFavoriteButtonStatus();
		getStartButtonStatus();
		
		ImageView img = (ImageView)ctx.findViewById(R.id.icon);  
		ImageLoader imageLoader = new ImageLoader(ctx);
		// The small icon is loaded synchronously here, not in BackTask.
		Bitmap bmp = imageLoader.getBitmap(trackInfo.getTrackImagePath());    
			
		img.setImageBitmap(bmp);
		
		TextView txtTrackName = (TextView) ctx.findViewById(R.id.txtTrackName);
		TextView txtLength = (TextView) ctx.findViewById(R.id.txtLength);
		ImageView imgCategory = (ImageView) ctx.findViewById(R.id.imgCategory);
		ImageView imgLevel = (ImageView) ctx.findViewById(R.id.imgLevel);
		TextView txtPC = (TextView) ctx.findViewById(R.id.txtPC);
		TextView txtCreatedBy = (TextView) ctx.findViewById(R.id.txtCreatedBy);
		
		if ( txtTrackName != null )
			txtTrackName.setText(trackInfo.getTrackName());
		
		// For example, a length of 5.2 shows as "L: 5.2 KM".
		if ( txtLength != null )
			txtLength.setText("L: " + trackInfo.getTrackLengthKM() + " KM");
		
		
		if ( imgCategory != null ){
			// The drawable name is built from the lower-cased category name, so a category "Urban"
			// looks up category_big_urban; the level works the same way, with level 3 giving
			// level_big_3.
			int categoryDrawable = Utils.getDrawableIdentifier(ctx, "category_big_" + trackInfo.getCategoryName().toLowerCase());
			imgCategory.setImageDrawable(ctx.getResources().getDrawable(categoryDrawable));
		}
		
		if ( txtPC != null )
			txtPC.setText(ctx.getString(R.string.pc) + ": " + trackInfo.getPC());
		
		if ( imgLevel != null ){
			int levelDrawable = Utils.getDrawableIdentifier(ctx, "level_big_" + trackInfo.getLevel());
			imgLevel.setImageDrawable(ctx.getResources().getDrawable(levelDrawable));
		}

		if ( txtCreatedBy != null )
			txtCreatedBy.setText(ctx.getString(R.string.by) + " " + trackInfo.getCreatedBy());
	}
	
	/**
	 * Hidden in MyTracks mode; otherwise it shows the remove drawable when the track is a favorite
	 * and the add drawable when it is not.
	 */
	public void getFavoriteButtonStatus(){
		
		if ( global.getOperation() == Constants.MyTracks ){
			btnFavorite.setVisibility(View.GONE);
		} else{
			if ( trackInfo != null ){
				
				btnFavorite.setVisibility(View.VISIBLE);
				
				// A flag already at 1 skips the database lookup.
				if (trackInfo.getIsFavorite() == 1 ){				
					btnFavorite.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.favorite_button_remove));	
				} else{
					//Check in database
					db.open();
					
					// A track found in the database gets its flag set to 1, so later calls take
					// the shortcut above.
					if (db.isTrackFavorite(trackInfo.getId())){
						trackInfo.setIsFavorite(1);
						btnFavorite.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.favorite_button_remove));
					} else{
						btnFavorite.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.favorite_button));
					}
					
					db.close();
				}			
			}
		}
	}
	
	/**
	 * Shows the start button when the database reports that this track can be resumed, and leaves
	 * it invisible otherwise, still taking up its space in the layout.
	 */
	public void getStartButtonStatus(){
		
		db.open();		
		// Check if is one of the cached tracks - has been started already
		if (db.hasTrackToResume()){
			// hasTrackToResume is checked first, but both of its branches use
			// canResumeCurrentTrack to decide visibility.
			if ( db.canResumeCurrentTrack(trackInfo.getId()) )
				btnStart.setVisibility(View.VISIBLE);
			else
				btnStart.setVisibility(View.INVISIBLE);
		} else{
			if ( db.canResumeCurrentTrack(trackInfo.getId()) )
				btnStart.setVisibility(View.VISIBLE);
			else
				btnStart.setVisibility(View.INVISIBLE);
		}
		
		db.close();
		
	}
	
	/**
	 * Its behavior depends on the favorite flag and on the operation mode: a favorite gets a
	 * removal prompt, while a non-favorite gets an add prompt only in Favorite or LookAround mode,
	 * and in any other mode the tap does nothing.
	 */
	public void btnFavoriteOnClick(View target){

		if (trackInfo != null){
			
			// True when the stored user name matches the track's author; it only changes the
			// wording of the removal prompt.
			boolean isMine = false;
			
			db.open();
			if (db.getUserName() != null)
				if (db.getUserName().equals(trackInfo.getCreatedBy()))
					isMine = true;
			db.close();
			
			// Removal path: after the user confirms, the local copy is deleted and the flag is
			// reset to 0.
			if (trackInfo.getIsFavorite() == 1){
				//remove from favorites
				
				String msg ="";
				
				if(isMine){
					msg=ctx.getString(R.string.track_remove_my);
				}else{
					msg=ctx.getString(R.string.track_remove_favorite);
				}
				
			
				MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
				
				customBuilder.setMessage(msg)
				.setNegativeButton(ctx.getString(R.string.no), ctx.getResources().getDrawable(R.drawable.black_menu_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {						
						dialog.dismiss();
					}
				})
				.setPositiveButton(ctx.getString(R.string.yes), ctx.getResources().getDrawable(R.drawable.red_menu_button), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					db.open();
					// A result above zero is treated as a successful delete.
					long isOk = db.removeLocalTrack(trackInfo.getId());
					db.close();
					if (isOk > 0 ){
						trackInfo.setIsFavorite(0);						

						MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
						
						customBuilder.setMessage(ctx.getString(R.string.track_removed))
						.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The buttons are refreshed only when the user taps OK on the
								// confirmation, not at the moment of deletion.
								getFavoriteButtonStatus();
								getStartButtonStatus();
								dialog.dismiss();
							}
						});
						MyDialog dialoginfo = customBuilder.create();
						dialoginfo.show();
						
						
					} else {
						MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
						
						customBuilder.setMessage(ctx.getString(R.string.track_removed_error))
						.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.red_menu_button), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
						MyDialog dialoginfo = customBuilder.create();
						dialoginfo.show();
						
					}
					
					dialog.dismiss();
				   	   	
				}});
				MyDialog dialog = customBuilder.create();
				dialog.show();
				
				
				
			} else {
								
				// Favorite mode saves the control points and then the track record, with the value
				// 1 in the argument after the category name.
				if (global.getOperation() == Constants.Favorite) {
					
					MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
					
					customBuilder.setMessage(ctx.getString(R.string.track_add_favorite))
					.setNegativeButton(ctx.getString(R.string.no), ctx.getResources().getDrawable(R.drawable.black_menu_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {						
							dialog.dismiss();
						}
					})
					.setPositiveButton(ctx.getString(R.string.yes), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The track record is written only when isOk, the result of the last
						// control point insert, is above zero; an empty list leaves it at 0, so
						// nothing more is saved and the error dialog appears.
						List<LocationPoint> lstCp = trackInfo.getListOfCPs();
						long isOk = 0;
						
						db.open();
						for (LocationPoint lp : lstCp ){
							// Each point is stored with its list position, found by indexOf,
							// together with its longitude and latitude.
							isOk = db.insertTrackControlPoint(trackInfo.getId().toString(), lstCp.indexOf(lp) , lp.getLong(), lp.getLat());
							
						}
						
						if (isOk > 0 ){
							
						 db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
								 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 1,lstCp.size(),trackInfo.getLevel());
						 
						 //Update image and status
						 if (trackMapWeb != null){				
							 // Stores the downloaded map details with the track, so a later visit
							 // finds them locally.
							 db.updateTrackImageDetails(trackInfo.getId(), trackMapWeb);					 
						 }
						 
						}
						db.close();
						
						// On success the flag is set before the buttons are refreshed, so
						// getFavoriteButtonStatus shows the remove drawable without a database
						// lookup.
						if (isOk > 0 ){
							trackInfo.setIsFavorite(1);
							
							getFavoriteButtonStatus();
							getStartButtonStatus();
							
							MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
							
							customBuilder.setMessage(ctx.getString(R.string.track_favorited))
							.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									getFavoriteButtonStatus();
									getStartButtonStatus();
									dialog.dismiss();
								}
							});
							MyDialog dialoginfo = customBuilder.create();
							dialoginfo.show();
							
							
						} else {
							MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
							
							customBuilder.setMessage(ctx.getString(R.string.track_favorited_error))							
							.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							MyDialog dialoginfo = customBuilder.create();
							dialoginfo.show();
							
						}
						
						dialog.dismiss();
					   	   	
					}});
					MyDialog dialog = customBuilder.create();
					dialog.show();
								
					
				}
				
				// LookAround mode first deletes any existing local copy while keeping its cache,
				// then saves it again; the user's own track gets 0 in place of 1 and its own
				// confirmation message.
				if (global.getOperation() == Constants.LookAround) {	
					
					MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
					
					customBuilder.setMessage(ctx.getString(R.string.track_add_favorite))
					.setNegativeButton(ctx.getString(R.string.no), ctx.getResources().getDrawable(R.drawable.black_menu_button), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {						
							dialog.dismiss();
						}
					})
					.setPositiveButton(ctx.getString(R.string.yes), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						db.open();
						
						// This clears the old copy, so repeated saves do not leave earlier control
						// points or track records behind.
						if (db.existsTrackinDb(trackInfo.getId())){
							db.removeLocalTrackKeepCache(trackInfo.getId());		
						}
						
						List<LocationPoint> lstCp = trackInfo.getListOfCPs();
						long isOk = 0;
						
						
						for (LocationPoint lp : lstCp ){
							isOk = db.insertTrackControlPoint(trackInfo.getId().toString(), lstCp.indexOf(lp) , lp.getLong(), lp.getLat());
							
						}
						
						// Here the database stays open through the dialogs, and each branch below
						// closes it itself.
						if (isOk > 0 ){
							
							if ( db.getUserName() != null)
							{
								// getUserName is called again for each comparison, inside the
								// still-open connection.
								if ( db.getUserName().equals(trackInfo.getCreatedBy()) )
									db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
											 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 0,lstCp.size(),trackInfo.getLevel());
								else
									db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
											 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 1,lstCp.size(),trackInfo.getLevel());
							}
							else
								db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
										 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 1,lstCp.size(),trackInfo.getLevel());
							 //Update image and status
							 if (trackMapWeb != null){				
								 db.updateTrackImageDetails(trackInfo.getId(), trackMapWeb);					 
							 }
							 
							
						}
							
						
						// If the user name is null, the track counts as someone else's, both for
						// the stored value and for the message.
						if (isOk > 0 ){
							trackInfo.setIsFavorite(1);								 
							
							
							if ( db.getUserName() != null)
							{
								if ( db.getUserName().equals(trackInfo.getCreatedBy()) )
								{
									MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
									
									customBuilder.setMessage(ctx.getString(R.string.track_my_favorited))
									.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									MyDialog dialoginfo = customBuilder.create();
									dialoginfo.show();
									
									
								} else {
									MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
									
									customBuilder.setMessage(ctx.getString(R.string.track_favorited))
									.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
									MyDialog dialoginfo = customBuilder.create();
									dialoginfo.show();
									
								}
							} else {
								MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
								
								customBuilder.setMessage(ctx.getString(R.string.track_favorited))
								.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
								MyDialog dialoginfo = customBuilder.create();
								dialoginfo.show();
								
								
							}
							
							// The database is closed before the buttons are refreshed, because the
							// status methods open and close it themselves.
							db.close();
							getFavoriteButtonStatus();
							getStartButtonStatus();
							
							
						} else {
							MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
							
							customBuilder.setMessage(ctx.getString(R.string.track_favorited_error))
							.setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.red_menu_button), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
							MyDialog dialoginfo = customBuilder.create();
							dialoginfo.show();
							db.close();
							
						}
						
						dialog.dismiss();
					   	   	
					}});
					MyDialog dialog = customBuilder.create();
					dialog.show();
					
				}
			} 
			
		}
	}
	
/**
 * In LookAround or Favorite mode, a track that is not yet a favorite is saved locally first, the
 * same way as in the LookAround branch of btnFavoriteOnClick; then the execution screen starts
 * whether or not the save worked.
 */
public void btnStartOnClick(View target){
		
		// The mode is compared with equals here, while the favorite handler uses ==.
		if ((global.getOperation().equals(Constants.LookAround) || global.getOperation().equals(Constants.Favorite)) && trackInfo.getIsFavorite()==0  ) {		
			List<LocationPoint> lstCp = trackInfo.getListOfCPs();
			long isOk = 0;
			
			db.open();
			
			if (db.existsTrackinDb(trackInfo.getId())){
				db.removeLocalTrackKeepCache(trackInfo.getId());		
			}
			
			for (LocationPoint lp : lstCp ){
				isOk = db.insertTrackControlPoint(trackInfo.getId().toString(), lstCp.indexOf(lp) , lp.getLong(), lp.getLat());
				
			}
			
			if (isOk > 0 ){
				
				if ( db.getUserName() != null)
				{
					if ( db.getUserName().equals(trackInfo.getCreatedBy()) )
						db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
								 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 0,lstCp.size(),trackInfo.getLevel());
					else
						db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
								 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 1,lstCp.size(),trackInfo.getLevel());
				}
				else
					db.insertTrack(trackInfo.getId().toString(), trackInfo.getTrackName(), trackInfo.getTrackLength(), 
							 trackInfo.getShortTrackImagePath(), trackInfo.getCreatedBy(), trackInfo.getCategoryId(), trackInfo.getCategoryName(), 1,lstCp.size(),trackInfo.getLevel());
				 //Update image and status
				 if (trackMapWeb != null){				
					 db.updateTrackImageDetails(trackInfo.getId(), trackMapWeb);					 
				 }
				 
				
			}
			
			db.close();
			
			// If no control point insert returned above zero, the flag stays 0, but the execution
			// screen is still opened.
			if (isOk > 0 ){
				trackInfo.setIsFavorite(1);
			}
		}
		
		// finish removes this screen, so going back from the execution screen does not return
		// here.
		Intent intent = new Intent(this, TrackExecutionActivity.class );
		startActivity(intent);	  
	  	finish();
	}

	
	/**
	 * Returns to the list screen with UseCachedAdapter set, then finishes this one.
	 */
	public void btnBackOnClick(View target){
		
		Intent intent = new Intent(this, TracksListActivity.class );
		intent.putExtra("UseCachedAdapter", true);
		startActivity(intent);	  
	  	finish();
		
	}
	
	@Override

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first back press is handled, going to the list the same way btnBackOnClick
        // does; repeated key events and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            //Code here executes on main thread after user presses button

        	Intent intent = new Intent(this, TracksListActivity.class );
    		intent.putExtra("UseCachedAdapter", true);
    		startActivity(intent);	  
    	  	finish();
    	  	
            return true;

        }

        return super.onKeyDown(keyCode, event);

		}
	
	/**
	 * Cancels the map load when the screen pauses; the load is started only in onCreate, so it
	 * does not restart when the screen resumes.
	 */
	@Override
    public void onPause() {
        if((backTask != null))
        {
            if(!backTask.isCancelled())
            {
            	backTask.cancel(true);
            }
        }
        
        
        
        super.onPause();
    }
	
	/**
	 * Cancels the map load again, in case onPause did not, and releases the map image view before
	 * the activity goes away.
	 */
	@Override
	public void onDestroy(){
		
		if((backTask != null))
        {
            if(!backTask.isCancelled())
            {
            	backTask.cancel(true);    
            }
        }

		
		if (imgTrackMap != null){
			// Releases the large map drawable held by the image view.
			Utils.cleanDrawableImageView(imgTrackMap);
		}
		
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Loads the map bitmap off the UI thread: onPreExecute shows the progress bar, doInBackground
	 * reads or downloads the map, and onPostExecute (or onCancelled after cancel) closes this
	 * task's database connection and hides the bar.
	 */
	protected class BackTask extends AsyncTask<Context, String, Bitmap> {
		private String error=null;
		// Its own connection, so the buttons opening and closing the screen's one leave it open.
		private final DBAdapter db = new DBAdapter(TrackDetailsActivity.this);
		@Override
		protected Bitmap doInBackground(Context... params) {
			// Stays null when there is no stored path, no internet or a failure; onPostExecute
			// then leaves the map view unchanged.
			Bitmap bitmap = null;
			
			db.open();
			
			// A stored record means the map was loaded before, so the download below is skipped.
			trackMap = db.getTrackLargeImage(trackInfo.getId());
			
			//first, try to get map info from cache
			if ( trackMap != null ){
		
				try {
					// A record whose path is null yields no bitmap and no error.
					if (trackMap.getTrackImagePath() != null ){
						
						imgTrackMap.setTag(trackMap.getTrackImagePath());	
						ImageLoader imgLoader = new ImageLoader(ctx);					
						bitmap = imgLoader.getBitmap(trackMap.getTrackImagePath());						
					}
				} catch (Exception ex){
					error = Utils.getErrorMessage(ex);
					return null;
				}
				
				// After a cancel the bitmap is dropped; AsyncTask then calls onCancelled instead
				// of onPostExecute anyway.
				if (this.isCancelled())
					bitmap = null;
				
			} else{
						
				// Without a connection nothing is fetched and no error is set, so the screen shows
				// no map and no message.
				if (Utils.hasInternet(ctx)){
					
					 try {						 
							WebService webService = new WebService("http://tracks.example/rest/trackimage/" + trackInfo.getId().toString().trim());
							webService.AddHeader("Content-Type", "application/json");
							//execute the request
							String response = webService.webGet("");
							
							// The JSON response is parsed with Gson into the same type used for
							// stored map details.
							trackMapWeb = new Gson().fromJson(response, TrackLargeImage.class);
							
							imgTrackMap.setTag(trackMapWeb.getTrackImagePath());

							ImageLoader imgLoader = new ImageLoader(ctx);						
							// The cache file is named after the decimal hash code of the image
							// URL, so the same URL always maps to the same file; a negative hash
							// gives a name that starts with a minus sign.
							String filename = String.valueOf(trackMapWeb.getTrackImagePath().hashCode());
							
							 File cacheDir = ctx.getCacheDir();
							 File f = new File(cacheDir, filename);
							 
							 URL imageUrl = new URL(trackMapWeb.getTrackImagePath());
				        	
				        	 InputStream is = imageUrl.openStream();
				 			OutputStream os = new FileOutputStream(f);

				        	 
				             // The image is copied to the cache file first and then decoded from
				             // that file, not straight from the network stream.
				             Utils.CopyStream(is, os);

				             os.close();
				             is.close();
					
							 bitmap = imgLoader.decodeFile(f);
							 // The details are saved only after the image was written and decoded,
							 // so a failed download leaves nothing stored and the next visit tries
							 // again.
							 db.updateTrackImageDetails(trackInfo.getId(), trackMapWeb);
							
							 // Even after a cancel the downloaded file and database row are kept;
							 // only the bitmap is dropped.
							 if (this.isCancelled()){
								 bitmap = null;
							 		
							} 
					        
					 } catch (MalformedURLException ex) {
						 error = Utils.getErrorMessage(ex);
					 	 bitmap = null;
					 } catch (IOException ex) {
						 error = Utils.getErrorMessage(ex);
						 bitmap = null;
					 } catch (Exception ex){
						 error = Utils.getErrorMessage(ex);
						 bitmap = null;
					 }
				}
				
			}
			
			return bitmap;
		}

		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the progress bar is visible for the
			// whole load.
			progressBar.setVisibility(View.VISIBLE);
			
			// publishProgress is routed to onProgressUpdate, which puts the loading message into
			// txtStatus.
			publishProgress(ctx.getString(R.string.get_track_map));
			
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			// Only the first published value is shown.
			txtStatus.setText(values[0]);
		}

		/**
		 * AsyncTask runs this instead of onPostExecute after cancel(), when the screen pauses or
		 * goes away. It closes the database opened there and hides the progress bar.
		 */
		@Override
		protected void onCancelled() {
			db.close();
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Closes this task's own connection, which doInBackground opened.
			db.close();
			super.onPostExecute(result);
			
			progressBar.setVisibility(View.GONE);
			txtStatus.setText("");
			
			// An error from either path is shown as a toast, and the map view is left unchanged; a
			// null result without an error shows nothing.
			if(error!=null){
		  		Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
		  	}else{
				if ( result != null ){
					try {
						imgTrackMap.setImageBitmap(result);
					} catch (Exception ex){
						Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
					}					
				}				
			}
		}
	}

	
}
