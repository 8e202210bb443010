package com.velretro.pojos;

/**
 * Both coordinates default to 0.0, so an unset point reads as 0,0.
 */
public class LocationPoint {
	
	protected double la;
    protected double lo;

    /**
     * Gets the value of the lat property.
     * 
     */
    public double getLat() {
        return la;
    }

    /**
     * Sets the value of the lat property.
     * 
     */
    public void setLat(double value) {
        this.la = value;
    }

    /**
     * Gets the value of the long property.
     * 
     */
    public double getLong() {
        return lo;
    }

    /**
     * Sets the value of the long property.
     * 
     */
    public void setLong(double value) {
        this.lo = value;
    }
}
