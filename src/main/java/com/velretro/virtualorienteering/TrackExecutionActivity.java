package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velretro.customcontrols.BaseActivity;
import com.velretro.customcontrols.MyCompassView;
import com.velretro.customcontrols.MyDialog;
import com.velretro.customcontrols.MyMapView;
import com.velretro.customcontrols.PostView;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.GeoUtils;
import com.velretro.helpers.Global;
import com.velretro.helpers.ImageLoader;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.TrackControlPost;
import com.velretro.pojos.TrackLargeImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class TrackExecutionActivity extends BaseActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackexecution);

		// Make noise! Start Group
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundPoolMap = new HashMap<Integer, Integer>();
		soundPoolMap.put(1, soundPool.load(ctx, R.raw.start_point, 0));
		soundPoolMap.put(2, soundPool.load(ctx, R.raw.next_point, 1));
		soundPoolMap.put(3, soundPool.load(ctx, R.raw.finish_point, 2));
		soundPoolMap.put(4, soundPool.load(ctx, R.raw.congratulations, 3));
		// Make noise! End Group

		mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Offers the location settings screen when GPS is off. Setup continues either way, and the
		// listeners are still registered in onResume.
		if (!mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
			customBuilder
					.setMessage(ctx.getString(R.string.enable_gps))
					.setNegativeButton(
							ctx.getString(R.string.no),
							ctx.getResources().getDrawable(
									R.drawable.black_menu_button),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(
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
			MyDialog dialog = customBuilder.create();
			dialog.show();
		}

		mlocListener = new MyLocationListener();
		mGpsListener = new MyGPSListener();
		global = ((Global) getApplication());
		trackInfo = global.getGeneralTrackInfo();

		progress = (ProgressBar) findViewById(R.id.progress);
		btnStartContinue = (Button) findViewById(R.id.btnStartContinue);
		btnSwitch = (Button) findViewById(R.id.btnSwitch);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtDistance = (TextView) findViewById(R.id.txtDistance);
		imgGpsState = (ImageView) findViewById(R.id.imgGpsState);
		myCompassView = (MyCompassView) findViewById(R.id.myCompassView);
		myCompassView.updateDirection(0);
		myMapView = (MyMapView) findViewById(R.id.myMapView);
		myPostView = (PostView) findViewById(R.id.myControlPosts);
		txtNextPoint = (TextView) findViewById(R.id.txtNextPoint);
		txtProceed = (TextView) findViewById(R.id.txtProceed);
		layArrow = (LinearLayout) findViewById(R.id.layArrow);

		// The database stays open until onPause, and onResume reopens it.
		db.open();
		trackMap = db.getTrackLargeImage(this.trackInfo.getId());

		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		txtStatus = (TextView) findViewById(R.id.txtStatus);

		trackControlPost = new TrackControlPost();

		tCP = db.getControlPostsForTrack(this.trackInfo.getId());

		currentTrackId = this.trackInfo.getId();
		// Post indices run from 0 (start) to totalPosts (finish), so a track of five posts gives
		// totalPosts 4, with three control points between. The progress bar's maximum is also
		// totalPosts.
		totalPosts = tCP.size() - 1;

		progress.setMax(totalPosts);
		myPostView.init(totalPosts, getWindowManager().getDefaultDisplay()
				.getWidth());

		// Final Continue
		chrono = (Chronometer) findViewById(R.id.chrono);
		// A stored start date above zero means the run began earlier, so it continues instead of
		// waiting at the start.
		startDate = db.getTrackStartDate(currentTrackId);
		if (startDate > 0) {
			status = Constants.Continue;

			// Setting the base that far back makes the chronometer show the time since the stored
			// start; a start 10 minutes ago shows 10:00. A negative gap, from a device clock
			// behind the stored date, starts the chronometer at zero instead.
			long elapsedTime = (new Date()).getTime() - startDate;
			if (elapsedTime > 0) {
				chrono.setBase(SystemClock.elapsedRealtime() - elapsedTime);
			} else {
				chrono.setBase(SystemClock.elapsedRealtime());
			}

			isChronoStarted = true;
			chrono.start();

			try {
				trackControlPost = db.getLatestCPForTrack(currentTrackId);
			} catch (Exception ex) {
				Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG)
						.show();
			}

			// The spoken prompt depends on whether the post due is the finish, which is index
			// totalPosts.
			if (trackControlPost != null) {
				if (trackControlPost.getCP() == totalPosts) {
					ShowTextPlayVoice(ctx.getString(R.string.proceed_to_finish),
							3);
				} else {
					ShowTextPlayVoice(ctx.getString(R.string.proceed_to_next),
							2);
				}
			}
		} else {
			ShowTextPlayVoice(ctx.getString(R.string.proceed_to_start), 1);
		}
		// Final Continue End Group

		GetCurrentStatus();

		// The map image loads off the UI thread while the screen already tracks position.
		backTask = new BackTask();
		backTask.execute();

		db.makeTrackInExecution(currentTrackId);
	}

	private void GetCurrentStatus() {
		try {
			trackControlPost = db.getLatestCPForTrack(currentTrackId);
		} catch (Exception ex) {
			Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG)
					.show();
		}

		if (trackControlPost != null) {
			todoPost = trackControlPost.getCP();
			nextPost = "";
			if (todoPost == 0) {
				txtTitle.setText(trackInfo.getTrackName());
				nextPost = ctx.getString(R.string.start);
				status = Constants.Start;
				myPostView.updatePosts(-1);
				progress.setProgress(0);
				txtNextPoint.setText(ctx.getString(R.string.cp) + ": "
						+ nextPost);

			} else {
				txtTitle.setText(trackInfo.getTrackName());
				if (todoPost == totalPosts) {
					nextPost = ctx.getString(R.string.finish);
				} else {
					nextPost = String.valueOf(todoPost);
				}
				status = Constants.Continue;
				myPostView.updatePosts((todoPost - 1));
				progress.setProgress((todoPost - 1));
				txtNextPoint.setText(ctx.getString(R.string.cp) + ": "
						+ nextPost);
			}
		} else {
			myPostView.updatePosts(-1);
			progress.setProgress(0);
			txtNextPoint.setText(ctx.getString(R.string.cp) + ": ??");
		}
	}

	/**
	 * Location updates are requested at most every 3 seconds or every 1 metre of movement; both
	 * values go to requestLocationUpdates in onResume.
	 */
	protected static final long GPS_UPDATE_TIME_INTERVAL = 3000; // in milliseconds
	protected static final float GPS_UPDATE_DISTANCE_INTERVAL = 1; // in meters
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	private MyGPSListener mGpsListener;
	private GeneralTrackInfo trackInfo;
	private ProgressBar progress;
	private Button btnStartContinue;
	private Button btnSwitch;
	private Chronometer chrono;
	private TextView txtTitle;
	private TextView txtDistance;

	private ImageView imgGpsState;
	/**
	 * Time since boot of the latest fix, read by the GPS status listener to judge whether the fix
	 * is fresh.
	 */
	public long mLastLocationMillis;
	private MyCompassView myCompassView;
	private MyMapView myMapView;
	private PostView myPostView;
	private TextView txtNextPoint;
	private LinearLayout layArrow;
	private TextView txtProceed;

	public Location mLastLocation;

	private LinearLayout progressBar;
	private TextView txtStatus;
	private TrackLargeImage trackMap;
	BackTask backTask;
	private List<TrackControlPost> tCP;
	DBAdapter db = new DBAdapter(this);
	private Global global = null;

	/**
	 * Index of the post currently due, refreshed by GetCurrentStatus.
	 */
	int todoPost;
	private TrackControlPost trackControlPost;
	private int totalPosts = 0;
	private String status = "";
	private String nextPost;
	private UUID currentTrackId = null;
	/**
	 * Qualifying fixes counted toward confirming the post due; three confirm it.
	 */
	int noOfValidations = 0;
	Activity ctx = this;

	private boolean isChronoStarted = false;
	/**
	 * Milliseconds since the epoch of the stored start, or -1 when the run had not started before
	 * this screen opened.
	 */
	private long startDate = -1;
	private long gpsDate = -1;
	/**
	 * Time and position of the fix that confirmed the start post, held until the start button
	 * writes them; -1 and null mean no start fix yet.
	 */
	private long startGpDate = -1;
	private String startLatitude = null;
	private String startLongitude = null;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;

	/**
	 * Shows the prompt and hides it again 10 seconds later through a delayed handler message, then
	 * plays the sound for the given key. A key missing from soundPoolMap plays nothing, and
	 * playback exceptions are ignored.
	 */
	private void ShowTextPlayVoice(String textToDisplay, int soundNumber) {

		txtProceed.setText(textToDisplay);
		txtProceed.setVisibility(View.VISIBLE);

		Handler splashHandler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					txtProceed.setVisibility(View.INVISIBLE);
					break;
				}
				super.handleMessage(msg);
			}
		};

		Message msg = new Message();
		msg.what = 0;
		splashHandler.sendMessageDelayed(msg, 10000);

		// Volume is taken from the music stream's current level at the moment of playing.
		if (soundPool != null) {
			AudioManager mgr = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
			int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			Integer soundId = soundPoolMap.get(soundNumber);
			if (soundId != null) {
				try {
					soundPool.play(soundId, streamVolume,
							streamVolume, 1, 0, 1f);
				} catch (Exception ex) {

				}
			}
		}
	}

	/**
	 * Acts only when the start post is due and the location listener has captured a start fix. It
	 * writes post 0 first and writes the track start date only if that succeeded; the status
	 * refresh and the next-post prompt need both writes. The chronometer starts from zero either
	 * way, and status moves to Started so later presses do nothing.
	 */
	public void btnStartContinueOnClick(View v) {
		if (status == Constants.Start && startGpDate > 0 && startLatitude != null
				&& startLongitude != null) {
			long isOk = db.updateCheckedDateForControlPost(currentTrackId, "0",
					startGpDate, startLatitude, startLongitude);
			if (isOk > 0) {
				isOk = db.updateStartDateForTrack(currentTrackId, startGpDate);
			}
			if (isOk > 0) {
				GetCurrentStatus();
				ShowTextPlayVoice(ctx.getString(R.string.proceed_to_next), 2);
			}
			chrono.setBase(SystemClock.elapsedRealtime());
			isChronoStarted = true;
			chrono.start();
			status = Constants.Started;
			btnStartContinue.setVisibility(View.INVISIBLE);
		}
	}

	public void btnSwitchOnClick(View v) {
		// The button label names the view it switches to. The location listener also reads this
		// text to decide whether to feed the compass or the map.
		if (btnSwitch.getText().equals(ctx.getString(R.string.compass))) {
			myCompassView.setVisibility(View.VISIBLE);
			myMapView.setVisibility(View.INVISIBLE);
			layArrow.setVisibility(View.VISIBLE);
			btnSwitch.setText(ctx.getString(R.string.map));
		} else {
			myCompassView.setVisibility(View.INVISIBLE);
			myMapView.setVisibility(View.VISIBLE);
			layArrow.setVisibility(View.INVISIBLE);
			btnSwitch.setText(ctx.getString(R.string.compass));
		}
	}

	public void btnMenuOnClick(View v) {
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	/**
	 * Back (ignoring auto-repeats) returns to the main screen and closes this one; returning true
	 * consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * Drives the run from each GPS fix. lastCheckedCP holds the post last confirmed here, so
	 * further fixes near it are not counted again; it starts at -1 so the first post due can be
	 * counted.
	 */
	public class MyLocationListener implements LocationListener {
		int lastCheckedCP = -1;

		@Override
		public void onLocationChanged(Location location) {
			double posX = 0, posY = 0;

			// With no post left to reach there is nothing to measure against.
			if (location != null && trackControlPost != null) {

				mLastLocationMillis = SystemClock.elapsedRealtime();

				double gpsLatitude = location.getLatitude();
				double gpsLongitude = location.getLongitude();
				float acc = location.getAccuracy();

				// gpsDate keeps the fix's own timestamp, which is later written as the checked
				// time.
				gpsDate = location.getTime();
				// Resyncs the chronometer to the GPS clock. Only a run resumed in onCreate has
				// startDate set, so only those runs are resynced here.
				if (isChronoStarted && startDate > 0) {
					long elapsedTime = gpsDate - startDate;

					chrono.setBase(SystemClock.elapsedRealtime() - elapsedTime);
				}

				// Distance and bearing to the post due. The post's coordinates are stored as
				// strings and parsed on every fix.
				double distanceM = GeoUtils
						.distanceMeters(gpsLatitude, gpsLongitude, Double
								.parseDouble(trackControlPost.getLatitude()),
								Double.parseDouble(trackControlPost
										.getLongitude()));
				double azimuth = GeoUtils.azimuth(gpsLatitude, gpsLongitude,
						Double.parseDouble(trackControlPost.getLatitude()),
						Double.parseDouble(trackControlPost.getLongitude()));

				
				// Maps the fix to fractions of the map image measured from its top-left corner.
				// With SW longitude 10.0, NE longitude 10.2 and fix longitude 10.05, posX is 0.25;
				// with NE latitude 45.2, SW latitude 45.0 and fix latitude 45.15, posY is also
				// 0.25. Values fall outside 0 to 1 when the fix is off the map.
				try {
					if (trackMap != null) {
						posX = (gpsLongitude - trackMap.getCoordinateSW()
								.getLong())
								/ (trackMap.getCoordinateNE().getLong() - trackMap
										.getCoordinateSW().getLong());
						posY = (trackMap.getCoordinateNE().getLat() - gpsLatitude)
								/ (trackMap.getCoordinateNE().getLat() - trackMap
										.getCoordinateSW().getLat());
					}

				} catch (Exception ex) {
					Toast.makeText(ctx, Utils.getErrorMessage(ex),
							Toast.LENGTH_LONG).show();
				}

				// A fix counts only within 30 metres of the post and with a reported accuracy of
				// 10 metres or better. Other fixes only update the guidance display.
				if (distanceM <= 30.0 && acc <= 10.0f) {
					// Fixes near a post already confirmed here reset the count instead of adding
					// to it.
					if (lastCheckedCP != todoPost) {
						noOfValidations++;
						// The first two qualifying fixes show a running count. The third shows the
						// confirmation message, except at the finish.
						if (noOfValidations > 0 && todoPost >= 0) {
							if (todoPost == totalPosts) { // finish
								if (noOfValidations < 3) {
									Toast toast = Toast
											.makeText(
													ctx,
													String.valueOf(noOfValidations)
															+ " "
															+ ctx.getString(R.string.cp_validations),
													Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP
											| Gravity.RIGHT, 0,
											Utils.SizeToDip(ctx, 80));
									toast.show();
								}
							} else {
								if (noOfValidations < 3) {
									Toast toast = Toast
											.makeText(
													ctx,
													String.valueOf(noOfValidations)
															+ " "
															+ ctx.getString(R.string.cp_validations),
													Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP
											| Gravity.RIGHT, 0,
											Utils.SizeToDip(ctx, 80));
									toast.show();
								} else {
									Toast toast = Toast
											.makeText(
													ctx,
													ctx.getString(R.string.cp_validated),
													Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.TOP
											| Gravity.RIGHT, 0,
											Utils.SizeToDip(ctx, 80));
									toast.show();
								}
							}
						}
						// On the third qualifying fix the post due is acted on. The count then
						// resets at the end of this block, unless the finish branch has already
						// returned.
						if (noOfValidations == 3) {
							// The start post is not written here. Its fix is kept and the start
							// button shown, so the run starts only when the user presses it.
							if (todoPost == 0 && startGpDate == -1
									&& startLatitude == null
									&& startLongitude == null) {
								startGpDate = gpsDate;
								startLatitude = String.valueOf(gpsLatitude);
								startLongitude = String.valueOf(gpsLongitude);
								lastCheckedCP = 0;
								if (startGpDate > 0 && startLatitude != null
										&& startLongitude != null)
									btnStartContinue.setVisibility(View.VISIBLE);
							}
							// Intermediate control points are written at once. The prompt names
							// the finish when the post just confirmed is the last one before it.
							if (todoPost > 0 && todoPost < totalPosts) { // control point
								long isOk = db.updateCheckedDateForControlPost(
										currentTrackId,
										String.valueOf(todoPost), gpsDate,
										String.valueOf(gpsLatitude),
										String.valueOf(gpsLongitude));
								if (isOk > 0) {
									if (todoPost == totalPosts - 1) {
										ShowTextPlayVoice(ctx.getString(R.string.proceed_to_finish),
												3);
									} else {
										ShowTextPlayVoice(ctx.getString(R.string.proceed_to_next),
												2);
									}
								}
								lastCheckedCP = todoPost;

								if (btnSwitch.getText().equals(
										ctx.getString(R.string.map))) {
									myCompassView.updateDirection(azimuth);
									txtDistance.setText(Utils
											.distanceConverter(distanceM));
								} else {
									myMapView.updatePosition(posX, posY);
								}

								GetCurrentStatus();
							} else if (todoPost == totalPosts) { // finish
								long isOk = db.updateCheckedDateForControlPost(
										currentTrackId,
										String.valueOf(todoPost), gpsDate,
										String.valueOf(gpsLatitude),
										String.valueOf(gpsLongitude));
								if (isOk > 0) {
									db.updateEndDateForTrackAndAddNewExecution(
											currentTrackId, gpsDate);
								}

								global.setPublish(Constants.PublishExecutedTrack);

								Intent i = new Intent(ctx,
										FinishExecutionActivity.class);
								startActivity(i);

								// Make noise! Start Group
								if (soundPool != null) {
									AudioManager mgr = (AudioManager) ctx
											.getSystemService(Context.AUDIO_SERVICE);
									int streamVolume = mgr
											.getStreamVolume(AudioManager.STREAM_MUSIC);
									Integer soundId = soundPoolMap.get(4);
									if (soundId != null) {
										try {
											soundPool.play(soundId,
													streamVolume, streamVolume,
													1, 0, 1f);
										} catch (Exception ex) {

										}
									}
								}
								finish();
								// Returning here skips the count reset and the mLastLocation
								// update, since the activity is finishing.
								return;
							}
							noOfValidations = 0;
						}
					} else {
						noOfValidations = 0;
					}
				} else {

					// Outside the radius, the view currently shown gets the update: the compass
					// (shown while the button reads map) gets bearing and distance, otherwise the
					// map gets the position. The validation count is left as it is.
					if (btnSwitch.getText()
							.equals(ctx.getString(R.string.map))) {
						myCompassView.updateDirection(azimuth);
						txtDistance.setText(Utils.distanceConverter(distanceM));
					} else {
						myMapView.updatePosition(posX, posY);
					}
					GetCurrentStatus();
				}
			} else {
				// With no fix, or no post due, the guidance shows zero values.
				if (btnSwitch.getText().equals(ctx.getString(R.string.map))) {
					myCompassView.updateDirection(0);
					txtDistance.setText(Utils.distanceConverter(0.0));
				} else {
					myMapView.updatePosition(0, 0);
				}
				GetCurrentStatus();
			}
			// Stored for the GPS status listener's freshness check.
			mLastLocation = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Red marks a disabled provider; orange marks a provider that is enabled but has no
			// fix yet.
			imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.gps_on_red));
		}

		@Override
		public void onProviderEnabled(String provider) {
			imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
					R.drawable.gps_on_orange));
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * Sets the GPS icon: green for a fix, orange while searching, red when stopped.
	 */
	private class MyGPSListener implements GpsStatus.Listener {
		public void onGpsStatusChanged(int event) {
			boolean isGPSFix = false;
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
						R.drawable.gps_on_green));
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
						R.drawable.gps_on_orange));
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
						R.drawable.gps_on_red));
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// A satellite update keeps the icon green only if a location arrived within the
				// last 6 seconds, about two 3-second update intervals. Before any location
				// arrives, the icon shows orange.
				if (mLastLocation != null)
					isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 6000;

				if (isGPSFix) { // A fix has been acquired.
					imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
							R.drawable.gps_on_green));
				} else { // The fix has been lost.
					imgGpsState.setImageDrawable(ctx.getResources().getDrawable(
							R.drawable.gps_on_orange));

				}

				break;
			}
		}
	}

	/**
	 * Loads the track map image. It first tries the image path already stored for the track. If
	 * that yields nothing and the device is online, it fetches the track image description from
	 * the web service, downloads the image into the cache directory under a name made from the
	 * path's hash code, decodes it and stores the new details in the database. Any exception sets
	 * error and returns null.
	 */
	protected class BackTask extends AsyncTask<Context, String, Bitmap> {

		private String error = null;

		@Override
		protected Bitmap doInBackground(Context... params) {
			Bitmap bitmap = null;

			if (trackMap != null && trackMap.getTrackImagePathShorted() != null) {
				try {
					ImageLoader imgLoader = new ImageLoader(ctx);
					bitmap = imgLoader
							.getBitmap(trackMap.getTrackImagePath());
				} catch (Exception ex) {
					error = Utils.getErrorMessage(ex);
					return null;
				}
			}
			if (bitmap == null) {
				if (Utils.hasInternet(ctx)) {
					try {
						WebService request = new WebService(
								"http://maps-service.example/rest/trackimage/"
								+ trackInfo.getId().toString().trim());
						request.AddHeader("Content-Type", "application/json");
						String response = request.webGet("");

						trackMap = new Gson().fromJson(response,
								TrackLargeImage.class);

						ImageLoader imgLoader = new ImageLoader(ctx);
						String filename = String.valueOf(trackMap
								.getTrackImagePath().hashCode());
						File cacheDir = ctx.getCacheDir();
						File f = new File(cacheDir, filename);

						URL imageUrl = new URL(
								trackMap.getTrackImagePath());
						InputStream is = imageUrl.openStream();
						OutputStream os = new FileOutputStream(f);
						Utils.CopyStream(is, os);
						os.close();
						is.close();
						bitmap = imgLoader.decodeFile(f);
						db.updateTrackImageDetails(trackInfo.getId(), trackMap);
					} catch (Exception ex) {
						error = Utils.getErrorMessage(ex);
						return null;
					}
				}
			}
			// A task cancelled from onPause or onDestroy returns no bitmap.
			if (isCancelled()) {
				bitmap = null;
			}

			return bitmap;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// Sent from onPreExecute, this progress update sets the status text on the UI thread.
			publishProgress(ctx.getString(R.string.get_track_map));
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			txtStatus.setText(values[0]);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.INVISIBLE);
			txtStatus.setText("");
			// With an error, the toast replaces any map update and leaves the map view as it was.
			if (error != null) {

				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			} else {
				if (result != null) {
					try {
						myMapView.setMapBitmap(result);
					} catch (Exception ex) {
						Toast.makeText(ctx, Utils.getErrorMessage(ex),
								Toast.LENGTH_LONG).show();
					}
				} else {
					// With no image and no error, the map view is cleared and reinitialised.
					myMapView.setMapBitmap(null);
					myMapView.init();
				}

				// The marker sits at the origin until the next fix moves it.
				myMapView.updatePosition(0.0, 0.0);
			}
		}
	}

	/**
	 * Stops location and GPS status updates and the map task while paused; onResume registers the
	 * listeners again.
	 */
	@Override
	protected void onPause() {
		if (mlocManager != null) {
			if (mlocListener != null) {
				mlocManager.removeUpdates(mlocListener);
			}
			if (mGpsListener != null) {
				mlocManager.removeGpsStatusListener(mGpsListener);
			}
		}
		if (backTask != null && !backTask.isCancelled()) {
			backTask.cancel(true);
		}
		db.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Listeners are recreated only if missing, then registered with the GPS provider using the
		// update intervals above.
		if (mlocManager != null) {
			if (mGpsListener == null)
				mGpsListener = new MyGPSListener();

			if (mlocListener == null)
				mlocListener = new MyLocationListener();

			mlocManager.addGpsStatusListener(mGpsListener);

			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					GPS_UPDATE_TIME_INTERVAL,
					GPS_UPDATE_DISTANCE_INTERVAL,
					mlocListener);
		}

		db.open();
		super.onResume();
	}

	/**
	 * Releases the map drawable, listeners, task, database and sound pool; the sound pool cannot
	 * be used after release.
	 */
	@Override
	protected void onDestroy() {
		Utils.cleanDrawableView(myMapView);
		if (mlocListener != null) {
			mlocManager.removeUpdates(mlocListener);
		}
		if (mGpsListener != null) {
			mlocManager.removeGpsStatusListener(mGpsListener);
		}
		
		if (backTask != null && !backTask.isCancelled()) {
			backTask.cancel(true);
		}
		System.gc();
		db.close();
		soundPool.release();
		super.onDestroy();
	}
}
