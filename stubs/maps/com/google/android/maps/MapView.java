/*
 * Stand-in for the device's maps library (com.google.android.maps), which is not to be had here:
 * a view that holds a centre and a zoom and draws a plain placeholder instead of map tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = MapController.MIN_ZOOM;
	private final MapController controller = new MapController(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	/** A plain field with a cross at the centre and the centre's coordinates and zoom. */
	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		canvas.drawColor(Color.rgb(200, 222, 190));
		paint.setColor(Color.rgb(190, 40, 40));
		paint.setStrokeWidth(3);
		canvas.drawLine(w / 2 - 20, h / 2, w / 2 + 20, h / 2, paint);
		canvas.drawLine(w / 2, h / 2 - 20, w / 2, h / 2 + 20, paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		canvas.drawText(center.getLatitudeE6() / 1E6 + ", " + center.getLongitudeE6() / 1E6 + "  zoom " + zoom,
				10, 30, paint);
	}
}
