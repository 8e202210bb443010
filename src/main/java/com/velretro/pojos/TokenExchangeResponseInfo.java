/*
 * Holds the reply of the token exchange, which AuthorizationActivity fills with Gson. The
 * capitalized field names are the JSON keys Gson matches, so renaming a field stops it from being
 * filled.
 */
package com.velretro.pojos;

public class TokenExchangeResponseInfo {

	private String EncAesKey;
	private String EncLongToken;
	private String UserName;
	
	public String getEncAesKey() {
		return EncAesKey;
				
	}
			
	public void setEncAesKey(String value) {
		this.EncAesKey = value;
	}
	
	public String getEncLongToken() {
		return EncLongToken;
				
	}
			
	public void setEncLongToken(String value) {
		this.EncLongToken = value;
	}

	public String getUserName() {
		return UserName;
				
	}
			
	public void setUserName(String value) {
		this.UserName = value;
	}
		
}
