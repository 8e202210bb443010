/*
 * Gives ListActivity subclasses the same six-entry options menu and choice handling as
 * BaseActivity, because a Java class can extend only one of the two. Menu creation goes through
 * populateMenu, and each selection goes to applyMenuChoice first and to the framework only when
 * unhandled. The track-list choices store an operation and a search type in the Global application
 * object before opening the filter screen. Resume copies the track in execution from the database
 * into Global before opening the execution screen.
 */
package com.velretro.customcontrols;

import android.app.ListActivity;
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

public class BaseListActivity extends ListActivity
{
	/**
	 * These IDs are 2 to 7, since Menu.FIRST is 1. They must match BaseActivity's IDs if both
	 * menus are to behave the same.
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
	    // If applyMenuChoice handles the item, the superclass is skipped.
	    return applyMenuChoice(item) ||
	           super.onOptionsItemSelected(item);
	}
	
	public void populateMenu(Menu menu ) 
	{	
		// Qwerty mode enables the letter shortcuts assigned below.
		menu.setQwertyMode(true);
									
	    MenuItem mnu1 = menu.add(0, MENU_MY_TRACKS, 0, R.string.my_tracks);	    
	    mnu1.setAlphabeticShortcut('m');
	    mnu1.setIcon(R.drawable.img_menu_my_tracks);
	    
	    MenuItem mnu2 = menu.add(0, MENU_FAVORITE_TRACKS, 0, R.string.favorite_tracks);
	    mnu2.setAlphabeticShortcut('f');
	    mnu2.setIcon(R.drawable.img_menu_favorite_tracks);
	    
	    MenuItem mnu3 = menu.add(0, MENU_LOOK_AROUND, 0, R.string.look_around);
	    mnu3.setAlphabeticShortcut('l');
	    mnu3.setIcon(R.drawable.img_menu_look_around);
	    
	    // Group 1 with order 1 sorts the navigation entries after the three track lists in group
	    // 0.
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
		// The cast only works when Global is declared as the application class in the manifest.
		Global global = (Global)getApplication();
		
		switch (item.getItemId()) 
		{
	    	case MENU_MY_TRACKS: 				
	    		// When there are no own tracks, only a toast is shown, but the item is still
	    		// reported as handled.
	    		if(global.getMyOwnTracks()==true)
	    		{
		    		Intent intent1 = new Intent(this, FilterTracksMenuActivity.class);
		    		// Operation and search type go into Global before the filter screen is
		    		// started.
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
	    		// Look around is the only choice here using the web search type.
	    		global.setSearchType(Constants.SearchWeb);
	    		startActivity(intent3);
	    		return true;	    		
	    	case MENU_HOME: 
	    		Intent intent4 = new Intent(this, MainActivity.class);
	    		
	    		startActivity(intent4);    		
	    		return true;	    			    		
	    	case MENU_RESUME: 	    		
	    		DBAdapter dba = new DBAdapter(this);
				
  				// The database is opened only for this check and closed on both paths.
  				// startActivity does not block, so the close happens right away.
  				dba.open();
  				
  				if(dba.hasTrackToResume())
  				{
  					GeneralTrackInfo trackInfo =  dba.getTrackInExecution();
  					
  					// The track to resume is handed over through Global rather than through intent
  					// extras.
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
	
	    // Returning false means the ID is not one of this menu's entries.
	    return false;
	}
}
