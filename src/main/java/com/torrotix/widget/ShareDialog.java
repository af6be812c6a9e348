/*
 * Builds a share sheet as an AlertDialog.Builder whose inflated layout holds a grid of installed
 * target apps, four checkboxes and a close icon. Callers construct it, call init with a Handler
 * and token (which resolves the email slot and builds the grid), pass the content map to setShare,
 * then create and show it. Tapping an icon dismisses the sheet, captures a screenshot of the
 * target view and hands the checked fields to shareContents, which dispatches on the package's
 * index in shareAppPkgName. Some targets are launched directly through activities, URI schemes or
 * the KakaoLink SDK, while generic SEND intents are only built and posted to the handler as a List
 * in a Message, so the handler's owner must start them. The handler also receives a finish or
 * reset code each time myDismiss runs.
 */
package com.torrotix.widget;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ButtonObject;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.torrotix.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends AlertDialog.Builder {

	final String TAG = "ShareDialog";

	/**
	 * Keys read by setShare. dynamicShare reads indexes 0, 1 and 2 as title, body text and link,
	 * so their order matters; "view" and "offset" are not copied into shareData but go to
	 * targetView and mOffset.
	 */
	public static String[] shareItemKeys = {"title", "bodytext", "link", "view", "offset"};

	/**
	 * Message codes posted to the handler: FINISH or RESET on dismiss, chosen by isShare, and EXEC
	 * or EXEC_FINISH when share posts its intent list, also chosen by isShare.
	 */
	public static final int SHARE_DIALOG_FINISH = 0;
	public static final int SHARE_DIALOG_EXEC = 1;
	public static final int SHARE_DIALOG_RESET = 2;
	public static final int SHARE_DIALOG_EXEC_FINISH = 3;


	/**
	 * The index of each entry is the target id used by the SHARE_*_PKG constants; indexes 0 to 5
	 * are blank and are skipped by the grid and by getApplicationID. The "email" placeholder is
	 * replaced in init by getDefaultEmailPkg, and if that finds nothing the slot becomes blank and
	 * the email target drops out of the grid.
	 */
	public String shareAppPkgName[] = { "",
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
									"com.facebook.orca", //SHARE_FBMESSENGER_PKG
									"email"};

	/**
	 * Each constant must equal the position of its package in shareAppPkgName; for example
	 * SHARE_KTALK_PKG is 9 and index 9 holds "com.kakao.talk".
	 */
	public static final int SHARE_BAND_PKG			= 6;
	public static final int SHARE_FACEBOOK_PKG 		= 7;
	public static final int SHARE_KSTORY_PKG		= 8;
	public static final int SHARE_KTALK_PKG			= 9;
	public static final int SHARE_LINE_PKG			= 10;
	public static final int SHARE_PINTEREST_PKG		= 11;
	public static final int SHARE_INSTAGRAM_PKG		= 12;
	public static final int SHARE_TWITTER_PKG		= 13;
	public static final int SHARE_TELEGRAM_PKG		= 14;
	public static final int SHARE_FBMESSENGER_PKG	= 15;
	public static final int SHARE_EMAIL_PKG			= 16;


	/**
	 * When true, most targets leave out title, body and link and send only the image.
	 */
	private boolean isEmoticon = false;

	private FrameLayout shareView;

	private AlertDialog alert;

	Application application;
	Context mContext   = null;
	private IBinder token = null;

	Handler	handler = null;
	private View targetView;
	private HashMap<String, Object> shareData;
	private Map<String, String> serverCallbackArgs;
	private ResponseCallback<KakaoLinkResponse> callback;

	ShareDialog shareDialog;
	CustomToast toast;
	/**
	 * Filled by setShare from the "offset" entry.
	 */
	int mOffset = 0;
	/**
	 * Set to true by setIsShare after a target is tapped, and nothing here sets it back; it turns
	 * dismiss messages from RESET into FINISH and share messages from EXEC into EXEC_FINISH.
	 */
	private boolean isShare = false;

	/**
	 * Everything runs on the application context, so each startActivity call in this class adds
	 * FLAG_ACTIVITY_NEW_TASK, which is required when starting an activity outside an activity
	 * context.
	 */
	public ShareDialog(final Application app) {
		super(app.getApplicationContext());

		application = app;
		mContext = application.getApplicationContext();

		toast = new CustomToast(mContext);

		LayoutInflater  mLi = (LayoutInflater)application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's own layout params are ignored and the view is
		// sized by the dialog it is set into.
		shareView = (FrameLayout)mLi.inflate(R.layout.share_dialog, null);
		shareView.setBackgroundResource(R.drawable.trans_space);
		setView(shareView);
	}

	@Override
	public AlertDialog.Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
		return super.setOnCancelListener(onCancelListener);
	}

	@Override
	public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		// The message is posted when this setter is called, not when the dialog later closes, and
		// isShare is read at that moment.
		if(handler != null) {
				Message msg = new Message();
				msg.what = (isShare) ? SHARE_DIALOG_FINISH : SHARE_DIALOG_RESET;
				handler.sendMessage(msg);
		}
		return super.setOnDismissListener(onDismissListener);
	}

	@Override
	public AlertDialog.Builder setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		return super.setOnKeyListener(onKeyListener);
	}

	/**
	 * Must run before create and show: it stores the handler that myDismiss and share post to, and
	 * it builds the grid. The email slot is resolved first because the adapter built in setUI
	 * reads shareAppPkgName in its constructor.
	 */
	public void init(Handler handler, IBinder token) {
		shareDialog = this;
		this.token = token;
		this.handler = handler;

		// Only the "email" placeholder is replaced; every other entry keeps its fixed package
		// name.
		for (int i = 0; i < shareAppPkgName.length; i++) {
			if (!TextUtils.isEmpty(shareAppPkgName[i])) {
				if ("email".equals(shareAppPkgName[i])) {
					shareAppPkgName[i] = getDefaultEmailPkg();
				}
			}
		}

		setUI();
	}

	/**
	 * shareData is replaced with an empty map even when info is null, so dynamicShare's later
	 * lookups return null instead of throwing.
	 */
	public void setShare(HashMap<String, Object> info) {
		shareData = new HashMap<String, Object>();
		if(info == null) return;

		for(String key : shareItemKeys) {
			if("offset".equals(key)) {
				// The map must hold an Integer under "offset": a missing entry makes the cast
				// return null and the unboxing into mOffset throw.
				mOffset = (Integer)info.get(key);
			}
			else if("view".equals(key)) {
				targetView = (View)info.get(key);
			}
			else {
				shareData.put(key, info.get(key));
			}
		}
	}

	/**
	 * Posts the finish or reset code before closing. alert is assigned only in create(), so the
	 * dialog must have been created through this builder first.
	 */
	private void myDismiss() {

		if(handler != null) {
			Message msg = new Message();
			msg.what = (isShare) ? SHARE_DIALOG_FINISH : SHARE_DIALOG_RESET;
			handler.sendMessage(msg);
		}
		alert.dismiss();
	}

	/**
	 * Keeps the created dialog so myDismiss can close it later.
	 */
	@Override
	public AlertDialog create() {
		alert = super.create();
		return alert;
	}

	/**
	 * The adapter is attached only when the grid has none, so a second init keeps the
	 * installed-app list captured the first time.
	 */
	private void setUI() {

		GridView iconContainer = (GridView)shareView.findViewById(R.id.share_box);
		if (iconContainer != null) {
			if (iconContainer.getAdapter() == null) {
				shareIconGridAdapter shareBoxAdapter = new shareIconGridAdapter();
				iconContainer.setAdapter(shareBoxAdapter);
			}
		}

		ImageView mClose = (ImageView)shareView.findViewById(R.id.share_close);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shareDialog != null) {
					myDismiss();
				}
			}
		});
	}

	public void setEmoticon(boolean enable) {
		isEmoticon = enable;
	}

	@SuppressLint("NewApi")
	public class shareIconGridAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<String> shareApps = new ArrayList<String>();

		public shareIconGridAdapter() {
			for (String pkg : shareAppPkgName) {
				if (!TextUtils.isEmpty(pkg)) {
					if (appInstalled(pkg)) {
						shareApps.add(pkg);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return shareApps.size();
		}

		@Override
		public Object getItem(int pos) {
			return shareApps.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reuses convertView when offered. If the package has no icon the cell is set to GONE
		 * instead of showing a blank image.
		 */
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			ImageView icon;
			TextView iconName;

			if (v == null)  {
				v = inflater.inflate(R.layout.share_icon_item, parent, false);
			}

			icon 	 = (ImageView) v.findViewById(R.id.trans_result_share_icon);
			iconName = (TextView) v.findViewById(R.id.trans_result_share_icon_name);

			Drawable iconFromPackageName = getIconfromPackageName(mContext, shareApps.get(pos));
			if (iconFromPackageName != null) {
				icon.setImageDrawable(iconFromPackageName);
			}
			else {
				v.setVisibility(View.GONE);
			}

			iconName.setText(getNameFromPackageName(mContext, shareApps.get(pos)));

			icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// myDismiss runs before setIsShare, so the first tap posts SHARE_DIALOG_RESET;
					// the messages share posts afterwards see isShare true and carry
					// SHARE_DIALOG_EXEC_FINISH.
					myDismiss();
					setIsShare();
					dynamicShare(shareApps.get(pos));
				}
			});

			return v;
		}
	}

	/**
	 * Returns the package's label, or "unknown" when the package manager has no such package.
	 */
	public String getNameFromPackageName(Context context, String packageName) {
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;

		try {
			ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
			e.printStackTrace();
		}

		return (String)((ai != null)? pm.getApplicationLabel(ai) : "unknown");
	}

	/**
	 * Returns null for a package that is not found, which getView uses to hide the cell.
	 */
	public Drawable getIconfromPackageName(Context context, String packageName) {
		Drawable icon = null;
		PackageManager pm = context.getPackageManager();

		try {
			icon = pm.getApplicationIcon(packageName);
		} catch (final PackageManager.NameNotFoundException e) {
			icon = null;
			e.printStackTrace();
		}

		return icon;
	}

	/**
	 * Scans for the first slot equal to packageName and returns its index, or -1 for an empty or
	 * unknown name; the blank-slot check keeps empty entries from matching. For example,
	 * "com.kakao.talk" gives 9.
	 */
	public int getApplicationID(String packageName) {

		int rtn = -1;
		if (TextUtils.isEmpty(packageName)) {
			return rtn;
		}
		for (int i=0; i<shareAppPkgName.length; i++) {
			String pkgName = shareAppPkgName[i];
			if (packageName.equals(pkgName) && !"".equals(shareAppPkgName[i])) {
				rtn = i;
				break;
			}
		}
		return rtn;
	}
	/**
	 * Derives the type from the URL's extension through MimeTypeMap; the result is null when the
	 * map has no entry for it.
	 */
	public String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}

	/**
	 * Dispatches on the target's index. Each case checks again that the app is present and opens
	 * its store page through shareAppDl when it is not. width and height are used only by the
	 * KakaoTalk path.
	 */
	private void shareContents(String packageName, String title, String bodytext, String url, String imgurl, String imgPath, int width, int height) {

		String title_text = "";
		String bodyText = "";

		int id = getApplicationID(packageName);
		String mimeType = getMimeType(imgurl);
		myLog.d(TAG, "--- shareContents : shootImageUrl(" + imgurl + ")");
		// title_text carries a trailing newline and bodyText is never null; for example, a title
		// of "Hi" gives "Hi\n", and a null title gives "".
		title_text = (!TextUtils.isEmpty(title))? title + "\n" : "";
		bodyText = (!TextUtils.isEmpty(bodytext))? bodytext : "";

		switch(id) {

			// Starts an in-app activity with the content as extras; in emoticon mode only imgurl
			// is passed.
			case SHARE_FACEBOOK_PKG : {

				try {
					if(appInstalled(shareAppPkgName[SHARE_FACEBOOK_PKG])) {
						Intent intent = new Intent(ShareDialog.this.mContext, com.torrotix.facebook.AndroidFacebook.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!isEmoticon) {
							intent.putExtra("urltext", url);
							intent.putExtra("title", title);
							intent.putExtra("bodytext", bodytext);
						}
						if (!TextUtils.isEmpty(imgurl)) {
							intent.putExtra("imgurl", imgurl);
						}

						ShareDialog.this.mContext.startActivity(intent);
					}
					else {
						shareAppDl(shareAppPkgName[SHARE_FACEBOOK_PKG]);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				break;
			}

			// This case alone uses isPackageInstalled, which also requires the app to be enabled.
			case SHARE_KSTORY_PKG : {

				if(isPackageInstalled(mContext, shareAppPkgName[SHARE_KSTORY_PKG])) {

					String appId = mContext.getPackageName();
					String storyLink = "";
					String resultAction = "";
					String appver = "1.0";

					if(isEmoticon || TextUtils.isEmpty(title_text)) {
						title = mContext.getResources().getString(R.string.app_name);
					}

					// With a title present and emoticon mode off, the link is appended on a new
					// line of the body, for example "B" and "U" become "B\nU".
					if(!isEmoticon && !TextUtils.isEmpty(title_text)) {
						bodyText = bodytext + "\n" + url;
					}


					try {
						myLog.d(TAG, "-- kakaostory uri: " + resultAction);
						// Only desc is URL-encoded; title and imgurl go into execparam as they
						// are, and execparam is placed into the storylink query without further
						// encoding. If encoding fails, storyLink falls back to an empty string and
						// the ACTION_VIEW intent below is still started with it.
						String execparam = "{" +
								"title:'" 		+ title  +"'," +
								"desc:'"  		+ URLEncoder.encode(bodyText,"UTF-8")
								+"'," +
								"imageurl:['"   + imgurl +"']" +
								"}";

						storyLink = String.format("storylink://posting?post=%s&appid=%s&appver=%s&apiver=1.0&appname=%s&urlinfo=%s",
								URLEncoder.encode(bodyText,"UTF-8"), appId, appver,
								mContext.getResources().getString(R.string.app_name),
								execparam
								);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
						storyLink = "";
					}

					final Intent kakaoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(storyLink));
					kakaoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(kakaoIntent);

				} else {
					shareAppDl(shareAppPkgName[SHARE_KSTORY_PKG]);
				}
				break;
			}


			// Passes title_text, newline included, and the non-null bodyText to the KakaoLink feed
			// path.
			case SHARE_KTALK_PKG : {

				if (appInstalled(shareAppPkgName[SHARE_KTALK_PKG])) {
		        	sendKakaoTalk(url, title_text, bodyText, imgurl, width, height);
				}
				else {
			           shareAppDl(shareAppPkgName[SHARE_KTALK_PKG]);
				}
				break;
			}

			case SHARE_LINE_PKG : {

				if(appInstalled(shareAppPkgName[SHARE_LINE_PKG])) {

					String linkUrl = null;
					if(!TextUtils.isEmpty(url)){
						try {
							linkUrl = URLEncoder.encode(url, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

					StringBuffer sb = new StringBuffer("");
					sb.append(!TextUtils.isEmpty(title)? title + "%20" : "");
					sb.append(!TextUtils.isEmpty(bodytext)? sb.length() > 0? "%0D%0A" + bodytext : bodytext : "");
					sb.append(!TextUtils.isEmpty(linkUrl)? sb.length() > 0? "%0D%0A" + linkUrl : linkUrl : "");

					// && binds tighter than ||, so emoticon mode always sends the image. Otherwise
					// text without an image sends text, and an empty message with an image sends
					// the image. Both present, or both empty, leads to the text-or-image prompt in
					// choiceShareObject.
					if(isEmoticon || sb.length() == 0 && !TextUtils.isEmpty(imgurl)) {
						sendImageToLine(imgurl);
					}
					else if(sb.length() > 0 && TextUtils.isEmpty(imgurl)) {
						sendTextToLine(sb.toString());
					}
					else {
						choiceShareObject(sb.toString(), imgurl);
					}
				} else {
					shareAppDl(shareAppPkgName[SHARE_LINE_PKG]);
				}
				break;
			}

			// Same pattern as the first in-app activity case, using the pin activity and the same
			// extra keys.
			case SHARE_PINTEREST_PKG : {
				if(appInstalled(shareAppPkgName[SHARE_PINTEREST_PKG])) {

					Intent intent = new Intent(ShareDialog.this.mContext, com.torrotix.pinterest.SendPinterest.class);
					if (!isEmoticon) {
						intent.putExtra("urltext", url);
						intent.putExtra("title", title);
						intent.putExtra("bodytext", bodytext);
					}
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (!TextUtils.isEmpty(imgurl)) {
						intent.putExtra("imgurl", imgurl);
					}
					ShareDialog.this.mContext.startActivity(intent);

				} else {
					shareAppDl(shareAppPkgName[SHARE_PINTEREST_PKG]);
				}
				break;

			}

			// Same pattern, but the in-app activity reads the keys linkButtonText, subTitle, body
			// and imageUrl.
			case SHARE_BAND_PKG : {

				try {
					if(appInstalled(shareAppPkgName[SHARE_BAND_PKG])) {
						Intent intent = new Intent(ShareDialog.this.mContext, com.torrotix.band.NaverBand.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						if (!isEmoticon) {
							intent.putExtra("linkButtonText", url);
							intent.putExtra("subTitle", title);
							intent.putExtra("body", bodytext);
						}
						if (!TextUtils.isEmpty(imgurl)) {
							intent.putExtra("imageUrl", imgurl);
						}

						ShareDialog.this.mContext.startActivity(intent);
					}
					else {
						shareAppDl(shareAppPkgName[SHARE_BAND_PKG]);
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				break;
			}

			// These four targets go through share, which does not start anything itself but posts
			// the built intent to the handler.
			case SHARE_INSTAGRAM_PKG: {
				if(appInstalled(shareAppPkgName[SHARE_INSTAGRAM_PKG])) {
					share(SHARE_INSTAGRAM_PKG, title_text, bodyText, url, imgurl, mimeType);
				} else {
					shareAppDl(shareAppPkgName[SHARE_INSTAGRAM_PKG]);
				}
				break;
			}

			case SHARE_TWITTER_PKG: {
				if(appInstalled(shareAppPkgName[SHARE_TWITTER_PKG])) {
					share(SHARE_TWITTER_PKG, title_text, bodyText, url, imgurl, mimeType);
				} else {
					shareAppDl(shareAppPkgName[SHARE_TWITTER_PKG]);
				}
				break;
			}

			case SHARE_FBMESSENGER_PKG: {

				if(appInstalled(shareAppPkgName[SHARE_FBMESSENGER_PKG])) {
					share(SHARE_FBMESSENGER_PKG, title_text, bodyText, url, imgurl, mimeType);
				} else {
					shareAppDl(shareAppPkgName[SHARE_FBMESSENGER_PKG]);
				}

				break;
			}

			case SHARE_TELEGRAM_PKG: {
				if(appInstalled(shareAppPkgName[SHARE_TELEGRAM_PKG])) {
					share(SHARE_TELEGRAM_PKG, title_text, bodyText, url, imgurl, mimeType);
				} else {
					shareAppDl(shareAppPkgName[SHARE_TELEGRAM_PKG]);
				}
				break;
			}

			// setIsShare runs before myDismiss here, so this dismissal posts SHARE_DIALOG_FINISH.
			case SHARE_EMAIL_PKG: {
				if(appInstalled(shareAppPkgName[SHARE_EMAIL_PKG])) {

					setIsShare();
					myDismiss();

					Intent it = new Intent(Intent.ACTION_SENDTO);
					it.setType("application/image");
					// Intent.setData clears the type set on the line before, so the intent
					// resolves on the mailto scheme alone.
					it.setData(Uri.parse("mailto:"));
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					if(!isEmoticon) {
						it.putExtra(Intent.EXTRA_SUBJECT, bodytext);
						it.putExtra(Intent.EXTRA_TEXT, title + "\n" + url);
					}
					if(!TextUtils.isEmpty(imgurl)) {
						it.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgurl));

					}
					mContext.startActivity(it);


				} else {
					shareAppDl(shareAppPkgName[SHARE_EMAIL_PKG]);
				}
				break;
			}
		}
	}

	private void shareAppDl(String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * Counts a package as installed whenever the package manager has info for it, whether or not
	 * the app is enabled.
	 */
	private boolean appInstalled(String pkgName) {

		boolean rtn = false;
		PackageManager mPM = mContext.getPackageManager();

		try {
			mPM.getPackageInfo( pkgName, 0 );
			rtn = true;
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
		}

		return rtn;
	}

	/**
	 * Stricter than appInstalled: returns false when the package is missing and otherwise reports
	 * ApplicationInfo.enabled.
	 */
	private boolean isPackageInstalled(Context c, String targetPackage) {
		PackageManager pm	= c.getPackageManager();
		ApplicationInfo info = null;

		try {
			info = pm.getApplicationInfo(targetPackage, 0);
		} catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
		return info.enabled;
	}

	private boolean sendTextToLine(String urltext){
		boolean rtn = true;
		try {
			Intent lineIntent = Intent.parseUri("line://msg/text/" + urltext, Intent.URI_INTENT_SCHEME);

			lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(lineIntent);
		} catch (Exception e) {
			e.printStackTrace();
			rtn = false;
		}
		return rtn;
	}

	/**
	 * parseUri may yield an intent without an action, so ACTION_VIEW is set explicitly. Returns
	 * false on any exception.
	 */
	private boolean sendImageToLine(String imgurl){
		boolean rtn = true;
		try {
			Intent lineIntent = Intent.parseUri("line://msg/image/" + imgurl, Intent.URI_INTENT_SCHEME);
			lineIntent.setAction(Intent.ACTION_VIEW);

			lineIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(lineIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
			rtn = false;
		}
		return rtn;
	}

	/**
	 * Stores the response callback and serverCallbackArgs in fields, which sendDefaultFeedTemplate
	 * reads, so both must be assigned before that call. Each callback reports the outcome in a
	 * long toast.
	 */
	private void sendKakaoTalk(String url, String title, String bodyText, String imgurl, int width, int height) {

		callback = new ResponseCallback<KakaoLinkResponse>() {

			@Override
			public void onFailure(ErrorResult errorResult) {
				// 에러를 설명하는 메시지
				String message = errorResult.getErrorMessage();

				myLog.e(TAG, "*** onFailure: " + message);

				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSuccess(KakaoLinkResponse result) {
				myLog.e(TAG, "*** onSuccess: Successfully sent KakaoLink v2 message.");

				Toast.makeText(mContext, "Successfully sent KakaoLink v2 message.", Toast.LENGTH_LONG).show();
			}
		};
		
		
		serverCallbackArgs = new HashMap<String, String>();
        serverCallbackArgs.put("user_id", "1234");
        serverCallbackArgs.put("title", title);

        sendDefaultFeedTemplate(url, title, bodyText, imgurl, width, height);
	}

	/**
	 * Sends plain text through a chooser limited to the talk package; the chooser intent carries
	 * FLAG_ACTIVITY_NEW_TASK because the context is the application.
	 */
	private void sendTextToKaKao(String urltext){
		Intent kakaoIntent = new Intent();
		kakaoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		kakaoIntent.setAction(Intent.ACTION_SEND);
		kakaoIntent.putExtra(Intent.EXTRA_TEXT, urltext);
		kakaoIntent.setType("text/plain");
		kakaoIntent.setPackage("com.kakao.talk");
		mContext.startActivity(Intent.createChooser(kakaoIntent, mContext.getResources().getString(R.string.text_share_intent_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * Only the chooser wrapper gets FLAG_ACTIVITY_NEW_TASK; the inner SEND intent does not carry
	 * it.
	 */
	private void sendImageToKaKao(String imgurl){
		Intent kakaoIntent = new Intent();

		kakaoIntent.setAction(Intent.ACTION_SEND);
		kakaoIntent.setType("image/png");
		kakaoIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgurl));

		kakaoIntent.setPackage("com.kakao.talk");
		mContext.startActivity(Intent.createChooser(kakaoIntent, mContext.getResources().getString(R.string.text_share_intent_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * A null array produces an empty EXTRA_STREAM list rather than an error.
	 */
	private void sendMultipleImagesToKaKao(String [] uris){
		Intent kakaoIntent = new Intent();

		kakaoIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		kakaoIntent.setType("image/png");

		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		if(uris != null){
			for(String uri : uris){
				fileUris.add(Uri.parse(uri));
			}
		}
		kakaoIntent.setPackage("com.kakao.talk");
		kakaoIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		mContext.startActivity(Intent.createChooser(kakaoIntent, mContext.getResources().getString(R.string.text_share_intent_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	private void sendDefaultFeedTemplate(String url, String title, String bodyText, String imgurl, int width, int height) {
		
		myLog.e(TAG, "*** urlText: " + url);
		myLog.e(TAG, "*** title: " + title);
		myLog.e(TAG, "*** bodyText: " + bodyText);
		myLog.e(TAG, "*** imgUrl: " + imgurl);
		// Builds "<share_url>/openUrl.php?url=<url>", with url percent-encoded as a query value.
		String linkUrl = String.format("%s/openUrl.php?url=%s", mContext.getResources().getString(R.string.share_url), Uri.encode(url));
		
        // The content block uses imgurl both as its image and as its web link. The first button
        // opens the image, and the second opens linkUrl, whose url is percent-encoded by
        // Uri.encode, so "a b" becomes "a%20b".
        FeedTemplate template = FeedTemplate
				.newBuilder(ContentObject.newBuilder(title,
						imgurl,
						LinkObject.newBuilder().setWebUrl(imgurl)
								.setMobileWebUrl(imgurl).build())
						.setDescrption(bodyText)
						.build())
				.addButton(
						new ButtonObject("이미지 보기", LinkObject.newBuilder()
						.setWebUrl(imgurl).setMobileWebUrl(imgurl).build()))
				.addButton(
                        new ButtonObject("자세히 보기", LinkObject.newBuilder()
                                .setWebUrl(linkUrl)
                                .setMobileWebUrl(linkUrl).build()))
				.build();
		
        // Sends with the SDK's default template and reports the result through the callback stored
        // by sendKakaoTalk.
        KakaoLinkService.getInstance().sendDefault(mContext, template, serverCallbackArgs, callback);
	}

	/**
	 * Offers a choice between sending the text and sending the image. The prompt is not
	 * cancelable, so the key listener below is what lets the back key close it.
	 */
	private void choiceShareObject(final String url, final String shootImgUrl){
		final CustomAlertDialogBuilder mesgBox = new CustomAlertDialogBuilder(application);
		mesgBox.setTitle(mContext.getResources().getString(R.string.share_object_title));
		mesgBox.setMessage(mContext.getResources().getString(R.string.share_object_message));
		mesgBox.setCancelable(false);
		mesgBox.setPositiveButton(mContext.getResources().getString(R.string.share_object_item1), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mesgBox != null) {
					mesgBox.dismiss();
				}
				sendTextToLine(url);
			}
		});
		mesgBox.setNegativeButton(mContext.getResources().getString(R.string.share_object_item2), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mesgBox != null) {
					mesgBox.dismiss();
				}
				sendImageToLine(shootImgUrl);
			}
		});
		mesgBox.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				// Back Key Clear
				if ( keyCode == KeyEvent.KEYCODE_BACK ) {
					arg0.dismiss();
				}
				// Returning false leaves the back key event unconsumed after the dialog is
				// dismissed.
				return false;
			}
		});
		mesgBox.setCancelable(false);
		mesgBox.create();
		mesgBox.show();
	}

	/**
	 * 일반적인 SEND 방식으로 보낸다.. 대부분이 어플이 지원함.
	 *
	 * @param type
	 * @param subject
	 * @param text
	 * @param url
	 * @param imgUrl
	 * @param mimeType
	 */
	@SuppressLint("DefaultLocale")
	private void share(int type, String subject, String text, String url, String imgUrl, String mimeType) {

		// Builds at most one ACTION_SEND intent aimed at the target package, puts it in a List and
		// posts it as msg.obj; the receiver of the message starts it. When nothing usable can be
		// attached, the method shows an alert and returns without posting anything.
		boolean isValid = false;
		Intent share = null;

		PackageManager pManager = mContext.getPackageManager();
		String pkgName = shareAppPkgName[type];

		// A null launch intent means the package cannot be launched, so the method sends the user
		// to the store instead.
		Intent launchPkg = pManager.getLaunchIntentForPackage(pkgName);
		if (launchPkg == null) {
			// 설치되어 있지 않음.
			toast.showToast("Could not be found Application for " + pkgName);
			shareAppDl(pkgName);
			return;
		}

		List<Intent> targetedShareIntents = new ArrayList<Intent>();


		share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// Joins the text and the link with a newline; for example, "B" and "U" give "B\nU".
		// subject is not included, and only the email and talk branches put it in EXTRA_SUBJECT.
		StringBuffer sb = new StringBuffer("");
		if (!TextUtils.isEmpty(text)) {
			sb.append(text);
		}

		if (!TextUtils.isEmpty(url)) {
			if (sb.length() > 0) {
				sb.append("\n" + url);
			}
			else {
				sb.append(url);
			}

		}

		switch(type) {
		// This target needs an image and never receives text; without an image the alert also
		// closes the sheet.
		case SHARE_INSTAGRAM_PKG : {
			myLog.d(TAG, "-- share : INSTAGRAM : " + shareAppPkgName[type]);

			share.setType("image/*");
			share.setPackage(shareAppPkgName[type]);
			if (!TextUtils.isEmpty(imgUrl)) {
				// Uri.fromFile needs a filesystem path, which is why dynamicShare captures with
				// isLocalPath true for the targets that reach this method.
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("An image is required.", true);
				return;
			}
			break;
		}
		case SHARE_FBMESSENGER_PKG : {
			share.setType("image/*");
			share.setPackage(shareAppPkgName[type]);
			boolean isUsable = false;
			if (!TextUtils.isEmpty(imgUrl)) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				isUsable = true;
			}

			if (!isEmoticon && sb.length() > 0) {
				share.putExtra(Intent.EXTRA_TEXT, sb.toString());
				isUsable = true;
			}

			if (isUsable) {
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("You have nothing to share.", true);
				return;
			}
			break;
		}
		case SHARE_EMAIL_PKG : {
			share.setType("message/rfc822");
			share.setData(Uri.parse("mailto:"));
			share.setPackage(shareAppPkgName[type]);
			share.putExtra(Intent.EXTRA_SUBJECT, subject);

			boolean isUsable = false;
			if (!TextUtils.isEmpty(imgUrl)) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				isUsable = true;
			}

			if (!isEmoticon && sb.length() > 0) {
				share.putExtra(Intent.EXTRA_TEXT, sb.toString());
				isUsable = true;
			}

			if (isUsable) {
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("You have nothing to share.", true);
				return;
			}
			break;
		}
		case SHARE_TWITTER_PKG : {
			myLog.d(TAG, "-- share : TWITTER : " + shareAppPkgName[type] + ":" + imgUrl);

			// The wildcard type lets a text-only share resolve when no image is attached.
			share.setType("*/*");
			share.setPackage(shareAppPkgName[type]);
			boolean isUsable = false;
			if (!TextUtils.isEmpty(imgUrl)) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				isUsable = true;
			}

			if (!isEmoticon && sb.length() > 0) {
				share.putExtra(Intent.EXTRA_TEXT, sb.toString());
				isUsable = true;
			}

			if (isUsable) {
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("You have nothing to share.", true);
				return;
			}
			break;
		}
		case SHARE_TELEGRAM_PKG : {
			share.setType("image/*");
			share.setPackage(shareAppPkgName[type]);
			boolean isUsable = false;
			if (!TextUtils.isEmpty(imgUrl)) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				isUsable = true;
			}

			if (!isEmoticon && sb.length() > 0) {
				share.putExtra(Intent.EXTRA_TEXT, sb.toString());
				isUsable = true;
			}

			if (isUsable) {
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("You have nothing to share.", true);
				return;
			}
			break;
		}

		case SHARE_KTALK_PKG : {
			share.setType("image/*");
			share.setPackage(shareAppPkgName[type]);
			boolean isUsable = false;
			if (!isEmoticon) {
				if (sb.length() > 0) {
					share.putExtra(Intent.EXTRA_TEXT, sb.toString());
					isUsable = true;
				}

				if (!TextUtils.isEmpty(subject)) {
					share.putExtra(Intent.EXTRA_SUBJECT, subject);
					isUsable = true;
				}
			}

			if (!TextUtils.isEmpty(imgUrl)) {
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imgUrl)));
				isUsable = true;
			}

			if (isUsable) {
				targetedShareIntents.add(share);
				isValid = true;
			}
			else {
				alert("You have nothing to share.", true);
				return;
			}
			break;
		}
		default : {
			break;
		}
		}

		// isValid is false only for a type outside the handled cases, which falls through to the
		// toast and the store page. handler is dereferenced without a check, so init must have
		// run.
		if (isValid) {
			Message msg = new Message();
			msg.obj = targetedShareIntents;
			msg.what = (isShare) ? SHARE_DIALOG_EXEC_FINISH : SHARE_DIALOG_EXEC;

			handler.sendMessage(msg);
		} else if (!TextUtils.isEmpty(pkgName)) {
			toast.showToast("Can't find Application");
			shareAppDl(pkgName);
		}
	}

	/**
	 * Uploads the capture through ViewShoot with the device id; dynamicShare reads the keys "url",
	 * "file", "width" and "height" from the returned map.
	 */
	private HashMap<Object, String> getScreenShotServer(View v) {

		String devid = com.torrotix.Common.getDevice(mContext);

		ViewShoot viewShoot = new ViewShoot(mContext);

		return viewShoot.shootAndUpload(devid, v);
    }

	private HashMap<Object, String> getScreenShot(boolean isLocalPath, View v) {

		HashMap<Object, String> rtn = new HashMap<Object, String>();

	    String root = Environment.getExternalStorageDirectory().toString();
	    File mediaDir = new File(root + mContext.getResources().getString(R.string.path));

	    if(!mediaDir.isDirectory()) {
	    	if(mediaDir.isFile()) {
	    		mediaDir.delete();
	    	}
	    	mediaDir.mkdir();
	    }

		String URL = mediaDir + File.separator + String.valueOf(System.currentTimeMillis()) + ".png";

		myLog.d(TAG, "SCREEN SHOOT: " + URL);

		ViewShoot viewShoot = new ViewShoot(mContext);

		if(viewShoot.shoot(URL, v)) {

			File file=new File(URL);
			Uri uri=Uri.fromFile(file);
			int width = 0;
			int height = 0;

			int[] whList = com.torrotix.Common.getUrlImageSize(mContext, uri);

			width = whList[0];
			height = whList[1];

			if(isLocalPath) {
				rtn.put("url", URL);
			} else {
				rtn.put("url", uri.toString());
			}
			rtn.put("file"	, URL);
			rtn.put("width"	, String.valueOf(width));
			rtn.put("height", String.valueOf(height));

		}
		else {
			return null;
		}
		return rtn;
    }

	/**
	 * Picks the capture method by target. INSTAGRAM, TWITTER, TELEGRAM and FBMESSENGER get a local
	 * path for share's Uri.fromFile, LINE and EMAIL get a file URI string, and every other target
	 * gets the server upload.
	 */
	private void dynamicShare(String pkgName) {

		int packageID = getApplicationID(pkgName);

		String shootImageUrl= null;
		String shootImagePath = null;
		int files_width = 0;
		int files_height = 0;

		// The alert is shown without stopping the method, so execution continues to the capture
		// below.
		if(targetView == null) {
			alert("Can't find View for share!", true);
		}

		try {

			HashMap<Object, String> scrShot;

			switch(packageID) {

			case SHARE_LINE_PKG: {
				scrShot = getScreenShot(false, targetView);
				break;
			}

			case SHARE_INSTAGRAM_PKG: {
				scrShot = getScreenShot(true, targetView);
				break;
			}
			case SHARE_TWITTER_PKG: {
				scrShot = getScreenShot(true, targetView);
				break;
			}
			case SHARE_TELEGRAM_PKG: {
				scrShot = getScreenShot(true, targetView);
				break;
			}

			case SHARE_FBMESSENGER_PKG: {
				scrShot = getScreenShot(true, targetView);
				break;
			}

			case SHARE_EMAIL_PKG: {
				scrShot = getScreenShot(false, targetView);
				break;
			}

			default: {
				scrShot = getScreenShotServer(targetView);
				break;
			}
			}

		    // Any exception during capture or parsing, including a null map from a failed shot, is
		    // caught below, leaving the URL and path null and the size 0 while sharing continues.
		    shootImageUrl	= scrShot.get("url");
		    shootImagePath	= scrShot.get("file");
			files_width 	= Integer.parseInt(scrShot.get("width"));
			files_height 	= Integer.parseInt(scrShot.get("height"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		myLog.d(TAG, "shootImageUrl: " + shootImageUrl);

		// 내용
		String title	 = (String)shareData.get(shareItemKeys[0]);
		String bodyText  = (String)shareData.get(shareItemKeys[1]);
		String url		 = (String)shareData.get(shareItemKeys[2]);

		// For a WebView, empty fields fall back to "[app name]" for the title, the page title for
		// the body and the page URL for the link.
		if (targetView instanceof WebView) {
			if (TextUtils.isEmpty(title)) {
				title	 = "[" + mContext.getResources().getString(R.string.app_name) + "]";
			}
			if (TextUtils.isEmpty(bodyText)) {
				bodyText = ((WebView)targetView).getTitle();
			}
			if (TextUtils.isEmpty(url)) {
				url = ((WebView)targetView).getUrl();
			}
		}

		// 개별 항목 설정
		CheckBox item1 = (CheckBox)shareView.findViewById(R.id.share_item1);
		CheckBox item2 = (CheckBox)shareView.findViewById(R.id.share_item2);
		CheckBox item3 = (CheckBox)shareView.findViewById(R.id.share_item3);
		CheckBox item4 = (CheckBox)shareView.findViewById(R.id.share_item4);

		// Each checkbox gates one field: item1 the title, item2 the body, item4 the link, and
		// item3 both the image URL and its file path.
		shareContents(	pkgName,
						(item1.isChecked())? title 			: null,
						(item2.isChecked())? bodyText 		: null,
						(item4.isChecked())? url 			: null,
						(item3.isChecked())? shootImageUrl 	: null,
						(item3.isChecked())? shootImagePath : null,
						files_width,
						files_height
				);
	}

	// 메시지박스
	private void alert(String message, final boolean isFinish) {
		// Shows a one-button dialog. When isFinish is true, OK also runs myDismiss, which posts
		// another handler message and dismisses the share sheet.
		final CustomAlertDialogBuilder myDialog = new CustomAlertDialogBuilder(application);
		myDialog.setCustomAlertDialog(
				message,
				new String[] {
						mContext.getResources().getString(R.string.btn_ok)
				},
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
						if (isFinish) {
							myDismiss();
						}
					}
				}
		);
		myDialog.create();
		myDialog.show();
	}

	/**
	 * Called on tap and by the email case; it only ever sets the flag to true.
	 */
	public void setIsShare() {
		isShare = true;
	}

	/**
	 * Queries activities that handle a message/rfc822 SEND and returns the first package whose
	 * name contains "email". Returns "" when none does, which leaves the email slot blank and
	 * hidden. The first loop only logs the candidates.
	 */
	private String getDefaultEmailPkg() {
		String pkgName = "";
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
		for (ResolveInfo info : matches) {
			myLog.d(TAG, "-- getDefaultEmailPkg: " + info.activityInfo.packageName);
		}
		for (ResolveInfo info : matches) {
			if (!TextUtils.isEmpty(info.activityInfo.packageName) && info.activityInfo.packageName.contains("email")) {
				pkgName = info.activityInfo.packageName;
				break;
	    	}
		}
		return pkgName;
	}
}
