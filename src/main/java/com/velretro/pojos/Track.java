/*
 * Plain holder for a track's name, type, control points, length and level. Each value is stored as
 * a String with a matching getter and setter and no checks, so numeric values such as length stay
 * text until a caller parses them.
 */
package com.velretro.pojos;

public class Track {
	private String name;
	private String type;
	private String controlpoints;
	private String length;
	private String level;
	
	public String getName() {
		return name;		
	}
	
	public void setName(String Name) {
		this.name = Name;		
	}
	
	public String getType() {
		return type;		
	}
	
	public void setType(String Type) {
		this.type = Type;		
	}
	
	public String getControlPoints() {
		return controlpoints;		
	}
	
	public void setControlPoints(String ControlPoints) {
		this.controlpoints = ControlPoints;		
	}
	
	public String getLength() {
		return length;		
	}
	
	public void setLength(String Length) {
		this.length = Length;		
	}
	
	public String getLevel() {
		return level;		
	}
	
	public void setLevel(String Level) {
		this.level = Level;		
	}
}
