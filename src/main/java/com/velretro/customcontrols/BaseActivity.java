/*
 * Gives subclasses one shared six-entry options menu and handles its choices. onCreateOptionsMenu
 * fills the menu through populateMenu, and onOptionsItemSelected sends each choice to
 * applyMenuChoice before falling back to the framework. The three track-list choices write an
 * operation and a search type into the Global application object and then start the filter screen.
 * Resume loads the track in execution from the database into Global and then starts the execution
 * screen.
 */
package com.velretro.customcontrols;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.virtualorienteering.FilterTracksMenuActivity;
import com.velretro.virtualorienteering.MainActivity;
import com.velretro.virtualorienteering.R;
import com.velretro.virtualorienteering.SettingsMenuActivity;
import com.velretro.virtualorienteering.TrackExecutionActivity;

public class BaseActivity extends Activity{
	
	/**
	 * Menu.FIRST is 1, so these IDs are 2 to 7. They must stay distinct because applyMenuChoice
	 * switches on them.
	 */
	public static final int MENU_MY_TRACKS = Menu.FIRST + 1;	
	public static final int MENU_FAVORITE_TRACKS = Menu.FIRST + 2;
	public static final int MENU_LOOK_AROUND = Menu.FIRST + 3;
	public static final int MENU_HOME = Menu.FIRST + 4;
	public static final int MENU_RESUME = Menu.FIRST + 5;
	public static final int MENU_SETTINGS = Menu.FIRST + 6;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		populateMenu(menu);
	    return super.onCreateOptionsMenu(menu);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // This is a short-circuit: when applyMenuChoice returns true, the superclass never sees
	    // the item. Only unrecognised IDs reach it.
	    return applyMenuChoice(item) ||
	           super.onOptionsItemSelected(item);
	}
	
	public void populateMenu(Menu menu ) 
	{	
		// Qwerty mode makes the menu answer to the letter shortcuts set below instead of numeric
		// ones.
		menu.setQwertyMode(true);
									
	    // Group 0 with order 0 holds the three track lists. Group 1 with order 1 holds the
	    // navigation entries, so they sort after the lists.
	    MenuItem mnu1 = menu.add(0, MENU_MY_TRACKS, 0, R.string.my_tracks);	
	    mnu1.setAlphabeticShortcut('m');
	    mnu1.setIcon(R.drawable.img_menu_my_tracks);
	    
	    MenuItem mnu2 = menu.add(0, MENU_FAVORITE_TRACKS, 0, R.string.favorite_tracks);
	    mnu2.setAlphabeticShortcut('f');
	    mnu2.setIcon(R.drawable.img_menu_favorite_tracks);
	    
	    MenuItem mnu3 = menu.add(0, MENU_LOOK_AROUND, 0, R.string.look_around);	    
	    mnu3.setAlphabeticShortcut('l');
	    mnu3.setIcon(R.drawable.img_menu_look_around);
	    
	    MenuItem mnu4 = menu.add(1, MENU_HOME, 1, R.string.home);
	    mnu4.setAlphabeticShortcut('h');
	    mnu4.setIcon(R.drawable.img_menu_home);
	    
	    MenuItem mnu5 = menu.add(1, MENU_RESUME, 1, R.string.resume_track);	    	    
	    mnu5.setAlphabeticShortcut('r');
	    mnu5.setIcon(R.drawable.img_menu_resume);
	    
	    MenuItem mnu6 = menu.add(1, MENU_SETTINGS, 1, R.string.settings);	    
	    mnu6.setAlphabeticShortcut('s');
	    mnu6.setIcon(R.drawable.img_menu_settings);
	}

	
	public boolean applyMenuChoice(MenuItem item) 
	{
		// The cast only succeeds when the manifest declares Global as the application class;
		// otherwise it throws ClassCastException.
		Global global = (Global)getApplication();
		
		switch (item.getItemId()) 
		{
	    	case MENU_MY_TRACKS: 				
	    		// Without own tracks the user only gets a toast, yet true is still returned, so
	    		// the item counts as handled.
	    		if(global.getMyOwnTracks()==true)
	    		{
		    		Intent intent1 = new Intent(this, FilterTracksMenuActivity.class);
		    		// Global is written before startActivity, so the values are in place before
		    		// the filter screen starts.
		    		global.setOperation(Constants.MyTracks);
		    		global.setSearchType(Constants.SearchLocal);
		    		startActivity(intent1);
	    		}
	    		else
	    		{	    			
	    			Toast.makeText(this, R.string.no_my_tracks, Toast.LENGTH_LONG).show();
	    		}	    		
	    		return true;	    	
	    	case MENU_FAVORITE_TRACKS: 	    		
	    		Intent intent2 = new Intent(this, FilterTracksMenuActivity.class);
	    		
	    		global.setOperation(Constants.Favorite);
	    		global.setSearchType(Constants.SearchLocal);
	    		startActivity(intent2);
	    		return true;
	    	case MENU_LOOK_AROUND: 	    									    		
	    		Intent intent3 = new Intent(this, FilterTracksMenuActivity.class);
	    		
	    		global.setOperation(Constants.LookAround);
	    		// Look around is the only choice that searches the web rather than local storage.
	    		global.setSearchType(Constants.SearchWeb);
	    		startActivity(intent3);
	    		return true;	    		
	    	case MENU_HOME: 
	    		Intent intent4 = new Intent(this, MainActivity.class);
	    		
	    		startActivity(intent4);    		
	    		return true;	    			    		
	    	case MENU_RESUME: 	
	    		DBAdapter dba = new DBAdapter(this);
				
  				// The adapter is opened for this check and closed after both branches.
  				// startActivity returns at once, so the close does not wait for the execution
  				// screen.
  				dba.open();
  				
  				if(dba.hasTrackToResume())
  				{
  					// The resumed track reaches TrackExecutionActivity through Global, since the
  					// intent carries no extras.
  					GeneralTrackInfo trackInfo =  dba.getTrackInExecution();
  					
  					global.setGeneralTrackInfo(trackInfo);
  					
  					Intent intent5 = new Intent(this, TrackExecutionActivity.class);
  					
  					startActivity(intent5);  				
  				}
  				else
  				{  					
  					Toast.makeText(this, R.string.no_resume, Toast.LENGTH_LONG).show();
  				}
  				
  				dba.close();	    	
	    		return true;
	    	case MENU_SETTINGS: 
	    		Intent intent6 = new Intent(this, SettingsMenuActivity.class);
	    		
	    		startActivity(intent6);	    		
	    		return true;	    	
	    }
	
	    // Returning false lets onOptionsItemSelected pass unknown IDs to the superclass.
	    return false;
	}

}
