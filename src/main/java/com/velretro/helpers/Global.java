/*
 * Keeps app-wide state that activities share through the Application object: the search filter and
 * type, the chosen track, operation and publish mode, the track list adapter, a started flag, and
 * list and sharing flags. It only stores and returns values, so one screen sets them and another
 * reads them. They last only as long as the process.
 */
package com.velretro.helpers;

import android.app.Application;

import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.TracksFilter;

public class Global extends Application {
	private TracksFilter tracksFilter;
	private String Operation;
	private String Publish;
	private TrackListLazyAdapter tracksListAdapter;
	/**
	 * Only this field has an explicit default. The other booleans start false and the object
	 * fields stay null until a setter runs.
	 */
	private boolean isStarted = false;
	private GeneralTrackInfo generalTrackInfo;
	private String searchType;
	private boolean myOwnTracks;
	private boolean myFavouriteTracks;
	private boolean twitterIt;
	private boolean facebookIt;
	
	public String getSearchType() {
		return searchType;
	}
	public void setSearchType(String value) {
		this.searchType = value;
	}
	
	public GeneralTrackInfo getGeneralTrackInfo() {
		return generalTrackInfo;
	}
	public void setGeneralTrackInfo(GeneralTrackInfo value) {
		this.generalTrackInfo = value;
	}
	
	public boolean getMyOwnTracks() {
		return myOwnTracks;
	}
	public void setMyOwnTracks(boolean value) {
		this.myOwnTracks = value;
	}
	public boolean getMyFavouriteTracks() {
		return myFavouriteTracks;
	}
	public void setMyFavouriteTracks(boolean value) {
		this.myFavouriteTracks = value;
	}
	
	
	public boolean getTwitterIt() {
		return twitterIt;
	}
	public void setTwitterIt(boolean value) {
		this.twitterIt = value;
	}
	public boolean getFacebookIt() {
		return facebookIt;
	}
	public void setFacebookIt(boolean value) {
		this.facebookIt = value;
	}
	
    public TracksFilter getTracksFilter(){
		   return tracksFilter;
    }
    
    public void setTracksFilter(TracksFilter value){
	   	    tracksFilter = value; 	    
    }
    
    public String getOperation() {
		return Operation;
	}
	public void setOperation(String value) {
		this.Operation = value;
	}
	
	public String getPublish() {
		return Publish;
	}
	public void setPublish(String value) {
		this.Publish = value;
	}
	
	public TrackListLazyAdapter getTracksListAdapter() {
		return tracksListAdapter;
	}
	/**
	 * Holds a reference to the adapter itself, so changes made through it, such as removeItem, are
	 * seen by every screen that reads it.
	 */
	public void setTracksListAdapter(TrackListLazyAdapter value) {
		this.tracksListAdapter = value;
	}
	
	public boolean getIsStarted() {
		return isStarted;
	}
	public void setIsStarted(boolean value) {
		this.isStarted = value;
	}		
}
