/*
 * Screen where the user types a short token to authorize this device. The Done key and the
 * authorize button both lead to btnAuthorizeOnOnClick, which checks the connection and starts a
 * BackTask. On a background thread the task sends the device name, the stored public key and the
 * token to the exchange service and parses the reply. Back on the UI thread it decrypts the
 * returned AES key with the device's private key, uses that key on the long token, and stores the
 * user name and the token. It then re-reads the keys and opens the settings menu on success. The
 * db field is shared between the activity and the task, and is opened and closed around each use.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velretro.customcontrols.BaseActivity;
import com.velretro.customcontrols.MyDialog;
import net.iharder.Base64;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.SecurityManager;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.Keys;
import com.velretro.pojos.TokenExchangeInfo;
import com.velretro.pojos.TokenExchangeResponseInfo;

import java.io.IOException;
import java.security.PrivateKey;

public class AuthorizationActivity extends BaseActivity {

	/**
	 * Opened by the task before use and closed by onPostExecute or onCancelled. onDestroy closes
	 * it as well.
	 */
	DBAdapter db = new DBAdapter(this);
	
	/**
	 * Alias for the activity, used inside anonymous listeners and the inner task, where this would
	 * refer to those objects instead.
	 */
	Activity ctx = this;
	private LinearLayout progressBar;
	private TextView txtStatus;
	private EditText txtToken;
	private BackTask backTask;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.authorization);
		
		txtToken = (EditText) findViewById(R.id.txtToken);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		txtStatus = (TextView) findViewById(R.id.txtStatus);		
		// Pressing Done routes through performClick to the same click handler as tapping the
		// button, so both paths get the connection check. Other editor actions return false so
		// their default handling still runs.
		txtToken.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {					
					Button btnAuthorize = (Button) findViewById(R.id.btnAuthorize);
					btnAuthorize.requestFocus();
					btnAuthorize.performClick();
					handled = true;
				}
				return handled;
			}
		});
	}

	public void hideKeybord(View view){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);	    
	}
	
	/**
	 * Hides the keyboard first. Without a connection it shows a dialog with one OK button;
	 * otherwise it starts a fresh BackTask, since an AsyncTask instance can execute only once.
	 * Overwriting backTask means onDestroy cancels only the latest task.
	 */
	public void btnAuthorizeOnOnClick(View target) {

		hideKeybord(target);
		
		boolean hasConnection = Utils.hasInternet(ctx);
		if (!hasConnection) {
			MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
			customBuilder
					.setMessage(ctx.getString(R.string.error_noweb))
					.setPositiveButton(
							ctx.getString(R.string.ok),
							ctx.getResources().getDrawable(
									R.drawable.red_menu_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});
			MyDialog dialog = customBuilder.create();
			dialog.show();
		} else {
			backTask = new BackTask();
			backTask.execute();
		}
	}
	
	public void btnBackOnClick(View target) {
		Intent intent = new Intent(ctx, SettingsMenuActivity.class);
    	startActivity(intent); //start next activity
    	finish(); //close current activity
	}
	
	/**
	 * A repeat count of 0 limits this to the first press, so holding Back does not start several
	 * activities. Returning true consumes the key; other keys go to the superclass.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
	            && event.getRepeatCount() == 0) {
	    	Intent intent = new Intent(ctx, SettingsMenuActivity.class);
			startActivity(intent); //start next activity
			finish(); //close current activity
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Cancels the running task with interruption before closing the database the task may still be
	 * using.
	 */
	@Override public void onDestroy() {		
		if(backTask!=null)
            if (!backTask.isCancelled())
                backTask.cancel(true);

        db.close();
        super.onDestroy();
	}

	/**
	 * The task takes no input, reports progress as String messages and yields the parsed reply.
	 */
	protected class BackTask extends AsyncTask<Void, String, TokenExchangeResponseInfo> {
		
		/**
		 * Set on the background thread when any step throws. onPostExecute checks it first, and a
		 * non-null value means only a toast is shown.
		 */
		private String error=null;
		
		@Override
        protected TokenExchangeResponseInfo doInBackground(Void... params) {
			
			TokenExchangeResponseInfo tokens = null;
			try {
				// Opened here for getXmlPubKey and left open; the callbacks close it.
				db.open();
				 
				publishProgress(ctx.getString(R.string.authorizing_device));
	
				WebService exchangetoken = new WebService("https://www.trackmaps.example/auth/exchangetoken");
	
				TokenExchangeInfo tokenPost = new TokenExchangeInfo();
				// For example, a device model "X1" with release "13" produces the consumer name
				// "X1-Android 13".
				tokenPost.setConsumerName(android.os.Build.MODEL
						+ "-Android "
						+ android.os.Build.VERSION.RELEASE);
				tokenPost.setConsumerPublicKey(db.getXmlPubKey());
				// Uppercased, so a token typed as "ab12" is sent as "AB12".
				tokenPost.setShortToken(txtToken.getText().toString()
						.toUpperCase());
	
				String response = exchangetoken
						.webInvokeJson(
								"",
								WebService
										.Object(tokenPost));
	
				tokens = new Gson().fromJson(response,
						TokenExchangeResponseInfo.class);
	
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				return null;
			}	            	
			
	     // A task cancelled meanwhile yields null; AsyncTask then calls onCancelled instead of
	     // onPostExecute.
	     return isCancelled() ? null : tokens;
        }
		
		@Override protected void onPreExecute() {
			super.onPreExecute();			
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
		}
		
		/**
		 * Runs on the UI thread and leads to one of three outcomes: a toast when doInBackground
		 * failed, the error_auth dialog, or success.
		 */
		@Override protected void onPostExecute(TokenExchangeResponseInfo tokens) {
			super.onPostExecute(tokens);
			progressBar.setVisibility(View.GONE);
		
			db.close();
			if (error!=null) {
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
	    	} else {
				
						try {
							if (tokens==null){/*Error on server*/
								MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
								customBuilder
										.setMessage(ctx.getString(R.string.error_auth))
										.setPositiveButton(
												ctx.getString(R.string.ok),
												ctx.getResources().getDrawable(
														R.drawable.red_menu_button),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int id) {
														dialog.dismiss();
													}
												});
								MyDialog dialog = customBuilder.create();
								dialog.show();								
							} else {
								// A failure to load the key is only toasted; sm.privateKey is
								// still read and used below.
								SecurityManager sm = new SecurityManager();
								try {
									sm.initializePrivateKey(AuthorizationActivity.this);
								} catch (Exception e) {
									Toast.makeText(
											ctx,
											Utils.getErrorMessage(e),
											Toast.LENGTH_LONG).show();
								}
								PrivateKey key = sm.privateKey;
		
								// Each decryption step toasts its own failure and leaves its
								// result null, so the next step receives that null. Only a
								// non-null long token reaches the database.
								byte[] decryptedAESKey = null;
								try {
									decryptedAESKey = SecurityManager.decryptRSA(key,
											Base64.decode(tokens.getEncAesKey()));
								} catch (IOException e) {
									Toast.makeText(
											ctx,
											Utils.getErrorMessage(e),
											Toast.LENGTH_LONG).show();
								} catch (Exception e) {
									Toast.makeText(
											ctx,
											Utils.getErrorMessage(e),
											Toast.LENGTH_LONG).show();
								}
		
								// decrypt long token
								byte[] decryptedLongToken = null;
		
								try {
									decryptedLongToken = SecurityManager.decryptAES(
											decryptedAESKey, Base64.decode(tokens
													.getEncLongToken()));
		
								} catch (Exception e) {
									Toast.makeText(
											ctx,
											Utils.getErrorMessage(e),
											Toast.LENGTH_LONG).show();
								}
								
								// Writes the user name and the token, then re-reads all keys so
								// that success depends on what the database actually holds.
								if (decryptedLongToken!=null){
									db.open();
						            db.updateUserName(tokens
													.getUserName());
									try {
										db
												.updateLongToken((new String(decryptedLongToken)));
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									
									Keys keys=null; 
									try {
										keys = db.getAllKeys();												
									} catch (Exception e) {
										Toast
										.makeText(
												ctx,
												Utils.getErrorMessage(e),
												Toast.LENGTH_LONG).show();
									}
									db.close();
									
									// Success requires a stored long token. Otherwise the same
									// error_auth dialog appears as when the server sent no data.
									if (keys.getLongToken()!=null)
									{
										db.open();
										Toast
												.makeText(
														AuthorizationActivity.this,
														ctx.getString(R.string.thx_auth)+" "+tokens.getUserName(),
														Toast.LENGTH_SHORT).show();
										// Called while the database is open between the db.open
										// and db.close around it.
										db.makeMyFavoriteAsMyTracksAfterActivation();
										db.close();
										
										// Unlike the back paths, this start is not followed by
										// finish, so this screen stays on the back stack.
										Intent intent = new Intent(ctx, SettingsMenuActivity.class);
								    	startActivity(intent); //start next activity
										
									} else
									{
										MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
										customBuilder
												.setMessage(ctx.getString(R.string.error_auth))
												.setPositiveButton(
														ctx.getString(R.string.ok),
														ctx.getResources().getDrawable(
																R.drawable.red_menu_button),
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog,
																	int id) {
																dialog.dismiss();
															}
														});
										MyDialog dialog = customBuilder.create();
										dialog.show();
									}
								}
							}
						} catch (Exception e) {
							Toast.makeText(ctx,
									Utils.getErrorMessage(e),
									Toast.LENGTH_LONG).show();
						}
				}
		}
	}
		
}
