/*
 * Shows the terms of use and the personal-information texts in a dimmed popup window, with zoom
 * transitions on entry and on pause. Each onResume fetches both texts through GetTextFromServer
 * into their two text views. The close button and the agree area both just finish the activity,
 * and nothing about agreement is recorded here.
 */
package com.torrotix.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.GetTextFromServer;

@SuppressLint("NewApi")
public class PolicyAgreeActivity extends Activity implements OnClickListener {
	private static final String TAG = "PolicyAgreeActivity";
	
	Context mContext;

	CustomToast toast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// A fresh LayoutParams replaces the window's attributes; a dimAmount of 0.7 darkens
		// whatever lies behind the popup.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.7f;
		getWindow().setAttributes(lpWindow);
		
		overridePendingTransition(R.anim.zoom_out2, R.anim.zoom_in2);
		
		setContentView(R.layout.policy_agree);
		
		mContext = this.getBaseContext();
		
		toast = new CustomToast( mContext );
		
		
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED );
		
		
		ImageButton bCloseBtn = (ImageButton)findViewById(R.id.popup_close_btn);
		bCloseBtn.setOnClickListener(this);

		LinearLayout bAgreeBtn = (LinearLayout)findViewById(R.id.menu_setting_agree_layout);
		bAgreeBtn.setOnClickListener(this);

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch(id) {
		case R.id.popup_close_btn :
		// Falls through from the close button, so both controls finish the activity the same way.
		case R.id.menu_setting_agree_layout :
			this.finish();

			break;
		
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the texts are requested again each time the popup returns to
		// the front.
		String fileName[] = new String[2];
		
		fileName[0] = this.getResources().getString(R.string.cep_term_text_filename);
		fileName[1] = this.getResources().getString(R.string.cep_personal_text_filename);
		
		GetTextFromServer txtServer = new GetTextFromServer( this, 0, R.id.more_agree_agree_text, R.id.more_agree_personal_text ); 
		
		txtServer.execute(fileName);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Sets the exit animation as the popup leaves.
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}

}
