/*
 * Draws a compass card as a field of vertical lines, red above the middle and white below, with N,
 * W, S and E labels, turned around the view centre by the heading passed to updateDirection. Until
 * updateDirection is first called, onDraw only strokes a black rectangle. After that it fills the
 * canvas grey, rotates it inside a save and restore pair, and draws the lines and labels. Paints
 * are configured once in init, and the drawing area gets margins derived from the view's diagonal
 * so it extends past the edges.
 */
package com.velretro.customcontrols;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class MyCompassView extends View {
	private float azimuth = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	//texte
	private Paint coordonatesStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint coordonatesTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	//linie
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int lineStroke = 6;
	
	/**
	 * Becomes false once updateDirection has run; until then onDraw skips the compass itself.
	 */
	private boolean firstDraw;	
	
	public MyCompassView(Context context) {
		super(context);
		init(context, null);
	}

	public MyCompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MyCompassView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(3);
		paint.setColor(Color.BLACK);
		paint.setTypeface(Typeface.defaultFromStyle(0));
		
		//text
		coordonatesStrokePaint.setARGB(255, 0, 0, 0);
		coordonatesStrokePaint.setTextAlign(Paint.Align.CENTER);
		coordonatesStrokePaint.setTextSize(32);
		coordonatesStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);		
		coordonatesStrokePaint.setStyle(Paint.Style.STROKE);
		coordonatesStrokePaint.setStrokeWidth(2);
		coordonatesStrokePaint.setShadowLayer(5, 0, 0, Color.GRAY);
		
		
		coordonatesTextPaint.setARGB(255, 255, 255, 255);
		coordonatesTextPaint.setTextAlign(Paint.Align.CENTER);
		coordonatesTextPaint.setTextSize(32);
		coordonatesTextPaint.setTypeface(Typeface.DEFAULT_BOLD);		
				
		//linie
		linePaint.setStrokeWidth(lineStroke);			
		
		paint.setTextSize(22);
		paint.setTextAlign(Paint.Align.CENTER);
		
		firstDraw = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes whatever size the parent offers, so wrap_content fills the available space.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		
		// This is an extra margin from the diagonal. For a 300 x 400 view the diagonal is 500, so
		// r is 100, r_minus 50, r_plus 400 and r_plus_alt 500.
		int r = (int)Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2)) - height;
		
		int r_minus = r / 2;
		
		int r_plus = this.getMeasuredWidth() + r;
		
		int r_plus_alt = this.getMeasuredHeight() + r;
		
		// In that example this strokes from (-50, -50) to (400, 500), past every edge. Once the
		// compass is drawn, the grey fill below covers it.
		canvas.drawRect(-r_minus, -r_minus, r_plus, r_plus_alt, paint);

		// Line spacing comes from 95% of the width. For 300: 285, so lineSpacing is 47.
		int gridWidth = width - (5 * width / 100);
		
		// spacing between neighbouring lines
		int lineSpacing = gridWidth / 6;
		
		// Lines per side: in the example 400 / 47 / 2 = 4, so there are four lines left and four
		// right of centre.
		int lines = r_plus / lineSpacing / 2;
		
		if(!firstDraw)
		{
			// Fills the whole clip with dark grey, covering the rectangle drawn above.
			canvas.drawRGB(59, 59, 59);
			
			canvas.save();
			
			// The heading is stored negated, so a heading of 90 turns the card 90 degrees
			// counter-clockwise and N moves to the left.
			canvas.rotate(azimuth, width / 2, height / 2);
		
			//linia centrala rosie
			linePaint.setColor(Color.RED);
			// The centre x is r_plus / 2 - r_minus + lineStroke / 4, which is 200 - 50 + 1 = 151
			// in the example, beside the view centre of 150. The red part runs from -50 down to
			// the midline at 200.
			canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4, -r_minus, r_plus / 2 - r_minus + lineStroke / 4, r_plus_alt / 2 - r_minus, linePaint);
			
			//linia centrala alba
			linePaint.setColor(Color.WHITE);
			// The white part runs from the midline to the bottom of the oversized area, 500 in the
			// example.
			canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4, r_plus_alt / 2 - r_minus, r_plus / 2 - r_minus + lineStroke / 4, r_plus_alt, linePaint);			
			// The outline paint goes first and the white fill second, so the fill covers the inner
			// half of the black stroke.
			canvas.drawText("N", r_plus / 2 - r_minus + lineStroke / 4, 30, coordonatesStrokePaint);
			canvas.drawText("N", r_plus / 2 - r_minus + lineStroke / 4, 30, coordonatesTextPaint);
			
			for(int i = 1; i <= lines; i++)
			{
				//linia rosie stanga
				linePaint.setColor(Color.RED);
				// Line i sits i * lineSpacing left of centre, at x = 151 - 47i, so 104, 57, 10 and
				// -37 for the example's four lines.
				canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, -r_minus, r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, r_plus_alt / 2 - r_minus, linePaint);
				
				//linia alba stanga
				linePaint.setColor(Color.WHITE);
				canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, r_plus_alt / 2 - r_minus, r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, r_plus_alt, linePaint);
				
				paint.setColor(Color.WHITE);
				paint.setStrokeWidth(1);
				
				// The second line on each side carries that side's label: W lands at x 57 and y
				// 215 in the example.
				if(i == 2)
				{
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(1);
					
					paint.setTextSize(24);
					
					canvas.drawText("W", r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, r_plus_alt / 2 - r_minus + 15, coordonatesStrokePaint);
					
					canvas.drawText("W", r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, r_plus_alt / 2 - r_minus + 15, coordonatesTextPaint);
					
					// S sits on the centre line at a depth built from the W offset: 215 + 151 - 94
					// = 272 in the example.
					canvas.drawText("S", r_plus / 2 - r_minus + lineStroke / 4, r_plus_alt / 2 - r_minus + 15 + r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, coordonatesStrokePaint);
					canvas.drawText("S", r_plus / 2 - r_minus + lineStroke / 4, r_plus_alt / 2 - r_minus + 15 + r_plus / 2 - r_minus + lineStroke / 4 - i * lineSpacing, coordonatesTextPaint);
				}
			}
			
			for(int i = 1; i <= lines; i++)
			{
				
				//linia rosie dreapta
				linePaint.setColor(Color.RED);
				// This mirrors the left loop with x = 151 + 47i, giving 198, 245, 292 and 339.
				canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, -r_minus, r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, r_plus_alt / 2 - r_minus, linePaint);
								
				//linia alba dreapta
				linePaint.setColor(Color.WHITE);
				canvas.drawLine(r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, r_plus_alt / 2 - r_minus, r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, r_plus_alt, linePaint);
				
				if(i == 2)
				{
					paint.setColor(Color.WHITE);
					paint.setStrokeWidth(1);
					
					paint.setTextSize(24);
					
					// E lands at x 245, at the same height as W.
					canvas.drawText("E", r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, r_plus_alt / 2 - r_minus + 15, coordonatesStrokePaint);
					
					canvas.drawText("E", r_plus / 2 - r_minus + lineStroke / 4 + i * lineSpacing, r_plus_alt / 2 - r_minus + 15, coordonatesTextPaint);
				}
			}
			
			// Undoes the rotation so any later drawing on this canvas is not turned.
			canvas.restore();
		}
	}

	/**
	 * Negates the heading for the canvas rotation and requests a redraw. Like any invalidate call,
	 * it must run on the UI thread.
	 */
	public void updateDirection(double azim) {
		firstDraw = false;
		
		azimuth = (float) -azim;
		invalidate();
	}
}
