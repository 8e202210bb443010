/*
 * Fixed string values naming search sources, track list kinds, publish actions and track start
 * states, kept in one place so every use shares the same spelling.
 */
package com.velretro.helpers;

public class Constants {
	
	public static final String SearchLocal = "Local";
	public static final String SearchWeb = "Web";
	public static final String MyTracks = "MyTracks";
	public static final String Favorite = "Favorite";
	public static final String LookAround = "LookAround";
	public static final String PublishExecutedTrack = "PublishExecutedTrack";
	public static final String PublishDoneTrack = "PublishDoneTrack";
	public static final String Start = "Start";
	public static final String Started = "Started";
	public static final String Continue = "Continue";
	
}
