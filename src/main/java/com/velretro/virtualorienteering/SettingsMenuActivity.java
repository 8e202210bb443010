/*
 * Settings screen that shows the authorization state and lets the user authorize or unauthorize,
 * discard a track in progress, or clear cached data. onCreate reads a stored token once and caches
 * it in a field. That token decides both the activation button's label and what
 * btnAuthorizationOnClick does. Each destructive action first asks for confirmation in a MyDialog,
 * then calls the database adapter or Utils, and reports the outcome in a second dialog. Every
 * database call is wrapped in its own open/close pair on the shared adapter.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.customcontrols.MyDialog;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Utils;

public class SettingsMenuActivity extends BaseActivity {
	
	/**
	 * Built at field initialization with this activity as its context. It is opened and closed
	 * around each use rather than kept open for the activity's lifetime.
	 */
	DBAdapter db = new DBAdapter(this);
	
	/**
	 * Alias for the activity so the anonymous dialog listeners below can reach it without writing
	 * SettingsMenuActivity.this, since inside a listener this is the listener.
	 */
	private Activity ctx = this;
	private Button btnActivation;
	/**
	 * Read only in onCreate and set to null after a successful unauthorize; nothing else in this
	 * class updates it. Null or empty means not authorized.
	 */
	private String token;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsmenu);
        
        btnActivation = (Button)findViewById(R.id.btnActivation);
        
        try
        {
            // The adapter is closed on both the success and the exception path. If getLongToken
            // throws, token stays null and the button falls through to the authorize label.
            db.open();
            token = db.getLongToken();
            db.close();
        }
        catch(Exception ex)
        {
            db.close();
            Toast.makeText(ctx,Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
        }
        
        // !(length > 0) is true only for an empty string, so an empty token is handled the same as
        // a missing one.
        if (token == null || !(token.length() > 0))
        {
        	btnActivation.setText(getString(R.string.authorize));
        }
        else
        {
        	btnActivation.setText(getString(R.string.unauthorize));
        }
    }
	
	public void btnBackOnClick(View v)
	{
		// Going back starts MainActivity explicitly and finishes this screen, instead of only
		// popping the back stack.
		Intent main = new Intent(this, MainActivity.class);
		
		startActivity(main);
		finish();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first back press is handled (repeat count 0). Key repeats from a held button go
	    // to the superclass, and returning true consumes the handled press.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)
	            && (event.getRepeatCount() == 0)) {
	    	Intent main = new Intent(this, MainActivity.class);
			
			startActivity(main);
			finish();
	         return true;

	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	public void btnAuthorizationOnClick(View v)
	{
		// Same null-or-empty test as onCreate, so the button's label and its action stay in step.
		if (token == null || !(token.length() > 0))
        {
        	// This screen is not finished here, so it remains beneath the authorization screen.
        	Intent authorization = new Intent(this, AuthorizationActivity.class);
        	startActivity(authorization);
        }
        else
        {
        	// A token exists, so ask before unauthorizing. Across these dialogs the cancel and
        	// info buttons use the blue drawable, while confirm-destructive and error buttons use
        	// the red one.
        	MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
    	    customBuilder
    	    .setMessage(ctx.getString(R.string.sure_auth))
    	    .setNegativeButton(ctx.getString(R.string.no), 
    	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button), 
    	    		new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	            dialog.dismiss();
    	        }
    	    })
    	    .setPositiveButton(ctx.getString(R.string.yes), 
    	    		ctx.getResources().getDrawable(R.drawable.red_menu_button),
    	    		new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	            db.open();
    	            // A result greater than zero counts as success; zero or a negative value
    	            // leaves the label and token untouched.
    	            long isOk = db.unAuthorize(ctx);
    	            db.close();
    	            
    	            if(isOk > 0)
    	            {
    	            	// On success the label switches back to authorize and token is cleared, so
    	            	// the next tap starts the authorization screen instead of showing this
    	            	// dialog again.
    	            	btnActivation.setText(ctx.getString(R.string.authorize));
    	            	token = null;
    	            }
    	            
    	            dialog.dismiss();
    	        }
    	    });
    	    
    	    MyDialog dialog = customBuilder.create();
    	    dialog.show();
        }
	}
	
	public void btnDiscardOnClick(View v)
	{
		// Checks for a resumable track before asking anything. If there is none, the user only
		// sees an information dialog.
		db.open();
        boolean resume = db.hasTrackToResume();
        db.close();
        
        if(resume)
        {
        	MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
    	    customBuilder
    	    .setMessage(ctx.getString(R.string.sure_discard_track))
    	    .setNegativeButton(ctx.getString(R.string.no), 
    	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button), 
    	    		new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	            dialog.dismiss();
    	        }
    	    })
    	    .setPositiveButton(ctx.getString(R.string.yes), 
    	    		ctx.getResources().getDrawable(R.drawable.red_menu_button),
    	    		new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	            db.open();
    	            // As with unAuthorize, a return value above zero is treated as success;
    	            // anything else shows the error dialog.
    	            long isOk = db.discardCurrentTrack();
    	            db.close();
    	            
    	            if(isOk > 0)
    	            {
    	            	// The result dialog is shown from inside the confirm button's handler. It
    	            	// is named dialog2 because the parameter dialog already refers to the
    	            	// confirm dialog, which is dismissed only after the result dialog appears.
    	            	MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
    	        	    customBuilder
    	        	    .setMessage(ctx.getString(R.string.track_discarded))
    	        	    .setPositiveButton(ctx.getString(R.string.ok), 
    	        	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button),
    	        	    		new DialogInterface.OnClickListener() {
    	        	        public void onClick(DialogInterface dialog, int id) {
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
    	        	    .setMessage(ctx.getString(R.string.track_discarded_error))
    	        	    .setPositiveButton(ctx.getString(R.string.ok), 
    	        	    		ctx.getResources().getDrawable(R.drawable.red_menu_button),
    	        	    		new DialogInterface.OnClickListener() {
    	        	        public void onClick(DialogInterface dialog, int id) {
    	        	            dialog.dismiss();
    	        	        }
    	        	    });
    	        	    
    	        	    MyDialog dialog2 = customBuilder.create();
    	        	    dialog2.show();
    	            }
    	            
    	            dialog.dismiss();
    	        }
    	    });
    	    
    	    MyDialog dialog = customBuilder.create();
    	    dialog.show();
        }
        else
        {
        	// No track to discard, so only an OK dialog is shown and no database write happens.
        	MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
    	    customBuilder
    	    .setMessage(ctx.getString(R.string.no_discard_track))
    	    .setPositiveButton(ctx.getString(R.string.ok), 
    	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button),
    	    		new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	            dialog.dismiss();
    	        }
    	    });
    	    
    	    MyDialog dialog = customBuilder.create();
    	    dialog.show();
        }
	}
	
	public void btnClearCacheOnClick(View v)
	{
		// Clearing the cache always asks first. The work happens only in the positive button's
		// handler.
		MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
	    customBuilder
	    .setMessage(ctx.getString(R.string.cache_clear))
	    .setNegativeButton(ctx.getString(R.string.no), 
	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button), 
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            dialog.dismiss();
	        }
	    })
	    .setPositiveButton(ctx.getString(R.string.yes), 
	    		ctx.getResources().getDrawable(R.drawable.red_menu_button),
	    		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// Runs synchronously inside the click handler, and its boolean result selects
	        	// between the success and error dialogs.
	        	boolean cleared = Utils.clearUnusedCache(ctx);
	        	if(cleared)
	        	{
	        		MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
	        	    customBuilder
	        	    .setMessage(ctx.getString(R.string.cache_cleared))
	        	    .setPositiveButton(ctx.getString(R.string.ok), 
	        	    		ctx.getResources().getDrawable(R.drawable.blue_menu_button),
	        	    		new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int id) {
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
	        	    .setMessage(ctx.getString(R.string.cache_clear_error))
	        	    .setPositiveButton(ctx.getString(R.string.ok), 
	        	    		ctx.getResources().getDrawable(R.drawable.red_menu_button),
	        	    		new DialogInterface.OnClickListener() {
	        	        public void onClick(DialogInterface dialog, int id) {
	        	            dialog.dismiss();
	        	        }
	        	    });
	        	    
	        	    MyDialog dialog2 = customBuilder.create();
	        	    dialog2.show();
	        	}
	            
	            // Dismisses the confirmation after the result dialog has been shown, matching the
	            // order used in btnDiscardOnClick.
	            dialog.dismiss();
	        }
	    });
	    
	    MyDialog dialog = customBuilder.create();
	    dialog.show();
	}
}
