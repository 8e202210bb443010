/*
 * Lets the user pick a map position and hands the map centre back to the calling activity as
 * "Latitude" and "Longitude" extras. On every resume the map is centred from the stored tracks
 * filter if it has one, otherwise from a geolocation web service through BackTask, otherwise from
 * GPS through MyLocationListener. A successful web service answer also starts GPS updates to
 * refine the position. The search box runs GeoPointTask, which geocodes the typed text and centres
 * on the first match, and it first removes any pending GPS listener so a late fix cannot move the
 * map away. onPause removes that listener and cancels both tasks, and the shared progress bar and
 * status text are driven by whichever of these paths is active.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.gson.Gson;
import com.velretro.customcontrols.MyDialog;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.LocationPoint;

import java.util.List;
import java.util.Locale;

public class LocationSelectionActivity extends MapActivity {
	/**
	 * Alias of the activity, used inside anonymous listeners and inner tasks where this would
	 * refer to the inner object.
	 */
	Activity ctx = this;
	private BackTask backTask;
	private GeoPointTask geoPointTask;
	private MapView mapView;
	private MapController mapController;
	private LinearLayout progressBar;
	private TextView txtStatus;
	private EditText txtSearch;
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	public GeoPoint clickedLocation;
	private Global global;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationselection);
		this.mapView = (MapView) findViewById(R.id.mapView);
		this.mapController = mapView.getController();
		this.progressBar = (LinearLayout) findViewById(R.id.progressBar);
		this.txtStatus = (TextView) findViewById(R.id.txtStatus);
		this.txtSearch = (EditText) findViewById(R.id.txtSearch);
		global = ((Global) this.getApplication());

		// Pressing the keyboard's search action clicks the search button, so both paths run the
		// same search; any other action returns false and gets the default handling.
		txtSearch.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Button btnSearch = (Button) findViewById(R.id.btnSearch);
					btnSearch.requestFocus();
					btnSearch.performClick();
					hideKeybord(v);
					handled = true;
				}
				return handled;
			}
		});
		ZoomControls zoomControls = (ZoomControls) findViewById(R.id.zoomcontrols);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomIn();
			}
		});

		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapController.zoomOut();
			}

		});
		this.mlocManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);
		// GPS is only checked here at creation, and the dialog does not wait for an answer. Coming
		// back from the settings screen triggers onResume, which runs getMapPosition again.
		if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			MyDialog.Builder builder = new MyDialog.Builder(ctx);
			MyDialog dialog;
			builder.setMessage(ctx.getString(R.string.enable_gps))
					.setNegativeButton(
							ctx.getString(R.string.no),
							ctx.getResources().getDrawable(
									R.drawable.black_menu_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}

							}).setPositiveButton(
							ctx.getString(R.string.yes),
							ctx.getResources().getDrawable(
									R.drawable.blue_menu_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivityForResult(intent, 0);
									dialog.dismiss();
								}
							});
			dialog = builder.create();
			dialog.show();
		}
	}

	public void hideKeybord(View v) {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/*
	 * It is used to position the map. By precedence the location is taken from
	 * the last TracksFilter (if exists); if no, then it is asked to the
	 * geolocation webservice (if internet is available); if no, then it is
	 * used the gps. When the webservice answers, the gps is also used to get
	 * the accurate location.
	 */
	public void getMapPosition() {
		// first case: try to get the last location from the tracks filter
		LocationPoint lastLocation = global.getTracksFilter().getLocationPoint();
		// A zero in either coordinate counts as "no stored location". For example, a stored point
		// at latitude 0 falls through to the web service even if its longitude is set.
		if ((lastLocation != null) && (lastLocation.getLat() != 0)
				&& (lastLocation.getLong() != 0)) {
			updateMapPosition(lastLocation.getLat(), lastLocation.getLong());
		} else {
			// second case: try to get the location from the webservice
			if (Utils.hasInternet(ctx)) {
				backTask = new BackTask();
				backTask.execute();
			} else {
				// third case: get GPS location
				getGPSPosition();
			}
		}
	}

	/**
	 * Does nothing when GPS is off, so no progress bar is shown in that case. Otherwise it
	 * registers with minimum time 0 and distance 0 so the first fix comes as soon as possible. The
	 * listener is kept in mlocListener so that onPause and btnSearchOnClick can remove it.
	 */
	public void getGPSPosition() {
		if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mlocListener = new MyLocationListener();
			mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, mlocListener);
			progressBar.setVisibility(View.VISIBLE);
			txtStatus.setText(ctx.getString(R.string.getting_accurate_location));
		}
	}

	/**
	 * @param latitude
	 * @param longitude
	 * 
	 *            Updates map's position and zoom level.
	 */
	public void updateMapPosition(double latitude, double longitude) {
		try {
			// MapView works in microdegrees. For example, 12.5 becomes 12500000, and the int cast
			// truncates any fraction below one microdegree.
			GeoPoint point = new GeoPoint((int) (latitude * 1E6),
					(int) (longitude * 1E6));
			mapController.setCenter(point);
			// The zoom is reset to 6 on every update, so a later GPS fix or search result
			// overrides any zoom the user chose.
			mapController.setZoom(6);

			mapView.invalidate();
		} catch (Exception ex) {
			Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG)
					.show();
		}
	}

	public void btnBackOnClick(View v) {
		Intent intent = new Intent();

		// The returned position is the map centre, not clickedLocation. A centre with latitudeE6
		// 12500000 is sent back as 12.5.
		GeoPoint geo = mapView.getMapCenter();
		if (geo != null) {
			intent.putExtra("Latitude", (double) geo.getLatitudeE6() / 1E6);
			intent.putExtra("Longitude", (double) geo.getLongitudeE6() / 1E6);
		} else {
			// If the map has no centre, zero coordinates are returned under the same extra names.
			intent.putExtra("Latitude", 0);
			intent.putExtra("Longitude", 0);
		}
		// sets the result for this activity
		setResult(RESULT_OK, intent);
		// finish the current activity
		finish();
	}

	/**
	 * Mirrors btnBackOnClick so the hardware back key also returns the current centre. The
	 * repeat-count check reacts only to the first press of a held key, and returning true consumes
	 * the event.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			Intent intent = new Intent();

			GeoPoint geo = mapView.getMapCenter();
			if (geo != null) {
				intent.putExtra("Latitude",
						(double) geo.getLatitudeE6() / 1E6);
				intent.putExtra("Longitude",
						(double) geo.getLongitudeE6() / 1E6);
			} else {
				intent.putExtra("Latitude", 0);
				intent.putExtra("Longitude", 0);
			}
			
			// sets the result for this activity
			setResult(RESULT_OK, intent);
			// finish the current activity
			finish();
			return true;

		}
		return super.onKeyDown(keyCode, event);
	}

	public void btnSearchOnClick(View v) {
		// hide the keyboard
		hideKeybord(v);
		// Without a connection only the error dialog is shown, and no geocoding is attempted.
		if (!Utils.hasInternet(ctx)) {
			MyDialog.Builder builder = new MyDialog.Builder(ctx);
			MyDialog dialog;
			builder.setMessage(ctx.getString(R.string.error_noweb))
					.setPositiveButton(
							ctx.getString(R.string.ok),
							ctx.getResources().getDrawable(
									R.drawable.red_menu_button),
							new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			dialog.show();
		} else {
			// stop real location search
			if (mlocManager != null && mlocListener != null) {
				mlocManager.removeUpdates(mlocListener);
			}
			//search for entered position
			geoPointTask = new GeoPointTask();
			geoPointTask.execute();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Fetches the device location from the geolocation service and parses the JSON answer into a
	 * LocationPoint. It is started with no arguments, so the Context parameters go unused.
	 */
	protected class BackTask extends AsyncTask<Context, String, LocationPoint> {
		private String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// error is how doInBackground tells onPostExecute to show a toast instead of using the
			// result.
			error = null;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected LocationPoint doInBackground(Context... params) {

			try {

				// update progress
				publishProgress(ctx.getString(R.string.getting_location));
				
				WebService ws = new WebService(
						"http://api.geo-service.example/rest/geolocation");
				ws.AddHeader("Content-Type", "application/json");
				String resultString = ws.webGet("");
				Gson gson = new Gson();
				LocationPoint p = gson.fromJson(resultString,
						LocationPoint.class);

				// If the thread is finished, but the doInBackground() has been
				// canceled,null is returned
				return isCancelled() ? null : p;
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			txtStatus.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(LocationPoint result) {
			super.onPostExecute(result);
			if (error != null) {
				progressBar.setVisibility(View.GONE);
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			} else {
				// With no error and no point, the zoom is set to 0 so the whole world is shown.
				if (result == null) {
					progressBar.setVisibility(View.GONE);
					mapController.setZoom(0);
					mapView.invalidate();
				} else {
					progressBar.setVisibility(View.GONE);
					updateMapPosition(result.getLat(), result.getLong());
					// After the coarse web position, GPS is started to move the map to a more
					// accurate fix.
					getGPSPosition();
				}
			}
		}

	}

	/**
	 * Geocodes the text in the search box on a background thread and centres the map on the first
	 * address found, or shows a "no location" dialog.
	 */
	protected class GeoPointTask extends AsyncTask<Context, String, List<Address>> {
		private String error;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			error = null;
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Address> doInBackground(Context... params) {
			List<Address> locations = null;
			try {
				
				// update progress
				publishProgress(ctx.getString(R.string.searching_location));

				Geocoder coder = new Geocoder(ctx, Locale.getDefault());

				// Asks for at most two matches, but only the first one is ever used.
				locations = coder.getFromLocationName(txtSearch.getText()
						.toString(), 2);

				// An empty result becomes null, which onPostExecute turns into the "no location"
				// dialog quoting the search text.
				if (isCancelled() || locations.size() <= 0) {
					locations = null;
				}
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				locations = null;
			}
			return locations;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			txtStatus.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(List<Address> result) {
			super.onPostExecute(result);
			// The progress bar is hidden first so it disappears on every outcome: error, no match
			// or success.
			progressBar.setVisibility(View.GONE);
			if (error != null) {
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			} else {
				if (result == null) {
					MyDialog.Builder builder = new MyDialog.Builder(ctx);

					MyDialog dialog;
					builder.setMessage(
							ctx.getString(R.string.no_location) + " "
									+ txtSearch.getText().toString())

							.setPositiveButton(
									ctx.getString(R.string.ok),
									ctx.getResources().getDrawable(
											R.drawable.red_menu_button),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
					dialog = builder.create();
					dialog.show();

				} else {
					updateMapPosition(result.get(0).getLatitude(), 
							result.get(0).getLongitude());
				}
			}
		}
	}

	/**
	 * A one-shot GPS listener that centres the map on the first non-null fix and then unregisters
	 * itself.
	 */
	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				// stop real location search
				mlocManager.removeUpdates(this);
				
				updateMapPosition(loc.getLatitude(), loc.getLongitude());
				progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Releases GPS and stops background work while the activity is hidden. onResume will restart
	 * positioning through getMapPosition.
	 */
	@Override
	protected void onPause() {
		// stop real location search
		if (mlocManager != null && mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
		}
		// Each task is cancelled with interruption at most once; a task that was never started
		// leaves its field null and is skipped.
		if (backTask != null) {
			if (!backTask.isCancelled()) {
				backTask.cancel(true);
			}
		}
		if (geoPointTask != null) {
			if (!geoPointTask.isCancelled()) {
				geoPointTask.cancel(true);
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one after onCreate and the return from
		// location settings, so the map is re-centred each time.
		getMapPosition();
		super.onResume();
	}
}
