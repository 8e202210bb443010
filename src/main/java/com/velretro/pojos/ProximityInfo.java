/*
 * Pairs a numeric id with a distance label for proximity choices. The only table of values is the
 * one getProximitiesList builds.
 */
package com.velretro.pojos;

import java.util.ArrayList;
import java.util.List;

public class ProximityInfo {
	
	public Integer Id;
	public String Proximity; 
	
	public ProximityInfo(int Id, String Proximity)
	{
		this.Id = Id;
		this.Proximity = Proximity;
	}
	
	public ProximityInfo()
	{
		
	}
	
	public String getProximity() {
		return Proximity;
	}

	/**
	 * @param value the proximity to set
	 */
	public void setProximity(String value) {
		Proximity = value;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return Id;
	}

	/**
	 * @param value the id to set
	 */
	public void setId(Integer value) {
		this.Id = value;
	}
	
	/**
	 * Builds a new list on each call, so callers may change it freely. Ids run 0 to 4 in list
	 * order, and each label is display text, not a number.
	 */
	public static List<ProximityInfo> getProximitiesList()
	{
		 List<ProximityInfo> lstProximitys  = new ArrayList<ProximityInfo>();
		 lstProximitys.add(new ProximityInfo(0, "5 KM"));
		 lstProximitys.add(new ProximityInfo(1, "10 KM"));
		 lstProximitys.add(new ProximityInfo(2, "20 KM"));
		 lstProximitys.add(new ProximityInfo(3, "50 KM"));
		 lstProximitys.add(new ProximityInfo(4, "200 KM"));
		 
		 return lstProximitys;
	}
}
