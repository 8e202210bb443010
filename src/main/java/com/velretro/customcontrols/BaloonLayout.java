/*
 * Paints a speech balloon behind the children of a LinearLayout: a translucent white rounded body
 * over the top two thirds and a triangular tail below it. The nested listener only reads the
 * clicked view's id.
 */
package com.velretro.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BaloonLayout extends LinearLayout{
	public BaloonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		
		Paint paint = new Paint();
		
		paint.setARGB(0, 0, 0, 0);
		
		RectF rect = new RectF();
		
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		canvas.drawRoundRect(rect, 5, 5, paint);
		
		RectF rect1 = new RectF();
		
		// The body height uses integer math, so the division happens first: a height of 100 gives
		// 100 / 3 * 2 = 66.
		rect1.set(0, 0, getMeasuredWidth(), getMeasuredHeight() / 3 * 2);
		
		paint.setARGB(230, 255, 255, 255);
		
		canvas.drawRoundRect(rect1, 10, 10, paint);
		
		Path path = new Path();		

		// The tail's base runs from 5/8 to 3/4 of the width along the body's bottom, and its tip
		// is at half the width on the bottom edge. For a width of 160 that is a base from 100 to
		// 120 and a tip at 80, left of both base corners.
		path.moveTo(getMeasuredWidth() / 8 * 5, getMeasuredHeight() / 3 * 2);
		
		path.lineTo(getMeasuredWidth() / 2, getMeasuredHeight());
		
		path.lineTo(getMeasuredWidth() / 4 * 3, getMeasuredHeight() / 3 * 2);
		
		canvas.drawPath(path, paint);
		
	    // Called last so the child views are painted on top of the balloon.
	    super.dispatchDraw(canvas);
	}
	
	public static class BaloonOnClickListener implements OnClickListener  
	{

		@Override
		public void onClick(View v) {
			v.getId();
		}					
		
	}
}
