package com.velretro.pojos;

/**
 * The fields are primitive booleans, so the getters never return null, and the setters throw
 * NullPointerException when given null.
 */
public class PublishMessage {
	
	
	
	protected boolean HasNewBange;
	protected String InfoMessage;
	protected boolean IsSucces;
	
	/**
	 * @return the hasNewBange
	 */
	public Boolean HasNewBange() {
		return HasNewBange;
	}
	/**
	 * @param value the hasNewBange to set
	 */
	public void setHasNewBange(Boolean value) {
		HasNewBange = value;
	}
	/**
	 * @return the infoMessage
	 */
	public String getInfoMessage() {
		return InfoMessage;
	}
	/**
	 * @param infoMessage the infoMessage to set
	 */
	public void setInfoMessage(String infoMessage) {
		InfoMessage = infoMessage;
	}
	/**
	 * @return the isSucces
	 */
	public Boolean isSucces() {
		return IsSucces;
	}
	/**
	 * @param value the isSucces to set
	 */
	public void setIsSucces(Boolean value) {
		IsSucces = value;
	}
	
	
}
