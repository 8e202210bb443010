/*
 * Pairs a track image path with two LocationPoint corners, NE and SW. It builds the full image
 * address by putting a fixed host prefix in front of the stored path.
 */
package com.velretro.pojos;

public class TrackLargeImage {

	protected LocationPoint CoordinateNE;
	protected LocationPoint CoordinateSW;
	protected String TrackImagePath;

	public LocationPoint getCoordinateNE() {
		return CoordinateNE;

	}

	public void setCoordinateNE(LocationPoint value) {
		this.CoordinateNE = value;
	}

	public LocationPoint getCoordinateSW() {
		return CoordinateSW;

	}

	public void setCoordinateSW(LocationPoint value) {
		this.CoordinateSW = value;
	}

	/**
	 * Returns the prefix plus the stored value. Passing this result back to the setter would
	 * double the prefix, so round-trip the value from getTrackImagePathShorted instead.
	 */
	public String getTrackImagePath() {
		return "http://www.trackmaps.example/"+TrackImagePath;

	}
	
	public String getTrackImagePathShorted() {
		return TrackImagePath;

	}

	public void setTrackImagePath(String value) {
		this.TrackImagePath = value;
	}

}
