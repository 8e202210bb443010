/*
 * A data model for one checkable list row: a label, an image, an id fixed at construction and a
 * checked flag, sortable by label.
 */
package com.velretro.customcontrols;

import android.graphics.drawable.Drawable;

public class ExtendedCheckBox implements Comparable<ExtendedCheckBox>{
	private String mText = "";
	private boolean mChecked = false;
	private Drawable mImg;
	private int mId;
			
	public ExtendedCheckBox(String text, int Id, Drawable img, boolean checked)
	{
		mText = text;
		mId = Id;
		mImg = img;
		mChecked = checked;		
	}
	
	public void setChecked(boolean value)
	{
		mChecked = value;
	}

	public boolean getChecked(){
		return mChecked;
	}

	public String getText(){
		return mText;
	}

	public void setText(String text){
		mText = text;
	}

	public int getId(){
		return mId;
	}
	
	public void setImage(Drawable img)
	{
		mImg = img;
	}
	
	public Drawable getImage()
	{
		return mImg;
	}

	/**
	 * Sorts by label with String.compareTo, which is case-sensitive, so uppercase sorts before
	 * lowercase. A null label here throws IllegalArgumentException, and a null label on other
	 * throws NullPointerException.
	 */
	@Override
	public int compareTo(ExtendedCheckBox other) {
		if(this.mText != null)
			return this.mText.compareTo(other.getText());
		else
			 throw new IllegalArgumentException();
	}	
}
