/*
 * Search filter for tracks whose constructor sets the defaults: category 0, distance 200000, level
 * 0 and own tracks off. Its LocationPoint is created lazily on first read.
 */
package com.velretro.pojos;

public class TracksFilter {
	/**
	 * The fields are boxed types, so a setter can store null and the matching getter will then
	 * return null.
	 */
	protected Integer Category;
	protected Integer Distance;
	protected Integer Level;
	protected LocationPoint LocationPoint;
	protected Boolean MyOwnTracks;
	
	public TracksFilter() {
		Category = 0;
		Distance = 200000;
		Level = 0;
		MyOwnTracks = false;
	}
	
	public Integer getCategory() {
		return Category;
				
	}
			
	public void setCategory(Integer value) {
		this.Category = value;
	}
	
	public Integer getDistance() {
		return Distance;
				
	}
			
	public void setDistance(Integer value) {
		this.Distance = value;
	}
	
	public Integer getLevel() {
		return Level;
				
	}
			
	public void setLevel(Integer value) {
		this.Level = value;
	}

	public LocationPoint getLocationPoint() {
		// Never returns null: the first call on an unset point creates one at latitude 0.0 and
		// longitude 0.0 and stores it, so later calls return that same instance.
		if (LocationPoint == null){
			LocationPoint = new com.velretro.pojos.LocationPoint();
			LocationPoint.setLat(0.0);    
			LocationPoint.setLong(0.0);   
		}
		return LocationPoint;
				
	}

	public void setLocationPoint(LocationPoint value) {
		this.LocationPoint = value;
	}
	
	public Boolean isMyOwnTracks() {
		return MyOwnTracks;
				
	}

	public void setMyOwnTracks(Boolean value) {
		this.MyOwnTracks = value;
	}
	
}
