/*
 * Shows the help layout; Back starts a new MainActivity and finishes this screen, so help does not
 * stay on the back stack.
 */
package com.velretro.virtualorienteering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velretro.customcontrols.BaseActivity;

/**
 * Shows how the application is used (help_msg).
 */
public class HelpActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}

	public void btnBackOnClick(View target) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
}
