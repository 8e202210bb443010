package com.velretro.pojos;

import java.util.List;

/**
 * Result of a finished track, with the control points touched along it.
 */
public class DoneTrackInfo {

	    
		protected Boolean PostToFacebook;
	    protected Boolean PostToTwitter;
	    protected String TrackId;
	    protected List<DoneTrackPointsInfo> TrackPointsInfo;

	    /**
	     * Gets the value of the postToFacebook property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Boolean }
	     *     
	     */
	    public Boolean isPostToFacebook() {
	        // Returns null when never set, and unboxing that null into a boolean throws.
	        return PostToFacebook;
	    }

	    /**
	     * Sets the value of the postToFacebook property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Boolean }
	     *     
	     */
	    public void setPostToFacebook(Boolean value) {
	        PostToFacebook = value;
	    }

	    /**
	     * Gets the value of the postToTwitter property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Boolean }
	     *     
	     */
	    public Boolean isPostToTwitter() {
	        // Same as isPostToFacebook: null when never set.
	        return PostToTwitter;
	    }

	    /**
	     * Sets the value of the postToTwitter property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Boolean }
	     *     
	     */
	    public void setPostToTwitter(Boolean value) {
	    	PostToTwitter = value;
	    }

	    /**
	     * Gets the value of the trackId property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getTrackId() {
	        return TrackId;
	    }

	    /**
	     * Sets the value of the trackId property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setTrackId(String value) {
	    	TrackId = value;
	    }

	    /**
	     * Gets the value of the trackPointsInfo property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link DoneTrackPointsInfo }
	     *     
	     */
	    public List<DoneTrackPointsInfo> getTrackPointsInfo() {
	        return TrackPointsInfo;
	    }

	    /**
	     * Sets the value of the trackPointsInfo property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link DoneTrackPointsInfo }
	     *     
	     */
	    public void setTrackPointsInfo(List<DoneTrackPointsInfo> value) {
	    	// Keeps the caller's list rather than a copy, so later changes to it show here.
	    	TrackPointsInfo = value;
	    }

}
