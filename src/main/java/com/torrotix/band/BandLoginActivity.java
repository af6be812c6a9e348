/*
 * Shows a dimmed, untitled window with one button that starts Band SDK login. The SDK reports its
 * result through onActivityResult, which forwards it to bandManager so that the shared
 * onLoginApiCallbacks fires. Success opens NaverBand with this activity's extras and closes this
 * screen. Error or cancel only shows a toast and leaves the button available for another try.
 */
package com.torrotix.band;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.campmobile.android.bandsdk.BandManager;
import com.campmobile.android.bandsdk.BandManagerFactory;
import com.campmobile.android.bandsdk.api.LoginCallbacks;
import com.campmobile.android.bandsdk.entity.AccessToken;
import com.torrotix.R;

/**
 * Dimmed login screen. On success it opens NaverBand with the extras it was given and closes itself.
 */
public class BandLoginActivity extends Activity {
	private ImageButton loginImageButton;
	private BandManager bandManager;

    /**
     * The same callback object is passed both to login and to onActivityResult, so each login path
     * ends in the same three handlers.
     */
    LoginCallbacks<AccessToken> onLoginApiCallbacks = new LoginCallbacks<AccessToken>() {
        @Override
        public void onResponse(AccessToken response) {
            Toast.makeText(BandLoginActivity.this, "Login succeeded.", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(BandLoginActivity.this, NaverBand.class);
			// Copies every extra this activity was started with, so NaverBand gets the same input.
			// finish() then removes the login screen from the back stack.
			intent.putExtras(getIntent());
			startActivity(intent);
			finish();

        }

        @Override
        public void onError(VolleyError error) {
            // The activity stays open, so the user can tap the login button again.
            Toast.makeText(BandLoginActivity.this, "Login failed.", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
            Toast.makeText(BandLoginActivity.this, "Login canceled.", Toast.LENGTH_SHORT).show();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because Android rejects window feature requests once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // A fresh LayoutParams replaces the window's current attributes. dimAmount 0.7 darkens
	    // whatever lies behind this window by 70 percent.
	    WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    lpWindow.dimAmount = 0.7f;
	    getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.band_login);

		// Uses the same SDK singleton that BandList uses.
		bandManager = BandManagerFactory.getSingleton();
		
		loginImageButton = (ImageButton)findViewById(R.id.btn_band_login);
        loginImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	bandManager.login(BandLoginActivity.this, onLoginApiCallbacks);
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the SDK whatever the requestCode, and the SDK then calls
		// onLoginApiCallbacks.
		bandManager.onActivityResult(this, requestCode, resultCode, data, onLoginApiCallbacks);
	}
}
