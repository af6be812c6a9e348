package com.torrotix.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.myLog;

public class WebViewClientClass extends WebViewClient{
	final String TAG = WebViewClientClass.class.getSimpleName();
	Activity mActivity;
	/**
	 * Loading indicator. The first two constructors leave it null, so onPageFinished checks for
	 * null before hiding it.
	 */
	LinearLayout progressView;
	/**
	 * Layout that receives the offline or error notice; it stays null with the one-argument
	 * constructor.
	 */
	LinearLayout mwv;
	/**
	 * Set only by the four-argument constructor. When it is non-null, onPageStarted shows mwv on a
	 * connected start instead of hiding it.
	 */
	LinearLayout mbtv;
	/**
	 * Cleared by onPageFinished and read by the delayed check built in onPageStarted. The
	 * one-argument constructor leaves it at its default false, while the others set it true.
	 */
	private boolean bTimeout;

	/**
	 * Leaves mwv, progressView and mbtv null, so no notice or progress UI is touched.
	 */
	public WebViewClientClass(Activity activity){

		mActivity = activity;
	}

	/**
	 * Starts with the notice layout hidden and no progress view.
	 */
	public WebViewClientClass(Activity activity, LinearLayout linearLayout) {

		mActivity = activity;
		bTimeout = true;
		mwv = linearLayout;
		progressView = null;
		mwv.setVisibility(View.GONE);

	}

	/**
	 * Shows the progress view right away and hides the notice layout until onPageStarted decides
	 * what to show.
	 */
	public WebViewClientClass(Activity activity, LinearLayout progress, LinearLayout linearLayout) {

		mActivity = activity;
		progressView = progress;
		mwv = linearLayout;

	    progressView.setVisibility(View.VISIBLE);

		bTimeout = true;

		mwv.setVisibility(View.GONE);
	}

	/**
	 * Changes no visibility here; the extra layout acts only as a non-null marker checked in
	 * onPageStarted.
	 */
	public WebViewClientClass(Activity activity, LinearLayout progress, LinearLayout linearLayout , LinearLayout btnLayout) {

		mActivity = activity;
		progressView = progress;
		mwv = linearLayout;
		mbtv = btnLayout;
		bTimeout = true;

	}

	@Override
	public void onLoadResource( WebView view, String url ){

		// Marks a subpage as active on each resource fetch; onPageFinished and the back and cancel
		// commands reset it.
		Common.isSubWebview = true;
		myLog.d(TAG, "onLoadResource url===" + url);
		super.onLoadResource(view, url);

	}

	@Override
	public void onPageStarted(final WebView webView, String url, Bitmap bitmap) {


		myLog.d(TAG, "onPageStarted url===" + url);
		ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
		manager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

		//비행기모드여부 판단
		if(!Common.checkAirPlaneMode(mActivity.getBaseContext()))
		{
			// Common.checkAirPlaneMode returning false takes this branch. mwv is cleared before
			// the airplane message and its single settings button (setMessageBottom(1)) are added,
			// so repeated page starts do not stack notices.
			webView.setVisibility(View.GONE);

			if(mwv != null)
			{		
			mwv.removeAllViews();

			mwv.setVisibility(View.VISIBLE);
			mwv.addView(setMessageTopLayout(mActivity.getString(R.string.airplane_message)));
			mwv.addView(setMessageBottom(1));
			}
		}
		else if(!Common.newCheckInternet(mActivity.getBaseContext()) )
		{
			// On a connectivity failure the notice is replaced the same way, but with the
			// mobile-data and Wi-Fi buttons (setMessageBottom(0)).
			webView.setVisibility(View.GONE);

			if(mwv != null)
			{
			mwv.removeAllViews();

			mwv.setVisibility(View.VISIBLE);
			mwv.addView(setMessageTopLayout(mActivity.getString(R.string.webview_hardware_message)));
			mwv.addView(setMessageBottom(0));
			}
		}
		else
		{
			webView.setVisibility(View.VISIBLE);

			// With a button layout, mwv stays visible alongside the page; otherwise the notice is
			// hidden.
			if(mbtv != null){
				mwv.setVisibility(View.VISIBLE);
			}else if(mwv != null){	
				mwv.setVisibility(View.GONE);
			}	

			// 이 스레드는 생성만 되고 시작되지 않는다
			new Thread(new Runnable() {
				public void run() {

					try{
						Thread.sleep(1000);
					}catch( Exception err )
					{
						err.printStackTrace();						
					}					
					// Hides the page if onPageFinished has not cleared bTimeout by the end of the
					// 1000 ms sleep.
					if(bTimeout)
					{
						webView.setVisibility(View.GONE);
					}					
				}			
			});

			super.onLoadResource(webView, url);									

		}	 			  
	}


	// Override page so it's load on my view only
	@Override
	public boolean shouldOverrideUrlLoading(WebView  view, String  url) {

		String[] cmd = (url.split("//"));

		myLog.d(TAG, "url===" + url);


		if(url.toLowerCase().startsWith("mailto")){ // 메일 링크: 메일 앱이 연다
    		return openApp(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
    	}else if(url.toLowerCase().startsWith("tel")) // 전화 링크: 전화 앱이 연다
    	{		
    		return openApp(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    	}

		// Only the app: scheme is a command. close, back, cancel and exit compare
		// case-insensitively, while LoginActivity, repass, terms and policy must match exactly.
		if(cmd[0].equals("app:"))
		{
			// A URL of just "app:" splits into one element, so returning false leaves it to the
			// WebView.
			if(cmd.length < 2)
			{
				return false;
			}
			if(cmd[1].equals("LoginActivity"))
			{
				// 처리 없음
			}
			else if(cmd[1].toLowerCase().equals("close") )
			{
				mActivity.finish();
			}
			else if(cmd[1].toLowerCase().equals("back") ) {
				Common.isSubWebview = false;
				// Goes back only when there is history; otherwise the command just clears the
				// flag.
				if (view.canGoBack()) {
					view.goBack();;
				}

			}
			else if(cmd[1].split(":::")[0].equals("repass") )
			{
				// 처리 없음
			}
			else if(cmd[1].toLowerCase().equals("cancel") )
			{
				// Calls the page's on_layer JavaScript function in the current view.
				view.loadUrl("javascript:on_layer()");
				Common.isSubWebview = false;
			}
			else if(cmd[1].toLowerCase().equals("exit") )
			{
				// 처리 없음
			}
			else if(cmd[1].split(":::")[0].equals("terms") )
			{
				// 처리 없음
			}
			else if(cmd[1].split(":::")[0].equals("policy") )
			{
				// 처리 없음
			}
			else
			{
				myLog.w(TAG, "shouldOverrideUrlLoading-Activity call from WebView.. but bad url: "+cmd[1]);
			}

			// Every app: command, recognized or not, is consumed so the WebView does not navigate
			// to it.
			return true;
		}
		else
		{
			// Non-command URLs are loaded explicitly through loadUrl on this view, and true tells
			// the WebView the load is already handled.
			view.loadUrl(url);
			return true;
		}

	}


	// The app for a mail or phone link; without one the page stays as it is.
	private boolean openApp(Intent intent) {
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		// Returns true even when the launch fails, so shouldOverrideUrlLoading always consumes
		// mailto and tel URLs.
		return true;
	}

	// hide loading image
	@Override
	public void onPageFinished(WebView view, String url)
	{

		// Stops the delayed hide check from onPageStarted, and syncs cookies before the progress
		// view is hidden.
		bTimeout = false;
		Common.isSubWebview = false;
		CookieSyncManager.getInstance().sync();
		if (progressView != null)
			progressView.setVisibility(View.GONE);
	}


	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		view.setVisibility(View.GONE);

		myLog.d(TAG,"failingUrl ==>>" + failingUrl);


		// The error notice is shown only while Common.newCheckInternet reports a connection.
		// Unlike onPageStarted, mwv is not cleared first, so the message is appended to whatever
		// it already holds.
		if (Common.newCheckInternet(mActivity.getBaseContext())) {
			if(mwv != null)
			{
			mwv.setVisibility(View.VISIBLE);
			mwv.addView(setMessageTopLayout(mActivity.getString(R.string.webview_error_page)));
			}
		}

		super.onReceivedError(view, errorCode, description, failingUrl);        
	}

	/**
	 * Builds a horizontal row with the question-mark image first and the message text second, 10
	 * px apart through the two margins.
	 */
	private LinearLayout setMessageTopLayout(String message) {
		LinearLayout msgLayout = new LinearLayout(mActivity);
		msgLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

		ImageView imgV = new ImageView(mActivity);
		LinearLayout.LayoutParams imgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		imgParam.rightMargin = 10;
		imgV.setLayoutParams(imgParam);
		imgV.setBackgroundResource(R.drawable.question_mark);

		TextView msgV = new TextView(mActivity);
		LinearLayout.LayoutParams msgParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		msgParam.leftMargin = 10;
		msgV.setLayoutParams(msgParam);
		msgV.setTextColor(Color.DKGRAY);
		msgV.setText(message);

		msgLayout.addView(imgV);
		msgLayout.addView(msgV);
		return msgLayout;
	}

	/**
	 * 0 gives the mobile-data and Wi-Fi buttons, 1 gives the airplane-mode settings button, and
	 * any other value gives Wi-Fi alone; onPageStarted passes only 0 and 1.
	 */
	private LinearLayout setMessageBottom(int isForAirplaneBtn) {
		LinearLayout msgLayout = new LinearLayout(mActivity);
		msgLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		msgLayout.setGravity(Gravity.CENTER);

		if( isForAirplaneBtn == 0)
		{
			msgLayout.addView(moveTo3GLTEButton());
			msgLayout.addView(moveToWifiButton());

		}else if(isForAirplaneBtn == 1)
		{	
			msgLayout.addView(moveToAirPlaneSettingButton());	
		}else
		{
			msgLayout.addView(moveToWifiButton());
		}	
		return msgLayout;
	}

	private Button moveToAirPlaneSettingButton(){
		Button btn = new Button(mActivity);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		btn.setText(mActivity.getString(R.string.airplane_button));

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				mActivity.startActivity(intent);
			}
		});

		return btn;
	}

	private Button moveToWifiButton(){
		Button btn = new Button(mActivity);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		btn.setText("Wi-Fi");

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				mActivity.startActivity(intent);
			}
		});

		return btn;
	}

	private Button moveTo3GLTEButton(){
		Button btn = new Button(mActivity);
		btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		btn.setText("3G/LTE");

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent;

				// API 14 이상이면 데이터 사용량 설정 화면 호출
				if (comparedOSVersionCode()) {
					// Targets the settings app's data usage screen by explicit component name
					// rather than by an action.
					intent = new Intent();
					intent.setClassName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");

				// 그 외에는 무선 설정 화면 호출
				} else {
					intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
				} 
				
				mActivity.startActivity(intent);
			}
		});

		return btn;
	}

	// OS Version Check
	private boolean comparedOSVersionCode()
	{
		int sysVer = Build.VERSION.SDK_INT;

		// For example, SDK_INT 13 returns false and the button opens the wireless settings screen;
		// 14 or higher returns true.
		if(sysVer >= 14)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
