/*
 * A map overlay that remembers the last tapped map point, which callers read through getTapPoint
 * or the public field.
 */
package com.velretro.customcontrols;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

public class BaloonOverlay extends Overlay {
		
	public GeoPoint tapPoint;
		
	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		
		tapPoint = point;
		
		mapView.isEnabled();
				
		// The base class decides whether the tap counts as handled.
		return super.onTap(point, mapView);
	}
	
	public GeoPoint getTapPoint()
	{
		return tapPoint;
	}
	
}
