/*
 * Home screen. On creation it opens the local database, makes sure a key set is stored, and
 * redirects to the disclaimer if the user has not agreed, finishing itself. Otherwise it runs an
 * update check while Global's started flag is unset, sets the welcome text, enables the badges and
 * resume buttons from database state, and then closes the database. The button handlers open other
 * screens, and btnResumeOnClick first loads the track in execution into Global. Both Back and Exit
 * show a confirmation that clears Global's session values and moves the task to the background.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velretro.customcontrols.MyDialog;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.pojos.GeneralTrackInfo;
import com.velretro.pojos.Keys;

public class MainActivity extends Activity {
	/**
	 * Created with the activity itself. Each user opens it just before reading and closes it right
	 * after: onCreate on both of its branches, and btnResumeOnClick.
	 */
	DBAdapter db = new DBAdapter(this);
	Activity ctx = this;
	private BackTask backTask;
	private Global global;
	private TextView txtWelcome;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		global = ((Global) this.getApplication());
		txtWelcome = (TextView) findViewById(R.id.txtWelcome);
		// The database must be open before checkAuthorization and hasAgreed read from it.
		db.open();
		// check that the local keys exist and are valid
		checkAuthorization();

		// On this branch the database is closed before finishing. finish also removes the home
		// screen from the back stack, so back from the disclaimer does not return here.
		if (!db.hasAgreed()) {
			// if the user has not agreed yet, then show him the disclaimer
			db.close();
			Intent intent = new Intent(this, DisclaimerActivity.class);
			startActivity(intent);
			finish();
		} else {

			// The started flag is set only once an update link is found, so the check repeats on
			// each creation until then, or after doExit clears the flag.
			if (!global.getIsStarted()) {
				// check for updates
				backTask = new BackTask();
				backTask.execute();
			}
			String user = db.getUserName();
			// A null user name means the stranger greeting, disabled badges and myOwnTracks set to
			// false.
			if (user != null) {
				// update welcome message
				txtWelcome.setText(ctx.getString(R.string.welcome) + " "
						+ user);
				Button btnBadges = (Button) findViewById(R.id.btnBadges);
				btnBadges.setEnabled(true);
				global.setMyOwnTracks(true);
			} else {
				// update welcome message
				txtWelcome
						.setText(ctx.getString(R.string.welcome) + " "
								+ ctx.getString(R.string.stranger));
				Button btnBadges = (Button) findViewById(R.id.btnBadges);
				btnBadges.setEnabled(false);
				global.setMyOwnTracks(false);
			}
			Button btnResume = (Button) findViewById(R.id.btnResume);
			if (db.hasTrackToResume()) {
				btnResume.setEnabled(true);
			} else {
				btnResume.setEnabled(false);
			}
			db.close();
		}
	}

	/**
	 * Creates and stores a new key set when none exists. If stored keys are too short, it shows a
	 * dialog whose OK finishes the activity. That dialog does not block, so onCreate carries on
	 * meanwhile.
	 */
	private void checkAuthorization() {
		// test if the private and pub keys valorized in local db
		Keys k = db.getAllKeys();
		if (k == null) {
			// the private and pub keys don't exist in local db, generate them
			com.velretro.helpers.SecurityManager sm = new com.velretro.helpers.SecurityManager();
			sm.generateKeys(1024);
			// insert them in local db
			db.insertKey(sm.PrivKey, sm.PubKey, sm.XMLPubKey);
		} else {
			// The empty branch means the keys are acceptable. Any key of length 0 or 1 is treated
			// as corrupted.
			if ((k.getpubKey().length() > 1)
					&& (k.getprivKey().length() > 1)
					&& (k.getxmlPubKey().length() > 1)) {

			} else {
				// the private or the pub key is corrupted
				MyDialog.Builder builder = new MyDialog.Builder(this);
				MyDialog dialog;
				builder.setMessage(ctx.getString(R.string.initialization_fail))
						.setPositiveButton(
								ctx.getString(R.string.ok),
								ctx.getResources().getDrawable(
										R.drawable.red_menu_button),
								new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								ctx.finish();
							}
						});
				dialog = builder.create();
				dialog.show();

			}
		}
	}

	public void btnTracksOnClick(View v) {
		Intent intent = new Intent(this, TracksMenuActivity.class);
		startActivity(intent);
	}

	public void btnDoneTracksOnClick(View v) {
		Intent intent = new Intent(this, DoneTracksActivity.class);
		startActivity(intent);
	}

	public void btnResumeOnClick(View v) {
		// get the track from the local dbto resume
		Global global = ((Global) this.getApplication());
		db.open();

		GeneralTrackInfo tInfo = db.getTrackInExecution();

		db.close();

		global.setGeneralTrackInfo(tInfo);

		Intent intent = new Intent(this, TrackExecutionActivity.class);
		startActivity(intent);
	}

	public void btnBadgesOnClick(View v) {
		Intent intent = new Intent(this, BadgesActivity.class);
		startActivity(intent);
	}

	public void btnSettingsOnClick(View v) {
		Intent intent = new Intent(this, SettingsMenuActivity.class);
		startActivity(intent);
	}

	public void btnExitOnClick(View v) {
		this.doExit();
	}

	public void btnHelpOnClick(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			this.doExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Asks for confirmation before leaving the app; "no" only dismisses the dialog.
	 */
	public void doExit() {
		final MyDialog.Builder builder = new MyDialog.Builder(this);
		MyDialog dialog;
		builder.setMessage(ctx.getString(R.string.leave_app))
				.setNegativeButton(
						ctx.getString(R.string.no),
						ctx.getResources().getDrawable(
								R.drawable.blue_menu_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}

						})
				.setPositiveButton(
						ctx.getString(R.string.yes),
						ctx.getResources().getDrawable(
								R.drawable.red_menu_button),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								global.setFacebookIt(false);
								global.setGeneralTrackInfo(null);
								global.setTracksFilter(null);
								global.setIsStarted(false);
								global.setMyFavouriteTracks(false);
								global.setMyOwnTracks(false);
								global.setOperation(null);
								global.setSearchType(null);
								// The session values in Global are cleared before the task is
								// moved to the background. The task is not finished, so a later
								// return starts with fresh Global state and a new update check.
								moveTaskToBack(true);
								dialog.dismiss();
							}
						});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Checks in the background whether a newer version exists and, if so, offers to open its link.
	 */
	protected class BackTask extends AsyncTask<Void, String, String> {
		private String error;
		private String result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			error = null;
		}

		@Override
		protected String doInBackground(Void... params) {
			try {

				// Without internet, result stays null, so onPostExecute shows nothing.
				if (Utils.hasInternet(ctx)) {
					// chekc if there is an update to this version
					result = Utils.isUpToDate(ctx);
				}

				// is the thread is finished, but the doInBackground() has been
				// canceled,then ignore the result
				return isCancelled() ? null : result;
			} catch (Exception ex) {
				error = Utils.getErrorMessage(ex);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (error != null) {
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			} else {
				// A non-null result is treated as the link to the new version, and setting the
				// started flag stops further checks.
				if (result != null) {
					global.setIsStarted(true);
					// notifiy the user there is an update
					final Uri url = Uri.parse(result);
					final MyDialog.Builder builder = new MyDialog.Builder(ctx);
					MyDialog dialog;
					builder.setMessage(ctx.getString(R.string.new_version))
							.setNegativeButton(
									ctx.getString(R.string.no),
									ctx.getResources().getDrawable(
											R.drawable.red_menu_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}

									})
							.setPositiveButton(
									ctx.getString(R.string.yes),
									ctx.getResources().getDrawable(
											R.drawable.blue_menu_button),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// navigate to the new version link
											Intent i = new Intent(
													Intent.ACTION_VIEW, url);
											startActivity(i);
											dialog.dismiss();
										}
									});
					dialog = builder.create();
					dialog.show();

				}
			}
		}

	}
}
