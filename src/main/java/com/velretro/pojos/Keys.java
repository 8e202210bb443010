/*
 * Holds four independent strings, privKey, pubKey, xmlPubKey and longToken, which are set and read
 * only through these accessors. Each starts as null, and no setter checks its value.
 */
package com.velretro.pojos;

public class Keys {

	private String privKey, pubKey, xmlPubKey, longToken ; 
    
	public String getprivKey(){
        return privKey;
   }
    
   public void setprivKey(String PrivKey) {
	   privKey = PrivKey;
   }
   
   public String getpubKey(){
       return pubKey;
  }
   
  public void setpubKey(String PubKey) {
	  pubKey = PubKey;
  }
  
  public String getxmlPubKey(){
      return xmlPubKey;
 }
   
  public void setxmlPubKey(String XMLPubKey) {
	  xmlPubKey = XMLPubKey;
  }
  
  public String getLongToken(){
      return longToken;
  }
  
 public void setlongToken(String LongToken) {
	 longToken = LongToken;
 }
   
}
