/*
 * Mutable holder for one control post of a track: the track's UUID, the int CP, a checked date and
 * two coordinate pairs, one plain and one prefixed Checked. The date and coordinates are kept as
 * Strings.
 */
package com.velretro.pojos;

import java.util.UUID;

public class TrackControlPost {

	/**
	 * Fields are protected rather than private, so subclasses and classes in this package can read
	 * them directly. CP reads as 0 and the other fields as null until they are set.
	 */
	protected UUID TrackId;
	protected int CP;
	protected String CheckedDate;
	protected String Latitude;
	protected String Longitude;
	protected String CheckedLatitude;
	protected String CheckedLongitude;
	
	public UUID getTrackId() {
		return TrackId;
				
	}
			
	public void setTrackId(UUID value) {
		this.TrackId = value;
	}

	public int getCP() {
		return CP;
				
	}
			
	public void setCP(int value) {
		this.CP = value;
	}
	
	public String getCheckedDate() {
		return CheckedDate;
				
	}
			
	public void setCheckedDate(String value) {
		this.CheckedDate = value;
	}

	public String getLatitude() {
		return Latitude;
				
	}
			
	public void setLatitude(String value) {
		this.Latitude = value;
	}

	public String getLongitude() {
		return Longitude;
				
	}
			
	public void setLongitude(String value) {
		this.Longitude = value;
	}

	public String getCheckedLatitude() {
		return CheckedLatitude;
				
	}
			
	public void setCheckedLatitude(String value) {
		this.CheckedLatitude = value;
	}
	
	public String getCheckedLongitude() {
		return CheckedLongitude;
				
	}
			
	public void setCheckedLongitude(String value) {
		this.CheckedLongitude = value;
	}
}
