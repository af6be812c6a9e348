/*
 * Shows a dimmed, title-less dialog-style screen that lets the user post a link, title, editable
 * body text and image to Facebook. onCreate reads the share fields from the launching intent,
 * wires the buttons, starts a preview image download, and picks the Facebook app id by comparing
 * the Base64 SHA hash of the package signature with HASH_TEST. Pressing OK logs in first when no
 * valid session exists, then posts on a background thread behind a spinner. Close, cancel, a
 * failed login and a finished post all send message 0 to mHandler, which finishes the activity.
 */
package com.torrotix.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AppEventsLogger;
import com.torrotix.R;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidFacebook extends Activity implements WeakRefHandler.IOnHandlerMessage{

	private static final String TAG = "AndroidFacebook";

	private static final String HASH = "uZ0o4mFooEwKTUXKXjJrzd/MFPw=";
	private static final String HASH_TEST = "OoG9jpaWPKk85TPyLlAad30qGRk=";

	private static String FACEBOOK_APPID;
	private static String FACEBOOK_APPID_TEST;

	private static final String FACEBOOK_PERMISSION = "publish_actions";

	/**
	 * These share fields come from the intent extras "urltext", "title", "bodytext" and "imgurl".
	 * Because they are static, all instances share them and the latest onCreate wins.
	 */
	private static String urlText;
	private static String title;
	private static String bodyText;
	private static String imgUrl;

	private FacebookConnector facebookConnector;

	private ProgressDialog mProgressDialog;

	private final android.os.Handler mFacebookHandler = new android.os.Handler();

	CustomToast toast;
	Context mContext;
	private String KeyHash = null;
	private WeakRefHandler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Dim the background
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lp.dimAmount = 0.7f;
		getWindow().setAttributes(lp);
		
		setContentView(R.layout.share_facebook);
		
		mContext = getApplicationContext();
		
		toast = new CustomToast(mContext);
		
		FACEBOOK_APPID = getResources().getString(R.string.facebook_app_id);
		FACEBOOK_APPID_TEST = getResources().getString(R.string.facebook_test_app_id);
		
		// getExtras() must be non-null here, so the launching intent has to carry extras.
		urlText = this.getIntent().getExtras().getString("urltext");
		title = this.getIntent().getExtras().getString("title");
		bodyText = this.getIntent().getExtras().getString("bodytext");
		imgUrl = this.getIntent().getExtras().getString("imgurl");
		
		// Message 0 is the only close signal; other message codes are ignored.
		mHandler = new WeakRefHandler(AndroidFacebook.this) {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case 0:
					finish();
					break;
				}
			}
		};

		// setUI must run after the extras are read, because it uses urlText and imgUrl.
		setUI();
		
		try {
			String PACKAGE_NAME = mContext.getPackageName();
						
			PackageInfo info = getPackageManager().getPackageInfo(
					PACKAGE_NAME, 
					PackageManager.GET_SIGNATURES);
			// With several signatures, each pass overwrites KeyHash, so the last signature decides
			// which app id is used.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT ends the output with a newline, and trim removes it so the string
				// can match the constants exactly.
				KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
				myLog.d(TAG, "KeyHash: " + KeyHash);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		// KeyHash stays null if the package lookup or the digest failed. In that case no connector
		// is created and only a toast is shown.
		if (KeyHash != null) {
			if (KeyHash.equals(HASH_TEST)) {
				myLog.i(TAG, "Test facebook sdk start!");
				facebookConnector = new FacebookConnector(FACEBOOK_APPID_TEST, this, getApplicationContext(), new String[] { FACEBOOK_PERMISSION });
			} else {
				myLog.i(TAG, "Original facebook sdk start!");
				facebookConnector = new FacebookConnector(FACEBOOK_APPID, this, getApplicationContext(), new String[] { FACEBOOK_PERMISSION });
			}
		} else {
			toast.showToast("Package information resolving error!");
		}
		
	}
	

	private void setUI() {
		ImageButton close_button = (ImageButton) findViewById(R.id.facebook_closebtn);
		close_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(0);
			}
		});

		Button fb_ok = (Button) findViewById(R.id.facebook_bt_ok);
		fb_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				postMessage();
			}
		});

		Button fb_cancel = (Button) findViewById(R.id.facebook_bt_cancel);
		fb_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mHandler.sendEmptyMessage(0);
			}
		});
		
		TextView descTv = (TextView) findViewById(R.id.facebook_desc_tv);

		// The literal text "null" is treated like an empty value and hides the description view.
		if (!TextUtils.isEmpty(urlText) && !"null".equals(urlText)) {
			descTv.setText(urlText);
		} else {
			descTv.setVisibility(View.GONE);
		}

		myLog.d(TAG, "imgUrl=" + imgUrl);
		try {
			ImageView imgView = (ImageView) findViewById(R.id.facebook_source_iv);
			// The download runs on an AsyncTask worker. The preview is set when it finishes, and
			// it is set to null if loading failed.
			new DownloadImageTask(imgView).execute(imgUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards activity results to the Facebook object so the authorization started by
		// facebookConnector.login() can complete.
		facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}	

	@Override
	protected void onPause() {
		super.onPause();		
	}

	public void postMessage() {
		// With a valid session the post goes out at once. Otherwise a listener is registered first
		// so that it is in place before login starts: it posts on success and closes the screen on
		// failure.
		if (facebookConnector.getFacebook().isSessionValid()) {
			postMessageInThread();
		} else {
			SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
				public void onAuthSucceed() {
					postMessageInThread();
				}

				public void onAuthFail(String error) {
					mHandler.sendEmptyMessage(0);
				}
			});
			facebookConnector.login();
		}
	}

	/**
	 * Posted through mFacebookHandler, which was created with the activity on the main thread, so
	 * the toast is shown from there.
	 */
	final Runnable mUpdateFacebookNotification = new Runnable() {
		public void run() {
			toast.showToast("Facebook updated !");
		}
	};

	private void postMessageInThread() {
		Thread t = new Thread() {
			public void run() {
				try {
					startCircleProgress();
					
					EditText text = (EditText) findViewById(R.id.facebook_text);
					// The body text is read from the edit box at send time, replacing the value
					// from the intent.
					bodyText = text.getText().toString();
					
					facebookConnector.postMessageOnWall(urlText, title, bodyText, imgUrl);
					mFacebookHandler.post(mUpdateFacebookNotification);

					stopCircleProgress();
					// These steps run only if postMessageOnWall returned normally. An exception
					// skips the toast, the spinner dismissal and the close, and is only logged.
					mHandler.sendEmptyMessage(0);

				} catch (Exception ex) {
					myLog.e(TAG, "Error sending msg: " + ex);
				}
			}
		};
		t.start();
	}

	/**
	 * Logs the user out of Facebook; I/O errors are only printed.
	 */
	private void clearCredentials() {
		try {
			facebookConnector.getFacebook().logout(
					getApplicationContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startCircleProgress() {
		// The dialog is built and assigned to mProgressDialog inside a UI-thread runnable.
		// stopCircleProgress dismisses it only if it exists and is showing.
		runOnUiThread(new Runnable() {
			public void run() {
				mProgressDialog = new ProgressDialog(AndroidFacebook.this, R.style.PostingMessage);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("Posting...");
				mProgressDialog.show();
			}
		});
	}

	public void stopCircleProgress() {		
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Left empty; the close message is handled by the handleMessage override on the mHandler
	 * created in onCreate.
	 */
	@Override
	public void handleMessage(Message msg) {
	}

	private class DownloadImageTask extends
			AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public DownloadImageTask(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		/**
		 * Only the first URL is used. Any failure, including a null or malformed URL, is printed
		 * and yields a null bitmap.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap bitmap = null;
			try {
				InputStream in = new java.net.URL(urldisplay)
						.openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}	
}
