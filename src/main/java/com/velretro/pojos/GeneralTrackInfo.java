package com.velretro.pojos;

import com.velretro.helpers.Utils;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Track summary. Image and map paths are stored relative; their getters add the host, and the
 * short getters return the stored value. CategoryName and CategoryId are set separately and are
 * not kept in step.
 */
public class GeneralTrackInfo {

	    protected int CategoryId;
	    protected int DistanceToStart;
	    protected String TrackName;
	    protected int TrackLength;
	    protected int Level;
	    protected int PC;
	    protected String CategoryName;
	    /**
	     * Times and dates are kept as text, and this class never parses them.
	     */
	    protected String TotalTime;
	    protected String StartDate;
	    protected String EndDate;
	    protected String TrackImagePath;
	    protected String TrackMap;
	    protected String CreatedBy;
	    protected Date CreatedDate;
	    protected int IsFavorite;
	    protected int IsPublished;
	    protected String TrackLengthKM;
	    
	    protected UUID Id;
	    protected UUID ExecutionId; 
	    /**
	     * The list passed to setListOfCPs is kept by reference, not copied.
	     */
	    protected List<LocationPoint> lstCp;
	    
	    /**
	     * Sorts ascending by DistanceToStart. A distance of 0, shown as "-", sorts first.
	     */
	    public static Comparator SortByDistance = new Comparator<GeneralTrackInfo>(){
	        
	        public int compare(GeneralTrackInfo one, GeneralTrackInfo other){
	            // Integer.compareTo avoids the overflow that subtracting two ints could cause.
	            return new Integer(one.DistanceToStart).compareTo(new Integer(other.DistanceToStart));
	        }
	    };
	    
	    public UUID getId() {
	        return Id;
	    }

	    
	    public void setId(UUID value) {
	        this.Id = value;
	    }
	    
	    /**
	     * Gets the value of the ExecutionId property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link UUID }
	     *     
	     */
	    
	    public UUID getExecutionId() {
	        return ExecutionId;
	    }

	    /**
	     * Sets the value of the ExecutionId property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link UUID }
	     *     
	     */
	    public void setExecutionId(UUID value) {
	    	this.ExecutionId = value;
	    }
	    
	    /**
	     * Gets the value of the trackName property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getTrackName() {
	        return TrackName;
	    }

	    /**
	     * Sets the value of the trackName property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setTrackName(String value) {
	        this.TrackName = value;
	    }

	    /**
	     * Gets the value of the trackLength property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Integer }
	     *     
	     */
	    public int getTrackLength() {
	        return TrackLength;
	    }

	    /**
	     * Sets the value of the trackLength property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Integer }
	     *     
	     */
	    public void setTrackLength(int value) {
	        this.TrackLength = value;
	        // TrackLengthKM is derived only here, converting metres to kilometres with two
	        // decimals. For example, 12345 gives "12.35" and 5000 gives "5.0".
	        this.TrackLengthKM = String.valueOf( Utils.round(value / 1000.0, 2) );  
	    }

	    /**
	     * Null until setTrackLength has been called, even if TrackLength is otherwise set.
	     */
	    public String getTrackLengthKM() {
	        return this.TrackLengthKM;  
	    }
	    
	    /**
	     * Gets the value of the level property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Integer }
	     *     
	     */
	    public int getLevel() {
	        return Level;
	    }

	    /**
	     * Sets the value of the level property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Integer }
	     *     
	     */
	    public void setLevel(int value) {
	        this.Level = value;
	    }

	    /**
	     * Gets the value of the pC property, without the start and finish points.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Integer }
	     *     
	     */
	    public int getPC() {
	        // The stored count includes the start and finish points, so 7 returns 5. Counts below
	        // 2 return a negative number.
	        return PC - 2;
	    }

	    /**
	     * Returns the stored count, with start and finish included.
	     */
	    public int getPCFull() 
	    {
	    	return PC; 
	    }
	    
	    /**
	     * Sets the value of the pC property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Integer }
	     *     
	     */
	    public void setPC(int value) {
	        this.PC = value;
	    }

	    /**
	     * Gets the value of the categoryName property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getCategoryName() {
	        return CategoryName;
	    }

	    /**
	     * Sets the value of the categoryName property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setCategoryName(String value) {
	        this.CategoryName = value;
	    }

	    /**
	     * Gets the value of the totalTime property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getTotalTime() {
	        return TotalTime;
	    }

	    /**
	     * Sets the value of the totalTime property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setTotalTime(String value) {
	        this.TotalTime = value;
	    }

	    /**
	     * Gets the value of the startDate property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getStartDate() {
	        return StartDate;
	    }

	    /**
	     * Sets the value of the startDate property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setStartDate(String value) {
	        this.StartDate = value;
	    }

	    /**
	     * Gets the value of the endDate property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getEndDate() {
	        return EndDate;
	    }

	    /**
	     * Sets the value of the endDate property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setEndDate(String value) {
	        this.EndDate = value;
	    }

	    /**
	     * Gets the full URL of the track image.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getTrackImagePath() {
	        // A null stored path yields a URL ending in "null". Cache cleanup matches files by the
	        // hashCode of this full string.
	        return "http://www.tracks.example/" + TrackImagePath;
	    }

	    
	    
	    /**
	     * The relative path as stored, without the host.
	     */
	    public String getShortTrackImagePath() {
	        return TrackImagePath;
	    }
	    
	    /**
	     * Sets the value of the trackImagePath property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setTrackImagePath(String value) {
	        this.TrackImagePath = value;
	    }

	    /**
	     * Gets the full URL of the track map.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getTrackMap() {
	        // The map host, as in TrackLargeImage.getTrackImagePath, under whose hash the map is
	        // cached; cache cleanup hashes this full string.
	        return "http://www.trackmaps.example/" + this.TrackMap;
	    }

	    /**
	     * The relative map path as stored, without the host.
	     */
	    public String getShortTrackMap() {
	        return TrackMap;
	    }
	    
	    
	    /**
	     * Sets the value of the trackMap property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setTrackMap(String value) {
	        this.TrackMap = value;
	    }

	    /**
	     * Gets the value of the createdBy property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getCreatedBy() {
	        return CreatedBy;
	    }

	    /**
	     * Sets the value of the createdBy property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setCreatedBy(String value) {
	        this.CreatedBy = value;
	    }

	    /**
	     * Gets the value of the createdDate property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Date }
	     *     
	     */
	    public Date getCreatedDate() {
	        return CreatedDate;
	    }

	    /**
	     * Sets the value of the createdDate property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Date }
	     *     
	     */
	    public void setCreatedDate(Date value) {
	        // Keeps the caller's Date, which is mutable, so later changes show here.
	        this.CreatedDate = value;
	    }

	    /**
	     * Gets the value of the distanceToStart property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Integer }
	     *     
	     */
	    public int getDistanceToStart() {
	        return DistanceToStart;
	    }

	    /**
	     * Gets the distanceToStart property as text, or "-" when it is zero.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getDistanceToStartString() {
	        return DistanceToStart == 0 ? "-" : String.valueOf( DistanceToStart );
	    }
	    /**
	     * Sets the value of the distanceToStart property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Integer }
	     *     
	     */
	    public void setDistanceToStart(int value) {
	        this.DistanceToStart = value;
	    }
	 
	    
	    public List<LocationPoint> getListOfCPs() {
	        return lstCp;
	    }

	    public void setListOfCPs(List<LocationPoint> value) {
	    	this.lstCp =value;
	    }
	    
	    /**
	     * @return the categoryId
	     */
	    public int getCategoryId() {
	        return CategoryId;
	    }

	    /**
	     * @param categoryId the categoryId to set
	     */
	    public void setCategoryId(int categoryId) {
	        this.CategoryId = categoryId;
	    }
	    
	    /**
	     * @return the IsFavorite
	     */
	    public int getIsFavorite() {
	        return IsFavorite;
	    }

	    /**
	     * @param value the IsFavorite to set
	     */
	    public void setIsFavorite(int value) {
	        this.IsFavorite = value;
	    }
	    
	    /**
	     * @return the IsPublished
	     */
	    public int getIsPublished() {
	        return IsPublished;
	    }

	    /**
	     * @return "Published" or "Not Published"
	     */
	    public String getIsPublishedDisplayed() {
	        // Any non-zero value counts as published.
	        return (IsPublished == 0 ? "Not Published" : "Published" );
	    }

	    /**
	     * @param value the IsPublished to set
	     */
	    public void setIsPublished(int value) {
	        this.IsPublished = value;
	    }
	    
	   
		
}
