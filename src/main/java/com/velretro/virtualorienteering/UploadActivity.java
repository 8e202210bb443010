/*
 * Offers two checkboxes that choose whether a publish should also go to Twitter and Facebook.
 * Tapping either image inverts its checkbox. Publish copies both states into the shared Global
 * object, then opens PublishActivity and finishes. The Menu button and the back key return to
 * MainActivity without writing the states, so Global keeps its earlier values.
 */
package com.velretro.virtualorienteering;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.velretro.customcontrols.BaseActivity;
import com.velretro.helpers.Global;

public class UploadActivity extends BaseActivity {

    private Global global;
    private CheckBox chkTwitter;
    private CheckBox chkFacebook;
    Activity ctx = this;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload);

        global = (Global) getApplication();

        chkTwitter = (CheckBox) findViewById(R.id.chkTwitter);
        chkFacebook = (CheckBox) findViewById(R.id.chkFacebook);
    }

    /**
     * Inverting the box makes a tap on the image have the same effect as a tap on the checkbox.
     */
    public void imgTwitterOnClick(View target) {
        if (chkTwitter.isChecked()) {
            chkTwitter.setChecked(false);
        } else {
            chkTwitter.setChecked(true);
        }
    }

    public void imgFacebookOnClick(View target) {
        if (chkFacebook.isChecked()) {
            chkFacebook.setChecked(false);
        } else {
            chkFacebook.setChecked(true);
        }
    }


    /**
     * Only btnPublishOnClick calls this. Every other exit leaves the Global sharing flags
     * unchanged.
     */
    public void getState() {

        if (chkTwitter.isChecked()) {
            global.setTwitterIt(true);
        } else {
            global.setTwitterIt(false);
        }

        if (chkFacebook.isChecked()) {
            global.setFacebookIt(true);
        } else {
            global.setFacebookIt(false);
        }
    }

    public void btnPublishOnClick(View target) {
        // The flags are stored before PublishActivity starts, so that screen can read them from
        // Global.
        getState();

        Intent i = new Intent(this, PublishActivity.class);
        startActivity(i);
        finish();
    }

    public void btnMenuOnClick(View target) {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // This acts only on the first back event of a held key and consumes it. The flags are not
        // saved here.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }
}
