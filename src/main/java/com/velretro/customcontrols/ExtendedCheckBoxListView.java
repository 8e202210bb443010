/*
 * Builds one list row as a horizontal strip of a checkbox, an image and a text, filled from an
 * ExtendedCheckBox item. The row keeps that item, and every check change made through this class
 * writes both the checkbox widget and the item, so the model follows what is shown.
 */
package com.velretro.customcontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velretro.helpers.Utils;

public class ExtendedCheckBoxListView extends LinearLayout {

	private ExtendedCheckBox mCheckBoxText;	
	private TextView mText;
	private CheckBox mCheckBox;
	private ImageView imgView;
	
	public ExtendedCheckBoxListView(Context context, ExtendedCheckBox item){
		super(context);
	
		/* Lay out the checkbox, the image and the text
		 * horizontally inside this layout.
		 */		
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Only the left and bottom edges get padding, both converted from 10 through
		// Utils.SizeToDip.
		setPadding(
				Utils.SizeToDip(context, 10), 
				0, 
				0, 
				Utils.SizeToDip(context, 10));
		
		// Kept so that check changes can be copied back into the model item.
		mCheckBoxText = item;
		
		// Create the checkbox
		mCheckBox = new CheckBox(context);
		mCheckBox.setPadding(
				Utils.SizeToDip(context, 5), 
				Utils.SizeToDip(context, 5),
				Utils.SizeToDip(context, 5),
				Utils.SizeToDip(context, 5));
		// Child views in a list row must not take focus or clicks, or they swallow the row's click.
		mCheckBox.setFocusable(false);
		mCheckBox.setClickable(false);
		// Starts from the item's stored state, so a row built again for the same item shows its
		// saved check.
		mCheckBox.setChecked(item.getChecked());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		// Add the checkbox to the layout
		addView(mCheckBox, lp);
		
		imgView = new ImageView(context);
		imgView.setImageDrawable(item.getImage());
		imgView.setPadding(
				Utils.SizeToDip(context, 5), 
				Utils.SizeToDip(context, 5),
				Utils.SizeToDip(context, 5),
				Utils.SizeToDip(context, 5));
		addView(imgView, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));

		
		
		// Create the textview
		mText = new TextView(context);
		mText.setText(item.getText());
		
		// Add it to the layout
		addView(mText, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT));
		
		mText.setClickable(false);
	    mText.setFocusable(false);
	    mText.setFocusableInTouchMode(false);
	    // A plain float size is read as scaled pixels, so 20 follows the user's font-size setting.
	    mText.setTextSize(20);
	    
	    imgView.setClickable(false);
	    imgView.setFocusable(false);
	    imgView.setFocusableInTouchMode(false);
	}
	
	public void setText(String words){
		mText.setText(words);		
	}
	
	public void setImage(Drawable img)
	{
		imgView.setImageDrawable(img);
	}
	
	/**
	 * Flips the widget's current state, then writes the new value to both widget and item through
	 * setCheckBoxState.
	 */
	public void toggleCheckBoxState()
	{
		this.setCheckBoxState(!this.getCheckBoxState());
	}
	
	public void unCheckBox()
	{
		mCheckBox.setChecked(false);
		
		mCheckBoxText.setChecked(false);
	}
	
	public void setCheckBoxState(boolean bool){
		mCheckBox.setChecked(bool);
		
		mCheckBoxText.setChecked(bool);
	}
	
	/**
	 * Reads the widget rather than the model item.
	 */
	public boolean getCheckBoxState(){
		return mCheckBox.isChecked();
	}
	
}
