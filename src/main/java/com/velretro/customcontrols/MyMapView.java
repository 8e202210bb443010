/*
 * Shows a map bitmap scaled to a square whose side is the view height, capped at the source
 * height, centred horizontally, with a marker icon drawn over it. setMapBitmap stores the source
 * and clears the scaled cache. onDraw rebuilds the cache from the measured size and then releases
 * the source. updatePosition stores fractional coordinates and triggers a redraw that places the
 * marker.
 */
package com.velretro.customcontrols;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.velretro.helpers.Utils;
import com.velretro.virtualorienteering.R;

public class MyMapView extends View
{

    /**
     * mapBitmap lives only until scaling succeeds. position is the marker icon, decoded only by
     * init, so setMapBitmap must run before a non-zero position is drawn.
     */
    private Bitmap mapBitmap,resizedBitmap, position;
    private double xPos = 0;
    private double yPos = 0;

    /**
     * Left offset that centres the map; it is also added to the marker x so the marker stays over
     * the map.
     */
    private int space = 0;
    
    private int mapFinalHeight = 0;
    
    /**
     * Limits the loading-map toast to once per view, while the error toast still shows on every
     * failed draw.
     */
    private boolean showerror = true;


    public MyMapView(Context context)
    {
        super(context);
    }

    public MyMapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyMapView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    public void setMapBitmap(Bitmap value){
    	mapBitmap = value;    	
    	resizedBitmap = null;
    	init();
    }
    
    public void init(){  
    	 position = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.position);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {        
    	
        // Scaling runs on the first draw after setMapBitmap that has a map. It needs the measured
        // size, so it cannot happen in setMapBitmap. The source is then dropped, and later draws
        // reuse resizedBitmap.
        if(resizedBitmap == null)
        {
            int height = this.getMeasuredHeight();
            int width = this.getMeasuredWidth();
            
            if(mapBitmap != null)
            {
	            
	            try{
	                    if(height > mapBitmap.getHeight()) 
	                    	height = mapBitmap.getHeight();
	               
	                    mapFinalHeight = height;
		                resizedBitmap = Bitmap.createScaledBitmap(mapBitmap, height, 
		                		height,
		                        true);            
		                // Example: a 1080x800 view and a 1000x1000 source give an 800x800 copy and
		                // space (1080-800)/2 = 140.
		                space = (width - resizedBitmap.getWidth()) / 2;            
	                
		                mapBitmap = null;
	              
	                }
	            catch(Exception ex){
	            	Toast.makeText(getContext(), Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
	            }
            }
        }
        if(resizedBitmap != null){
        	try {             
                canvas.drawBitmap(resizedBitmap,space,0,null);
            } catch (Exception ex) {

            	Toast.makeText(getContext(), Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
            	if(showerror){
            		Toast.makeText(getContext(), getContext().getText(R.string.loading_map), Toast.LENGTH_LONG).show();
            		showerror = false;
            	}
            }         
        }
        
        // Either coordinate at exactly zero, as in the initial state, hides the marker. Example:
        // xPos 0.5, yPos 0.25, side 800, space 140 and a 40x60 icon translate to (400+140-20,
        // 200-30) = (520, 170), centring the icon on the point.
        if(xPos != 0 && yPos != 0){
            canvas.translate(
                    (int) (xPos * mapFinalHeight) + (space) - (position.getWidth() / 2),
                    (int) (yPos * mapFinalHeight) - (position.getHeight() / 2));
            canvas.drawBitmap(position, new Matrix(), new Paint());
           
        }
        
    }
    

    public void updatePosition(double xPos, double yPos)
    {
        this.xPos = xPos;
        this.yPos = yPos;
        invalidate();
    }

}
