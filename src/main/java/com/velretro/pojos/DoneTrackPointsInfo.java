package com.velretro.pojos;

import java.util.Date;

/**
 * One control point touched during a track: its number, location and time.
 */
public class DoneTrackPointsInfo {

	    
		protected Integer ControlPostNumber;
	    protected LocationPoint Location;
	    protected Date TouchDateTime;
		

	    /**
	     * Gets the value of the controlPostNumber property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Integer }
	     *     
	     */
	    public Integer getControlPostNumber() {
	        // Null when never set; unboxing it into an int throws.
	        return ControlPostNumber;
	    }

	    /**
	     * Sets the value of the controlPostNumber property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Integer }
	     *     
	     */
	    public void setControlPostNumber(Integer value) {
	        ControlPostNumber = value;
	    }

	    /**
	     * Gets the value of the location property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link LocationPoint }
	     *     
	     */
	    public LocationPoint getLocation() {
	        return Location;
	    }

	    /**
	     * Sets the value of the location property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link LocationPoint }
	     *     
	     */
	    public void setLocation(LocationPoint value) {
	        Location = value;
	    }

	    /**
	     * Gets the value of the touchDateTime property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link Date }
	     *     
	     */
	    public Date getTouchDateTime() {
	        return TouchDateTime;
	    }

	    /**
	     * Sets the value of the touchDateTime property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link Date }
	     *     
	     */
	    public void setTouchDateTime(Date value) {
	        // Keeps the caller's Date, which is mutable, so later changes show here.
	        TouchDateTime = value;
	    }

	}
