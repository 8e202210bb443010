/*
 * Publishes a completed track to a web service and shows the outcome. onCreate starts BackTask
 * only when the device is online; otherwise it shows a dialog. BackTask fetches an encrypted AES
 * key by sending the stored public key, decrypts it with the device private key, and AES-encrypts
 * the long-life token. It then posts the track's control posts with both values in headers and
 * parses the reply into a PublishMessage. global.getPublish() chooses which points are read and
 * which local status is marked published. The db field is opened on the worker thread and closed
 * by onPostExecute or onCancelled. onPause and onDestroy cancel the task.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.velretro.customcontrols.BaseActivity;
import com.velretro.customcontrols.MyDialog;
import net.iharder.Base64;
import com.velretro.helpers.Constants;
import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.helpers.Utils;
import com.velretro.helpers.WebService;
import com.velretro.pojos.AesKeyStoreInfo;
import com.velretro.pojos.DoneTrackInfo;
import com.velretro.pojos.PublishMessage;

import java.security.PrivateKey;

public class PublishActivity extends BaseActivity
{
	/**
	 * Shared by the activity and BackTask. doInBackground opens it, and whichever of onPostExecute
	 * or onCancelled runs closes it.
	 */
	DBAdapter db = new DBAdapter(this);
	private LinearLayout progressBar;
	private LinearLayout layBadge;
	private ImageView imgBigBackground;
	private LinearLayout laySuccessErrorBackground;
	private TextView txtSuccesOrNot;
	private Button btnOk;
	private TextView txtStatus;
	private Global global;
	/**
	 * Stays null when there was no connection at start, which is why onPause and onDestroy check
	 * it first.
	 */
	BackTask backTask;
	Activity ctx = this;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish);
		global = ((Global)getApplication());
		layBadge = (LinearLayout) findViewById(R.id.layBadge);
		imgBigBackground = (ImageView) findViewById(R.id.imgBigBackground);
		laySuccessErrorBackground = (LinearLayout) findViewById(R.id.laySuccessErrorBackground);
		txtSuccesOrNot = (TextView) findViewById(R.id.txtSuccesOrNot);
		btnOk = (Button) findViewById(R.id.btnOk);
		progressBar = (LinearLayout) findViewById(R.id.progressBar);
		txtStatus = (TextView) findViewById(R.id.txtStatus);

		// With no connection no task runs, and the dialog's OK only reveals btnOk so the user can
		// leave.
		if (Utils.hasInternet(ctx))
		{
			backTask = new BackTask();
			backTask.execute();
		}
		else
		{
			MyDialog.Builder customBuilder = new MyDialog.Builder(ctx);
			customBuilder.setMessage(ctx.getString(R.string.error_noweb)).setPositiveButton(ctx.getString(R.string.ok), ctx.getResources().getDrawable(R.drawable.red_menu_button), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					btnOk.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});

			MyDialog dialog = customBuilder.create();
			dialog.show();
		}
	}

	protected class BackTask extends AsyncTask<Context, String, PublishMessage>
	{
		/**
		 * Set only when doInBackground throws. onPostExecute then shows this text instead of
		 * reading the result.
		 */
		private String error = null;

		/**
		 * Returns null when offline, when cancelled, when the key reply parses to null, or on an
		 * exception. A null result with no error leaves only the OK button showing.
		 */
		protected PublishMessage doInBackground(Context... params)
		{
			db.open();
			PublishMessage publishMessage = null;

			try
			{
				// Connectivity is checked again on the worker thread. If it is lost, nothing is
				// sent and publishMessage stays null.
				if (Utils.hasInternet(ctx))
				{
					String baseUrl = "https://www.trackservice.example/auth/getaeskey";
					WebService webService = new WebService(baseUrl);
					// The body is the stored public key in XML. The reply holds the encrypted AES
					// key and a storage value.
					String response = webService.webInvokeStringBody("", db.getXmlPubKey());
					AesKeyStoreInfo aesKey = new Gson().fromJson(response, AesKeyStoreInfo.class);

					if (!isCancelled())
					{
						if (aesKey != null)
						{
							// Get the private key.
							com.velretro.helpers.SecurityManager sm = new com.velretro.helpers.SecurityManager();
							sm.initializePrivateKey(ctx);
							PrivateKey key = sm.privateKey;

							// Decrypt the Aes key
							byte[] decAesKey = com.velretro.helpers.SecurityManager.decryptRSA(key, Base64.decode(aesKey.getEncAesKey()));

							// Use The Aes key to encrypt the long life token
							byte[] encLongToken = com.velretro.helpers.SecurityManager.encryptAES(decAesKey, db.getLongToken().getBytes());

							// Send the data
							String route = "https://trackservice.example/rest/donetracks";
							WebService donetracksService = new WebService(route);
							// storekey returns the server's storage value unchanged. consumertoken
							// carries the AES-encrypted token, Base64-encoded.
							donetracksService.AddHeader("storekey", aesKey.getEncAesStorage());
							donetracksService.AddHeader("consumertoken", Base64.encodeBytes(encLongToken));

							DoneTrackInfo doneTrack = new DoneTrackInfo();
							doneTrack.setPostToFacebook(global.getFacebookIt());
							doneTrack.setPostToTwitter(global.getTwitterIt());
							doneTrack.setTrackId(global.getGeneralTrackInfo().getId().toString());

							// An executed track reads its points by track id, and a done track by
							// execution id. If neither constant matches, no points are set.
							if (global.getPublish().equals(Constants.PublishExecutedTrack))
							{
								doneTrack.setTrackPointsInfo(db.getExecutionTrackControlPosts(global.getGeneralTrackInfo().getId()));
							}

							if (global.getPublish().equals(Constants.PublishDoneTrack))
							{
								doneTrack.setTrackPointsInfo(db.getDoneTrackControlPosts(global.getGeneralTrackInfo().getExecutionId()));
							}

							// This is the last cancellation check before the post. The final
							// return also discards the reply if cancellation arrives during the
							// post.
							if (isCancelled())
							{
								return null;
							}

							String publishResponse = donetracksService.webInvokeJson("", WebService.Object(doneTrack));
							publishMessage = new Gson().fromJson(publishResponse, PublishMessage.class);
						}
					}
					else
					{
						return null;
					}
				}
			}
			catch (Exception ex)
			{
				// onPostExecute closes the database, shows the OK button and the error.
				error = Utils.getErrorMessage(ex);
				return null;
			}

			return isCancelled() ? null : publishMessage;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			// publishProgress queues onProgressUpdate on the UI thread, which puts the status text
			// in txtStatus.
			publishProgress(ctx.getString(R.string.sending_track_details));
		}

		@Override
		protected void onProgressUpdate(String... values)
		{
			txtStatus.setText(values[0]);
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// Runs instead of onPostExecute after cancel, so it must close the database and reveal
			// OK itself.
			db.close();
			progressBar.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(PublishMessage result)
		{
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			btnOk.setVisibility(View.VISIBLE);

			if (error != null)
			{
				Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
			}
			else
			{
				if (result != null)
				{
					try
					{
						// Only a successful reply updates local publish status, using the same
						// mode and id choice as the upload. showResult runs for both success and
						// failure.
						if(result.isSucces())
						{
							if (global.getPublish().equals(Constants.PublishExecutedTrack))
							{
								db.updatePublishExecutionStatus(global.getGeneralTrackInfo().getId());
							}

							if (global.getPublish().equals(Constants.PublishDoneTrack))
							{
								db.updatePublishDoneTrackStatus(global.getGeneralTrackInfo().getExecutionId());
							}
						}

						showResult(result.isSucces(), result.HasNewBange(), result.getInfoMessage());
					}
					catch (Exception ex)
					{
						Toast.makeText(ctx, Utils.getErrorMessage(ex), Toast.LENGTH_LONG).show();
					}
				}
			}

			// The status is cleared and the database closed on every path through onPostExecute.
			txtStatus.setText("");
			db.close();
		}

	}

	/**
	 * On success, shows the server message, or the default success text if the message is empty.
	 * The badge views appear only when a badge was won. On failure, shows the message as it is.
	 * INVISIBLE hides views but keeps their layout space.
	 */
	private void showResult(boolean isSuccess, boolean wonBadge, String message)
	{
		if (isSuccess)
		{
			if (message.length() > 0)
				txtSuccesOrNot.setText(message);
			else
				txtSuccesOrNot.setText(ctx.getString(R.string.success));

			txtSuccesOrNot.setVisibility(View.VISIBLE);
			laySuccessErrorBackground.setVisibility(View.VISIBLE);

			// Check if we have a badges
			if (wonBadge)
			{
				imgBigBackground.setVisibility(View.VISIBLE);
				layBadge.setVisibility(View.VISIBLE);
			}
			else
			{
				imgBigBackground.setVisibility(View.INVISIBLE);
				layBadge.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			// We have here our error message
			txtSuccesOrNot.setVisibility(View.VISIBLE);
			txtSuccesOrNot.setText(message);
			imgBigBackground.setVisibility(View.INVISIBLE);
			laySuccessErrorBackground.setVisibility(View.VISIBLE);
			layBadge.setVisibility(View.INVISIBLE);
		}
	}

	public void btnOkOnClick(View target)
	{
		// Starts MainActivity and finishes, so this screen is not left on the back stack.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;

		// The first back press acts like OK; repeats from a held key go to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
		{
			// handle BACK key
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			handled = true;
		}
		else
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	public void btnBadgesOnClick(View target)
	{
		// Opens BadgesActivity and finishes this screen.
		Intent intent = new Intent(this, BadgesActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onPause()
	{
		// Leaving the screen mid-publish cancels the task with interruption allowed, and
		// onCancelled then closes the database. The isCancelled check skips a repeat cancel.
		if (backTask != null)
		{
			if (!backTask.isCancelled())
			{
				backTask.cancel(true);
			}
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Same guard as onPause, for when destruction happens while the task is still running.
		if (backTask != null)
		{
			if (!backTask.isCancelled())
			{
				backTask.cancel(true);
			}
		}

		super.onDestroy();
	}
}
