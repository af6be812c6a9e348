/*
 * Wraps an Android WebView in an inflated browser frame with a URL label, favicon, progress bar,
 * ad banner and a fullscreen container, and routes what the page asks for: navigation, downloads,
 * pop-up windows and HTML5 fullscreen video. Construction runs init, which inflates the frame,
 * installs the two client classes, applies settings, loads the banner and sets the download
 * listener, then adds this view to the content frame; callers attach the root from getLayout. Link
 * schemes the WebView should not load are turned into intents. Pop-ups from onCreateWindow are
 * pushed onto the static ADView.WebViewArr list, and onKeyDown pops them. The fullscreen state in
 * mCustomView and mCustomViewCallback is shared by onShowCustomView, onHideCustomView and
 * inCustomView.
 */
package com.torrotix.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.myLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The context passed to any constructor must be an Activity, because init casts it and later calls
 * Activity methods.
 */
public class HTML5WebView extends WebView {
	// Declare
	private final String TAG = "HTML5WebView";
	/**
	 * mContext and activity hold the same object; the first is used for resources and intents, the
	 * second for dialogs and the window.
	 */
	private Context mContext;
	private Activity activity;

	/**
	 * Kept so hideCustomView can reach the same client whose state it clears.
	 */
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Root container returned by getLayout; it holds the inflated frame, which in turn holds this
	 * WebView.
	 */
	private FrameLayout mLayout;
	private FrameLayout mBrowserFrameLayout, mCustomViewContainer;
	private FrameLayout mContentView;
	private FrameLayout ad_top_navibar;
	private LinearLayout adarea = null;
	/**
	 * Non-null only while a fullscreen custom view is showing; onKeyDown and inCustomView read it.
	 */
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private TextView URLtext;
	private ProgressBar progressBar;
	private ImageView Favicon;
	
	/**
	 * Stays null unless the Handler constructor is used; every send checks for null first.
	 */
	Handler mHandler = null;

	CustomToast toast = null;

	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public HTML5WebView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The handler is assigned after init because init sets mHandler to null.
	 */
	public HTML5WebView(Context context, Handler handler) {
		super(context);
		init(context);
		mHandler = handler;
	}

	public HTML5WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	float adAreaX = 0;
	/**
	 * Starts as the banner's declared layout height and is replaced by the measured ad height in
	 * onAdLoaded; slideToTop subtracts it from the scroll offset.
	 */
	int adAreaHeight = 0;

	@SuppressLint({ "SdCardPath", "NewApi" })
	private void init(Context context) {
		mContext = context;
		// A non-Activity context throws ClassCastException here, before any view is built.
		activity = (Activity) mContext;
		
		mHandler = null;

		toast = new CustomToast(mContext);

		mLayout = new FrameLayout(context);
		if (mBrowserFrameLayout == null) {
			mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(activity)
					.inflate(R.layout.adview_layout, null);
		}

		mContentView = (FrameLayout) mBrowserFrameLayout
				.findViewById(R.id.main_content);
		mCustomViewContainer = (FrameLayout) mBrowserFrameLayout
				.findViewById(R.id.fullscreen_custom_content);
		progressBar = (ProgressBar) mBrowserFrameLayout
				.findViewById(R.id.progressBar1);
		URLtext = (TextView) mBrowserFrameLayout.findViewById(R.id.urlText);
		ad_top_navibar = (FrameLayout) mBrowserFrameLayout
				.findViewById(R.id.ad_top_navibar);

		adarea = (LinearLayout) mBrowserFrameLayout
				.findViewById(R.id.banner_area);

		Configuration mConfiguration = this.getResources().getConfiguration();

		// In landscape the banner area is removed from layout from the start.
		if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			adarea.setVisibility(View.GONE);
		}

		adAreaX = adarea.getX();

		// Posting defers the read until the view's message queue runs. If the layout declares
		// wrap_content or match_parent, this reads the negative constant -2 or -1 instead of
		// pixels, and that value stays until an ad loads.
		adarea.post(new Runnable() {

			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams = adarea.getLayoutParams();
				adAreaHeight = layoutParams.height;

			}
		});

		Favicon = (ImageView) mBrowserFrameLayout
				.findViewById(R.id.favicon_image);

		// The frame fills the root container; this is the only use of COVER_SCREEN_PARAMS.
		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);

		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		setWebViewClient(new MyWebViewClient());
		
		// Hardware acceleration is turned on for the whole activity window, not only for this
		// view.
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Cache, history and form data are cleared each time a view is built, so each instance
		// starts empty.
		clearCache(true);
		clearHistory();
		clearFormData();

		setFocusable(true);
		setFocusableInTouchMode(true);

		setWebViewOptions(this);

		myLog.d(TAG, "setShowBanner: " + ADView.getShowBanner());

		// The banner is wired only when ADView allows it. ADView.adMob is static, so the most
		// recently built instance replaces any earlier banner reference.
		if (ADView.getShowBanner() == true) {

			ADView.adMob = (AdView) mBrowserFrameLayout
					.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();

			ADView.adMob.loadAd(adRequest);

			ADView.adMob.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					if (ADView.adMob != null) {
						myLog.d(TAG, "onAdLoaded height="
								+ ADView.adMob.getHeight());

						// The measured height in pixels replaces the declared height read in the
						// posted runnable.
						setAdAreaHeight(ADView.adMob.getHeight());
					}
				}

				/**
				 * Called when an ad is clicked and about to return to the
				 * application.
				 */
				@Override
				public void onAdOpened() {
				}

				/**
				 * Called when an ad request failed.
				 */
				@Override
				public void onAdFailedToLoad(int errorCode) {

				}

				/**
				 * Called when an ad leaves the application (e.g., to go to the
				 * browser).
				 */
				@Override
				public void onAdLeftApplication() {
				}

				/**
				 * Called when the user returns to the application after an ad
				 * click.
				 */
				@Override
				public void onAdClosed() {

				}
			});
		}

		// Routes each download to a choice dialog, an external app, an inline embed or the
		// download manager, checking the cases in the order written.
		setDownloadListener(new DownloadListener() {
			@SuppressLint("DefaultLocale")
			@Override
			public void onDownloadStart(final String url, final String userAgent,
					final String contentDisposition, final String mimetype,
					final long contentLength) {

				Log.d(TAG, "============");
				Log.d(TAG, "minetype: " + mimetype);
				Log.d(TAG, "============");

				// The URL test looks only at the suffix, so "a.mp4?x=1" misses it, but it still
				// matches when the server sends a video or audio MIME type.
				if (url.endsWith(".mp4") || url.endsWith(".mp3")
						|| url.endsWith(".avi") || url.endsWith(".mpg")
						|| url.endsWith(".mov") || url.endsWith(".3gp")
						|| mimetype.startsWith("video")
						|| mimetype.startsWith("audio")) {
					final CustomAlertDialog builder =
							new CustomAlertDialog(activity);

					// The three labels line up with the three listeners that follow: download,
					// play and cancel.
					builder.setCustomAlertDialog(
							mContext.getResources().getString(R.string.download_mp4_mesg),
							new String[] {
									mContext.getResources().getString(R.string.download_btn_download),
									mContext.getString(R.string.download_btn_play),
									mContext.getString(R.string.download_btn_cancel) }, new OnClickListener() {

								@Override
								public void onClick(View v) {
									builder.dismiss();
									downloadNow(url, userAgent, contentDisposition,
											mimetype, contentLength);
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									builder.dismiss();
									// play
									String mediatype = "";

									if (mimetype.startsWith("video")) {
										mediatype = "video/*";
									} else if (mimetype.startsWith("audio")) {
										mediatype = "audio/*";
									} else {
										mediatype = mimetype;
									}
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.parse(url),
											mediatype);
									mContext.startActivity(intent);
								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									builder.dismiss();
								}
							});
					builder.show();
				} else if (url.startsWith("vnd.youtube")) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					mContext.startActivity(intent);
				} else if (mimetype.contains("flash")) {

					Log.d(TAG, "play flash contents: " + url);

					String html = getHTML(url);

					Log.d(TAG, "=================");
					Log.d(TAG, html);
					Log.d(TAG, "=================");

					loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);

					// refresh does not reload anything; it only relaxes the StrictMode thread
					// policy on the calling thread.
					refresh();

				} else {
					downloadNow(url, userAgent, contentDisposition, mimetype,
							contentLength);
				}
			}
		});

		// This view is added to the content frame last, after all clients, settings and listeners
		// are in place.
		mContentView.addView(this);
	}

	/**
	 * Shows or hides the banner area and the top navigation bar together; each is skipped if its
	 * lookup found nothing.
	 */
	public void setAdBannerShow(boolean b_show) {
		if (b_show) {
			if (adarea != null) {
				adarea.setVisibility(View.VISIBLE);
			}
			if (ad_top_navibar != null) {
				ad_top_navibar.setVisibility(View.VISIBLE);
			}
		} else {
			if (adarea != null) {
				adarea.setVisibility(View.GONE);
			}
			if (ad_top_navibar != null) {
				ad_top_navibar.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setWebViewOptions(WebView webview) {
		WebSettings webSettings = webview.getSettings();

		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);

		
		webSettings.setDomStorageEnabled(true);

		// Plugin support is requested only on API levels 8 through 18.
		if (android.os.Build.VERSION.SDK_INT >= 8
				&& android.os.Build.VERSION.SDK_INT <= 18) {
			webSettings.setPluginState(WebSettings.PluginState.ON);
		}

		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// LOAD_NO_CACHE fetches from the network each time, even though app cache and databases
		// are enabled below.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);

		// Together with automatic window opening, this makes window.open and target="_blank" reach
		// MyWebChromeClient.onCreateWindow.
		webSettings.setSupportMultipleWindows(true);

		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

		webSettings.setBuiltInZoomControls(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setGeolocationEnabled(true);
		// The location permission database goes under /data/data/ plus a path from a string
		// resource.
		webSettings.setGeolocationDatabasePath("/data/data/"
				+ mContext.getString(R.string.path));

		webSettings.setDomStorageEnabled(true);

	}

	int getAdAreaHeight() {
		return adAreaHeight;
	}

	private void setAdAreaHeight(int adarea_height) {
		adAreaHeight = adarea_height;
	}

	/**
	 * Cleared when either slide animation ends.
	 */
	boolean bannerAnimationFlag = false;

	// /////////////////////////////////////////////
	// ad banner animation
	public void slideToBottom(final View view) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, view
				.getHeight(), 0);
		anim.setDuration(500);
		// fillAfter keeps the final transform after the animation ends, rather than letting the
		// view jump back.
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setRepeatMode(0);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.VISIBLE);

				bannerAnimationFlag = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(anim);

	}

	// /////////////////////////////////////////////
	// ad banner animation
	public void slideToTop(final View view) {
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, view
				.getHeight());
		anim.setDuration(500);
		anim.setFillAfter(true);
		anim.setFillEnabled(true);
		anim.setRepeatMode(0);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				WebView webview = HTML5WebView.this;

				int scrollY = webview.getScrollY();

				view.setVisibility(View.GONE);
				view.invalidate();

				webview.scrollTo(0, scrollY - adAreaHeight);

				bannerAnimationFlag = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		view.startAnimation(anim);

	}

	private void refresh() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.permitAll().build());
	}

	/**
	 * Handles page events for this main view; pop-ups use their own client, built in
	 * onCreateWindow.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			// Uses the page's icon when one is given, otherwise the bundled default favicon.
			if (favicon != null) {
				Favicon.setImageBitmap(favicon);
			} else {
				Favicon.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.favicon));
			}

			URLtext.setText(url);

			// Below API 11 the scheme dispatch also runs here, and the load is stopped whenever
			// dispatch takes the URL.
			if (android.os.Build.VERSION.SDK_INT < 11) {
				if (shouldOverrideUrlLoading(view, url) == true) {
					view.stopLoading();
				}
			}
			
			// Page start sends IS_SETTITLE_DISABLE; onReceivedTitle later sends
			// IS_SETTITLE_ENABLE.
			if( mHandler != null) {
				mHandler.sendEmptyMessage(ADView.IS_SETTITLE_DISABLE);
			}

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean b_retval = false;

			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				mContext.startActivity(intent);

				b_retval = true;
			} else if (url.startsWith("mailto:")) {
				String email = url.replace("mailto:", "");
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				intent.putExtra(Intent.EXTRA_SUBJECT, "제목");
				intent.putExtra(Intent.EXTRA_TEXT, "내용");
				mContext.startActivity(Intent.createChooser(intent, "이메일 전송"));

				b_retval = true;

			} else if (url.startsWith("http://") || url.startsWith("https://")) {
				b_retval = false;
			} else {
				// Links with the kakaolink prefix open only if KakaoLink reports an app that can
				// take them; otherwise a toast appears. The URL counts as handled either way.
				if (url.startsWith("kakaolink")) {
					if (KakaoLink.getLink(mContext.getApplicationContext())
							.isAvailableIntent()) {
						loadkakao(url);
					} else {
						Log.w(TAG, "KakaoTalk is not installed!");
						toast.showToast("KakaoTalk is not installed!");
					}

					b_retval = true;
				} else if (url.startsWith("intent://")) {

					try {
						// Adding the browsable category and clearing the component and selector
						// lets only browsable activities that match the intent filter receive it.
						// A parse or launch failure shows the exception text, and the URL is still
						// counted as handled.
						Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						// Intent.setSelector exists only from API 15.
						if (Build.VERSION.SDK_INT >= 15) {
							intent.setSelector(null);
						}
						mContext.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						toast.showToast(e.toString());
					}

					b_retval = true;
				} else {
					b_retval = false;
				}
			}

			// The base method is called on both paths, but its result is returned only when
			// nothing here took the URL.
			if (!b_retval)
				return super.shouldOverrideUrlLoading(view, url);
			else
				super.shouldOverrideUrlLoading(view, url);

			return b_retval;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			if( mHandler != null) {
				// A finished load sends IS_SETICON, the same code that onReceivedIcon sends.
				mHandler.sendEmptyMessage(ADView.IS_SETICON);
			}

			refresh();
			myLog.e(TAG, "onPageFinished..." + url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			super.onReceivedSslError(view, handler, error);

			myLog.e(TAG, "onReceivedSslError..." + error);
			toast.showToast("SSL Loading error! " + error);

			// The load is cancelled for every certificate error, after a toast shows the error.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			myLog.e(TAG, errorCode + " onReceivedError..." + description
					+ " URL:" + failingUrl);

			// Any load error replaces the page with the bundled error page and passes the error
			// code to ADView.
			loadUrl("file:///android_asset/web_error.html");
			ADView.showError(errorCode);
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url,
				boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);

			try {
				URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				myLog.e(TAG,
						"UnsupportedEncodingException: " + e.toString());
				e.printStackTrace();
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		/**
		 * Only adds a log line; the decision about the redirects is left to the base class.
		 */
		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {
			super.onTooManyRedirects(view, cancelMsg, continueMsg);
			myLog.e(TAG, "onTooManyRedirects >>> "
					+ continueMsg.toString());
		}
	}

	private class MyWebChromeClient extends WebChromeClient {

		/**
		 * Decoded from resources on first request, then reused for every video.
		 */
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;
		
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			myLog.d(TAG, " -- onCreateWindow");

			WebView newWebView = new WebView(HTML5WebView.this.getContext());
			setWebViewOptions(newWebView);

			newWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					myLog.d(TAG, "onCreateWindow - onPageStarted url=" + url);
					
					if(extendCheckLink(view, url)) 
					{
						view.stopLoading();
					}
					else {
						super.onPageStarted(view, url, favicon);
					}
				}
				
				@Override
				public void onPageFinished(WebView view, String url) {
					myLog.d(TAG, "onCreateWindow - onPageFinished url=" + url);
					super.onPageFinished(view, url);
				}
				
			});

			view.addView(newWebView);
			
			ADView.WebViewArr.add(newWebView);

			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(newWebView);
			resultMsg.sendToTarget();
			
			return true;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void onShowCustomView(View view, int requestedOrientation,
				CustomViewCallback callback) {
			onShowCustomView(view, callback);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// This view is hidden before the check. On the early-return path it was already hidden
			// by the call that showed the first custom view.
			HTML5WebView.this.setVisibility(View.GONE);

			// if a view already exists then immediately terminate the new one
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			myLog.d(TAG, "======== onShowCustomView! - addView");

			// The video view goes into the container that sits over the browser frame, and the
			// callback is kept so onHideCustomView can tell the page.
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
			
			super.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			// Returns at once when nothing is fullscreen, so hideCustomView is safe to call at any
			// time.
			if (mCustomView == null) {
				// non-fullscreen
				return;
			}

			mCustomView.setVisibility(View.GONE);

			mCustomViewContainer.removeView(mCustomView);

			mCustomView = null;

			mCustomViewContainer.setVisibility(View.GONE);
			// The page is told the view is gone only after it has been removed and the container
			// hidden; then this WebView is shown again.
			mCustomViewCallback.onCustomViewHidden();

			HTML5WebView.this.setVisibility(View.VISIBLE);

			super.onHideCustomView();
			
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(
						getResources(), R.drawable.default_video_poster);
			}
			return mDefaultVideoPoster;
		}

		@Override
		public View getVideoLoadingProgressView() {
			super.getVideoLoadingProgressView();

			// Inflated once and reused, so each video load shows the same progress view instance.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				mVideoProgressView = inflater.inflate(
						R.layout.video_loading_progress, null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			((Activity) mContext).setTitle(title);
			
			if( mHandler != null) {
				mHandler.sendEmptyMessage(ADView.IS_SETTITLE_ENABLE);
			}
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {
			super.onReceivedIcon(view, icon);
			
			if( mHandler != null) {
				mHandler.sendEmptyMessage(ADView.IS_SETICON);
			}
		}
		
		@Override
		public void onProgressChanged(WebView view, int progress) {
			super.onProgressChanged(view, progress);

			// At 40 the bar is shown and set to 40; at 100 it is set and then hidden. The window
			// progress scale runs to 10000, so 40 becomes 4000 and 100 becomes 10000.
			if (progress < 100) {
				progressBar.setVisibility(View.VISIBLE);
			}

			progressBar.setProgress(progress);

			if (progress >= 100) {
				progressBar.setVisibility(View.GONE);
			}

			((Activity) mContext).getWindow().setFeatureInt(
					Window.FEATURE_PROGRESS, progress * 100);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			// the page gets the location only when the user allows it, and only this once
			final CustomAlertDialog ask = new CustomAlertDialog(activity);
			// The prompt text is a string resource formatted with the requesting origin.
			ask.setCustomAlertDialog(mContext.getString(R.string.geolocation_ask, origin),
					new String[] { mContext.getString(R.string.btn_ok), mContext.getString(R.string.btn_cancel) },
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							ask.dismiss();
							callback.invoke(origin, true, false);
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							ask.dismiss();
							callback.invoke(origin, false, false);
						}
					});
			ask.show();
		}
	}

	/**
	 * Used only by pop-up windows. Returns true when the URL was sent to another app and the
	 * pop-up should stop loading, and false when the pop-up should load it. Branches are checked
	 * in order, so a URL that matches a social host never reaches the media test.
	 */
	private boolean extendCheckLink(WebView webview, String url)
	{
		boolean b_retval = true;
		
		if (url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			mContext.startActivity(intent);
		} else if (url.startsWith("mailto:")) {
			String email = url.replace("mailto:", "");
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			intent.putExtra(Intent.EXTRA_SUBJECT, "제목");
			intent.putExtra(Intent.EXTRA_TEXT, "내용");
			mContext.startActivity(Intent.createChooser(intent, "이메일 전송"));
		}
		else if (url != null && (url.contains("facebook.com") ||
				url.contains("twitter.com") ||
				url.contains("app://")))
		{
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
				// NEW_TASK is added because the intent is started from a context that may not be
				// the top Activity's task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			catch(ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
			
		}
		else if (url != null && (url.contains(getResources().getString(R.string.tag_newwindow)) ||
				url.startsWith(getResources().getString(R.string.marketurl)) ||
				url.contains("play.google.com")))
		{
			// new window
			myLog.d(TAG, "New Browsing! " + url);
			try {
				Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(myIntent);
			}
			catch(ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
		
		else if (url.contains(".m3u8") || url.contains(".mp4")
				|| url.contains(".mp3") || url.contains(".mpg")
				|| url.contains(".mov") || url.contains(".wav")
				|| url.contains(".m3u")) {
			
			String mimeType = Common.getMimeType(url);
			
			myLog.d(TAG, "MimeType = " + mimeType);

			Intent intent;
			try {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// With a type, the intent carries the same URI plus that type; when
				// Common.getMimeType gives an empty or null result, only the URI is sent.
				if (!TextUtils.isEmpty(mimeType))
					intent.setDataAndType(Uri.parse(url), mimeType);

				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
		else {
			myLog.d(TAG,
					"shouldOverrideUrlLoading! - ################# :"
							+ url);
			b_retval = false;
		}

		return b_retval;
	}
	
	/**
	 * Builds a single iframe, full width and 95% high, with the URL inserted into src as given.
	 */
	private String getHTML(String url) {
		return "<iframe class=\"youtube-player\" "
				+ "style=\"border: 0; width: 100%; height: 95%;"
				+ " padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\""
				+ url + "\" frameborder=\"0\">\n</iframe>\n";
	}

	@SuppressLint({ "DefaultLocale", "NewApi" })
	private void downloadNow(final String url, final String userAgent,
			final String contentDisposition, final String mimetype,
			final long contentLength) {

		MimeTypeMap mtm = MimeTypeMap.getSingleton();
		Uri uri = Uri.parse(url);

		String fname = uri.getLastPathSegment();
		int index = contentDisposition.toLowerCase().lastIndexOf("filename=");

		if (index >= 0) {
			fname = contentDisposition.substring(index + 9);
			index = fname.indexOf(";");
			if (index > 0)
				fname = fname.substring(0, index);
			fname = fname.replace("\"", "").trim();
		}
		// only the name: the file stays in the Downloads folder
		fname = new File(fname).getName();

		if (Build.VERSION.SDK_INT >= 9) {
			DownloadManager myDownloadManager = (DownloadManager) mContext
					.getSystemService(Context.DOWNLOAD_SERVICE);
			// The extension is the text after the last dot, lowercased: "Report.PDF" looks up
			// "pdf". With no dot, lastIndexOf returns -1, so the whole name is looked up, and mime
			// may be null.
			String mime = mtm.getMimeTypeFromExtension(fname.substring(
					fname.lastIndexOf(".") + 1, fname.length())
					.toLowerCase());

			DownloadManager.Request request = new DownloadManager.Request(uri);
			
			request.setTitle(fname);
			request.setDescription(url);

			request.setMimeType(mime);
			
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
					fname);

			// The public Downloads folder is created, if missing, before the request is queued.
			android.os.Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
					.mkdirs();

			toast.showToast(mContext.getString(R.string.download_start_mesg));

			myDownloadManager.enqueue(request);
		} else {
			// Below API 9 there is no DownloadManager, so ADView downloads the file and uses the
			// server's MIME type, not one taken from the extension.
			ADView.myDownloadFromUrl(url, fname, mimetype, "Downloading..");
		}
	}

	/**
	 * Only logs; pop-ups are created by MyWebChromeClient.onCreateWindow.
	 */
	public void onCreateWindow() {
		myLog.d(TAG, "onCreateWindow");
	}

	public void onCloseWindow() {
		myLog.d(TAG, "onCloseWindow");
	}

	/**
	 * Callers must add this container to their layout; this WebView itself sits inside the content
	 * frame within it.
	 */
	public FrameLayout getLayout() {
		return mLayout;
	}

	/**
	 * True while onShowCustomView has a view showing and onHideCustomView has not yet removed it.
	 */
	public boolean inCustomView() {
		return (mCustomView != null);
	}

	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);

		myLog.d(TAG, "-- onKeyDown");

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (ADView.WebViewArr.size() > 0) {
								
				int idx = ADView.WebViewArr.size() - 1;
				
				// Each closed pop-up is detached, stopped and paused before it is dropped from the
				// shared list.
				removeView(ADView.WebViewArr.get(idx));
				ADView.WebViewArr.get(idx).stopLoading();
				ADView.WebViewArr.get(idx).onPause();
				ADView.WebViewArr.remove(idx);

				return true;
			}
			else if ((mCustomView == null) && canGoBack()) {
				goBack();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the URL with a browsable VIEW intent tagged with this app's package name.
	 */
	public void loadkakao(String url) {
		// start to open android market or app
		String http_url = url;

		// This local variable hides the field of the same name but holds the same object.
		Activity activity = (Activity) mContext;
		Log.d(TAG, "Enabling kakaotalk link! :" + http_url);

		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(http_url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
		activity.startActivity(intent);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t);
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return mOnScrollChangedCallback;
	}

	/**
	 * Callback for scroll offsets in pixels; it is set with setOnScrollChangedCallback and fired
	 * from onScrollChanged.
	 */
	public static interface OnScrollChangedCallback {
		public void onScroll(int l, int t);
	}

	/**
	 * Passing null removes the callback, since onScrollChanged checks for null.
	 */
	public void setOnScrollChangedCallback(
			final OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	@Override
	public boolean pageUp(boolean top) {

		return super.pageUp(top);
	}

	@Override
	public boolean pageDown(boolean bottom) {
		return super.pageDown(bottom);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
