package com.velretro.pojos;

/**
 * Plain holder of two strings. Setters store values as given, null included, with no checks.
 */
public class AesKeyStoreInfo {
	protected String EncAesKey;
    protected String EncAesStorage;

    /**
     * Gets the value of the encAesKey property.
     */
    public String getEncAesKey() {
        return EncAesKey;
    }

    /**
     * Sets the value of the encAesKey property.
     */
    public void setEncAesKey(String value) {
        this.EncAesKey = value;
    }

    /**
     * Gets the value of the encAesStorage property.
     */
    public String getEncAesStorage() {
        return EncAesStorage;
    }

    /**
     * Sets the value of the encAesStorage property.
     */
    public void setEncAesStorage(String value) {
        this.EncAesStorage = value;
    }
}
