/*
 * Badge list screen that loads in two modes chosen by the search type stored in the shared Global
 * application object. onCreate sets local mode and loads the cached badges from the database. The
 * refresh button switches to web mode: the task sends the public key to get an encrypted AES key
 * and decrypts it with the device's private key. It encrypts the long token with that key, fetches
 * the badges with both values in headers, and replaces the cached badges. onPostExecute shows the
 * list through a BadgesLazyAdapter. Pausing or destroying the screen stops the adapter's image
 * loader and cancels the task.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velretro.customcontrols.BaseListActivity;
import com.velretro.helpers.BadgesLazyAdapter;
import net.iharder.Base64;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.DateDeserializer;
import com.velretro.helpers.Global;
import com.velretro.helpers.SecurityManager;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.AesKeyStoreInfo;
import com.velretro.pojos.BadgeInfo;

import java.lang.reflect.Type;
import java.security.PrivateKey;
import java.util.Date;
import java.util.List;

public class BadgesActivity extends BaseListActivity{

	/**
	 * A field rather than a local, so when web mode fetches nothing the task returns whatever list
	 * an earlier run left here, or null on a first run.
	 */
	private List<BadgeInfo> lstBadgesInfo = null;
	Activity ctx = this;
	Global global = null;
	private LinearLayout progressBar;
	private TextView txtStatus;
	private Button btnRefresh;
	private BadgesLazyAdapter adapter=null;
	DBAdapter db = new DBAdapter(this);

	private BackTask backTask=null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.badges);

		global = ((Global) this.getApplication());
		// Global is shared across the application, so this local mode is visible beyond this
		// screen. After a refresh the mode stays web until onCreate runs again.
		global.setSearchType(Constants.SearchLocal);

		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		txtStatus = (TextView) findViewById(R.id.txtStatus);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		
		getBadges();
	}

	private void getBadges() {
		backTask=new BackTask();
		backTask.execute();		
	}

	public void btnBackOnClick(View target) {
		Intent intent = new Intent(BadgesActivity.this, MainActivity.class);
		startActivity(intent); // start next activity
		finish(); // close current activity
	}

	/**
	 * Switches to web mode and starts a fresh task, since an AsyncTask instance can execute only
	 * once.
	 */
	public void btnRefreshOnClick(View target) {
		global.setSearchType(Constants.SearchWeb);
		getBadges();
	}
	
	@Override
	public void onPause() {
		// Stops the image loader thread and cancels any running task when the screen leaves the
		// foreground.
		if(adapter != null) adapter.imageLoader.stopThread();
	
		if(backTask!=null)
            if (!backTask.isCancelled())
            	backTask.cancel(true);
	
		super.onPause();
	}
	
	@Override public void onDestroy()
	{   
		if(adapter != null) {
			adapter.imageLoader.stopThread(); 
			// Detaches the adapter from the list once its loader is stopped.
			setListAdapter(null);
		}
		
		if(backTask!=null)
            if (!backTask.isCancelled())
            	backTask.cancel(true);
		
	    super.onDestroy();
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
	            && event.getRepeatCount() == 0) {
	    	Intent intent = new Intent(BadgesActivity.this, MainActivity.class);
			startActivity(intent); //start next activity
			finish(); //close current activity
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The Context parameters are not read; the task uses the outer activity's fields instead.
	 */
	protected class BackTask extends AsyncTask<Context, String, List<BadgeInfo>> {
		
		private String error=null;
		
		@Override
        protected List<BadgeInfo> doInBackground(Context... params) {
			// Opened before the try block and closed only by onPostExecute or onCancelled.
			db.open();
			try{
				// The two checks are separate ifs, so at most one runs for a given search type,
				// and neither runs for any other value.
				if (global.getSearchType() == Constants.SearchLocal) {
					publishProgress(ctx.getString(R.string.get_data_database));
					lstBadgesInfo = db.getAllBadges();
                }
				
				if (global.getSearchType() == Constants.SearchWeb) {
					// Without a connection nothing is fetched and no error is set, so the previous
					// list is returned.
					if (Utils.hasInternet(ctx)) {
						publishProgress(ctx.getString(R.string.get_data_web));
											
						WebService getAesKey = new WebService("https://www.trackmaps.example/auth/getaeskey");

						final String response = getAesKey
								.webInvokeStringBody(
										"",
										db.getXmlPubKey());
						
						AesKeyStoreInfo aesKey = new Gson().fromJson(response,
								AesKeyStoreInfo.class);
												
						// The AES key is decrypted with the device's private key, the stored long
						// token is encrypted with the result, and both encrypted values travel as
						// headers on the badges request.
						if (aesKey!=null)
						{
							WebService webGetBadges = new WebService("https://www.trackmaps.example/rest/badges");
														
							SecurityManager sm = new SecurityManager();
							sm.initializePrivateKey(BadgesActivity.this);
							PrivateKey key = sm.privateKey;

							byte[] decAesKey = SecurityManager.decryptRSA(key, Base64.decode(aesKey.getEncAesKey()));						
							
							byte[] encLongToken = SecurityManager.encryptAES(decAesKey, db.getLongToken().getBytes());
							
							webGetBadges.AddHeader("Content-Type", "application/json");
							webGetBadges.AddHeader("storekey", aesKey.getEncAesStorage());
							// The encrypted token is sent as Base64 text because a header carries
							// text, not raw bytes.
							webGetBadges.AddHeader("consumertoken", Base64.encodeBytes(encLongToken));
							
							String badgesResponse = webGetBadges.webGet("");
							try{
								Type collectionType = new TypeToken<List<BadgeInfo>>(){}.getType();
								
								final GsonBuilder gsonb = new GsonBuilder();
								// Registers DateDeserializer so Date fields in the badge JSON are
								// parsed by it rather than by Gson's default handling.
								gsonb.registerTypeAdapter(Date.class, new DateDeserializer());
								Gson gson = gsonb.create();
								lstBadgesInfo = gson.fromJson(badgesResponse, collectionType);
								
								// The cache is cleared and refilled only when the reply holds at
								// least one badge, so an empty reply keeps the stored badges.
								if (lstBadgesInfo.size() > 0) {
									db.removeAllBadges();
	
									for (BadgeInfo b : lstBadgesInfo) {
										// Stores the value from getBadgeLogoPathShort for each
										// badge.
										db.insertBadge(b.getId(), b.getBadgeName(), 
		                                		b.getEarnDate(), b.getBadgeLogoPathShort());
									}
								}
							} catch (Exception ex) {
								error = Utils.getErrorMessage(ex);    			                	    			
				            	return null;
				            }
						}
					}
				}
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);    			                	    			
            	return null;
			}
			
	     // A cancelled task yields null, and AsyncTask then calls onCancelled instead of
	     // onPostExecute.
	     return isCancelled() ? null : lstBadgesInfo;
        }
		
		@Override protected void onPreExecute() {
			super.onPreExecute();			
			// Refresh is disabled while a task runs so a second one cannot overlap. It is enabled
			// again in onCancelled and at the end of onPostExecute.
			btnRefresh.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);			
			txtStatus.setText(values[0]);
		}	
		
		@Override protected void onCancelled() {
			db.close();
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
			btnRefresh.setEnabled(true);
		}
		
		@Override protected void onPostExecute(List<BadgeInfo> result) {
			super.onPostExecute(result);
			db.close();
			
			if (error!=null) {
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
	    	} else {
				// A null or empty result leaves any list already shown in place and only hides the
				// progress bar.
				if (result==null || result.isEmpty()){
					progressBar.setVisibility(View.GONE);
				} else {  
		            try {     
		            	adapter = new BadgesLazyAdapter(ctx, result);
		            	
		            	setListAdapter(adapter);
		            	progressBar.setVisibility(View.GONE);
		    		} catch (final Exception ex) {
		            	Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
		            }
		        }
			}
			
			btnRefresh.setEnabled(true);
		}
	}
}
