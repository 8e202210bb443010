/*
 * Stand-in for the device's maps library (com.google.android.maps), which is not to be had here:
 * only the members the app calls.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. Zoom levels run from 1 (the whole world) to 21. */
public class MapController {

	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	/** Returns the zoom level set, the given one kept within 1 to 21. */
	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	/** False when the map is already at the closest zoom. */
	public boolean zoomIn() {
		int before = mapView.zoom;
		return setZoom(before + 1) != before;
	}

	/** False when the map already shows the whole world. */
	public boolean zoomOut() {
		int before = mapView.zoom;
		return setZoom(before - 1) != before;
	}
}
