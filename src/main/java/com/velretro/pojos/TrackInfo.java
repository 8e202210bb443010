/*
 * Mutable description of a track: its id, name, creator, image path, category, level, length and
 * its list of control posts as LocationPoint values. Each field has a plain getter and setter with
 * no checks.
 */
package com.velretro.pojos;

import java.util.List;
import java.util.UUID;

public class TrackInfo {
	/**
	 * The setter keeps the caller's list and the getter returns that same list, so a change made
	 * through either reference is seen through both. The field is null until set.
	 */
	protected List<LocationPoint> ControlPosts;
	protected UUID Id;
	/**
	 * The int fields read as 0 until set, so an unset level or length cannot be told apart from a
	 * real 0.
	 */
	protected int Level;
	protected int TrackCategoryId;
	protected String TrackImagePath;
	protected int TrackLength;
	protected String TrackName;
	protected String CreatedBy;

	public List<LocationPoint> getControlPosts() {
		return ControlPosts;

	}

	public void setControlPosts(List<LocationPoint> value) {
		this.ControlPosts = value;
	}

	public UUID getId() {
		return Id;

	}

	public void setId(UUID value) {
		this.Id = value;
	}

	public int getLevel() {
		return Level;

	}

	public void setLevel(int value) {
		this.Level = value;
	}

	public int getTrackCategoryId() {
		return TrackCategoryId;

	}

	public void setTrackCategoryId(int value) {
		this.TrackCategoryId = value;
	}

	public String getTrackImagePath() {
		return TrackImagePath;

	}

	public void setTrackImagePath(String value) {
		this.TrackImagePath = value;
	}

	public int getTrackLength() {
		return TrackLength;

	}

	public void setTrackLength(int value) {
		this.TrackLength = value;
	}

	public String getTrackName() {
		return TrackName;

	}

	public void setTrackName(String value) {
		this.TrackName = value;
	}
	
	public String getCreatedBy() {
		return CreatedBy;

	}

	public void setCreatedBy(String value) {
		this.CreatedBy = value;
	}
}
