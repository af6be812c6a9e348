/*
 * Runs a floating overlay window that shows results handed in through start intents: one text, one
 * fetched image, or a stack of rows built from arrays of text, URL and image entries.
 * onStartCommand picks a branch from the intent action, builds the window once through setUI, then
 * fills it; image bytes come back from decryptURLTask as a Handler message. Touches, clicks and
 * layout changes refresh a seconds timestamp that timerHandler checks every ONTOP_TIMER ms, while
 * clearHandler and per-row removeViewThread runnables dismiss content on their own deadlines. Rows
 * are tracked in timeoutView and threadArr under the same id key, and the service stops once no
 * rows remain and the popup is idle.
 */
package com.torrotix;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrotix.webview.ADView;
import com.torrotix.widget.CustomScrollView;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.DynamicImageView;
import com.torrotix.widget.decryptURLTask;
import com.torrotix.widget.myLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class PopupTextService extends Service {
	private static final String TAG = "PopupTextService";
	/**
	 * Set in onCreate and cleared in onDestroy, so isInstanceCreated reports whether a service
	 * object is alive.
	 */
	private static PopupTextService instance = null;

	/**
	 * Holds the scroll view of the most recently built row; the drag listener uses it to stop the
	 * scroll view from taking over a touch.
	 */
	CustomScrollView ContentScroll;

	/**
	 * Next value handed out by generateViewId; it starts at 1 and is shared by all instances.
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	private RelativeLayout mPopupView;

	/**
	 * PREV_X/PREV_Y hold the window position at ACTION_DOWN and START_X/START_Y hold the raw
	 * finger position, so each move is applied as an offset from where the drag began.
	 */
	private int PREV_X;
	private int PREV_Y;
	/**
	 * -1 means the drag bounds have not been computed yet; the first ACTION_DOWN calls
	 * setMaxPosition when it sees this value.
	 */
	private int MAX_X = -1;
	private int MAX_Y = -1;
	private float START_X;
	private float START_Y;
	/**
	 * True from ACTION_DOWN until ACTION_UP, so clearHandler can tell whether the finger is still
	 * on the popup when its delayed message arrives.
	 */
	private boolean isTouchUp = false;
	private Context mContext;

	LayoutInflater inflater;

	private EditText ocr_in_text;
	private LinearLayout ocr_in_text_box;

	private LinearLayout ocr_result_box;
	private FrameLayout ocr_result_text_box;
	private TextView ocr_result_text;
	private FrameLayout ocr_result_image_box;
	private ImageView ocr_result_image;
	private ProgressBar imageProgressBar;

	private ImageView ocr_copy_btn;

	private CustomToast toast;

	// inactivity timeout state
	private boolean isLockPop = false;
	/**
	 * Last activity time in whole epoch seconds, written by setTS and by the layout-change
	 * listener.
	 */
	private int ONTOP_VALIDTS = 0;
	/**
	 * ONTOP_TIMER is in milliseconds and is also the base display time; ONTOP_TIMOUT is in seconds
	 * and is how long the popup may sit idle, raised to 300 for the fetch-text request.
	 */
	private int ONTOP_TIMER = 3000;
	private int ONTOP_TIMOUT = 5;
	// stops the service once it has been idle long enough, otherwise re-checks later
	Handler timerHandler = new Handler() {
		// Runs on the main looper, because the service object and its fields are built on the main
		// thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Example: with ONTOP_VALIDTS 1000 and ONTOP_TIMOUT 5, the popup stops on the
				// first check at or after second 1006, but only if no array rows are still pending
				// in threadArr.
				if (getTS() < (int) (System.currentTimeMillis() / 1000) - ONTOP_TIMOUT && threadArr.size() <= 0) {
					myStopSelf(false);
				} else {
					if (ocr_result_text_box != null) {
						if (android.os.Build.VERSION.SDK_INT >= 21)
							ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov, null));
						else
							ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov));
					}

					// Re-arms itself, so the check repeats until a stop happens; it is first
					// posted at the end of setUI.
					sendEmptyMessageDelayed(0, ONTOP_TIMER);
				}
			}
		};
	};

	@SuppressLint("NewApi")
	Handler clearHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// A message with no finger down closes the popup, unless array rows are still pending;
			// with the finger down the popup is kept instead, marked locked and switched to the
			// plain background.
			if (msg.what == 0 && isTouchUp == false) {
				if (threadArr.size() == 0) {
					myStopSelf(false);
				}
			} else if (msg.what == 0 && isTouchUp == true) {
				isLockPop = true;
				if (android.os.Build.VERSION.SDK_INT >= 21)
					ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg, null));
				else
					ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg));
			}

		}
	};

	/**
	 * timeoutView maps a row id (as a string) to its removal deadline in epoch seconds; threadArr
	 * maps the same key to the runnable scheduled to remove it. Entries are added together in
	 * processArrayEncrypted and removed together by the close button and by removeViewThread.
	 */
	private HashMap<String, Integer> timeoutView = new HashMap<String, Integer>();
	private HashMap<String, Thread> threadArr = new HashMap<String, Thread>();
	Handler removeViewHandler = new Handler() {
		// Detaches the ViewGroup carried in msg.obj from its parent and plays the click sound on a
		// separate thread, so any caller can remove a row through the main thread.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				new Thread(new clickVibe()).start();
				ViewGroup vg = (ViewGroup) msg.obj;
				if (vg != null) {
					final ViewGroup vgg = (ViewGroup) vg.getParent();
					if (vgg != null) {
						vgg.removeView(vg);
					}
				}
			}
		};
	};

	private AnimationSet fadeinset;
	private AnimationSet fadeoutset;

	/**
	 * The system creates the service; all setup happens in onCreate and onStartCommand.
	 */
	public PopupTextService() {
	}

	/**
	 * Intent actions that onStartCommand tests in order to pick what to show.
	 */
	public static final String REQUEST_ARRAY_STRING = "lockey_PopupTextService_array_string";

	public static final String REQUEST_START_DECRYPT = "lockey_PopupTextService_start_decrypt";
	public static final String REQUEST_CLIP_DECRYPT = "lockey_PopupTextService_start_clip_decrypt";
	public static final String REQUEST_FETCH_TEXT = "lockey_PopupTextService_fetch_text";
	public static final String REQUEST_FETCH_IMAGE = "lockey_PopupTextService_fetch_image";
	public static final String REQUEST_FETCH_URL = "lockey_PopupTextService_fetch_url";

	public static final String REQUEST_SERVICE_INTENT = "lockey_PopupTextService";

	@Override
	public void onCreate() {
		super.onCreate();

		// The application context is used for inflating views, toasts and broadcasts, because it
		// stays valid for the whole process.
		mContext = this.getApplicationContext();

		instance = this;
		toast = new CustomToast(mContext);

		myLog.d(TAG, "=========== OnTop onCreate! ==========");
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// Both sets scale about the popup's centre (the pivots are relative to self) between 95%
		// and 100% and fade between 0.6 and 1; fill-after keeps the end state.
		fadeinset = new AnimationSet(true);
		ScaleAnimation scaleIn = new ScaleAnimation(0.95f, 1, 0.95f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		scaleIn.setDuration(150);
		AlphaAnimation fadein = new AlphaAnimation(0.6f, 1);
		fadein.setDuration(150);

		fadeinset.setDuration(150);
		fadeinset.setInterpolator(new DecelerateInterpolator());
		fadeinset.setFillAfter(true);
		fadeinset.addAnimation(scaleIn);
		fadeinset.addAnimation(fadein);

		fadeoutset = new AnimationSet(true);
		ScaleAnimation scaleOut = new ScaleAnimation(1, 0.95f, 1, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleOut.setDuration(150);
		AlphaAnimation fadeout = new AlphaAnimation(1, 0.6f);
		fadeout.setDuration(150);

		fadeoutset.setDuration(150);
		fadeoutset.setInterpolator(new AccelerateInterpolator());
		fadeoutset.setFillAfter(true);
		fadeoutset.addAnimation(scaleOut);
		fadeoutset.addAnimation(fadeout);
	}

	/**
	 * Marks user activity: restores the plain background if a touch locked the popup, stores the
	 * current second as the activity time, then moves every pending row deadline.
	 */
	private void setTS() {
		if (ocr_result_text_box != null && isLockPop == true) {
			if (android.os.Build.VERSION.SDK_INT >= 21)
				ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg, null));
			else
				ocr_result_text_box.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg));
		}

		ONTOP_VALIDTS = (int) (System.currentTimeMillis() / 1000);

		allUpdateTimeView();
	}

	private int getTS() {
		return ONTOP_VALIDTS;
	}

	/**
	 * true makes the text box and its container fill the window and drops the text margins; false
	 * wraps the content and puts a 3 dp margin around the text. The casts require the text box to
	 * sit in a LinearLayout, the result box in a RelativeLayout and the text in a FrameLayout, and
	 * mPopupView must already exist.
	 */
	private void setResizeWindowType(boolean isOnlyText) {
		int _w = ViewGroup.LayoutParams.WRAP_CONTENT;
		int _h = ViewGroup.LayoutParams.WRAP_CONTENT;

		if (isOnlyText == true) {
			_w = ViewGroup.LayoutParams.MATCH_PARENT;
			_h = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		if (ocr_result_box == null)
			ocr_result_box = (LinearLayout) mPopupView.findViewById(R.id.ocr_result_box);
		if (ocr_result_text_box == null)
			ocr_result_text_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_text_box);

		android.widget.LinearLayout.LayoutParams OCRTEXTlp = (android.widget.LinearLayout.LayoutParams) ocr_result_text_box.getLayoutParams();
		OCRTEXTlp.width = _w;
		OCRTEXTlp.height = _h;
		ocr_result_text_box.setLayoutParams(OCRTEXTlp);

		android.widget.RelativeLayout.LayoutParams OCRTXTlp2 = (android.widget.RelativeLayout.LayoutParams) ocr_result_box.getLayoutParams();
		OCRTXTlp2.width = _w;
		OCRTXTlp2.height = _h;
		ocr_result_box.setLayoutParams(OCRTXTlp2);

		// ocr_result_text is not looked up again here, so setUI must have run first.
		android.widget.FrameLayout.LayoutParams OCRTXTlp3 = (android.widget.FrameLayout.LayoutParams) ocr_result_text.getLayoutParams();

		int margin = (int) Common.convertDpToPixel(mContext, 3);
		if (isOnlyText == true) {
			OCRTXTlp3.setMargins(0, 0, 0, 0);
		} else {
			OCRTXTlp3.setMargins(margin, margin, margin, margin);
		}

		ocr_result_text.setLayoutParams(OCRTXTlp3);
	}

	/**
	 * Switches the single-result window from text to image and re-applies the window params so the
	 * window re-measures for the new content.
	 */
	private void setImageWindowType() {
		if (ocr_result_text_box != null)
			ocr_result_text_box.setVisibility(View.GONE);

		if (ocr_result_image_box != null)
			ocr_result_image_box.setVisibility(View.VISIBLE);

		if (mPopupView != null) {
			mWindowManager.updateViewLayout(mPopupView, mParams);
		}
	}

	@SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	private void setUI() {
		// Builds the overlay once: inflates the layout, looks up its views, adds the window and
		// starts the idle timer. onStartCommand calls it only while mPopupView is null.
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mPopupView = (RelativeLayout) inflater.inflate(R.layout.decode_text_box, null);
		ocr_copy_btn = (ImageView) mPopupView.findViewById(R.id.ocr_copy_btn);
		ocr_result_box = (LinearLayout) mPopupView.findViewById(R.id.ocr_result_box);
		ocr_result_text_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_text_box);
		ocr_result_text = (TextView) mPopupView.findViewById(R.id.ocr_result_text);
		ocr_in_text_box = (LinearLayout) mPopupView.findViewById(R.id.ocr_in_text_box);
		ocr_in_text = (EditText) mPopupView.findViewById(R.id.ocr_in_text);

		ocr_result_image_box = (FrameLayout) mPopupView.findViewById(R.id.ocr_result_image_box);
		ocr_result_image = (ImageView) mPopupView.findViewById(R.id.ocr_result_image);

		imageProgressBar = (ProgressBar) mPopupView.findViewById(R.id.imageProgressBar);

		mPopupView.setOnTouchListener(mViewTouchListener);

		// A system-alert window that never takes focus, so key input stays with the app underneath
		// while the popup still receives touches.
		mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);

		// Top-left gravity makes mParams.x and mParams.y absolute offsets from the screen corner,
		// which the drag code and optimizePosition rely on.
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		mParams.x = (int) Common.convertDpToPixel(mContext, 5);
		mParams.y = (int) Common.convertDpToPixel(mContext, 55);
		mParams.windowAnimations = R.style.PopupAnimation;

		mWindowManager.addView(mPopupView, mParams);
		mPopupView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Any re-layout, such as new content or a resize, counts as activity for
				// timerHandler.
				ONTOP_VALIDTS = (int) (System.currentTimeMillis() / 1000);
			}
		});

		Common.incPopupViewCount();

		// A single listener for several views, dispatched by view id; every click counts as
		// activity first.
		View.OnClickListener oc = new View.OnClickListener() {
			public void onClick(View v) {
				setTS();

				switch (v.getId()) {
				case R.id.ocr_result_text_box:

					// A tap on the result text schedules a close 300 ms later unless the text is
					// still the ready placeholder; a touch that is still down by then keeps the
					// popup instead, as clearHandler decides.
					if (getResources().getString(R.string.ocr_ready_text).equals(ocr_result_text.getText().toString()) == false) {
						if (clearHandler != null) {
							Message msg2 = new Message();
							msg2.what = 0;

							clearHandler.removeCallbacksAndMessages(null);
							clearHandler.sendMessageDelayed(msg2, 300);
						}
					}
					break;

				case R.id.ocr_result_image:
					String text = ocr_in_text.getText().toString();
					break;

				case R.id.ocr_copy_btn:
					String outText = ocr_result_text.getText().toString();
					// Copies the text only when it is non-empty and on screen; otherwise, if the
					// image is on screen, it saves the image and opens the gallery.
					if (!TextUtils.isEmpty(outText) && ocr_result_text.isShown() == true) {
						Common.copyToClipboard(mContext, outText);
						toast.showToast(getResources().getString(R.string.ppad_copy_to_clipboard));
					} else if (ocr_result_image.isShown() == true) {
						boolean isSaveSuccess = savePhotoToGallery(ocr_result_image);
						if (isSaveSuccess == false) {
							toast.showToast(getResources().getString(R.string.ocr_saveas_fail));
						} else {
							toast.showToast(getResources().getString(R.string.ocr_saveas_success));

							// Opens the media store image list filtered by bucketId, which is the
							// hash of the lowercased album folder path, then closes the popup.
							Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
							String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/lockey";
							Uri.Builder builder = uri.buildUpon();
							builder.appendQueryParameter("bucketId", String.valueOf(albumPath.toLowerCase().hashCode()));
							uri = builder.build();
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

							myStopSelf(false);
						}
					}
					break;
				}
			}
		};

		ocr_copy_btn.setOnClickListener(oc);

		// The timestamp is set before the first timer check is posted, so the first check 3 s
		// later measures from window creation.
		setTS();
		timerHandler.sendEmptyMessageDelayed(0, ONTOP_TIMER);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; action stays null and nothing is shown.
		String action = null;
		if (intent != null)
			action = intent.getAction();

		myLog.v(TAG, "=== onStartCommand === " + action);

		if (!TextUtils.isEmpty(action) == true) {

			// A branch matches when the action string occurs inside that branch's constant.
			// Branches are tested top to bottom and the first match wins.
			if (REQUEST_START_DECRYPT.contains(action)) { // 복호화 할 텍스트 받기
				if (mPopupView == null) {
					setUI();
				}
			} else if (REQUEST_CLIP_DECRYPT.contains(action)) { // 암호 텍스트를
																// 자르고 복호화
				String clip = (intent != null) ? intent.getExtras().getString("clip") : "";

				if (mPopupView == null) {
					setUI();
				}

				myLog.d(TAG, "-- mPopupViewCount = " + Common.getPopupViewCount());
				setResizeWindowType(false);

				setMessage(clip, ocr_result_text_box, ocr_result_text);

			} else if (REQUEST_FETCH_TEXT.contains(action)) {
				// Gives the text-entry popup 300 idle seconds before timerHandler may close it.
				// The input box is shown only when this request is the one that creates the
				// window.
				ONTOP_TIMOUT = 300;

				if (mPopupView == null) {
					setUI();
					ocr_in_text_box.setVisibility(View.VISIBLE);
				}
			} else if (REQUEST_FETCH_IMAGE.contains(action)) {
				String clip = (intent != null) ? intent.getExtras().getString("clip") : "";
				int enctype = (intent != null) ? intent.getExtras().getInt("enctype") : 0;

				if (mPopupView == null) {
					setUI();
				}

				myLog.d(TAG, "-- REQUEST_FETCH_IMAGE clipText :" + clip);
				setImageWindowType();
				// Single-image mode passes no row and no close button, so on an error the image
				// handler stops the service.
				processImageBox(clip, enctype, null, ocr_result_image, imageProgressBar, ocr_copy_btn, null);

			} else if (REQUEST_FETCH_URL.contains(action)) {
				String clip = (intent != null) ? intent.getExtras().getString("clip") : "";
				// Opens the URL without ever building the popup window.
				processURLhandle(clip);
			} else if (REQUEST_ARRAY_STRING.contains(action)) {

				if (mPopupView == null) {
					setUI();
				}

				processArrayEncrypted(intent);
			}

		}

		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Strips line breaks, URL-decodes the text as UTF-8 (keeping the undecoded text if the charset
	 * is refused), opens it in ADView, then closes the popup.
	 */
	private void processURLhandle(String URL) {
		if (!TextUtils.isEmpty(URL) == true) {
			String URLdata = URL.replaceAll("\n", "");
			URLdata = URLdata.replaceAll("\r", "");

			try {
				URLdata = java.net.URLDecoder.decode(URLdata, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			Intent urlintent = new Intent(this, ADView.class);
			urlintent.putExtra("QUERY", URLdata);
			urlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(urlintent);
			myStopSelf(false);
		}
	}

	/**
	 * Fetches one image via decryptURLTask from url_domain + "/" + clipText and shows it in image.
	 * box and closebtn are set only for array rows and decide how an error clears the entry;
	 * copybtn is shown when the image arrives.
	 */
	private void processImageBox(String clipText, int enctype, final LinearLayout box, final ImageView image, final ProgressBar progressHandle,
			final ImageView copybtn, final ImageView closebtn) {

		if (clearHandler != null) {
			// Drops any pending close so the popup is not dismissed while the download runs.
			clearHandler.removeCallbacksAndMessages(null);
		}

		final String myurl = clipText;

		// Draw image
		Handler imageHandler = new Handler() {
			public void handleMessage(final Message msg) {
				// The spinner is hidden for every result, success or error.
				progressHandle.setVisibility(View.GONE);

				switch (msg.what) {
				case 0:
					Bundle b = msg.getData();
					byte[] imageBytes = b.getByteArray("result");

					// A what of 0 with no "result" bytes leaves the image empty and schedules
					// nothing further.
					if (imageBytes != null) {
						myLog.d(TAG, "-- GetValueFromServer size - " + imageBytes.length);

						Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

						image.setImageBitmap(bitmap);
						image.invalidate();

						if (copybtn != null) {
							copybtn.setVisibility(View.VISIBLE);
						}

						setTS();

						// keep the popup for 10 seconds
						if (clearHandler != null) {
							Message msg2 = new Message();
							msg2.what = 0;
							clearHandler.removeCallbacksAndMessages(null);
							clearHandler.sendMessageDelayed(msg2, 10000);
						}
					}
					break;
				default:
					myLog.d(TAG, "-- test : box=" + String.valueOf(box));
					// Example: what 3 with obj "timeout" shows "ERROR(3) timeout". msg.obj must be
					// a String or null.
					String codeString = "ERROR(" + msg.what + ") ";

					String errString = (String) msg.obj;
					toast.showToast(codeString + errString);

					// An array row clears itself through its close button; a row without one is
					// detached directly; single-image mode stops the service.
					if (closebtn != null) {
						closebtn.performClick();
					} else if (mPopupView != null && box != null) {
						Message msg_re = new Message();
						msg_re.what = 0;
						msg_re.obj = box;
						removeViewHandler.sendMessage(msg_re);
					} else {
						myStopSelf(false);
					}

					break;
				}
			}
		};

		String URL = getResources().getString(R.string.url_domain) + "/" + myurl;

		progressHandle.setVisibility(View.VISIBLE);
		new decryptURLTask(mContext, URL, imageHandler, enctype).execute();

	}

	/**
	 * Stops only when no array rows remain or bool is true; every call in this class passes false.
	 * Before stopping it calls stop() on each recorded runnable, catching any exception per entry
	 * so the rest are still handled.
	 */
	private void myStopSelf(boolean bool) {

		if (timeoutView.size() == 0 || bool == true) {
			if (threadArr.size() > 0) {
				Iterator iter = threadArr.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();

					try {
						threadArr.get(key).stop();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			stopSelf();
		}
	}

	/**
	 * Adds ONTOP_TIMOUT / 1000 whole seconds, an integer division, to each pending row deadline.
	 */
	private void allUpdateTimeView() {
		Iterator it = timeoutView.keySet().iterator();
		while (it.hasNext()) {
			String id = (String) it.next();

			timeoutView.put(id, timeoutView.get(id) + ONTOP_TIMOUT / 1000);
		}
	}

	@SuppressLint("ResourceAsColor")
	private void processArrayEncrypted(Intent intent) {
		ArrayList<String> arr = (intent != null) ? intent.getExtras().getStringArrayList("cliparray") : new ArrayList<String>();
		ArrayList<Integer> enctypes = (intent != null) ? intent.getExtras().getIntegerArrayList("enctype") : new ArrayList<Integer>();

		if (arr.size() > 0 && mPopupView != null) {
			// Rows replace the single-result views, so both are hidden first.
			ocr_result_text_box.setVisibility(View.GONE);
			ocr_result_image_box.setVisibility(View.GONE);

			int padding = (int) Common.convertDpToPixel(mContext, 5);

			// One LayoutParams object is shared by every row's content view, so the margins set in
			// the image branch also apply to rows built after it.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

			for (int i = 0; i < arr.size(); i++) {

				final String clip = arr.get(i);
				final int enctype = enctypes.get(i);

				// Right-hand column of each row: the copy or save button above the scroll handle,
				// aligned to the bottom.
				final LinearLayout llforbtn = new LinearLayout(mContext);
				llforbtn.setOrientation(LinearLayout.VERTICAL);
				llforbtn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
				llforbtn.setGravity(Gravity.BOTTOM);

				ImageView imageBtn = new ImageView(mContext);
				if (android.os.Build.VERSION.SDK_INT >= 21)
					imageBtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_copy, null));
				else
					imageBtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_copy));

				imageBtn.setLayoutParams(new LinearLayout.LayoutParams((int) Common.convertDpToPixel(mContext, 61),
						(int) Common.convertDpToPixel(mContext, 30)));
				imageBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageBtn.setAdjustViewBounds(true);

				final ImageView imageBtn_handle = new ImageView(mContext);
				if (android.os.Build.VERSION.SDK_INT >= 21)
					imageBtn_handle.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_handle, null));
				else
					imageBtn_handle.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_handle));

				imageBtn_handle.setLayoutParams(new LinearLayout.LayoutParams((int) Common.convertDpToPixel(mContext, 61),
						(int) Common.convertDpToPixel(mContext, 30)));
				imageBtn_handle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageBtn_handle.setAdjustViewBounds(true);

				llforbtn.addView(imageBtn, imageBtn.getLayoutParams());
				llforbtn.addView(imageBtn_handle, imageBtn_handle.getLayoutParams());

				ContentScroll = new CustomScrollView(mContext);
				ContentScroll.setBackgroundColor(android.R.color.transparent);
				ContentScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
						1));

				ContentScroll.setEnableScrolling(false);
				final CustomScrollView boxScroll = ContentScroll;

				ImageView imageBtn_close = new ImageView(mContext);
				// The id lets the close button be found again inside ocr_result_box once the row
				// is attached.
				imageBtn_close.setId(generateViewId());

				if (android.os.Build.VERSION.SDK_INT >= 21)
					imageBtn_close.setBackground(getResources().getDrawable(R.drawable.selector_pop_close_btn, null));
				else
					imageBtn_close.setBackground(getResources().getDrawable(R.drawable.selector_pop_close_btn));

				imageBtn_close.setLayoutParams(new LinearLayout.LayoutParams((int) Common.convertDpToPixel(mContext, 30), (int) Common.convertDpToPixel(
						mContext, 30)));
				imageBtn_close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				imageBtn_close.setAdjustViewBounds(true);

				final int buttonId = imageBtn_close.getId();

				// The row container; its id is the key for timeoutView and threadArr, so
				// Common.getUniqueID must not repeat ids between rows.
				final LinearLayout boxAll = new LinearLayout(mContext);
				boxAll.setId(Common.getUniqueID());
				boxAll.setOrientation(LinearLayout.HORIZONTAL);
				boxAll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// Entries containing this path are fetched and shown as images; other entries
				// containing "://" are shown as tappable links; anything else is shown as plain
				// text.
				if (clip.contains("encdata/users/") == true) {
					final DynamicImageView resultImage = new DynamicImageView(mContext);

					int one2x = padding * 2;
					lp.setMargins(one2x, one2x, one2x, one2x);
					// Overrides the top margin set on the line above with 50 raw pixels.
					lp.topMargin = 50;

					resultImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
					resultImage.setPadding(one2x, one2x, one2x, one2x);
					resultImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					resultImage.setAdjustViewBounds(true);

					final ProgressBar progressImage = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
					progressImage.setIndeterminate(true);
					progressImage.setVisibility(View.VISIBLE);

					FrameLayout imageBox = new FrameLayout(mContext);

					if (android.os.Build.VERSION.SDK_INT >= 21)
						imageBox.setBackground(getResources().getDrawable(R.drawable.round_box_white_bg, null));
					else
						imageBox.setBackground(getResources().getDrawable(R.drawable.round_box_white_bg));

					imageBox.setLayoutParams(lp);
					imageBox.addView(resultImage, resultImage.getLayoutParams());
					imageBox.addView(progressImage);

					// The save button stays hidden until the image arrives, when processImageBox
					// shows it.
					imageBtn.setVisibility(View.GONE);

					// Passing this row and its close button means a failed fetch removes only this
					// row.
					processImageBox(clip, enctype, boxAll, resultImage, progressImage, imageBtn, imageBtn_close);
					// save 버튼
					if (android.os.Build.VERSION.SDK_INT >= 21)
						imageBtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_save, null));
					else
						imageBtn.setBackground(getResources().getDrawable(R.drawable.selector_btn_icon_save));

					imageBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							boolean isSaveSuccess = savePhotoToGallery(resultImage);
							if (isSaveSuccess == false) {
								toast.showToast(getResources().getString(R.string.ocr_saveas_fail));
							} else {
								toast.showToast(getResources().getString(R.string.ocr_saveas_success));

								Uri uri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
								String albumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/lockey";
								Uri.Builder builder = uri.buildUpon();
								builder.appendQueryParameter("bucketId", String.valueOf(albumPath.toLowerCase().hashCode()));
								uri = builder.build();
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
							}
						}
					});

					ContentScroll.addView(imageBox, imageBox.getLayoutParams());

					boxAll.addView(imageBtn_close, imageBtn_close.getLayoutParams());
					boxAll.addView(ContentScroll, ContentScroll.getLayoutParams());
					boxAll.invalidate();

				} else if (clip.contains("://") == true) {
					final TextView urltext = new TextView(mContext);
					urltext.setLayoutParams(lp);

					if (android.os.Build.VERSION.SDK_INT >= 21)
						urltext.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov, null));
					else
						urltext.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov));

					urltext.setText(clip);
					// ARGB 0x800000FF, a half-transparent blue.
					urltext.setTextColor(0x800000FF);
					urltext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					urltext.setPadding(padding, padding, padding, padding);
					urltext.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TextView textview = (TextView) v;

							String alltext = textview.getText().toString();

							String URLdata = alltext;

							String[] Arr = alltext.split("[\\s\\n\\r]+");

							try {
								for (String u : Arr) {
									if (TextUtils.isEmpty(u) == true) {
										continue;
									} else if (u.contains("://")) {
										URLdata = java.net.URLDecoder.decode(u, "utf-8");
										break;
									}
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}

							Intent urlintent = new Intent(mContext, ADView.class);
							urlintent.putExtra("QUERY", URLdata);
							urlintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(urlintent);
						}
					});

					// copy
					imageBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Common.copyToClipboard(mContext, urltext.getText().toString());
						}
					});

					ContentScroll.addView(urltext, urltext.getLayoutParams());

					boxAll.addView(imageBtn_close, imageBtn_close.getLayoutParams());
					boxAll.addView(ContentScroll, ContentScroll.getLayoutParams());

				} else {
					final TextView stringtext = new TextView(mContext);
					stringtext.setLayoutParams(lp);

					if (android.os.Build.VERSION.SDK_INT >= 21)
						stringtext.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov, null));
					else
						stringtext.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov));

					stringtext.setText(clip);
					stringtext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

					int one2x = padding * 2;
					stringtext.setPadding(one2x, padding, one2x, padding);

					// copy
					imageBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Common.copyToClipboard(mContext, stringtext.getText().toString());
						}
					});

					ContentScroll.addView(stringtext, stringtext.getLayoutParams());

					boxAll.addView(imageBtn_close, imageBtn_close.getLayoutParams());
					boxAll.addView(ContentScroll, ContentScroll.getLayoutParams());

				}

				imageBtn_handle.setVisibility(View.GONE);

				boxAll.addView(llforbtn, llforbtn.getLayoutParams());
				boxAll.invalidate();
				// Stays registered, so it is checked on every layout pass; once scrolling is
				// switched on it is never switched off here.
				ContentScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int diff = (boxScroll.getMeasuredHeight() - boxScroll.getChildAt(0).getHeight());

						// content taller than the scroll view: allow scrolling and show the handle
						if (diff < 0) {
							boxScroll.setEnableScrolling(true);

							imageBtn_handle.setVisibility(View.VISIBLE);
						}
					}
				});

				ocr_result_box.addView(boxAll, boxAll.getLayoutParams());

				setTS();

				// Example: a 50-character entry gives 3 + (int)(40 * 0.15) = 9 seconds; entries of
				// 10 characters or fewer get the base 3 seconds.
				int addTime = ONTOP_TIMER / 1000;
				if (clip.length() - 10 > 0) {
					int adder = (int) ((float) (clip.length() - 10) * 0.15f);
					if (adder > 0) {
						addTime += adder;
					}
				}

				int calcTime = (int) (System.currentTimeMillis() / 1000) + addTime;
				timeoutView.put(String.valueOf(boxAll.getId()), calcTime);

				myLog.d(TAG, "-- timeout 1 : " + String.valueOf(boxAll.getId()) + " value=" + timeoutView.get(String.valueOf(boxAll.getId()))
						+ ", delaySeconds:" + addTime);

				// The Thread object is only used as a Runnable posted to a main-thread Handler, so
				// run() executes on the main thread and the thread itself is never started.
				Thread myThread = new Thread(new removeViewThread(ocr_result_box, boxAll));
				new Handler().postDelayed(myThread, addTime * 1000);
				threadArr.put(String.valueOf(boxAll.getId()), myThread);

				// Finds the close button of the row just attached, by the id generated for it
				// above.
				ImageView closebtn = (ImageView) ocr_result_box.findViewById(buttonId);
				closebtn.setOnClickListener(new View.OnClickListener() {
					// The button's parent is the row, whose id is the key for both maps. Removing
					// the last row stops the service instead of detaching the row.
					public void onClick(View v) {
						LinearLayout view = (LinearLayout) v.getParent();
						String key = String.valueOf(view.getId());
						myLog.d(TAG, "view is " + view.getId());
						myLog.d(TAG, "view is " + (LinearLayout) view.getParent());
						myLog.d(TAG, "box count :" + threadArr.size());

						Thread beforeThread = threadArr.get(key);
						new Handler().removeCallbacks(beforeThread);

						timeoutView.remove(key);
						threadArr.remove(key);

						if (threadArr.size() > 0) {
							Message msg_re = new Message();
							msg_re.what = 0;
							msg_re.obj = view;
							removeViewHandler.sendMessage(msg_re);
						} else {
							myStopSelf(false);
						}

					}
				});
			}

			// Re-applies the window params after the new rows are laid out, so the overlay window
			// resizes to fit them.
			mPopupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Once per call: updateViewLayout lays the window out again, which would call
					// this listener again without end.
					mPopupView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					try {
						android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) mPopupView.getLayoutParams();

						mWindowManager.updateViewLayout(mPopupView, lp);

					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Lock-free id allocator: it reads the counter, computes the next value and retries until
	 * compareAndSet succeeds, so concurrent callers never get the same id.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			// keep generated ids below 0x01000000
			int newValue = result + 1;
			// Example: when the counter holds 0x00FFFFFF, that value is returned and the counter
			// is set to 1.
			if (newValue > 0x00FFFFFF)
				newValue = 1; // Roll over to 1, not 0.
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Saves what the ImageView currently draws, taken from its drawing cache, as a quality-100
	 * JPEG and asks the media scanner to index it. Any exception, including a null cache, makes it
	 * return false.
	 */
	public boolean savePhotoToGallery(ImageView iv) {
		boolean result = true;

		iv.setDrawingCacheEnabled(true);
		Bitmap bmp = iv.getDrawingCache();
		try {
			File file = createImageFile();
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();

			addPicToGallery(file.toString());

		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}

		return result;

	}

	// 폴더 생성, 사진 코드명 생성
	public File createImageFile() throws IOException {
		// The timestamp is only the file name prefix; createTempFile adds a unique part, so
		// several saves in one second do not collide.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date(System.currentTimeMillis()));

		// 사용자 정의 폴더
		File customFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/lockey/");

		if (!customFolder.exists()) {
			customFolder.mkdirs();
		}

		return File.createTempFile(timeStamp, /* prefix */
				".jpg", /* suffix */
				customFolder /* directory */
		);
	}

	// ask the media scanner to index the saved file
	public void addPicToGallery(String filepath) {
		Intent galleryIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filepath);

		Uri contentUri = Uri.fromFile(f);

		galleryIntent.setData(contentUri);
		mContext.sendBroadcast(galleryIntent);
	}

	// Save Image on downloaddir
	public boolean SaveToFile(Bitmap mSaveBitmap, String filename, boolean overWrite) {
		boolean return_val = false;
		// ready for save and view path
		String Fullpath = Environment.getExternalStorageDirectory().toString() + mContext.getResources().getString(R.string.path);

		Fullpath = Fullpath + "/" + filename;
		File file = new File(Fullpath);
		if (file.exists() == false) {
			file.mkdirs();
		}

		if (!file.isDirectory()) {
			myLog.e(TAG, file + " is not directory!");
			return_val = false;

			return return_val;
		}

		// get Filepath
		File tempFile = new File(Fullpath, filename);
		try {
			if (tempFile.exists() == true && overWrite == false) {

				myLog.e(TAG, tempFile + " is exist!");
				return_val = false;
				return return_val;

			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		if (mSaveBitmap == null) {
			myLog.e(TAG, "is not set Bitmap image!..");
			return_val = false;
			return return_val;
		}

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(tempFile);
			return_val = mSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening the stream failed, fOut is null; the resulting exception is caught
				// and ignored here.
				fOut.close();
			} catch (Throwable t) {
			}
		}

		return return_val;
	}

	/**
	 * Computes the largest window position that keeps the popup on screen. Example: a
	 * 1080-pixel-wide display with a 300-pixel-wide popup gives MAX_X 780. A popup larger than the
	 * display is shrunk to the display size.
	 */
	private void setMaxPosition() {
		int[] size = Common.getDisplaySize(mContext, true);
		int orientation = getResources().getConfiguration().orientation;
		// The display size is swapped in landscape, so Common.getDisplaySize must report portrait
		// order.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int tmpSize = size[0];
			size[0] = size[1];
			size[1] = tmpSize;
		}

		if (size.length >= 2 && mPopupView != null) {
			MAX_X = size[0] - mPopupView.getWidth();
			MAX_Y = size[1] - mPopupView.getHeight();

			if (size[0] < mPopupView.getWidth()) {
				mPopupView.getLayoutParams().width = size[0];
			}

			if (size[1] < mPopupView.getHeight()) {
				mPopupView.getLayoutParams().height = size[1];
			}

			if (size[0] < mPopupView.getWidth() || size[1] < mPopupView.getHeight()) {
				if (mPopupView != null) {
					mWindowManager.updateViewLayout(mPopupView, mParams);
				}
			}
		}
	}

	private void optimizePosition() {
		if (mParams == null)
			return;

		// Upper bounds are applied before the zero floor for x, so with a negative MAX_X the popup
		// ends at x 0.
		if (mParams.x > MAX_X) {
			mParams.x = MAX_X;
		}
		if (mParams.y > MAX_Y) {
			mParams.y = MAX_Y;
		}
		if (mParams.x < 0) {
			mParams.x = 0;
		}
		boolean needStop = false;
		// Dragging the popup 20 pixels or more above the top edge closes the service directly,
		// without the pending-row check in myStopSelf.
		if (mParams.y <= -20) {
			needStop = true;
			mParams.y = 0;
		}
		if (needStop)
			stopSelf();
	}

	public static boolean isInstanceCreated() {
		return instance != null;
	}

	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch event counts as activity for the idle timer.
			setTS();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isTouchUp = true;

				if (ContentScroll != null) {
					// Keeps the row scroll view from taking the gesture, so dragging anywhere
					// moves the window.
					ContentScroll.requestDisallowInterceptTouchEvent(true);
				}

				if (MAX_X == -1) {
					setMaxPosition();
				}
				START_X = event.getRawX();
				START_Y = event.getRawY();
				PREV_X = mParams.x;
				PREV_Y = mParams.y;
				if (ocr_result_text_box != null && ocr_result_text_box.isShown() == true) {
					ocr_result_text_box.startAnimation(fadeoutset);
				} else if (ocr_result_image_box != null && ocr_result_image_box.isShown() == true) {
					ocr_result_image_box.startAnimation(fadeoutset);
				}

				break;
			case MotionEvent.ACTION_UP:
				if (ContentScroll != null) {
					ContentScroll.requestDisallowInterceptTouchEvent(false);
				}

				if (ocr_result_text_box != null && ocr_result_text_box.isShown() == true) {
					ocr_result_text_box.startAnimation(fadeinset);
				} else if (ocr_result_image_box != null && ocr_result_image_box.isShown() == true) {
					ocr_result_image_box.startAnimation(fadeinset);
				}

				isTouchUp = false;

				break;
			case MotionEvent.ACTION_MOVE:
				int x_diff = (int) (event.getRawX() - START_X);
				int y_diff = (int) (event.getRawY() - START_Y);
				// Example: a drag that began at raw (100, 400) with the window at (20, 150) and is
				// now at (130, 380) moves the window to (50, 130) before clamping.
				mParams.x = PREV_X + x_diff;
				mParams.y = PREV_Y + y_diff;
				optimizePosition();
				if (mPopupView != null) {
					mWindowManager.updateViewLayout(mPopupView, mParams);
				}
				break;
			}
			// Consuming every event is what keeps later MOVE and UP events coming to this
			// listener.
			return true;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes the bounds for the new screen and clamps the position; the clamped mParams
		// take effect at the next updateViewLayout.
		setMaxPosition();
		optimizePosition();
	}

	@Override
	public void onDestroy() {
		myLog.d(TAG, "=========== OnTop onDestroy! ==========");

		if (mWindowManager != null) {
			if (mPopupView != null) {
				// The window must be removed explicitly, because a window added by the service
				// outlives the service otherwise.
				mWindowManager.removeView(mPopupView);
			}
		}
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		myLog.d(TAG, "=========== OnTop onBind! ==========");
		return null;
	}

	/**
	 * Shows output in the single-result text view and schedules the close. Example: 30 characters
	 * give 3 + (int)(20 * 0.15) = 6 seconds before clearHandler runs.
	 */
	public void setMessage(String output, FrameLayout resultTextBox, TextView resultText) {

		if (android.os.Build.VERSION.SDK_INT >= 21)
			resultTextBox.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov, null));
		else
			resultTextBox.setBackground(getResources().getDrawable(R.drawable.rounded_item_bg_ov));

		resultText.setVisibility(View.VISIBLE);
		resultText.setTextColor(0xffffffff);
		resultText.setText(output);

		ocr_copy_btn.setVisibility(View.VISIBLE);

		// base timer seconds plus extra time for longer text
		int addTime = ONTOP_TIMER / 1000;
		if (output.length() - 10 > 0) {
			int adder = (int) ((float) (output.length() - 10) * 0.15f);
			addTime += adder;
		}

		Message msg = new Message();
		msg.what = 0;

		if (clearHandler != null) {
			clearHandler.removeCallbacksAndMessages(null);
			clearHandler.sendMessageDelayed(msg, addTime * 1000);
		}
	}

	/**
	 * Scheduled removal of one array row: if the row deadline has passed by more than ONTOP_TIMOUT
	 * seconds, the row is dropped from both maps, slides out and is removed; otherwise it checks
	 * again ONTOP_TIMER ms later. Example: deadline 1009 with ONTOP_TIMOUT 5 removes the row at
	 * the first check from second 1015 on.
	 */
	class removeViewThread implements Runnable {

		LinearLayout layout;
		View view;

		public removeViewThread(LinearLayout layout, View view) {
			this.layout = layout;
			this.view = view;
		}

		@Override
		public void run() {
			try {

				if (mPopupView != null && layout != null && view != null) {
					Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_top);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							// The detach is posted as a new main-thread task instead of running
							// inside the animation callback.
							new Handler().post(new Runnable() {
								@Override
								public void run() {
									// this code will be executed on the main
									// thread
									if (view != null) {
										layout.removeView(view);
									} else {
										toast.showToast("not a view!");
									}

								}
							});
						}
					});

					try {
						String key = String.valueOf(view.getId());
						// After the close button has removed the key, get returns null and
						// unboxing throws; the catch below ends this row's checks without
						// rescheduling.
						int timernum = timeoutView.get(key);
						if (timernum < (int) (System.currentTimeMillis() / 1000) - ONTOP_TIMOUT) {
							timeoutView.remove(key);
							threadArr.remove(key);

							view.startAnimation(anim);

							// click sound
							new Thread(new clickVibe()).start();

						} else {
							try {
								new Handler().postDelayed(this, ONTOP_TIMER);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			} catch (Throwable tt) {
				tt.printStackTrace();
			}
		}
	};

	/**
	 * Plays the system delete-key sound effect; any failure is only logged.
	 */
	class clickVibe implements Runnable {
		// click sound
		@Override
		public void run() {
			try {
				AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				mAudioManager.playSoundEffect(AudioManager.FX_KEYPRESS_DELETE);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	};

	public ImageLoader imageLoader;
	DisplayImageOptions options;

	@Override
	protected void finalize() throws Throwable {
		free();
		super.finalize();
	}

	private void free() {
		imageLoader = null;
		options = null;
	}

}
