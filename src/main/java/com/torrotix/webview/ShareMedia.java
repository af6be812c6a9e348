package com.torrotix.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.torrotix.R;
import com.torrotix.facebook.AndroidFacebook;
import com.torrotix.pinterest.SendPinterest;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class ShareMedia {
	final String TAG = "ShareMedia";

	Activity activity;
	Context mContext;
	CustomToast toast;
	static CustomAlertDialog mesgBox;
	Handler handler;
	
	/**
	 * Parallel to ResID, so index i in both arrays describes the same target; slots 0 to 5 are
	 * blank here and zero in ResID.
	 */
	public String[] shareAppPkgName = 
		{
			"", 
			"",
			"",
			"",
			"",
			"",
			"com.nhn.android.band", 
			"com.facebook.katana",
			"com.kakao.story",
			"com.kakao.talk",
			"jp.naver.line.android", 
			"com.pinterest",
			"com.instagram.android",
			"com.twitter.android",
			"org.telegram.messenger",
			"com.facebook.orca"
		};
	
	/**
	 * A zero entry marks a slot with no button; isShareCheck relies on ResID[i] > 0 to skip the
	 * blank package names, because any string contains "".
	 */
	public int[] ResID = 
		{ 
			0, 
			0,
			0,
			0,
			0,
			0,
			R.id.ad_result_share_band, 
			R.id.ad_result_share_facebook, 
			R.id.ad_result_share_kakaostory, 
			R.id.ad_result_share_kakaotalk, 
			R.id.ad_result_share_line, 
			R.id.ad_result_share_pinterest, 
			R.id.ad_result_share_instagram,
			R.id.ad_result_share_twitter,
			R.id.ad_result_share_telegram,
			R.id.ad_result_share_fbmessenger
		};
	
	/**
	 * Slot numbers that index both shareAppPkgName and ResID, so they must match the array
	 * positions (for example, slot 9 holds "com.kakao.talk" and R.id.ad_result_share_kakaotalk).
	 */
	final int SHARE_BAND_PKG 		= 6;
	final int SHARE_FACEBOOK_PKG 	= 7;
	final int SHARE_KSTORY_PKG 		= 8;
	final int SHARE_KTALK_PKG 		= 9;
	final int SHARE_LINE_PKG 		= 10;
	final int SHARE_PINTEREST_PKG 	= 11;
	final int SHARE_INSTAGRAM_PKG 	= 12;
	final int SHARE_TWITTER_PKG 	= 13;
	final int SHARE_TELEGRAM_PKG 	= 14;
	final int SHARE_FBMESSENGER_PKG = 15;
	

	private String encoding = "UTF-8";

	/**
	 * When true, every route omits the title, body and link and shares only the image.
	 */
	private boolean isEmoticon = false;
	private boolean stopFlag = false;
	private String fileUrl = "";
	
	/**
	 * Keeping the Activity matters: the KakaoStory route in shareContents needs a non-null
	 * activity and otherwise falls back to the store page.
	 */
	public ShareMedia(Activity activity, Handler h)
	{
		this.activity = activity;
		this.mContext = activity;
		toast = new CustomToast(mContext);
		// mesgBox is static, so each new instance replaces the dialog held for all instances.
		mesgBox = new CustomAlertDialog(mContext);
		this.handler = h;		
	}
	
	public ShareMedia(Context context, Handler h)
	{
		this.activity = null;
		this.mContext = context;
		toast = new CustomToast(mContext);
		mesgBox = new CustomAlertDialog(mContext);
		this.handler = h;		
	}
	
	public void setEmoticon(boolean state){
		isEmoticon = state;
	}

	/**
	 * Returns the button ID of the first slot whose package name is a substring of pkgname, so
	 * "com.instagram.android.beta" matches slot 12; returns -1 for an empty pkgname or no match.
	 */
	public int isShareCheck(String pkgname){
		
		int rtnVal = -1;
		
		for(int i = 0; i < shareAppPkgName.length; i++){
			
			myLog.d(TAG, "pkgname == " + pkgname + ", pkgnameArr == " + shareAppPkgName[i]);
			
			if(!TextUtils.isEmpty(pkgname) && pkgname.contains(shareAppPkgName[i]) && ResID[i] > 0){
				myLog.d(TAG, "pkgname == " + pkgname + ", ID == " + ResID[i]);
				rtnVal = ResID[i];
				break;
			}
		}
		return rtnVal;
	}
	
	/**
	 * Falls back to slot 0 when resID is not in the table; slot 0 has an empty package and a zero
	 * ID, so it never names a real target.
	 */
	public int getNumFromResID(int resID){
		
		int num = 0;
		
		for(int i = 0; i < ResID.length; i++){
			if(ResID[i] == resID){
				num = i;
				break;
			}
		}
		
		return num;
	}
	
	private void setFileUrl(String url){
		File filePath = new File(url);		
		Uri uri = Uri.parse(filePath.toString()); 
		fileUrl = uri.toString();
	}
	
	/**
	 * Returns null when the URL has no extension that MimeTypeMap knows.
	 */
	public static String getMimeType(String url) {

		String type = null;
		
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);

	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }

	    return type;
	}
	
	/**
	 * Dispatch is on the button ID; num is the same target's slot index, used here only to read
	 * ResID back for the line route.
	 */
	public void shareContents(int shareID, String title, String bodyText, String linkUrl, String imgUrl, String filePath, int width, int height)
	{
		int num = getNumFromResID(shareID);
		String mimeType = getMimeType(imgUrl);
		
		myLog.d(TAG, "--- shareContents : shootImageUrl(" + imgUrl + ")");
		
		switch(shareID)
		{
			case R.id.ad_result_share_facebook:
	
				try {
					
					// Extras use the keys "urltext", "title", "bodytext" and "imgurl", which the
					// started activity must read under the same names.
					if (appInstalled(shareAppPkgName[SHARE_FACEBOOK_PKG])) {
						Intent intent = new Intent(mContext, AndroidFacebook.class);
						if (!isEmoticon) {
							intent.putExtra("urltext", linkUrl);
							intent.putExtra("title", title);
							intent.putExtra("bodytext", bodyText);
						}
						if (!TextUtils.isEmpty(imgUrl)) {
							intent.putExtra("imgurl", imgUrl);
						}
						mContext.startActivity(intent);
						
					} else {
						shareAppDl(shareAppPkgName[SHARE_FACEBOOK_PKG]);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				break;
			
			case R.id.ad_result_share_line:
				if (appInstalled(shareAppPkgName[SHARE_LINE_PKG])) {
					
					String share_link = null;
					try{
						share_link = URLEncoder.encode(linkUrl, "UTF-8");		
					}catch(UnsupportedEncodingException use){
						use.printStackTrace();
					}
										
					if(isEmoticon){
						sendImageToLine(filePath);
					} else{
						choiceShareObject(ResID[num], title + "%20" + bodyText + "%0D%0A" + share_link, filePath);
					}
						
				} else {
					shareAppDl(shareAppPkgName[SHARE_LINE_PKG]);
				}
				break;
						
			case R.id.ad_result_share_band:
				try {
					
					if (appInstalled(shareAppPkgName[SHARE_BAND_PKG])) {
						
						// The trailing newlines let share() append the link straight after the
						// body, giving "body\n\nlink".
						share(SHARE_BAND_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
						
					} else {
						shareAppDl(shareAppPkgName[SHARE_BAND_PKG]);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				break;	

			case R.id.ad_result_share_kakaostory:
				
				try {

					// Without an Activity (the Context constructor), this branch opens the store
					// page even when the app is installed.
					if (appInstalled(shareAppPkgName[SHARE_KSTORY_PKG]) && this.activity != null) {
						sendKakaoStory(linkUrl, title, bodyText, imgUrl);
					} else {
						shareAppDl(shareAppPkgName[SHARE_KSTORY_PKG]);
					}

				}catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
				
			case R.id.ad_result_share_pinterest:
				
				if (appInstalled(shareAppPkgName[SHARE_PINTEREST_PKG])) {
					final Intent intent = new Intent(mContext, SendPinterest.class);
					if (!isEmoticon) {
						intent.putExtra("urltext", linkUrl);
						intent.putExtra("title", title);
						intent.putExtra("bodytext", bodyText);
					}
					if (!TextUtils.isEmpty(imgUrl)) {
						intent.putExtra("imgurl", imgUrl);
					}
					
					mContext.startActivity(intent);
					
				} else {
					shareAppDl(shareAppPkgName[SHARE_PINTEREST_PKG]);
				}
				
				break;
				
			case R.id.ad_result_share_kakaotalk:
				if (appInstalled(shareAppPkgName[SHARE_KTALK_PKG])) {
					
					// In emoticon mode only the image file goes through the generic share path.
					if(isEmoticon){
						share(SHARE_KTALK_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
					} else{
						sendKakaoTalk(linkUrl, title, bodyText, imgUrl, width, height);
					}
					
				} else {
					shareAppDl(shareAppPkgName[SHARE_KTALK_PKG]);
				}
				break;
				
			case R.id.ad_result_share_instagram:
				if (appInstalled(shareAppPkgName[SHARE_INSTAGRAM_PKG])) {

					share(SHARE_INSTAGRAM_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
			        
				} else {
					shareAppDl(shareAppPkgName[SHARE_INSTAGRAM_PKG]);
				}
				break;

			case R.id.ad_result_share_twitter:
				if (appInstalled(shareAppPkgName[SHARE_TWITTER_PKG])) {
					
					share(SHARE_TWITTER_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
					
				} else {
					shareAppDl(shareAppPkgName[SHARE_TWITTER_PKG]);
				}
				break;

			case R.id.ad_result_share_telegram:
				if (appInstalled(shareAppPkgName[SHARE_TELEGRAM_PKG])) {
					
					// Like every target of share(), Telegram and Messenger get filePath rather than
					// imgUrl, since share() builds a file Uri from it.
					share(SHARE_TELEGRAM_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
					
				} else {
					shareAppDl(shareAppPkgName[SHARE_TELEGRAM_PKG]);
				}
				break;

			case R.id.ad_result_share_fbmessenger:
				if (appInstalled(shareAppPkgName[SHARE_FBMESSENGER_PKG])) {
					
					share(SHARE_FBMESSENGER_PKG, title + "\n", bodyText + "\n\n", linkUrl, filePath, mimeType);
					
				} else {
					shareAppDl(shareAppPkgName[SHARE_FBMESSENGER_PKG]);
				}
				break;

			default:
				break;
		}
	}
	
	public void shareAppDl(String pkgName) {
		Uri appStoreUri = Uri.parse("market://details?id="
				+ pkgName);
		Intent intent = new Intent(Intent.ACTION_VIEW, appStoreUri);
		mContext.startActivity(intent);
	}

	/**
	 * Any NameNotFoundException means the package is not installed; no other exception is caught.
	 */
	public boolean appInstalled(String pkgName) {
		PackageManager pm = mContext.getPackageManager();
		try {
			pm.getPackageInfo(pkgName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	// 라인 텍스트 전송
	public boolean sendTextToLine(String msg) {
		
		// True means only that startActivity returned; a malformed URI or a missing handler makes
		// it false.
		boolean rtnVal = true;
		
		try {
			Intent intent = Intent.parseUri("line://msg/text/" + msg, Intent.URI_INTENT_SCHEME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			
			rtnVal = false;
		}		
		
		return rtnVal;
	}
	
	// 라인 이미지 전송
	public boolean sendImageToLine(String imgurl) {
		
		boolean rtnVal = true;
		
		try {
			// The image path is appended to the URI unencoded.
			Intent intent = Intent.parseUri("line://msg/image/" + imgurl, Intent.URI_INTENT_SCHEME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			
			rtnVal = false;
		}		
		
		return rtnVal;
	}

	// Shares via KakaoStory.
	public void sendKakaoStory(String urlText, String title, String bodyText,
		String imgUrl) throws PackageManager.NameNotFoundException {

		// Hashtable rejects null values, so a null title or body here throws NullPointerException,
		// which the caller's NameNotFoundException catch does not handle.
		Map<String, Object> urlInfoAndroid = new Hashtable<String, Object>(1);
		if (!isEmoticon) {
			urlInfoAndroid.put("title", title);
			urlInfoAndroid.put("desc", bodyText);
			urlInfoAndroid.put("name", mContext.getResources().getString(R.string.app_name));
		}

		if (!TextUtils.isEmpty(imgUrl)) {
			// The image URL is stored as a one-element array under "imageurl".
			urlInfoAndroid.put("imageurl", new String[]{imgUrl});
		}

		KakaoStoryLink storyLink = KakaoStoryLink.getLink(mContext);

		// This second check asks the link helper whether an app can take its intent, after
		// appInstalled already passed.
		if (!storyLink.isAvailableIntent()) {
			alert("Not installed KakaoStory.");
			return;
		}

		// Posts the body followed by the link on a new line; reading this app's own versionName is
		// what can throw the declared NameNotFoundException.
		storyLink.openKakaoLink(this.activity, bodyText + "\n" + urlText,
				mContext.getPackageName(),
				mContext.getPackageManager().getPackageInfo(
				mContext.getPackageName(), 0).versionName,
				mContext.getResources().getString(R.string.app_name), encoding, urlInfoAndroid);	
		
	}
	
	private void sendKakaoTalk(final String urlText, final String title, final String bodyText, final String imgUrl, final int width, final int height){
	}
	
	private void sendLink(final String urlText, final String title, final String bodyText, final String imgUrl, final int width, final int height){
	}
	
	/**
	 * Offers a choice between sending shareMsg as text and sending the image at shootImageUrl;
	 * shareID is not read.
	 */
	private void choiceShareObject(int shareID, final String shareMsg, final String shootImageUrl){
		
		mesgBox = new CustomAlertDialog(mContext);
		myLog.d(TAG, "Create alterDialog box!");
		mesgBox.setTitle(mContext.getResources().getString(R.string.share_object_title));		
		mesgBox.setMessage(mContext.getResources().getString(R.string.share_object_message));		
		mesgBox.setCancelable(false);
				
		mesgBox.setPositiveButton(mContext.getResources().getString(R.string.share_object_item1), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mesgBox != null){
					mesgBox.dismiss();
				}
				// Each way of closing the dialog clears the static mesgBox, so the next call
				// starts from a fresh dialog.
				mesgBox = null;
				
				sendTextToLine(shareMsg);				
			}
		});

		mesgBox.setNegativeButton(mContext.getResources().getString(R.string.share_object_item2), new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mesgBox != null){
					mesgBox.dismiss();
				}
				mesgBox = null;
				
				sendImageToLine(shootImageUrl);
			}
		});
		
        mesgBox.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
            {
            	// The back key still closes the dialog even though it is not cancelable; returning
            	// false lets the key event continue to default handling.
            	if(keyCode == KeyEvent.KEYCODE_BACK){            		
            		dialog.dismiss();            		
            		mesgBox = null;  		            		
            	}            	
            	return false;
            }
        });        
        mesgBox.setCancelable(false);
        mesgBox.create();
		mesgBox.show();
	}
	
	/**
	 * Unlike share(), it opens the system chooser with a file Uri instead of posting to the
	 * Handler.
	 */
	public void sendInstargram(String title, String subject, String text, String filePath){	    

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");		
		File file = new File(filePath);
		Uri uri = Uri.fromFile(file);
		
		if (!isEmoticon) {
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		}
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		mContext.startActivity(Intent.createChooser(shareIntent, "Share to"));
	}
	
	private void alert(String message) {
		final CustomAlertDialog myDialog = new CustomAlertDialog(mContext);
		myDialog.setCustomAlertDialog(message, new String[]{ mContext.getResources().getString(R.string.btn_ok)},
				new android.view.View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						myDialog.dismiss();
					}
		});
		myDialog.show();
	}

	/**
	 * Builds one ACTION_SEND intent for the slot's app with a file Uri for imgUrl, which is a
	 * local path despite its name, and hands it to the Handler. Slots without a case here (for
	 * example, slot 7) show a toast, open the store page and return without posting.
	 */
	@SuppressLint("DefaultLocale")
	private void share(int appNum, String title, String bodyText, String linkUrl, String imgUrl, String shootMimeType)
	{
		List<Intent> targetShareIntents = new ArrayList<Intent>();  
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(shootMimeType);
		
		boolean shareExecute = false;
		
		shareIntent = new Intent(Intent.ACTION_SEND);
		
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		switch(ResID[appNum])
		{
			case R.id.ad_result_share_band:
				shareIntent.setType("image/*");
				if (!isEmoticon) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					shareIntent.putExtra(Intent.EXTRA_TITLE, title);
					bodyText = bodyText + linkUrl;
					shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
				}
		
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        shareIntent.setPackage(shareAppPkgName[appNum]);            
		        targetShareIntents.add(shareIntent);
		        shareExecute = true;
			    
			    break;

			case R.id.ad_result_share_fbmessenger:
			case R.id.ad_result_share_telegram:
				File file = new File(imgUrl);
				Uri uri = Uri.fromFile(file);
				shareIntent.setType("image/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				if (!isEmoticon) {
					bodyText = bodyText + linkUrl;
					shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
					// In emoticon mode this intent gets no package, so it is not restricted to the
					// target app.
					shareIntent.setPackage(shareAppPkgName[appNum]);
				}
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        targetShareIntents.add(shareIntent);
		        shareExecute = true;
				break;
				
			case R.id.ad_result_share_twitter:
				File twitterFile = new File(imgUrl);
				Uri twitterUri = Uri.fromFile(twitterFile);
				shareIntent.setType("image/*");
				if (!isEmoticon) {
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
					shareIntent.putExtra(Intent.EXTRA_TITLE, title);
					bodyText = bodyText + linkUrl;
					shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
				}
		
				shareIntent.putExtra(Intent.EXTRA_STREAM, twitterUri);				
				shareIntent.setPackage(shareAppPkgName[appNum]);            
		        targetShareIntents.add(shareIntent);
		        shareExecute = true;
				break;
				
			case R.id.ad_result_share_kakaotalk:
			case R.id.ad_result_share_instagram:

				File instaFile = new File(imgUrl);
				Uri instaUri = Uri.fromFile(instaFile);
				
				shareIntent.setType("image/*");
				shareIntent.setPackage(shareAppPkgName[appNum]);
              
				if (!isEmoticon) {					
					bodyText = bodyText + linkUrl;
					shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
				}				
				
				shareIntent.putExtra(Intent.EXTRA_STREAM, instaUri);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		        targetShareIntents.add(shareIntent);	   				
				shareExecute = true; 
				break;
				
			default:	
				shareExecute = false;
				if(!TextUtils.isEmpty(shareAppPkgName[appNum])){
			    	  toast.showToast("Could not be found Application for " + shareAppPkgName[appNum]);
			    	  shareAppDl(shareAppPkgName[appNum]);
			    }
				return;			
		}
		
		// The receiver gets a List<Intent> in msg.obj under what=1 and is responsible for starting
		// it.
		if(shareExecute == true)
		{    		
			Message msg = new Message();
			msg.obj = targetShareIntents;
			msg.what = 1;
			handler.sendMessage(msg);
		}
	}
}
