/*
 * Pairs a numeric id with a difficulty label. getLevelsList builds a new four-entry table, All
 * plus three levels, on each call, and getLevelById scans it to map an id back to its label.
 */
package com.velretro.pojos;

import java.util.ArrayList;
import java.util.List;

public class LevelInfo {
	
	public Integer Id;
	public String Level; 
	
	public LevelInfo(int Id, String Level)
	{
		this.Id = Id;
		this.Level = Level;
	}
	
	public LevelInfo()
	{
		
	}
	
	public String getLevel() {
		return Level;
	}

	/**
	 * @param value the level to set
	 */
	public void setLevel(String value) {
		Level = value;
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
		Id = value;
	}
	
	public static List<LevelInfo> getLevelsList()
	{
		 List<LevelInfo> lstLevels  = new ArrayList<LevelInfo>();
		 lstLevels.add(new LevelInfo(0, "All"));
		 lstLevels.add(new LevelInfo(1, "Easy"));
		 lstLevels.add(new LevelInfo(2, "Intermediate"));
		 lstLevels.add(new LevelInfo(3, "Advanced"));
		 
		 return lstLevels;
	}
	
	public static String getLevelById( int _id )
	{
		List<LevelInfo> lstLevels = getLevelsList();
		for (LevelInfo o  : lstLevels) {
			// Unboxes the Integer id, so the match is by value. Ids outside 0 to 3 return null.
			if(o.getId() == _id) return o.getLevel();
		}
		return null;
	}
}
