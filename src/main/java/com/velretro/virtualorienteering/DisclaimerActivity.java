package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Utils;

/**
 * Shows the terms of use until the user agrees. Accept stores the agreement and opens the main
 * screen; decline leaves the application.
 */
public class DisclaimerActivity extends Activity {
	DBAdapter db = new DBAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer);
		TextView txtDisclaimer = (TextView) findViewById(R.id.txtDisclaimer);
		txtDisclaimer.setText(Utils.readRawTextFile(this, R.raw.eula));
	}

	public void btnAcceptOnClick(View target) {
		db.open();
		db.updateAgreement();
		db.close();
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	public void btnDeclineOnClick(View target) {
		finish();
	}
}
