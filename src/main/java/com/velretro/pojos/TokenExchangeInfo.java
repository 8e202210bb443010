package com.velretro.pojos;

/**
 * Plain holder of three strings with no validation. Each setter stores the value as given, null
 * included, and each getter returns it unchanged.
 */
public class TokenExchangeInfo {
	
	
	
	
	protected String ConsumerName;
    protected String ConsumerPublicKey;
    protected String ShortToken;

    /**
     * Gets the value of the consumerName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConsumerName() {
        return ConsumerName;
    }

    /**
     * Sets the value of the consumerName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConsumerName(String value) {
        this.ConsumerName = value;
    }

    /**
     * Gets the value of the consumerPublicKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConsumerPublicKey() {
        return ConsumerPublicKey;
    }

    /**
     * Sets the value of the consumerPublicKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConsumerPublicKey(String value) {
        this.ConsumerPublicKey = value;
    }

    /**
     * Gets the value of the shortToken property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShortToken() {
        return ShortToken;
    }

    /**
     * Sets the value of the shortToken property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShortToken(String value) {
        this.ShortToken = value;
    }
	
}
