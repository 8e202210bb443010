/*
 * Edits the track search filter held on the Global application object. Each of four buttons opens
 * a chooser activity for a result, and onActivityResult writes the choice into the filter and
 * updates that button's label. onCreate reuses the filter already on Global or creates one and
 * stores it back, so tracksFilter and global.getTracksFilter() are the same object. Search opens
 * TracksListActivity and back returns to TracksMenuActivity, and both finish this screen.
 */
package com.velretro.virtualorienteering;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.helpers.Constants;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.pojos.CategoryInfo;
import com.velretro.pojos.LevelInfo;
import com.velretro.pojos.LocationPoint;
import com.velretro.pojos.TracksFilter;

public class FilterTracksMenuActivity extends BaseActivity {
	private TextView txtTitle;
	private TextView txtLocationFilter;
	private TextView txtLevelFilter;
	private TextView txtTypeFilter;
	private TextView txtProximityFilter;
	private TracksFilter tracksFilter;
	Global global = null;
	
	/**
	 * Request codes that pair each chooser activity with its branch in onActivityResult.
	 */
	private final static int getMessageFromLocation = 0;
	private final static int getMessageFromLevel = 1;
	private final static int getMessageFromType = 2;
	private final static int getMessageFromProximity = 3;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filtertracksmenu);
		
		txtTitle = (TextView)findViewById(R.id.txtTitle);
		txtLocationFilter = (TextView)findViewById(R.id.txtLocationFilter);
		txtLevelFilter = (TextView)findViewById(R.id.txtLevelFilter);
		txtTypeFilter = (TextView)findViewById(R.id.txtTypeFilter);
		txtProximityFilter = (TextView)findViewById(R.id.txtProximityFilter);
		global = (Global) this.getApplication();
		
		// The three checks are independent; an operation that matches none of them keeps the title
		// from the layout.
		if(global.getOperation().equals(Constants.MyTracks))
			txtTitle.setText(getString(R.string.filter_my_tracks));
		if(global.getOperation().equals(Constants.Favorite))
			txtTitle.setText(getString(R.string.filter_favorite));
		if(global.getOperation().equals(Constants.LookAround))
			txtTitle.setText(getString(R.string.filter_look_around));
				
		// Creating the filter only when Global has none keeps earlier choices across visits, and
		// storing it back makes edits here land on the object Global holds.
		if(global.getTracksFilter() == null)
		{
			tracksFilter = new TracksFilter();
		}
		else
			tracksFilter = global.getTracksFilter();
		
		
		global.setTracksFilter(tracksFilter);
		
		initializeFilterButtonValues();
	}
	
	public void initializeFilterButtonValues()
	{		
		// The location label is set only when a point exists and both of its coordinates are
		// nonzero; otherwise the layout's text stays.
		if(global.getTracksFilter().getLocationPoint() != null && global.getTracksFilter().getLocationPoint().getLat() != 0 && global.getTracksFilter().getLocationPoint().getLong() != 0)
		{
				// The label cuts the string form of each coordinate: 4 characters when positive, 5
				// of the absolute value when negative. For example, 45.1234 gives "N:45.1",
				// -3.70379 gives " S:3.703" and a shorter one such as 5.5 stays whole.
				txtLocationFilter.setText(new StringBuilder(global.getTracksFilter().getLocationPoint().getLat() > 0 ? "N:" + 
						cut(global.getTracksFilter().getLocationPoint().getLat(), 4) : " S:" + 
						cut(Math.abs(global.getTracksFilter().getLocationPoint().getLat()), 5))
						.append(global.getTracksFilter().getLocationPoint().getLong() > 0 ? " E:" + 
								cut(global.getTracksFilter().getLocationPoint().getLong(), 4) : 
									" W:" + cut(Math.abs(global.getTracksFilter().getLocationPoint().getLong()), 5)).toString()
						);			
		}
		// Level and category ids are turned into names by LevelInfo and CategoryInfo; the distance
		// is stored in meters and shown in kilometers with "KM" appended without a space, unlike
		// the " KM" written in onActivityResult.
		txtLevelFilter.setText(LevelInfo.getLevelById(global.getTracksFilter().getLevel()));
		txtTypeFilter.setText(CategoryInfo.getCategoryById(global.getTracksFilter().getCategory()));
		txtProximityFilter.setText(new StringBuilder(String.valueOf(Utils.MetersToKilometers(global.getTracksFilter().getDistance()))).append("KM").toString());

		
	}
	
	public void btnLocationFilterOnClick(View target) {		
		Intent intent = new Intent(this, LocationSelectionActivity.class);
		// Start Activity and get Result
		startActivityForResult(intent, getMessageFromLocation);
	}
	
	public void btnLevelFilterOnClick(View target) {		
		Intent intent = new Intent(this, LevelSelectionActivity.class);
		// Start Activity and get Result
		startActivityForResult(intent, getMessageFromLevel);
	}
	
	public void btnTypeFilterOnClick(View target) {		
		Intent intent = new Intent(this, TypeSelectionActivity.class);
		// Start Activity and get Result
		startActivityForResult(intent, getMessageFromType);
	}
	
	public void btnProximityFilterOnClick(View target) {		
		Intent intent = new Intent(this, ProximitySelectionActivity.class);
		// Start Activity and get Result
		startActivityForResult(intent, getMessageFromProximity);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// See which Intent completed, using requestCode
		if (requestCode == getMessageFromLocation) {
			if (resultCode == RESULT_OK) { // RESULT_OK = -1
				// Missing extras default to 0, and a choice with either coordinate exactly 0
				// leaves both the filter and the label unchanged.
				double latitude = data.getDoubleExtra("Latitude", 0);
				double longitude = data.getDoubleExtra("Longitude", 0);
				if(latitude !=0 && longitude != 0)
				{
					// Uses the same format as initializeFilterButtonValues; for example latitude
					// -33.8688 and longitude 151.2093 give " S:33.86 E:151.".
					txtLocationFilter.setText(new StringBuilder(latitude > 0 ? "N:" + cut(latitude, 4) : " S:" + 
							 cut(Math.abs(latitude), 5)).append(longitude > 0 ? " E:" + cut(longitude, 4) : 
								 " W:" + cut(Math.abs(longitude), 5)).toString());
					LocationPoint p = new LocationPoint();
					p.setLat(latitude);
					p.setLong(longitude);
					tracksFilter.setLocationPoint(p);
				}					
			}
		}
		
		if (requestCode == getMessageFromLevel) {
			if (resultCode == RESULT_OK) { // RESULT_OK = -1
				// The chooser returns an Id and a Name, and only a non-null Name is applied;
				// LevelSelectionActivity always sets a Name, using "All" with id 0 when no row is
				// checked.
				int id = data.getIntExtra("Id", 0);
				String name = data.getStringExtra("Name");
				if(name!=null)
				{
					tracksFilter.setLevel(id);
					txtLevelFilter.setText(name);
				}					
			}
		}
		
		if (requestCode == getMessageFromType) {
			if (resultCode == RESULT_OK) { // RESULT_OK = -1
				int id = data.getIntExtra("Id", 0);
				String name = data.getStringExtra("Name");
				if(name!=null)
				{
					tracksFilter.setCategory(id);
					txtTypeFilter.setText(name);	
				}					
			}
		}
		
		if (requestCode == getMessageFromProximity) {
			if (resultCode == RESULT_OK) { // RESULT_OK = -1
				String name = data.getStringExtra("Name");
				if(name!=null)
				{
					// The Name is parsed as whole kilometers, so any text that is not an integer
					// throws NumberFormatException here.
					tracksFilter.setDistance(Utils.KilometersToMeters(Integer.parseInt(name)));
					txtProximityFilter.setText(new StringBuilder(name).append(" KM").toString());	
				}					
			}
		}
	}	
	
	public void btnBackOnClick(View target) {
		  
		  Intent intent = new Intent(this, TracksMenuActivity.class);
		  startActivity(intent);
		  finish();
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			Intent intent = new Intent(this, TracksMenuActivity.class);
			startActivity(intent);
			finish();       
		} 
		else 
			result = super.onKeyDown(keyCode, event);

		return result;
	}
	
	public void btnSearchOnClick(View target) {		
		Intent intent = new Intent(this, TracksListActivity.class);
		// Because finish() removes this screen, the chosen filter lives on only through Global.
		intent.putExtra("UseCachedAdapter", false);
		startActivity(intent);
		finish();
	}

	/** The coordinate's string form, cut to at most length characters. */
	private static String cut(double coordinate, int length)
	{
		// The text comes from String.valueOf and is cut rather than rounded, so 45.1299 with a
		// length of 4 gives "45.1".
		String text = String.valueOf(coordinate);
		return text.length() > length ? text.substring(0, length) : text;
	}
}
