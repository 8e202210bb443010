/*
 * Draws a row-wrapping strip of numbered control post icons and marks posts up to the current one
 * as done. init must run before layout, because it stores the post count, prepares the text paint,
 * decodes both icons and counts rows to get the height that onMeasure reports. onDraw repeats the
 * same wrapping walk over the measured width. updatePosts changes which posts show the done icon
 * and redraws.
 */
package com.velretro.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.velretro.helpers.Utils;
import com.velretro.virtualorienteering.R;

public class PostView extends View
{
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap normalPCBackground;
	private Bitmap donePCBackground;
	private Paint postPaint;
	private int noOfPosts = 0;
	private int currentPost = 0;
	/**
	 * Holds the pixel size returned by Utils.SizeToDip, and is also used to drop the label
	 * baseline below the icon centre.
	 */
	private int textSize = 16;
	private int noOfRows = 1;
	/**
	 * Stays 0 until init runs, so onMeasure reports zero height before then.
	 */
	private int computedHeight = 0;
	
    public void init(int NumberOfPosts, int measuredWidth){
    	noOfPosts = NumberOfPosts;    	
    	textPaint.setARGB(0xFF, 0, 0, 0);        
    	textPaint.setTextAlign(Paint.Align.CENTER);
        textSize = Utils.SizeToDip(getContext(), 16);
        textPaint.setTextSize(textSize);      
        
        textPaint.setTypeface(Typeface.DEFAULT);
        
        
        normalPCBackground = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.control_post);
        donePCBackground = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.control_post_done);
        
        int widthBackground = normalPCBackground.getWidth();        
        int heightBackground = normalPCBackground.getHeight();
        int space = Utils.SizeToDip(getContext(), 10);
        int curPos = 0;
        int i = 0;
        int row = 0;
        noOfRows = 1;
        
        // Count how many rows the posts need to fit into the given width
        while(i <= noOfPosts)
        {        		        	
        	// Posts run from 0 to noOfPosts inclusive, so there are noOfPosts + 1 icons. A post
        	// wraps when its left edge would leave less than one icon width. With space 10, icon
        	// 40 and width 200, edges 10, 60 and 110 fit and 160 wraps, giving three per row. The
        	// wrapped icon takes column 0, so curPos becomes 1 after the increment.
        	int newPos = ((curPos + 1) * space) + (widthBackground * curPos) ;
        	if(newPos >= (measuredWidth - widthBackground)){
    			row++;        
    			curPos = 0;
    			noOfRows = noOfRows + 1;
    		}
        	curPos++;
    		i++;
        }
        i = 1;
        
        // One row needs the icon plus top and bottom space, and two rows add an icon and a gap.
        // For three or more rows the loop gives rows*height + (2*rows - 2)*space, for example 3h +
        // 4s for 3 rows.
        if(noOfRows == 1)
        	computedHeight = heightBackground + space + space;
        else if(noOfRows == 2)
        	computedHeight = heightBackground + space + space + heightBackground + space;
        else
        	while(i <= noOfRows)
	        {        		        	
	    		if(i == 1)
	    			computedHeight = heightBackground + space;
	    		if(i > 1 && i < noOfRows)
	    			computedHeight = computedHeight + heightBackground + space + space;
	    		if(i == noOfRows)
	    			computedHeight = computedHeight + heightBackground + space;    		
	    		i++;
	        }
    }    
    /**
     * Width comes from the spec whatever its mode, but height ignores the spec and uses the value
     * init computed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
    	//Get the width measurement
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        //Get the height measurement
        int heightSize = computedHeight;
        //MUST call this to store the measurements
        setMeasuredDimension(widthSize, heightSize);
    }
    
    
	public PostView(Context context) 
	{
		super(context);		
	}
    
	public PostView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);		
	}

	public PostView(Context context,
			AttributeSet attrs,
			int defaultStyle) 
	{
		super(context, attrs, defaultStyle);		
	}

    @Override
    protected void onDraw(Canvas canvas) {
    	int i = 0;
    	int measuredWidth = this.getMeasuredWidth();
    	int widthBackground = normalPCBackground.getWidth();        
        int space = Utils.SizeToDip(getContext(), 10);
        int curPos = 0;
        int row = 0;
        
        while(i <= noOfPosts)
        {        		        	
        	int newPos = ((curPos + 1) * space) + (widthBackground * curPos) ;
        	
        	// Uses the same wrap test as init so the drawn rows match the measured height. After a
        	// wrap the icon sits at x = space.
        	if(newPos >= (measuredWidth - widthBackground)){
    			row++;        
    			curPos = 0;
    			newPos = space;    			
        	}    		
        	
    		// Row top is the row index times (space + icon width) plus space. This pitch uses the width
    		// where init uses the height.
    		int newRowSpace = (space + widthBackground) * row + space;
    		
        	// With currentPost at its default 0, the start post already draws as done.
        	if(i <= currentPost)    		
        		canvas.drawBitmap(donePCBackground, newPos,newRowSpace, postPaint);
        	else    		
        		canvas.drawBitmap(normalPCBackground,newPos,newRowSpace, postPaint);

        	// Index 0 is labelled S and the last index F, and the others show their number. The
        	// baseline is rowTop + width/2 + textSize/2, using the icon width as its height, and x
        	// is the icon centre because the paint centres text.
        	if(i == 0 || i == noOfPosts)
    			if(i == 0)
    				canvas.drawText("S", 
        					widthBackground / 2 + newPos, 
        					(widthBackground + newRowSpace) - (widthBackground / 2 - textSize / 2), 
        					textPaint);
    			else
    				canvas.drawText("F", 
        					widthBackground / 2 + newPos, 
        					(widthBackground + newRowSpace) - (widthBackground / 2 - textSize / 2), 
        					textPaint);
    		else
	        	canvas.drawText(String.valueOf(i), 
	        					widthBackground / 2 + newPos, 
	        					(widthBackground + newRowSpace) - (widthBackground / 2 - textSize / 2), 
	        					textPaint);

    		curPos = curPos + 1;
    		i++;
        }
    }

    /**
     * Posts with an index up to and including CurrentPost draw with the done icon on the next
     * draw.
     */
    public void updatePosts(int CurrentPost)
    {                 
        currentPost = CurrentPost;
        invalidate();
    }



}
