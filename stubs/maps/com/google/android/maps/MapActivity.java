/*
 * Stand-in for the device's maps library (com.google.android.maps), which is not to be had here:
 * only the members the app calls, with a plain placeholder instead of map tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
