/*
 * Shows a list of tracks loaded either from the local database or from a web service, depending on
 * the operation and search type held in the shared Global application object. onCreate either
 * reuses the adapter cached in Global or starts BackTask, whose doInBackground builds
 * GeneralTrackInfo items on a worker thread, reports status through onProgressUpdate and hands the
 * list to onPostExecute, which installs a new TrackListLazyAdapter and caches it in Global. For
 * the look-around and favorite operations a context menu adds a track to the local store or
 * removes it. Leaving through the back button or key clears the cached adapter and returns to the
 * filter menu.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velretro.customcontrols.BaseListActivity;
import com.velretro.customcontrols.MyDialog;
import net.iharder.Base64;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.GeoUtils;
import com.velretro.helpers.Global;
import com.velretro.helpers.TrackListLazyAdapter;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.AesKeyStoreInfo;
import com.velretro.pojos.CategoryInfo;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.LocationPoint;
import com.velretro.pojos.TrackInfo;
import com.velretro.pojos.TracksFilter;

import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

public class TracksListActivity extends BaseListActivity{
	
	/**
	 * Each user opens this adapter before its work and closes it afterwards, so no connection is
	 * held between calls.
	 */
	DBAdapter db = new DBAdapter(this);
	
	/**
	 * Replaced with a new list at the start of every BackTask run; the web refresh also sets it to
	 * null first.
	 */
	private ArrayList<GeneralTrackInfo> lstGeneralTracksInfo = null;
	
	Activity ctx = this;
	Global global = null;
	TrackListLazyAdapter adapter = null;
	
	private Button btnRefresh;
	private LinearLayout progressBar;
	private TextView txtStatus;
	private TracksFilter tracksFilter;
	
	BackTask backTask;
	
	/**
	 * Menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	protected final static int CONTEXT_FAVORITE = 1;
	protected final static int CONTEXT_UNFAVORITE = 2;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.trackslist);
	    
	    global = (Global)getApplication();
	    // Built over a still-null list; it is replaced by the cached adapter or by the one
	    // onPostExecute creates, and onPause uses it to stop image loading.
	    adapter=new TrackListLazyAdapter(ctx, lstGeneralTracksInfo);
	    
	    tracksFilter = global.getTracksFilter();
	    
	    btnRefresh = (Button)findViewById(R.id.btnRefresh);
	    // The context menu is registered only for these two operations, so a long press does
	    // nothing in the personal track list.
	    if(global.getOperation().equals(Constants.LookAround) || global.getOperation().equals(Constants.Favorite)) {
	    	registerForContextMenu(this.getListView());
	    }
	    
	    progressBar = (LinearLayout)findViewById(R.id.progressBar);
		txtStatus = (TextView)findViewById(R.id.txtStatus);

	    Intent sender = getIntent(); 
	    if(sender != null)
	    {
	    	// When the caller asks for the cached adapter, the list is restored from Global with
	    	// no reload and refresh is enabled at once; otherwise BackTask loads the data and
	    	// enables refresh when it finishes.
	    	boolean extraData = sender.getExtras().getBoolean("UseCachedAdapter");
	    	if(extraData)
	    	{
	    		try {
	    			adapter = global.getTracksListAdapter();
	    			setListAdapter(adapter);
		    	}
		    	catch(Exception ex) {
					Toast toast = Toast.makeText(ctx,Utils.getErrorMessage(ex), Toast.LENGTH_LONG);
					toast.show();
				}
	    		btnRefresh.setEnabled(true);
	    	}
	    	else {
	    		lstGeneralTracksInfo = new ArrayList<GeneralTrackInfo>();
	    		
			    backTask = new BackTask();
				backTask.execute();
	    	}
	    }

	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The chosen track reaches TrackDetailsActivity through Global rather than intent extras,
		// and this activity finishes, so going back creates a new instance.
		if(v != null) {
			TrackListLazyAdapter lazy = (TrackListLazyAdapter)l.getAdapter();
    		GeneralTrackInfo gen = lazy.getCurrentTrack(position);
    		Intent intent = new Intent (this, TrackDetailsActivity.class);
    		
    		Global global = ((Global)getApplication());
			global.setGeneralTrackInfo(gen);
    		
    		startActivity(intent);
    		finish();
		}
		super.onListItemClick(l, v, position, id);
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.setHeaderIcon(android.R.drawable.ic_menu_more);
	    menu.setHeaderTitle(ctx.getString(R.string.menu));
	    AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    TrackListLazyAdapter lazy = (TrackListLazyAdapter)this.getListView().getAdapter();
	    GeneralTrackInfo tr = lazy.getCurrentTrack(cmi.position);
	    // Only one of the two items is offered, chosen by the track's favorite flag, where 1 means
	    // favorite.
	    if(tr.getIsFavorite() == 1)
	    	menu.add(0, CONTEXT_UNFAVORITE, 0, R.string.menu_remove_from_favorites);
	    else
	    	menu.add(0, CONTEXT_FAVORITE, 0, R.string.menu_add_to_favorites);	
	}
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		try
		{
			final AdapterView.AdapterContextMenuInfo cmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final TrackListLazyAdapter lazy = (TrackListLazyAdapter)this.getListView().getAdapter();
		    final GeneralTrackInfo tr = lazy.getCurrentTrack(cmi.position);
		    
		    // isMine compares the stored user name with the track's creator; it picks the messages
		    // shown and the flag value written with the track.
		    boolean isMine = false;
		    if(tr != null) {
		    	 db.open();
				 if(db.getUserName() != null)
					if(db.getUserName().equals(tr.getCreatedBy()))
							isMine = true;
				 db.close();
		    }

			switch (item.getItemId()) {
				case CONTEXT_FAVORITE :
					
					List<LocationPoint> lstCp = tr.getListOfCPs();
					long isOk = 0;
					
					db.open();
					
					// An existing local copy of the track is removed before its control points and
					// row are written again.
					if(db.existsTrackinDb(tr.getId()))
						db.removeLocalTrackKeepCache(tr.getId());

					// Each control point is stored with its position in the list as its order;
					// isOk keeps the value returned by the last insert, so an empty list leaves it
					// at 0 and leads to the error dialog.
					for (LocationPoint lp : lstCp) { 
						isOk = db.insertTrackControlPoint(tr.getId().toString(),
																lstCp.indexOf(lp), 
																lp.getLong(), 
																lp.getLat());
					}
					
					if(isOk > 0)
					{
						// The two inserts differ only in the eighth argument: 0 for the user's own
						// track, the same value BackTask writes for personal tracks, and 1 for
						// someone else's.
						if(isMine)
							db.insertTrack(
											tr.getId().toString(), 
											tr.getTrackName(), 
											tr.getTrackLength(), 
											tr.getShortTrackImagePath(), 
											tr.getCreatedBy(), 
											tr.getCategoryId(), 
											tr.getCategoryName(), 
											0, 
											lstCp.size(), 
											tr.getLevel()
									);
						else
							db.insertTrack(
									tr.getId().toString(), 
									tr.getTrackName(), 
									tr.getTrackLength(), 
									tr.getShortTrackImagePath(), 
									tr.getCreatedBy(), 
									tr.getCategoryId(), 
									tr.getCategoryName(), 
									1, 
									lstCp.size(), 
									tr.getLevel()
							);
						
						// Updating the in-memory item makes the next long press on this row offer
						// removal instead.
						tr.setIsFavorite(1);
					}
					 
					
					if(isOk > 0)
					{
						if(isMine)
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
						}
						else {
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
				        // The database stays open while the dialog is built and is closed in both
				        // the success and the error branch.
				        db.close();
					}
					else {
						MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
				        customBuilder.setMessage(ctx.getString(R.string.track_favorited_error))
				            .setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.red_menu_button), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int id) {
				                	// On failure the flag is reset to 0 only when the user
				                	// dismisses the error dialog.
				                	tr.setIsFavorite(0);
				                	dialog.dismiss();
				                }
				            });
				        MyDialog dialog = customBuilder.create();
				        dialog.show();
				        db.close();
					}	
					return true;
				// Removal is confirmed first; the database work runs in the positive button
				// handler, after this method has already returned true.
				case CONTEXT_UNFAVORITE :
					
					String msg = "";
					if(isMine)
						msg = ctx.getString(R.string.track_remove_my);
					else
						msg = ctx.getString(R.string.track_remove_favorite);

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
								long isOk = db.removeLocalTrack(tr.getId());
								db.close();
								if(isOk > 0) 
								{
									// In the favorites list the row is taken out of the adapter so
									// it disappears; elsewhere it stays and only its flag is
									// cleared when the message is dismissed.
									if(global.getOperation().equals(Constants.Favorite))
									{
										lazy.removeItem(cmi.position);
										lazy.notifyDataSetInvalidated();
									}
									
									MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
							        customBuilder.setMessage(ctx.getString(R.string.track_removed))
							            .setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.blue_menu_button), new DialogInterface.OnClickListener() {
							                public void onClick(DialogInterface dialog, int id) {
							                	tr.setIsFavorite(0);
							                	dialog.dismiss();
							                }
							            });
							        MyDialog dialoginfo = customBuilder.create();
							        dialoginfo.show();
								}
								else {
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
							}
						});
			        MyDialog dialog = customBuilder.create();
			        dialog.show();
					return true;
				default :
					break;
			}
		}
		catch(Exception ex) {
			Toast toast = Toast.makeText(ctx,Utils.getErrorMessage(ex), Toast.LENGTH_LONG);
			toast.show();
		}
		
	    // Reached for any other item id and after an exception has been shown as a toast.
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Clearing the cached adapter means the next time this list opens with the cached flag it has
	 * nothing to restore.
	 */
	public void btnBackOnClick(View target) {
		global.setTracksListAdapter(null);
		Intent intent = new Intent (this, FilterTracksMenuActivity.class);
		startActivity(intent);
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first key-down event of a back press is handled here; repeats go to the base
	    // class.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
	    	global.setTracksListAdapter(null);
	    	Intent intent = new Intent (this, FilterTracksMenuActivity.class);
	    	startActivity(intent);
	    	finish();
	        return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Favorites are reread from the database while the current list stays visible until the new
	 * adapter arrives; other operations clear the list and search the web.
	 */
	public void btnRefreshOnClick(View target)
	{
		if(global.getOperation() == Constants.Favorite)
		{
			global.setSearchType(Constants.SearchLocal);
			new BackTask().execute();
			
		}
		else {
			global.setSearchType(Constants.SearchWeb);
			lstGeneralTracksInfo = null;
			setListAdapter(null);
			new BackTask().execute();
		}
	}
	
	/**
	 * Called inside the web branch of doInBackground, so it does not change the running search; it
	 * sets the search type used by the next BackTask started without a refresh, for example
	 * sending the personal list back to the database.
	 */
	public void reinitializeSearchStatus() {
		if(global.getOperation() == Constants.MyTracks)
			global.setSearchType(Constants.SearchLocal);
		if(global.getOperation() == Constants.Favorite)
			global.setSearchType(Constants.SearchLocal);
		if(global.getOperation() == Constants.LookAround)
			global.setSearchType(Constants.SearchWeb);
	}
	
	@Override
	public void onPause()
	{
		// Cancelling with interruption stops a load when the activity leaves the foreground;
		// onCancelled then closes the database in place of onPostExecute.
		if(backTask != null && !backTask.isCancelled()) {
			backTask.cancel(true);
		}
		
		if(adapter != null)
			adapter.imageLoader.stopThread();
		
		super.onPause();
	}

	/**
	 * error is set on the worker thread and read in onPostExecute, which tells a failure (error
	 * set) apart from an empty result or missing internet (null with no error, which only hides
	 * the progress bar).
	 */
	protected class BackTask extends AsyncTask<Context, String, List<GeneralTrackInfo>> {

		private String error = null;
		
		@Override
		protected List<GeneralTrackInfo> doInBackground(Context... params) {
		
			// The database opened here stays open for the whole run and is closed in onPostExecute
			// or onCancelled.
			db.open();
			
			lstGeneralTracksInfo = new ArrayList<GeneralTrackInfo>();
				
			try
			{
				// A local search reads matching tracks from the database for the personal and
				// favorite operations; any other operation yields the empty list.
				if(global.getSearchType() == Constants.SearchLocal)
				{
					publishProgress(ctx.getString(R.string.get_data_database));
					if(global.getOperation().equalsIgnoreCase(Constants.MyTracks))
					{		
						lstGeneralTracksInfo = db.getAllTracks(global.getTracksFilter());
					}
					if(global.getOperation().equalsIgnoreCase(Constants.Favorite))
					{
						lstGeneralTracksInfo = db.getAllFavoriteTracks(global.getTracksFilter());
					}
				}
				
				if(global.getSearchType() == Constants.SearchWeb)
				{	
					reinitializeSearchStatus();
					if(!Utils.hasInternet(ctx))
						return null;
					
					publishProgress(ctx.getString(R.string.get_data_web));
					
					WebService webGetTracks = new WebService("https://www.tracks-service.example/rest/tracks"); 
						
					if(global.getOperation().equalsIgnoreCase(Constants.MyTracks))
					{
						// Fetch the encrypted AES key, decrypt it with the private RSA key and use it to encrypt the token
						WebService webService = new WebService("https://www.tracks-service.example/auth/getaeskey");						
						String response = webService.webInvokeStringBody("", db.getXmlPubKey());
							
						AesKeyStoreInfo aesKey = new Gson().fromJson(response, AesKeyStoreInfo.class);
							
						// If no key can be parsed, the track request still goes out, just without
						// the two headers.
						if(aesKey != null) {
							// The received key is Base64 text; the token is encrypted as raw bytes
							// and Base64-encoded again to fit in a header.
							byte[] aesKeyBytes = Base64.decode(aesKey.getEncAesKey());
							com.velretro.helpers.SecurityManager sm = new com.velretro.helpers.SecurityManager();
							sm.initializePrivateKey(TracksListActivity.this);
							PrivateKey key = sm.privateKey;
							
							byte[] decAesKey = com.velretro.helpers.SecurityManager.decryptRSA(key, aesKeyBytes);
							
							byte[] encLongToken = com.velretro.helpers.SecurityManager.encryptAES(decAesKey, db.getLongToken().getBytes());
							webGetTracks.AddHeader("storekey", aesKey.getEncAesStorage());
							webGetTracks.AddHeader("consumertoken", Base64.encodeBytes(encLongToken));
						}				
					}
					
						// The filter, carrying the own-tracks flag, is sent as the JSON body, and
						// the reply is read as a JSON array of TrackInfo.
						tracksFilter.setMyOwnTracks(global.getMyOwnTracks());
						String tracksResponse = webGetTracks.webInvokeJson("", WebService.Object(tracksFilter));
							
						try
						{
							Type collectionType = new TypeToken<List<TrackInfo>>(){}.getType();
							List<TrackInfo> trackInfo = new Gson().fromJson(tracksResponse, collectionType);
							
							if(trackInfo != null && !trackInfo.isEmpty())
							{
								// Stored personal tracks are deleted only after a non-empty reply,
								// so an empty reply leaves the old local copy in place.
								if(global.getOperation().equalsIgnoreCase(Constants.MyTracks))
								{
									db.removeAllPersonalTracks();
								}
								// Counts down for the status text: with 3 tracks the messages read
								// 3, 2, then 1.
								int remainingTracks = trackInfo.size();
								for (TrackInfo tr : trackInfo) {
									List<LocationPoint> lstCP = tr.getControlPosts();
									int CPs = lstCP.size();
									
									if(global.getOperation().equalsIgnoreCase(Constants.MyTracks))
									{
										for (LocationPoint lp : lstCP) { 
											db.insertTrackControlPoint(tr.getId().toString(),
																		lstCP.indexOf(lp), 
																		lp.getLong(), 
																		lp.getLat());
										}
									}
												
									// The "All" fallback is used only for the database row; the
									// list items below call the lookup again with no fallback.
									String categoryName = CategoryInfo.getCategoryById(tr.getTrackCategoryId());
									if(categoryName == null)
										categoryName = "All";
									
									if(global.getOperation().equalsIgnoreCase(Constants.MyTracks))
									{
										db.insertTrack(tr.getId().toString(), tr.getTrackName(), tr.getTrackLength(), tr.getTrackImagePath(), tr.getCreatedBy(), tr.getTrackCategoryId(), categoryName, 0, CPs, tr.getLevel());
									}								
									
									publishProgress(remainingTracks + " " + ctx.getString(R.string.remaining_tracks));
									remainingTracks--;
								
									LocationPoint currentLocation = tracksFilter.getLocationPoint();
									// A zero latitude or longitude is treated as no known
									// position: every track is listed with no category, level or
									// distance check and no distance to start.
									if(currentLocation.getLat() == 0 || currentLocation.getLong() == 0) {
										GeneralTrackInfo track = new GeneralTrackInfo();

										track.setCategoryId(tr.getTrackCategoryId());
										track.setCategoryName(CategoryInfo.getCategoryById(tr.getTrackCategoryId()));
										track.setPC(CPs);
										track.setTrackName(tr.getTrackName());
										track.setTrackLength(tr.getTrackLength());
										track.setLevel(tr.getLevel());
										track.setTrackImagePath(tr.getTrackImagePath());
										track.setId(tr.getId());
										track.setCreatedBy(tr.getCreatedBy());
										track.setListOfCPs(lstCP);
										if(db.existsTrackinDb(tr.getId())) {
											if(db.isTrackFavorite(tr.getId())) {
												track.setIsFavorite(1);
											}
										}
										
										lstGeneralTracksInfo.add(track);
									}
									else {
										boolean categoryFilterOk = false;
										boolean levelFilterOk = false;
										boolean distanceFilterOk = false;
							
										// A category or level of 0 in the filter accepts any
										// value.
										if(tracksFilter.getCategory() != 0) {
											if(tr.getTrackCategoryId() == tracksFilter.getCategory()) {
												categoryFilterOk = true;
											}
										}
										else {
											categoryFilterOk = true;
										}
											
										if(tracksFilter.getLevel() != 0) {
											if(tr.getLevel() == tracksFilter.getLevel()) {
												levelFilterOk = true;
											}
										}
										else {
											levelFilterOk = true;
										}
											
										// The first control post is the start. A track with no
										// control posts throws here, and the inner catch turns
										// that into the error shown to the user.
										LocationPoint startLocation = lstCP.get(0);
											
										// For example, a start 2.7 km away gives a displayed
										// distance of 2 and is compared as 2700 against the
										// filter's distance, so it passes a limit of 3000 but not
										// one of 2700.
										double distanceKm = GeoUtils.distanceKm(currentLocation.getLat(), currentLocation.getLong(), startLocation.getLat(),startLocation.getLong());
										int distance = (int)distanceKm;
										// The whole kilometres are kept for display; the limit is
										// checked on the exact distance.
										if(distanceKm*1000 < tracksFilter.getDistance()) {
											distanceFilterOk = true;
										}
								
										if(categoryFilterOk && levelFilterOk && distanceFilterOk) {
								
											GeneralTrackInfo track = new GeneralTrackInfo();
											track.setCategoryId(tr.getTrackCategoryId());
											track.setCategoryName(CategoryInfo.getCategoryById(tr.getTrackCategoryId()));
											track.setPC(CPs);
											track.setTrackName(tr.getTrackName());
											track.setTrackLength(tr.getTrackLength());
											track.setLevel(tr.getLevel());
											track.setTrackImagePath(tr.getTrackImagePath());
											track.setId(tr.getId());
											track.setCreatedBy(tr.getCreatedBy());
											track.setListOfCPs(lstCP);
											track.setDistanceToStart(distance);
											// The favorite flag comes from the local database so
											// the context menu offers the right action for this
											// track.
											if(db.existsTrackinDb(tr.getId())) {
												if(db.isTrackFavorite(tr.getId())) {
													track.setIsFavorite(1);
												}
											}
										
											lstGeneralTracksInfo.add(track);
										}
									}
								}
							}
						}
						catch(Exception e) {
							// A failure while parsing or building any track discards all tracks
							// gathered so far and reports only the message.
							error = Utils.getErrorMessage(e);
							return null;  
						}
						
				}
			}
			catch (Exception e) {
				error = Utils.getErrorMessage(e);
				return null;  
			}
			
			// A cancelled task returns null; AsyncTask then calls onCancelled instead of
			// onPostExecute.
			return isCancelled() ? null : lstGeneralTracksInfo;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			btnRefresh.setEnabled(false);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Only the latest status message is shown, replacing the previous one.
			txtStatus.setText(values[0]);
		}
		
		@Override
		protected void onCancelled() {
			db.close();
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(final List<GeneralTrackInfo> result) {
			db.close();
			super.onPostExecute(result);
			
			// On error or an empty result the adapter already set stays in place; after a web
			// refresh that is no adapter, since refresh cleared it.
			if(error != null) {
				progressBar.setVisibility(View.GONE);
				Toast toast = Toast.makeText(ctx, error, Toast.LENGTH_LONG);
				toast.show();
			} else {
				if(result != null && !result.isEmpty())  
				{
					try {
						// The new adapter is cached in Global so a later start with the cached
						// flag can show this list without another load.
						adapter = new TrackListLazyAdapter(ctx, result);
						setListAdapter(adapter);
						global.setTracksListAdapter(adapter);
						progressBar.setVisibility(View.GONE);
					}
					catch(Exception ex) {
						Toast toast = Toast.makeText(ctx,Utils.getErrorMessage(ex), Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					progressBar.setVisibility(View.GONE);
				}
			}
			
			btnRefresh.setEnabled(true);
		
		}
	}
}
