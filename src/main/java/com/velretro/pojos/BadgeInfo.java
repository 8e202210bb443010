package com.velretro.pojos;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Badge record. The logo path is stored relative; getBadgeLogoPath adds the host, and cache
 * cleanup hashes that full URL.
 */
public class BadgeInfo {

	
	
	protected String BadgeLogoPath;
    protected String BadgeName;
    protected Date EarnDate;
    protected UUID Id;

    /**
     * Gets the full URL of the badge logo.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBadgeLogoPath() {
        // A null stored path yields a URL ending in "null".
        return "http://www.tracks.example/" + BadgeLogoPath;
    }

    /**
     * The stored relative path, without the host.
     */
    public String getBadgeLogoPathShort() {
        return BadgeLogoPath;
    }
    
    /**
     * Sets the value of the badgeLogoPath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBadgeLogoPath(String value) {
        this.BadgeLogoPath = value;
    }

    /**
     * Gets the value of the badgeName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBadgeName() {
        return BadgeName;
    }

    /**
     * Sets the value of the badgeName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBadgeName(String value) {
        this.BadgeName = value;
    }

    /**
     * Gets the value of the earnDate property.
     * 
     * @return
     *     possible object is
     *     {@link Date }
     *     
     */
    public Date getEarnDate() {
        return EarnDate;
    }

    /**
     * Uses a two-digit year, a 24-hour clock and the device's default time zone. A new formatter
     * per call means none is shared between threads. EarnDate must be set.
     */
    public String getFormatedEarnDate() {
    	SimpleDateFormat showFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss");
        return showFormat.format(EarnDate);
    }
    
    /**
     * Sets the value of the earnDate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Date }
     *     
     */
    public void setEarnDate(Date value) {
        this.EarnDate = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link UUID }
     *     
     */
    public UUID getId() {
        return Id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link UUID }
     *     
     */
    public void setId(UUID value) {
        this.Id = value;
    }
			
}
