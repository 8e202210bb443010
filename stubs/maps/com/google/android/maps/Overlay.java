/*
 * Stand-in for the device's maps library (com.google.android.maps), which is not to be had here:
 * only the members the app calls.
 */
package com.google.android.maps;

/** Something drawn over a MapView. A tap is not handled unless a subclass handles it. */
public abstract class Overlay {

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
