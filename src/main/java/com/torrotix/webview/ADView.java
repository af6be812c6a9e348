/*
 * Hosts an in-app web browser screen that opens either a search query or a direct link passed in
 * the intent extras, with back, forward, reload, reopen, share and finish buttons. Much of its
 * state sits in static fields: the current activity, the application context, the web view, the
 * handler, the download task and the progress dialog. Static helpers such as showError and
 * myDownloadFromUrl reach the screen through these fields. onResume calls setStartUp unless a
 * configuration change just happened, and setStartUp either keeps the current page or builds a new
 * HTML5WebView and loads the URL with no-cache headers. Back presses first close the extra web
 * views in WebViewArr, then step back in history, then end the screen.
 */
package com.torrotix.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;
import com.torrotix.App;
import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.ShareDialog;
import com.torrotix.widget.myLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnClickListener so this one object handles every button that btnListener wires up.
 */
public class ADView extends Activity implements View.OnClickListener {
	
	static final String TAG = "ADView";
	
    /**
     * Set in onCreate to the newest instance; the static download and error dialogs are built on
     * it.
     */
    static Activity activity;
    
    /**
     * Application context set in onCreate, used for preferences, strings and starting activities
     * outside this screen.
     */
    static Context mContext; 
    
    /**
     * Base URL; the page loaded is strURL+strPARAM, so for a direct link strPARAM is emptied and
     * strURL holds the whole address.
     */
    private String strURL;
    
    private String strPARAM;
    
    public static final String MISSION_SHARE_URL = "mission_url";
	
	private static ProgressDialog pDialog;
	
	/**
	 * Static, so it outlives a single instance; setStartUp compares its context with this to tell
	 * a resume from a fresh start.
	 */
	static HTML5WebView mWebView;
	
	/**
	 * Extra web views stacked inside mWebView; onKeyDown removes the last one on each back press
	 * before touching history.
	 */
	static ArrayList<WebView> WebViewArr = new ArrayList<WebView>();

	/**
	 * Set by KEYCODE_HOME in onKeyDown; onPause then clears it and finishes the screen.
	 */
	private static boolean homeKeyFlag = false;
	
	/**
	 * Becomes true on IS_SETICON; enableControllerButton shows the back button only while this is
	 * true and history can go back.
	 */
	static boolean mIsLoadFinish = false;
	
	static boolean isContentSite = false;
	
	/**
	 * True after onConfigurationChanged, so the next onResume keeps the page instead of calling
	 * setStartUp; onCreate and onResume reset it.
	 */
	static boolean isOrientation = false;
	
	public static boolean isShowBanner = true;
	
	/**
	 * Preference key holding the QUERY currently shown; the finish button and the back-key exit
	 * remove it, so the same QUERY loads again next time.
	 */
	public static String SAVE_QUERY = "adview_query";
	
	/**
	 * Handler message codes; the handler in onCreate acts only on IS_SETICON.
	 */
	public static final int IS_SETTITLE_ENABLE = 0;
	
	public static final int IS_SETTITLE_DISABLE = 1;
	
	public static final int IS_SETICON = 2;
	
	public static final String CALLBACK_URL = "success";
	
	public static final String KEY_REQUESTED_URL = "requested_url";
	
	static String SrcURL;
	
	static Handler handler;
	
	static String username;
	
	Messenger messenger;
	
	CustomToast toast;
	
	/**
	 * The one running download, kept so a new request can cancel it first.
	 */
	static DownLoadFileTask DFT;
	
	static int CID;

	/**
	 * showHTML stores the given HTML in shareText and shows it in a non-cancelable dialog with a
	 * single OK button.
	 */
	class MyJavaScriptInterface {
        public void showHTML(String html) {
        	shareText = html;
        	AlertDialog.Builder builder = new AlertDialog.Builder(ADView.this);
            builder.setTitle("HTML")
            .setMessage(html)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(false).create().show();	
        }
    }
	
	/* Load Layout Button ID */
	private int[] nBtnID = {
			R.id.ad_result_back,
			R.id.ad_result_forward,
			R.id.ad_result_reload,
			R.id.ad_result_reopen,
			R.id.ad_result_share,
			R.id.ad_result_finish
	};
	
	/**
	 * Filled by btnListener in nBtnID order, so index 0 is the back button that
	 * enableControllerButton shows or hides.
	 */
	private ImageButton[] m_nImageBtn = new ImageButton[nBtnID.length];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestFeature must run before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
        // This layout is replaced by the web view layout in setStartUp; btnListener runs after
        // that in onResume, so button IDs are looked up in the layout current then.
        setContentView(R.layout.adview_layout);
		
        
        mContext = getApplicationContext();
        toast = new CustomToast(mContext);
        
        isOrientation = false;
        
        activity = this;
        
        if(getIntent() != null)
        	messenger = getIntent().getParcelableExtra("messenger");
        myLog.d(TAG, "onCreate!");
        
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // Opens the favicon database in the private "icons" directory.
        WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());

    	// Cookie value "u" names the user; when empty, the identifier from Common.getIMEI is used.
    	username = Common.getCookieData(this, "u");
    	if(TextUtils.isEmpty(username)) {
    		 username = Common.getIMEI(this);
    	}
        
        // Passed to each HTML5WebView; IS_SETICON marks the page as loaded and refreshes the back
        // button.
        handler = new Handler() {
        	@Override
        	public void handleMessage(Message msg) {
        		switch (msg.what) {
        		case IS_SETICON :
        			mIsLoadFinish = true;
        			enableControllerButton();
        			break;
        		}
        	}
        };
        
	}
	
	/** A notification or popup opens this screen again (single top): its QUERY is loaded on resume. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Decides which URL to open from the intent extras and the saved preferences, then builds the
	 * web view, loads the page and makes the web view layout the content view.
	 */
	private void setStartUp(Bundle savedInstanceState) {
		// Key of the chosen search engine, matched against the key/URL pairs below.
		String id = Common.getSharedPreferencesString(Common.SearchKEYTEXT, mContext);
		SrcURL = mContext.getString(R.string.image_url);
		String saveQuery = Common.getSharedPreferencesString(SAVE_QUERY, mContext);
		setShowBanner(true);
		if(getIntent() != null) {
			strURL = getResources().getString(R.string.searchURL);
			strPARAM = getIntent().getExtras().getString("QUERY");
			// KID is used as a notification ID: when positive the banner is turned off and that
			// notification is cancelled; the cast keeps only the low 32 bits.
			long KID = getIntent().getExtras().getLong("KID");
			CID = getIntent().getExtras().getInt("CID");
			myLog.d(TAG, "strURL="+strURL);
			myLog.d(TAG, "strPARAM="+strPARAM);
			myLog.d(TAG, "KID="+KID);
			// When the incoming QUERY equals the saved one and this screen already shows its web
			// view (a resume), the current page is kept and no new web view is built.
			if(!TextUtils.isEmpty(saveQuery) && saveQuery.equals(strPARAM) && mWebView != null && mWebView.getContext() == this) {
				return;
			} else {
				// Remembers this QUERY as the one now shown, so the next resume with the same
				// QUERY keeps the page.
				Common.saveSharedPreferences(SAVE_QUERY, true, strPARAM, mContext);
			}
			
			if(KID > 0) {
				setShowBanner(false);
				try {
					NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notiMgr.cancel((int)KID);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			if(TextUtils.isEmpty(strPARAM) || !(strPARAM.trim().startsWith("http://") || strPARAM.trim().startsWith("https://"))) {
			
				// params is a flat array of key,URL pairs read in steps of two; with
				// {"a","u1","b","u2"} and id "b" the loop stops at i=2 and takes params[3]. With
				// no match strURL keeps the searchURL resource, and an empty QUERY uses
				// SearchURLS_blank.
				String[] params;
				if(!TextUtils.isEmpty(strPARAM))
					params = Common.SearchURLS;
				else
					params = Common.SearchURLS_blank;
				for(int i=0; i<params.length; i+=2) {
					if(params[i].equals(id)) {
						if(i < params.length) {
							strURL = params[i+1];
						} else {
							strURL = params[1];
						}
						break;
					}
				}
			} else {
				// A full link is loaded as it is, with nothing appended, and the page is flagged
				// as a content site.
				strURL = strPARAM;
				strPARAM = "";
				isContentSite = true;
			}
		} else {
			myLog.w(TAG, "getIntent() is null");
			// Without an intent, the default search URL is opened with an empty query.
			strURL = mContext.getString(R.string.searchURL)+"/search?q=";
			strPARAM = "";
		}

		// A new web view is built whenever the resume check above did not return early.
		mWebView = new HTML5WebView(ADView.this, handler);	
		myLog.i(TAG, "Start WEB Browser!");
		myLog.d(TAG, "URL == " + strURL + strPARAM);
		// The stored share URL is cleared first and saved again only when the URL contains the
		// rpad_httpdomain value followed by "/".
		Common.removeSharedPreferences(MISSION_SHARE_URL, mContext);
		// onResume always passes null, so from there only the else branch runs.
		if(savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
			
			if(!TextUtils.isEmpty(strURL) && strURL.contains(getResources().getString(R.string.rpad_httpdomain)+"/")) {
				Map<String, String> extraHeaders = new HashMap<String, String>(2);
				extraHeaders.put("Pragma", "no-cache");
				extraHeaders.put("Cache-Control", "no-cache");
				Common.saveSharedPreferences(MISSION_SHARE_URL, true, strURL, mContext);
				mWebView.loadUrl(strURL+strPARAM, extraHeaders);				
			}
			
		} else if(!TextUtils.isEmpty(strURL)) {
			
			Map<String, String> extraHeaders = new HashMap<String, String>(2);
			extraHeaders.put("Pragma", "no-cache");
			extraHeaders.put("Cache-Control", "no-cache");
			
			if(strURL.contains(getResources().getString(R.string.rpad_httpdomain)+"/")) {
				Common.saveSharedPreferences(MISSION_SHARE_URL, true, strURL, mContext);
			} 

			mWebView.loadUrl(strURL+strPARAM, extraHeaders);
		}     

		// Replaces the layout set in onCreate with the web view's own layout.
		setContentView(mWebView.getLayout());
	}
	
	@Override
	protected void onUserLeaveHint(){
	    super.onUserLeaveHint();
	    // Only logs; the home-key handling itself happens in onPause.
	    if(homeKeyFlag) {
	    	myLog.i(TAG, "HomeKey pressed!");	    
	    }
	}
	
	/**
	 * Only one download runs at a time. A running task is cancelled before the new one starts. The
	 * array order url, filename, mimetype, title is what doInBackground reads. The progress dialog
	 * is made here, on the main thread, with its title.
	 */
	public static void myDownloadFromUrl(String url, String filename, String mimetype, String mesgTitle) {
		// pDialog is replaced on each call, and a running task is cancelled before the new one
		// starts.
		if(DFT != null)
			DFT.cancel(true);
		pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setTitle(mesgTitle);
		DFT = new DownLoadFileTask();
		DFT.execute(new String[] { url, filename, mimetype, mesgTitle});
    }
	
	/**
	 * The file name, MIME type and title are static fields, so they hold the values of the most
	 * recently started download.
	 */
	static class DownLoadFileTask extends AsyncTask<String, String, String> {
		/**
		 * The Download folder under external storage; onPreExecute falls back to the data
		 * directory if this is null.
		 */
		private static String sdCard = Environment.getExternalStorageDirectory().toString() + "/Download";
		private static String fname = "";
		private static String mimetype = "";
		private static String mesgTitle = "";
		/**
		 * Set only when the bytes written equal the reported Content-Length.
		 */
		private boolean successDownload = false;
		private boolean cancelDownload = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(sdCard == null)
				sdCard = Environment.getDataDirectory() + "/Download";
			// myDownloadFromUrl sets pDialog before the task is executed. Pressing back on the
			// dialog sets cancelDownload, which the read loop checks.
			ADView.pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						myLog.d(TAG, "DownLoadFileTask Back key pressed!");
						dialog.dismiss();
						cancelDownload = true;
						return true;
					}
					return false;
				}
			});
			ADView.pDialog.show();
			
		}
		@Override
		protected String doInBackground(String... params) {

			int totalSize = 0;
			long size = 0;
			int percentage = 0;

			
			String fileURL = params[0];
			String filename = params[1];
			mimetype = params[2];
			mesgTitle = params[3];
			myLog.i(TAG, "################### Start downloading.. "+ filename);
			fname = filename;
			HttpURLConnection urlConnection = null;
			InputStream inputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				URL url = new URL(fileURL);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				myLog.i(TAG, "Connected to host");
				// mkdir creates only the last folder level, not missing parents.
				File sdCardDir = new File(sdCard); 
				if (!sdCardDir.exists()) {
					sdCardDir.mkdir();
				} 

				// The canonical path must stay inside the download folder; with sdCard
				// "/sdcard/Download" the name "../a.apk" resolves to "/sdcard/a.apk", which fails
				// the check and throws before anything is written.
				filename = sdCard + "/" + filename;
				File file = new File(filename);
				if (!file.getCanonicalPath().startsWith(sdCardDir.getCanonicalPath() + File.separator)) {
					throw new IOException("Invalid download file name: " + fname);
				}
				fileOutputStream = new FileOutputStream(file);

				inputStream = urlConnection.getInputStream();
				// Content-Length from the response headers, used both for the percentage and for
				// the success test.
				totalSize = urlConnection.getContentLength();


				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				while ((bufferLength = inputStream.read(buffer)) != -1) {
					size += bufferLength;
					// size is a long, so size*100 does not overflow int; with totalSize 2048 and
					// 1024 bytes read, percentage is 50.
					percentage = (int) ((size * 100) / totalSize);
					publishProgress("" + percentage);
					fileOutputStream.write(buffer, 0, bufferLength);
					// Leaves the loop after writing the current chunk when the dialog is gone,
					// back was pressed or cancel(true) was called; size then falls short and the
					// download is not counted as finished.
					if(ADView.pDialog == null || cancelDownload || isCancelled())
						break;
				}
				fileOutputStream.flush();

				// A byte count that differs from Content-Length, as after an early break, leaves
				// successDownload false and no share chooser appears.
				if(size == totalSize) {
					successDownload = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// Each close is guarded on its own because any of these may still be null if an
				// exception came early; catching Throwable also absorbs that NullPointerException.
				try {inputStream.close();} catch (Throwable t) {}
				try {fileOutputStream.close();} catch (Throwable t) {}
				try {urlConnection.disconnect();} catch (Throwable t) {}
			}
			if (ADView.pDialog != null)
				ADView.pDialog.dismiss();
			if(successDownload) {
				myLog.i(TAG, filename+" is download complete!");
				// Receives the full path built above, not the bare file name.
				openDownloadedFile(filename, mimetype);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {

			// Progress arrives as a string from publishProgress and is parsed back to an int for
			// the bar.
			if (ADView.pDialog != null)
				ADView.pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String size) {
			ADView.pDialog.dismiss();
			myLog.d(TAG, fname+" file download onPostExecute, "+ size+" Byte! - "+successDownload);
			super.onPostExecute(size);
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			myLog.d(TAG, "APK file download onCancelled!");
		}
	}
	
	/**
	 * Offers the file through an ACTION_SEND chooser titled "Select", typed with the given MIME
	 * type and holding a file Uri; FLAG_ACTIVITY_NEW_TASK is needed because mContext is an
	 * application context.
	 */
	static void openDownloadedFile(String filename, String mimetype) {
		Uri file=Uri.fromFile(new File(filename));
		myLog.d(TAG, "file="+filename);
		Intent intent= new Intent(android.content.Intent.ACTION_SEND);
		intent.setType(mimetype);
		intent.putExtra(Intent.EXTRA_STREAM, file);
		mContext.startActivity(Intent.createChooser(intent, "Select").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

	}

    private String shareText;
    
    /**
     * Always returns 0; the share dialog receives it as the "offset" value.
     */
    public int getAdmobHeight() {
    	return 0;
    } 
	
	/**
	 * Hands the URL to whatever app handles ACTION_VIEW, in a new task.
	 */
	private void openBrowser(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {
		case R.id.ad_result_back:
			if(mWebView != null) {
				// The back button's visibility is recomputed after going back.
				mWebView.goBack();
				enableControllerButton();
			}
			break;
		case R.id.ad_result_forward:
			if(mWebView != null)
				mWebView.goForward();
			break;
		case R.id.ad_result_finish:
			// Clearing SAVE_QUERY before finishing makes the next entry with the same QUERY load
			// fresh.
			Common.removeSharedPreferences(SAVE_QUERY, mContext);			
			finish();
			break;
		case R.id.ad_result_reload:
			if(mWebView != null){
				mWebView.loadUrl(mWebView.getUrl());
				enableControllerButton();
			}
			break;
		case R.id.ad_result_reopen:
			if(mWebView != null)
				openBrowser(mWebView.getUrl());
			// Common.isSharedUrl is set before finishing, so other code can tell the page was
			// handed to a browser.
			Common.isSharedUrl = true;
			finish();
			break;
		case R.id.ad_result_share:
			// Replaces any VmPolicy in force with one built with no detections before the share
			// dialog builds its intents.
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		    StrictMode.setVmPolicy(builder.build());
		    
		    App.setActivity(ADView.this);
		    final ShareDialog shareDialog = new ShareDialog(getApplication());
		    
		    // Message 0 ends the screen; messages 1 and 3 carry a List<Intent> whose first item
		    // becomes the chooser target and whose rest become initial intents, and the choice
		    // returns to onActivityResult with request code 1.
		    shareDialog.init(new Handler() {
	    		@Override
	    		public void handleMessage(Message msg) {
	    			switch(msg.what) {
	    			case 0:
	    				ADView.this.finish();
	    				break;
	    			case 1:
	    			case 3:
	    				List<Intent> list = (List<Intent>) msg.obj;
	    				Intent mainIntent = list.remove(0);
	    				Intent optionChooser = Intent.createChooser(mainIntent, mContext.getString(R.string.shareChoice));
	    				optionChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, list.toArray(new Parcelable[]{}));
	    				startActivityForResult(optionChooser, 1);
	    				break;
	    			}
	    		}
		    }, mWebView.getWindowToken());
		    
		    // Data that ShareDialog reads: the web view, the offset, the current link and the page
		    // title.
		    HashMap<String, Object> share = new HashMap<String, Object>();
		    share.put("view", mWebView);
		    share.put("offset", getAdmobHeight());
		    share.put("link", mWebView.getUrl());
		    share.put("title", mWebView.getTitle());
		    
		    shareDialog.setShare(share);
		    
		    
		    AlertDialog dialog = shareDialog.create();
    		
		    Window window = dialog.getWindow();
	        // 여기서 설정한 값으로 다이얼로그의 세부 설정이 가능합니다.
	        WindowManager.LayoutParams wl = window.getAttributes();
	        // 다이얼로그 띄우는 View의 윈도우 토큰을 가져옵니다.
	        wl.token = mWebView.getWindowToken();
	        wl.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
	        wl.dimAmount = 0.7f;
	        window.setAttributes(wl);
	        window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		    dialog.show();
		    break;
		}
	}
	/**
	 * Rebuilds the page unless a configuration change just happened, wires the buttons in the
	 * resulting layout, and registers the download receiver that onPause unregisters.
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		
	    myLog.d(TAG, "onResume!");
	    
	    if(!isOrientation) {
	    	myLog.d(TAG, " --- new Page loading!");
		    setStartUp(null);
	    }
	    
	    btnListener(this);
	    IntentFilter completeFilter =  new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
	    registerReceiver(completeReceiver, completeFilter);
	    Common.setRunningADVIEW(true);
	    isOrientation = false;
	}
	
	/**
	 * On a DownloadManager completion broadcast, shows a toast and opens the system downloads list
	 * in a new task.
	 */
	private BroadcastReceiver completeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Resources res = context.getResources();
			
			toast.showToast(res.getString(R.string.download_complete));
			mContext.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	};
	
	/**
	 * A button that cannot be found or cast is logged and skipped; the other buttons are still
	 * wired.
	 */
	private void btnListener(Activity activity) {
		for(int i=0;i<nBtnID.length;i++){
			try {
				m_nImageBtn[i] = (ImageButton)activity.findViewById(nBtnID[i]);
				m_nImageBtn[i].setOnClickListener((ADView)activity);
			} catch(Exception e) {
				myLog.e(TAG, "nBtnID["+i+"]="+nBtnID[i]);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads mWebView and m_nImageBtn[0], so it expects setStartUp and btnListener to have run.
	 */
	public void enableControllerButton(){
		if(mIsLoadFinish &&
				mWebView.canGoBack()) {
			m_nImageBtn[0].setVisibility(View.VISIBLE);
		} else {
			m_nImageBtn[0].setVisibility(View.INVISIBLE);
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
		myLog.d(TAG, "onPause!");
		// Unregisters the receiver that onResume registered; the two calls stay paired across each
		// resume and pause.
		if(completeReceiver != null)
			unregisterReceiver(completeReceiver);
		Common.setRunningADVIEW(false);
		if(homeKeyFlag){
			homeKeyFlag = false;
			finish();
			myLog.i(TAG, "Pressed HomeKey!");
		}
	}
	
	public static AdView adMob;
	
	@Override
	public void finish() {
		// When a web view exists, the calling thread waits 300 ms before the ad view is destroyed
		// and the screen finishes.
		if(mWebView != null)  {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {	}
		}

		try {
			if(adMob != null)
				adMob.destroy();

			adMob = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		super.finish();
	}

	
	public static void setShowBanner(boolean value) {
		myLog.d(TAG, "setShowBanner: "+value);
		isShowBanner = value;
	}
	
	public static boolean getShowBanner() {
		return isShowBanner;
	}

	/**
	 * Maps a WebViewClient error code to a title and a message; an unknown code leaves both null
	 * and nothing is shown. Otherwise loading stops and a non-cancelable dialog with an OK button
	 * appears on activity.
	 */
	@SuppressLint("NewApi")
	static void showError(int errorCode) {
		String errString = null;
		String errDomain = null;
        switch (errorCode) {

        case WebViewClient.ERROR_UNKNOWN:
            errString = "Generic error";
            errDomain = "Unknown Error";
            break;

        case WebViewClient.ERROR_AUTHENTICATION:
            errString = "User authentication failed on server";
            errDomain = "Auth Error";
            break;

        case WebViewClient.ERROR_TIMEOUT:
            errString = "The server is taking too much time to communicate. Try again later.";
            errDomain = "Connection Timeout";
            break;

        case WebViewClient.ERROR_IO:
            errString = "The server failed to communicate. Try again later.";
            errDomain = "IO Error";
            break;

        case WebViewClient.ERROR_FILE_NOT_FOUND:
            errString = "File not found";
            errDomain = "File";
            break;

        case WebViewClient.ERROR_HOST_LOOKUP:
            errString = "Server or proxy hostname lookup failed";
            errDomain = "Host Lookup Error";
            break;

        case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
            errString = "Failed to perform SSL handshake";
            errDomain = "SSL Handshake Failed";
            break;

        case WebViewClient.ERROR_PROXY_AUTHENTICATION:
            errString = "User authentication failed on proxy";
            errDomain = "Proxy Auth Error";
            break;

        case WebViewClient.ERROR_BAD_URL:
            errString = "Check entered URL..";
            errDomain = "Malformed URL";
            break;

        case WebViewClient.ERROR_REDIRECT_LOOP:
            errString = "Too many redirects";
            errDomain = "Redirect Loop Error";
            break;

        case WebViewClient.ERROR_CONNECT:
            errString = "Failed to connect to the server";
            errDomain = "Connection";
            break;

        case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
            errString = "Unsupported authentication scheme (not basic or digest)";
            errDomain = "Auth Scheme Error";
            break;

        case WebViewClient.ERROR_TOO_MANY_REQUESTS:
            errString = "Too many requests during this load";
            errDomain = "Too Many Requests";
            break;

        case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
            errString = "Unsupported URI scheme";
            errDomain = "URI Scheme Error";
            break;

        case WebViewClient.ERROR_FILE:
            errString = "Generic file error";
            errDomain = "File";
            break;
        default:
            errDomain = null;
            errString = null;
        }
        
        if(errString != null && mContext != null) {
        	myLog.e(TAG, errDomain+" - "+errString);
        	mWebView.stopLoading();
            
            
            try {
            	final CustomAlertDialog messageBox = new CustomAlertDialog(activity);
            	myLog.d(TAG, "Create alterDialog box!");
                messageBox.setTitle(errDomain);
                messageBox.setMessage(errString);
                messageBox.setCancelable(false);
                messageBox.setPositiveButton(mContext.getString(R.string.btn_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(messageBox != null)
							messageBox.dismiss();
					}
				});
                messageBox.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Back dismisses the dialog but returns false, so the key event is not
						// consumed.
						if(keyCode == KeyEvent.KEYCODE_BACK ) 
							dialog.dismiss();
						return false;
					}
				});
                messageBox.setCancelable(false);
                // On SDK levels above 21 create() is called before show().
                if(Build.VERSION.SDK_INT > 21)
                	messageBox.create();
                messageBox.show();
            }catch(Exception e) {
            	e.printStackTrace();
            }
        }
	}
	
	/**
	 * The new thread does nothing but post alert.show() to the UI thread of the stored activity.
	 */
	public static void ThreadDialog(final CustomAlertDialog alert) {
		final Thread showThread = new Thread(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alert.show();
					}
				});
			}
		});
		showThread.start();
	}
		
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saves the web view's history into the bundle; setStartUp restores it only when given a
	    // non-null bundle.
	    mWebView.saveState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
		if(mWebView != null)
			mWebView.stopLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		myLog.d(TAG, "onKeyDown");
	    if((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null) {
	    	myLog.d(TAG, "onKeyDown mWebView Layer : " + mWebView.getChildCount());
	    	// With two extra web views, back removes and pauses the one at index 1 and consumes
	    	// the key; only when none remain does history or exit apply.
	    	if(WebViewArr.size() > 0){
	    		int pos = WebViewArr.size()-1;
	    		mWebView.removeView(WebViewArr.get(pos));
				WebViewArr.get(pos).stopLoading();
				WebViewArr.get(pos).onPause();
				WebViewArr.remove(pos);
	    		
				return true;
	    	} else {
	    		if (mWebView.canGoBack()) {
		            mWebView.goBack();
		            return true;
		        } else {
		        	// No history left: SAVE_QUERY is cleared, the screen finishes, and the key
		        	// still goes on to super.onKeyDown.
		        	Common.removeSharedPreferences(SAVE_QUERY, mContext);
		        	finish();
		        }
	    	}
	    } else if (keyCode == KeyEvent.KEYCODE_BACK){
	    	Common.removeSharedPreferences(SAVE_QUERY, mContext);
	    	finish();
	    } else if(keyCode == KeyEvent.KEYCODE_HOME) {
	    	// Only marks the flag; onPause does the finishing.
	    	homeKeyFlag = true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		myLog.d(TAG, "onConfigurationChanged! - "+newConfig.orientation);
		// Marks the change so the next onResume keeps the page; portrait shows the ad banner and
		// landscape hides it.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			isOrientation = true;
			if(mWebView != null)
				mWebView.setAdBannerShow(true);
		} else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			isOrientation = true;
			if(mWebView != null)
				mWebView.setAdBannerShow(false);
		}
		// IS_SETTITLE_ENABLE has no case in the handler's switch, so nothing is done with this
		// message.
		if(handler != null)
			handler.sendEmptyMessage(IS_SETTITLE_ENABLE);
	}
	
	/**
	 * Shows msg in a dialog with one OK button that dismisses it.
	 */
	private void alert(String msg) {
		final CustomAlertDialog myDialog = new CustomAlertDialog(this);
		myDialog.setCustomAlertDialog(msg, new String[]{mContext.getResources().getString(R.string.btn_ok)}, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data != null)
			myLog.d(TAG, "USER SELECTED: "+ data.getPackage());

		// Any result other than RESULT_OK ends handling here.
		switch (resultCode) {
		case Activity.RESULT_OK:
			break;
		default: return;
		}

		if(data != null) {
			String path = null;
			ContentResolver cr = getContentResolver();
			if(cr != null) {
				// The first row of the result Uri gives the file path; without a Uri, a row or a
				// DATA column there is nothing to share.
				Cursor cursor = data.getData() == null ? null : cr.query(data.getData(), null, null, null, null);
				if(cursor == null)
					return;
				try {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if(cursor.moveToNext() && column >= 0)
						path = cursor.getString(column);
				} finally {
					cursor.close();
				}
				if(path == null)
					return;

				// The helper first checks that an app able to take the link is installed; if not,
				// an alert is shown and nothing is shared, otherwise the image path is handed
				// over.
				KakaoStoryLink storyLink = KakaoStoryLink.getLink(getApplicationContext());
				if (!storyLink.isAvailableIntent()) {// 링크 사용이 가능한 카톡 스토리가 설치되었는지 확인
					alert("Not installed KakaoStory.");
					return;
				}

				storyLink.openStoryLinkImageApp(this, path);

			}
		}
	}
}
