/*
 * Runs the keyboard app's main settings screen inside one activity by swapping content layouts: a
 * main menu, a store page, a tutorial index, and pages for keyboard layout, key options and key
 * skins. onCreate loads saved values through Settings, may redirect to InstallGuide, and then
 * builds the menu. onClick routes every tap to a page method or to selectItem, whether it comes
 * from a menu button, an option row or a back button. selectItem highlights the chosen row and
 * saves its value through saveSetting. On the layout and skin pages it also returns to the menu
 * after a short delay. exitCode records whether a sub-page is showing, so the back key returns to
 * the menu before it can leave the activity, and the store page creates an InAppBilling on demand
 * whose listener fills product rows once billing reports ready.
 */
package com.torrotix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.torrotix.board.BoardNotice;
import com.torrotix.guide.InstallGuide;
import com.torrotix.guide.TutorialActivity;
import com.torrotix.inapp.InAppBilling;
import com.torrotix.inapp.InAppBillingData;
import com.torrotix.inapp.InAppBillingListener;
import com.torrotix.setting.Settings;
import com.torrotix.widget.CustomAlertDialog;
import com.torrotix.widget.CustomToast;
import com.torrotix.widget.WeakRefHandler;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One click handler serves the menu and every page, because each page method passes this to
 * setOnClickListener. The handler-message interface lets selectItem build a WeakRefHandler on this
 * activity.
 */
@SuppressLint("ShowToast")
public class CKMain extends Activity implements View.OnClickListener,
		WeakRefHandler.IOnHandlerMessage {

	private final String TAG = "CKMain";
	/**
	 * Cached setting values read in onCreate. The ones tied to a page are read again from
	 * keyboardSetting each time that page opens, so the page shows the stored value rather than a
	 * value cached earlier.
	 */
	private int mKeyEffect2;
	private int mKeySize;
	private int mAddButton;
	private int mSWHanKeyboard;
	private int mHWHanKeyboard;
	private int mKeyEffect;
	private int mKeySkin;
	private int mAutoContact;
	private int mMultiContact;

	/**
	 * Always this activity, used for resources, dialogs and preference lookups.
	 */
	private Context mContext;
	/**
	 * Reads and writes the stored configuration. The page methods call updateSettings on it before
	 * reading, so values saved since onCreate are seen.
	 */
	private Settings keyboardSetting;
	/**
	 * App name, passed as a format argument into page titles and descriptions.
	 */
	private String apptit;
	private String ime_name;

	/**
	 * Created on the first visit to the store page and kept afterwards. buyNow ignores taps while
	 * it is null.
	 */
	private InAppBilling inAppBilling;
	private List<SkuDetails> productIds;
	/**
	 * Product ids reported through onSubscribing. The list is created on the first report.
	 */
	private ArrayList<String> subscribingProducts;

	/**
	 * Indexed by the saved software-keyboard value: 0 picks type1, 1 and 2 both pick type0, 3
	 * picks type2, 4 picks type4 and 5 picks type5. This matches the values selectItem saves for
	 * those rows.
	 */
	int[] step31LoadSet = {
			R.id.step31_type1,
			R.id.step31_type0, // diff setting 0 to 1
			R.id.step31_type0, R.id.step31_type2, R.id.step31_type4,
			R.id.step31_type5 };

	/**
	 * Key option rows come in four groups of three, and each saved value 0 to 2 indexes its own
	 * group's array. This group is key_effect; the next three are key_effect2, key size and the
	 * add button.
	 */
	int[] step32LoadSet = { R.id.step32_type0, R.id.step32_type1,
			R.id.step32_type2 };

	int[] step32LoadSet2 = { R.id.step32_type3, R.id.step32_type4,
			R.id.step32_type5 };

	int[] step32LoadSet3 = { R.id.step32_type6, R.id.step32_type7,
			R.id.step32_type8 };

	int[] step32LoadSet4 = { R.id.step32_type9, R.id.step32_type10,
			R.id.step32_type11 };

	/**
	 * Fourteen skin rows, where the saved skin number is the index, 0 to 13.
	 */
	int[] step35LoadSet = { R.id.step35_type0, R.id.step35_type1,
			R.id.step35_type2, R.id.step35_type3, R.id.step35_type4,
			R.id.step35_type5, R.id.step35_type6, R.id.step35_type7,
			R.id.step35_type8, R.id.step35_type9, R.id.step35_type10,
			R.id.step35_type11, R.id.step35_type12, R.id.step35_type13 };

	/**
	 * Page depth for the back key. The in-activity pages set it to 1, onKeyDown counts it down and
	 * rebuilds the menu at 0, and the back key reaches the default handling only when it is
	 * already 0.
	 */
	private int exitCode = 0;

	public CustomToast mToast;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Settings and resources are read through mContext, so it must be set before anything else
		// below.
		mContext = this;
		apptit = mContext.getResources().getString(R.string.app_name);
		ime_name = mContext.getResources().getString(R.string.ime_name);

		// One Settings instance is shared by every reader here and by the page methods.
		keyboardSetting = new Settings(mContext);
		mSWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_sw_keyboard));
		mHWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_hw_keyboard));
		mAutoContact = keyboardSetting.getAutoContact(getString(R.string.key_ad_autocontact));
		mMultiContact = keyboardSetting.getMultiContact(getString(R.string.key_ad_multicontact));
		mKeyEffect = keyboardSetting.getKeyEffect(getString(R.string.key_effect));
		mKeySkin = keyboardSetting.getKeySkin(getString(R.string.key_keyskin));
		mKeyEffect2 = keyboardSetting.getKeyEffect(getString(R.string.key_effect2));
		mKeySize = keyboardSetting.getKeyEffect(getString(R.string.key_keysize));
		mAddButton = keyboardSetting.getKeyEffect(getString(R.string.key_addbutton));
		// Pushes the stored skin into Common at startup. selectItem updates it again whenever a
		// skin row is chosen.
		Common.setSkinNum(mKeySkin);

		mToast = new CustomToast(mContext);

		// show install guide
		if (TextUtils.isEmpty(Common.getSharedPreferencesString("InstallGuide", mContext))) {
			// No stored InstallGuide preference means the guide has not run. The guide starts in a
			// new task, and this activity finishes and returns, so no menu is built and
			// PermissionCheck is not created on this pass.
			Intent intent = new Intent(this, InstallGuide.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		// 자판입력기 선택 체크
		if (!Common.isUsingCustomInputMethod(mContext)) {
            // This check and the next are independent. Each failed check starts its own guide
            // screen with an extra naming the step, and the menu below is still built behind them.
            Intent intent = new Intent(this, InstallGuide.class);
            intent.putExtra("setup11", true);
            startActivity(intent);
        }
		
		// 기본 범용입력기 설정
		if (!Common.isDefaultInputMethod(mContext)) {
			Intent intent = new Intent(this, InstallGuide.class);
			intent.putExtra("setup21", true);
			startActivity(intent);
		}
		
		mainmenu();

		new PermissionCheck(this);
	}

	/**
	 * One-button dialog whose OK only dismisses it. The body goes in as setCustomAlertDialog's
	 * first argument, whereas the three-argument alert below sets the title and message
	 * separately.
	 */
	private void alert(String body) {
		CustomAlertDialog myDialog = new CustomAlertDialog(this);
		myDialog.setCustomAlertDialog(body, new String[] { mContext.getResources().getString(
				R.string.btn_ok) }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		myDialog.show();
	}

	/**
	 * Rebuilds the main menu from its layout on every call, which drops the previous page's views,
	 * so listeners are bound again each time. Back buttons, the back key at depth 0 and the
	 * delayed return in selectItem all end here.
	 */
	private void mainmenu() {
		setContentView(R.layout.main_menu);

		final ImageButton menu01 = (ImageButton) findViewById(R.id.menu01);
		// menu02 is an ImageView rather than a button, yet it shares the listener. onClick
		// dispatches on view id, so the view type does not matter.
		final ImageView menu02 = (ImageView) findViewById(R.id.menu02);
		final ImageButton menu03 = (ImageButton) findViewById(R.id.menu03);
		final ImageButton menu04 = (ImageButton) findViewById(R.id.menu04);
		final ImageButton menu06 = (ImageButton) findViewById(R.id.menu06);
		final ImageButton menu07 = (ImageButton) findViewById(R.id.menu07);
		final ImageButton menu10 = (ImageButton) findViewById(R.id.menu10);
		final ImageView title = (ImageView) findViewById(R.id.luckey_title);
		((TextView) findViewById(R.id.menu01_text)).setText(Html
				.fromHtml(getString(R.string.menu08)));
		((TextView) findViewById(R.id.menu02_text)).setText(Html
				.fromHtml(getString(R.string.menu01)));
		((TextView) findViewById(R.id.menu03_text)).setText(Html
				.fromHtml(getString(R.string.menu03)));
		((TextView) findViewById(R.id.menu04_text)).setText(Html
				.fromHtml(getString(R.string.menu04)));
		((TextView) findViewById(R.id.menu06_text)).setText(Html
				.fromHtml(getString(R.string.menu06)));
		((TextView) findViewById(R.id.menu07_text)).setText(Html
				.fromHtml(getString(R.string.menu07)));
		((TextView) findViewById(R.id.menu10_text)).setText(Html
				.fromHtml(getString(R.string.menu10)));

		// Tapping the title opens the tutorial from its start; see the luckey_title case in
		// onClick.
		title.setOnClickListener(this);
		menu01.setOnClickListener(this);
		menu02.setOnClickListener(this);
		menu03.setOnClickListener(this);
		menu04.setOnClickListener(this);
		menu06.setOnClickListener(this);
		menu07.setOnClickListener(this);
		menu10.setOnClickListener(this);

		((TextView) findViewById(R.id.copyright)).setText(getString(R.string.copyright)
				+ " V" + Common.getVersionInfo(mContext));
	}

	/**
	 * Same one-button dialog as alert(String), built on CKMain.this with getResources.
	 */
	private void alertMessage(String msg) {
		CustomAlertDialog myDialog = new CustomAlertDialog(CKMain.this);
		myDialog.setCustomAlertDialog(msg, new String[] { getResources().getString(R.string.btn_ok) },
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						myDialog.dismiss();
					}
				});
		myDialog.show();
	}

	/**
	 * Builds one store row by filling the image, title, description and price. The buy button is
	 * wired to buyNow with this row's product id, which the listener captures as final.
	 */
	private View addItem(final String pid, String title, String description,
			String price, Drawable image) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent; updateMenu01Contents adds the row to product_items.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.inapp_billing_row, null);
		ImageView iv_image = (ImageView) view.findViewById(R.id.inapp_product_image);
		TextView tv_title = (TextView) view.findViewById(R.id.inapp_product_name);
		TextView tv_description = (TextView) view.findViewById(R.id.inapp_product_descript);
		TextView tv_price = (TextView) view.findViewById(R.id.inapp_product_price);

		// A null image keeps whatever picture the row layout already shows.
		if (image != null) {
			iv_image.setImageDrawable(image);
		}

		tv_title.setText(title);
		tv_description.setText(description);
		tv_price.setText(price);

		Button btn_cancel = (Button) view.findViewById(R.id.inapp_product_cancel);
		Button btn_buy = (Button) view.findViewById(R.id.inapp_product_buy);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Dispatches by id so one listener can serve both buttons. Only the buy id starts
				// a purchase.
				switch (v.getId()) {
				case R.id.inapp_product_buy:
					buyNow(pid);
					break;
				}
			}
		};

		btn_buy.setOnClickListener(listener);
		btn_cancel.setOnClickListener(listener);

		view.invalidate();

		return view;
	}

	/**
	 * Starts the purchase flow for pid. Success and errors come back through the listener set up
	 * in menu01.
	 */
	private void buyNow(String pid) {
		if (inAppBilling != null) {
			inAppBilling.actionPurchaseProduct(pid);
		}
	}

	/**
	 * in-app product page
	 */
	private void menu01() {
		// Shows the store page. The product rows are added later by updateMenu01Contents, once
		// billing reports ready, not here.
		setContentView(R.layout.guide_step41);
		final LinearLayout backbtn = (LinearLayout) findViewById(R.id.step41_backbtn);
		final TextView tit = (TextView) findViewById(R.id.guide_step38_tit);
		final TextView desc = (TextView) findViewById(R.id.guide_step38);

		tit.setText(Html.fromHtml(getString(R.string.step38_tit, apptit)));
		desc.setText(Html.fromHtml(getString(R.string.step38_desc, apptit)));

		// init in-app billing
		if (inAppBilling == null) {
			// The listener is bound only to the first instance. Later visits reuse that instance
			// and only call build again.
			inAppBilling = new InAppBilling(this, new InAppBillingListener() {
				@Override
				public void onSubscribing() {
					myLog.e(TAG, "*** onSubscribing");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}

				@Override
				public void onSubscribing(String productId) {
					myLog.e(TAG, "*** onSubscribing: " + productId);
					// The list is created on the first subscription report and grows with each
					// report after that.
					if (subscribingProducts == null)
						subscribingProducts = new ArrayList<String>();

					subscribingProducts.add(productId);
				}

				@Override
				public void onUnSubscribed() {
					myLog.e(TAG, "*** onUnSubscribed");
				}

				@Override
				public void onReady(InAppBilling ownedItem, boolean isSubscribed, boolean isAutoRenewing, boolean isExistProducts) {
					myLog.e(TAG, "*** onReady: " + "isSubscribed:" + isSubscribed + ", isAutoRenewing:"
							+ isAutoRenewing + ", existProducts: " + isExistProducts);

	                // updateMenu01Contents touches views, so it goes through runOnUiThread. That
	                // call runs the work at once when already on the UI thread and posts it
	                // otherwise.
	                runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateMenu01Contents();
						}
					});
				}

				@Override
				public void onError(int errorCode, String error) {
					myLog.e(TAG, "*** onBillingError: " + error + ", error: " + error);
					// error codes 1 and 7 are not shown to the user
					if (errorCode != 1 && errorCode != 7) {
						
						// For example, code 3 with text "x" shows "(3) x". The handler passed in
						// only forwards to its base class, so closing the dialog does nothing
						// more.
						String msg = String.format("(%d) %s", errorCode, error);
						alert(msg, false, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
							}
						});
					}
				}

				@Override
				public void showToast(String message) {
					Toast.makeText(CKMain.this, message, Toast.LENGTH_LONG).show();
				}

				@Override
				public void listProducts(List<String> products) {
					// Only logs the product list. The rows themselves come from getProducts in
					// updateMenu01Contents.
					myLog.d(TAG, "*** listProducts - " + (products != null ? products.size() : 0));
					if (products != null) {
						for (String sku : products) {
							myLog.d(TAG, "*** listProducts: " + sku);
						}
					}
				}

				@Override
				public void onPurchaseProduct(InAppBillingData blinBillingData) {
					myLog.e(TAG, "*** onPurchasedProduct 1: " + blinBillingData.toString());

					// The bought product's title is formatted into the completion message. Passing
					// false to alert keeps the activity open after OK.
					String message = getResources().getString(R.string.inapp_buy_complete, blinBillingData.getTitle());
					alert(message, false, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
						}
					});

				}

				@Override
				public void onPurchasedProduct(String productId) {
					myLog.e(TAG, "*** onPurchasedProduct 2: " + productId);
				}
			});
		}

		// build runs on every visit, even when the instance already existed, so onReady and the
		// row filling follow each visit.
		inAppBilling.build();
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);
		// One back press from this page returns to the menu.
		exitCode = 1;
	}

	/**
	 * Rows are appended to product_items without clearing it first. Each visit calls
	 * setContentView again, which supplies an empty container.
	 */
	private void updateMenu01Contents() {
		// Does nothing until the store page has created InAppBilling.
		if (inAppBilling != null) {
			List<SkuDetails> products = inAppBilling.getProducts();
			LinearLayout product_items = (LinearLayout) findViewById(R.id.product_items);
			// The listing can come after the user has left the page: there is nothing to fill then.
			if (product_items == null) {
				return;
			}
			// No listing comes back without the store's billing service: the page says so.
			if (products == null) {
				TextView desc = (TextView) findViewById(R.id.guide_step38);
				if (desc != null) {
					desc.setText(R.string.subscript_service_not_ready);
				}
				return;
			}
			myLog.d(TAG, "*** updateMenu01Contents: " + products.size());

			for (final SkuDetails sku : products) {
				Drawable drawable;
				// API 21 added the theme argument to getDrawable, and null means no theme. Older
				// versions use the one-argument form.
				if (Build.VERSION.SDK_INT >= 21) {
					drawable = getResources().getDrawable(inAppBilling.getProductImage(sku.productId), null);
				} else {
					drawable = getResources().getDrawable(inAppBilling.getProductImage(sku.productId));
				}
				// Each row keeps its product id for the buy button. The image resource id comes
				// from InAppBilling.getProductImage.
				product_items.addView(addItem(sku.productId, sku.title, sku.description, sku.priceText, drawable));
			}
		}
	}

	/**
	 * Tutorial index page, where each of nine guide entries starts TutorialActivity at a set step.
	 */
	private void menu02() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		setContentView(R.layout.guide_step34);
		final TextView tit = (TextView) findViewById(R.id.guide_step34_tit);
		final TextView desc = (TextView) findViewById(R.id.guide_step34_desc);
		final TextView step34_g1 = (TextView) findViewById(R.id.step34_g1);
		final TextView step34_g2 = (TextView) findViewById(R.id.step34_g2);
		final TextView step34_g3 = (TextView) findViewById(R.id.step34_g3);
		final TextView step34_g4 = (TextView) findViewById(R.id.step34_g4);
		final TextView step34_g5 = (TextView) findViewById(R.id.step34_g5);
		final TextView step34_g6 = (TextView) findViewById(R.id.step34_g6);
		final TextView step34_g7 = (TextView) findViewById(R.id.step34_g7);
		final TextView step34_g8 = (TextView) findViewById(R.id.step34_g8);
		final TextView step34_g9 = (TextView) findViewById(R.id.step34_g9);
		final Button step34_next = (Button) findViewById(R.id.step34_next);
		final LinearLayout backbtn = (LinearLayout) findViewById(R.id.step34_backbtn);
		final ScrollView guideScroll = (ScrollView) findViewById(R.id.guide_step34_scroll);

		tit.setText(getString(R.string.step34_tit, apptit));
		desc.setText(Html.fromHtml(getString(R.string.step34_desc, apptit)));

		step34_g1.setText(Html.fromHtml(getString(R.string.step34_g1)));
		step34_g2.setText(Html.fromHtml(getString(R.string.step34_g2)));
		step34_g3.setText(Html.fromHtml(getString(R.string.step34_g3)));
		step34_g4.setText(Html.fromHtml(getString(R.string.step34_g4)));
		step34_g5.setText(Html.fromHtml(getString(R.string.step34_g5)));
		step34_g6.setText(Html.fromHtml(getString(R.string.step34_g6)));
		step34_g7.setText(Html.fromHtml(getString(R.string.step34_g7)));
		step34_g8.setText(Html.fromHtml(getString(R.string.step34_g8)));
		step34_g9.setText(Html.fromHtml(getString(R.string.step34_g9)));

		View.OnClickListener tutorialListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Step stays 0 for g1 because no case matches it; for example, tapping g5 sends
				// step 7 and g9 sends step 13.
				int step = 0;
				switch (v.getId()) {
				case R.id.step34_g2:
					step = 1;
					break;
				case R.id.step34_g3:
					step = 4;
					break;
				case R.id.step34_g4:
					step = 5;
					break;
				case R.id.step34_g5:
					step = 7;
					break;
				case R.id.step34_g6:
					step = 9;
					break;
				case R.id.step34_g7:
					step = 11;
					break;
				case R.id.step34_g8:
					step = 12;
					break;
				case R.id.step34_g9:
					step = 13;
					break;
				}
				myLog.d(TAG, " -- step: " + step);
				Intent intent = new Intent(CKMain.this, TutorialActivity.class);
				// CLEAR_TASK together with NEW_TASK empties the current task before the tutorial
				// starts, so this activity is finished as well.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("step", step);
				startActivity(intent);
			}
		};

		step34_g1.setOnClickListener(tutorialListener);
		step34_g2.setOnClickListener(tutorialListener);
		step34_g3.setOnClickListener(tutorialListener);
		step34_g4.setOnClickListener(tutorialListener);
		step34_g5.setOnClickListener(tutorialListener);
		step34_g6.setOnClickListener(tutorialListener);
		step34_g7.setOnClickListener(tutorialListener);
		step34_g8.setOnClickListener(tutorialListener);
		step34_g9.setOnClickListener(tutorialListener);

		// Sets a fixed 30 dp bottom margin under the scroll area, converted to pixels for the
		// screen density. The layout parameters must be RelativeLayout ones, or the cast throws.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideScroll.getLayoutParams();
		lp.bottomMargin = (int) Common.convertDpToPixel(mContext, 30);
		guideScroll.setLayoutParams(lp);

		// The next button is hidden on this page because it is reached from the menu, and back
		// returns there.
		step34_next.setVisibility(View.GONE);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);
		exitCode = 1;
	}

	/**
	 * Keyboard layout page with five rows and the stored choice highlighted. A tap saves the
	 * choice and returns to the menu through selectItem.
	 */
	private void menu03() {
		setContentView(R.layout.guide_step31);
		final TextView tit = (TextView) findViewById(R.id.guide_step31_tit);
		final TextView desc = (TextView) findViewById(R.id.guide_step31);
		final ImageButton next = (ImageButton) findViewById(R.id.step31_next);
		final LinearLayout backbtn = (LinearLayout) findViewById(R.id.step31_backbtn);
		final LinearLayout step31_type1 = (LinearLayout) findViewById(R.id.step31_type1);
		final LinearLayout step31_type0 = (LinearLayout) findViewById(R.id.step31_type0);
		final LinearLayout step31_type2 = (LinearLayout) findViewById(R.id.step31_type2);
		final LinearLayout step31_type4 = (LinearLayout) findViewById(R.id.step31_type4);
		final LinearLayout step31_type5 = (LinearLayout) findViewById(R.id.step31_type5);

		tit.setText(getString(R.string.step31_tit, apptit));
		desc.setText(getString(R.string.step31));
		next.setVisibility(View.GONE);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);

		step31_type1.setOnClickListener(this);
		step31_type0.setOnClickListener(this);
		step31_type2.setOnClickListener(this);
		step31_type4.setOnClickListener(this);
		step31_type5.setOnClickListener(this);

		// Reloads so that a value saved since onCreate is the one highlighted.
		keyboardSetting.updateSettings();

		mSWHanKeyboard = keyboardSetting.getHanKeyboard(getString(R.string.key_sw_keyboard));
		// The 0 to 5 check guards the array index. For example, a stored 3 highlights
		// step31LoadSet[3], which is step31_type2, and update is false, so opening the page saves
		// nothing.
		if (mSWHanKeyboard >= 0 && mSWHanKeyboard <= 5) { // 0, 1, 3, 4, 5
			selectItem(step31LoadSet, step31LoadSet[mSWHanKeyboard], false);
		}
		exitCode = 1;
	}

	/**
	 * Key option page with four independent three-row groups. A selection here is saved, but the
	 * page stays open.
	 */
	private void menu04() {
		setContentView(R.layout.guide_step32);
		final TextView tit = (TextView) findViewById(R.id.guide_step32_tit);
		final TextView desc = (TextView) findViewById(R.id.guide_step32);
		final ImageButton next = (ImageButton) findViewById(R.id.step32_next);
		final LinearLayout backbtn = (LinearLayout) findViewById(R.id.step32_backbtn);
		final LinearLayout step32_type1 = (LinearLayout) findViewById(R.id.step32_type1);
		final LinearLayout step32_type0 = (LinearLayout) findViewById(R.id.step32_type0);
		final LinearLayout step32_type2 = (LinearLayout) findViewById(R.id.step32_type2);

		final LinearLayout step32_type3 = (LinearLayout) findViewById(R.id.step32_type3);
		final LinearLayout step32_type4 = (LinearLayout) findViewById(R.id.step32_type4);
		final LinearLayout step32_type5 = (LinearLayout) findViewById(R.id.step32_type5);

		final LinearLayout step32_type6 = (LinearLayout) findViewById(R.id.step32_type6);
		final LinearLayout step32_type7 = (LinearLayout) findViewById(R.id.step32_type7);
		final LinearLayout step32_type8 = (LinearLayout) findViewById(R.id.step32_type8);

		final LinearLayout step32_type9 = (LinearLayout) findViewById(R.id.step32_type9);
		final LinearLayout step32_type10 = (LinearLayout) findViewById(R.id.step32_type10);
		final LinearLayout step32_type11 = (LinearLayout) findViewById(R.id.step32_type11);

		tit.setText(getString(R.string.step32_tit, apptit));
		desc.setText(getString(R.string.step32, apptit));
		next.setVisibility(View.GONE);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);

		step32_type1.setOnClickListener(this);
		step32_type0.setOnClickListener(this);
		step32_type2.setOnClickListener(this);

		step32_type3.setOnClickListener(this);
		step32_type4.setOnClickListener(this);
		step32_type5.setOnClickListener(this);

		step32_type6.setOnClickListener(this);
		step32_type7.setOnClickListener(this);
		step32_type8.setOnClickListener(this);

		step32_type9.setOnClickListener(this);
		step32_type10.setOnClickListener(this);
		step32_type11.setOnClickListener(this);

		keyboardSetting.updateSettings();
		mKeyEffect = keyboardSetting.getKeyEffect(getString(R.string.key_effect));
		// A group is highlighted only when its stored value is 0, 1 or 2; for example, a key size
		// of 2 highlights step32_type8. Any other value leaves the whole group unmarked.
		if (mKeyEffect >= 0 && mKeyEffect < 3) {
			selectItem(step32LoadSet, step32LoadSet[mKeyEffect], false);
		}

		mKeyEffect2 = keyboardSetting.getKeyEffect2(getString(R.string.key_effect2));
		if (mKeyEffect2 >= 0 && mKeyEffect2 < 3) {
			selectItem(step32LoadSet2, step32LoadSet2[mKeyEffect2], false);
		}

		mKeySize = keyboardSetting.getKeySize(getString(R.string.key_keysize));
		if (mKeySize >= 0 && mKeySize < 3) {
			selectItem(step32LoadSet3, step32LoadSet3[mKeySize], false);
		}

		mAddButton = keyboardSetting.getAddButton(getString(R.string.key_addbutton));
		if (mAddButton >= 0 && mAddButton < 3) {
			selectItem(step32LoadSet4, step32LoadSet4[mAddButton], false);
		}

		// Same 30 dp bottom margin as on the tutorial page, with the same RelativeLayout
		// requirement.
		final ScrollView guideScroll = (ScrollView) findViewById(R.id.guide_step32_scroll);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) guideScroll.getLayoutParams();
		lp.bottomMargin = (int) Common.convertDpToPixel(mContext, 30);
		guideScroll.setLayoutParams(lp);

		exitCode = 1;
	}

	/**
	 * Skin page with fourteen rows. The stored skin number is highlighted when it lies within the
	 * array.
	 */
	private void menu06() {
		setContentView(R.layout.guide_step35);
		final TextView tit = (TextView) findViewById(R.id.guide_step35_tit);
		final TextView desc = (TextView) findViewById(R.id.guide_step35);
		final ImageButton next = (ImageButton) findViewById(R.id.step35_next);
		final LinearLayout backbtn = (LinearLayout) findViewById(R.id.step35_backbtn);
		final LinearLayout step35_type0 = (LinearLayout) findViewById(R.id.step35_type0);
		final LinearLayout step35_type1 = (LinearLayout) findViewById(R.id.step35_type1);
		final LinearLayout step35_type2 = (LinearLayout) findViewById(R.id.step35_type2);
		final LinearLayout step35_type3 = (LinearLayout) findViewById(R.id.step35_type3);
		final LinearLayout step35_type4 = (LinearLayout) findViewById(R.id.step35_type4);
		final LinearLayout step35_type5 = (LinearLayout) findViewById(R.id.step35_type5);
		final LinearLayout step35_type6 = (LinearLayout) findViewById(R.id.step35_type6);
		final LinearLayout step35_type7 = (LinearLayout) findViewById(R.id.step35_type7);
		final LinearLayout step35_type8 = (LinearLayout) findViewById(R.id.step35_type8);
		final LinearLayout step35_type9 = (LinearLayout) findViewById(R.id.step35_type9);
		final LinearLayout step35_type10 = (LinearLayout) findViewById(R.id.step35_type10);
		final LinearLayout step35_type11 = (LinearLayout) findViewById(R.id.step35_type11);
		final LinearLayout step35_type12 = (LinearLayout) findViewById(R.id.step35_type12);
		final LinearLayout step35_type13 = (LinearLayout) findViewById(R.id.step35_type13);

		tit.setText(getString(R.string.step35_tit, apptit));
		desc.setText(getString(R.string.step35, apptit));
		next.setVisibility(View.GONE);
		backbtn.setVisibility(View.VISIBLE);
		backbtn.setOnClickListener(this);

		step35_type0.setOnClickListener(this);
		step35_type1.setOnClickListener(this);
		step35_type2.setOnClickListener(this);
		step35_type3.setOnClickListener(this);
		step35_type4.setOnClickListener(this);
		step35_type5.setOnClickListener(this);
		step35_type6.setOnClickListener(this);
		step35_type7.setOnClickListener(this);
		step35_type8.setOnClickListener(this);
		step35_type9.setOnClickListener(this);
		step35_type10.setOnClickListener(this);
		step35_type11.setOnClickListener(this);
		step35_type12.setOnClickListener(this);
		step35_type13.setOnClickListener(this);

		keyboardSetting.updateSettings();
		mKeySkin = keyboardSetting.getKeySkin(getString(R.string.key_keyskin));
		// The bound comes from step35LoadSet.length, so adding a row there widens the accepted
		// range. For example, a stored skin of 13 highlights step35_type13.
		if (mKeySkin >= 0 && mKeySkin < step35LoadSet.length) {
			selectItem(step35LoadSet, step35LoadSet[mKeySkin], false);
		}
		exitCode = 1;
	}

	private void menu07() {
		// Opens the notice board with idx lockkey_notice and asks for a result under request code
		// 1111. exitCode is left alone because the board is a separate activity.
		Intent call_qna = new Intent(this, BoardNotice.class);
		call_qna.putExtra("idx", "lockkey_notice");
		startActivityForResult(call_qna, 1111);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This activity closes only when the board request returns result code 1111. Other
		// results, including a cancel, leave the menu as it is.
		if (requestCode == 1111 && resultCode == 1111) {
			((Activity) mContext).finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Highlights id within its group and, when update is true, saves the value tied to that row.
	 * Every id in ids, and id itself, must exist in the current layout, or findViewById returns
	 * null and the call on it throws.
	 */
	private void selectItem(int[] ids, int id, boolean update) {
		boolean needRestart = false;
		// The whole group is reset first, so exactly one row ends up highlighted.
		for (int i = 0; i < ids.length; i++) {
			((LinearLayout) findViewById(ids[i])).setBackgroundResource(R.drawable.rounded_item_bg);
		}

		((LinearLayout) findViewById(id)).setBackgroundResource(R.drawable.rounded_item_bg_ov);

		if (update) {
			// Layout and skin rows keep needRestart true and option rows clear it. An id that is
			// not listed falls to default with it still true.
			needRestart = true;
			// the key option page (step32) stays open after a change
			switch (id) {
			case R.id.step31_type1:
				// Saved values do not follow the row names: type1 saves 0, type0 saves 1 and type2
				// saves 3, and no row here saves 2.
				saveSetting(getString(R.string.key_sw_keyboard), 0);
				break;
			case R.id.step31_type0:
				saveSetting(getString(R.string.key_sw_keyboard), 1);
				break;
			case R.id.step31_type2:
				saveSetting(getString(R.string.key_sw_keyboard), 3);
				break;
			case R.id.step31_type4:
				saveSetting(getString(R.string.key_sw_keyboard), 4);
				break;
			case R.id.step31_type5:
				saveSetting(getString(R.string.key_sw_keyboard), 5);
				break;

			case R.id.step32_type0:
				needRestart = false;
				saveSetting(getString(R.string.key_effect), 0);
				break;
			case R.id.step32_type1:
				needRestart = false;
				saveSetting(getString(R.string.key_effect), 1);
				break;
			case R.id.step32_type2:
				needRestart = false;
				saveSetting(getString(R.string.key_effect), 2);
				break;

			case R.id.step32_type3:
				needRestart = false;
				saveSetting(getString(R.string.key_effect2), 0);
				break;
			case R.id.step32_type4:
				needRestart = false;
				saveSetting(getString(R.string.key_effect2), 1);
				break;
			case R.id.step32_type5:
				needRestart = false;
				saveSetting(getString(R.string.key_effect2), 2);
				break;

			case R.id.step32_type6:
				needRestart = false;
				saveSetting(getString(R.string.key_keysize), 0);
				break;
			case R.id.step32_type7:
				needRestart = false;
				saveSetting(getString(R.string.key_keysize), 1);
				break;
			case R.id.step32_type8:
				needRestart = false;
				saveSetting(getString(R.string.key_keysize), 2);
				break;
			case R.id.step32_type9:
				needRestart = false;
				// Add-button changes also raise Common's update flag before the value is saved.
				Common.setUpdateFunction(true);
				saveSetting(getString(R.string.key_addbutton), 0);
				break;
			case R.id.step32_type10:
				needRestart = false;
				Common.setUpdateFunction(true);
				saveSetting(getString(R.string.key_addbutton), 1);
				break;

			case R.id.step32_type11:
				needRestart = false;
				Common.setUpdateFunction(true);
				saveSetting(getString(R.string.key_addbutton), 2);
				break;
			case R.id.step35_type0:
				// Skin rows set Common's skin number at once as well as storing it, so Common's
				// readers see the new skin without reloading Settings.
				Common.setSkinNum(0);
				saveSetting(getString(R.string.key_keyskin), 0);
				break;
			case R.id.step35_type1:
				Common.setSkinNum(1);
				saveSetting(getString(R.string.key_keyskin), 1);
				break;
			case R.id.step35_type2:
				Common.setSkinNum(2);
				saveSetting(getString(R.string.key_keyskin), 2);
				break;

			case R.id.step35_type3:
				Common.setSkinNum(3);
				saveSetting(getString(R.string.key_keyskin), 3);
				break;
			case R.id.step35_type4:
				Common.setSkinNum(4);
				saveSetting(getString(R.string.key_keyskin), 4);
				break;
			case R.id.step35_type5:
				Common.setSkinNum(5);
				saveSetting(getString(R.string.key_keyskin), 5);
				break;

			case R.id.step35_type6:
				Common.setSkinNum(6);
				saveSetting(getString(R.string.key_keyskin), 6);
				break;
			case R.id.step35_type7:
				Common.setSkinNum(7);
				saveSetting(getString(R.string.key_keyskin), 7);
				break;
			case R.id.step35_type8:
				Common.setSkinNum(8);
				saveSetting(getString(R.string.key_keyskin), 8);
				break;

			case R.id.step35_type9:
				Common.setSkinNum(9);
				saveSetting(getString(R.string.key_keyskin), 9);
				break;
			case R.id.step35_type10:
				Common.setSkinNum(10);
				saveSetting(getString(R.string.key_keyskin), 10);
				break;
			case R.id.step35_type11:
				Common.setSkinNum(11);
				saveSetting(getString(R.string.key_keyskin), 11);
				break;
			case R.id.step35_type12:
				Common.setSkinNum(12);
				saveSetting(getString(R.string.key_keyskin), 12);
				break;
			case R.id.step35_type13:
				Common.setSkinNum(13);
				saveSetting(getString(R.string.key_keyskin), 13);
				break;

			default:
				break;
			}
		}

		if (needRestart) {
			// Returns to the menu 300 ms later, which leaves the new highlight visible briefly
			// before the menu replaces the page. The WeakRefHandler is built on this activity.
			Runnable returnToMenu = new Runnable() {
				@Override
				public void run() {
					mainmenu();
				}
			};
			new WeakRefHandler(this).postDelayed(returnToMenu, 300);
		}
	}

	private void saveSetting(String settingItem, int settingValue) {
		myLog.d(TAG, "saveSetting: " + "settingItem=" + settingItem
				+ ", settingValue=" + settingValue);
		// Every saved value also raises Common's restart flag, whatever the setting is.
		keyboardSetting.setConfigureData(settingItem, settingValue);
		Common.setRequreRestart(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		myLog.d(TAG, "onKeyDown: " + "event.getRepeatCount()="
				+ event.getRepeatCount() + ", exitCode=" + exitCode);
		// Only a first, non-repeated back press on a page is consumed. For example, exitCode 1
		// becomes 0, the menu is rebuilt and true stops the default handling. At exitCode 0 the
		// press goes to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0) && (exitCode > 0)) {
			exitCode--;
			if(exitCode == 0) 
				mainmenu();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Required by the handler-message interface, and it does nothing. The WeakRefHandler in
	 * selectItem is used only to post a Runnable.
	 */
	@Override
	public void handleMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		// Menu ids open pages, option row ids go to selectItem with the full group of their page,
		// and back-button ids return to the menu.
		switch (v.getId()) {
		case R.id.luckey_title:
			// The title opens the tutorial with CLEAR_TASK, so this activity is finished along
			// with its task.
			Intent tutorial = new Intent(this, TutorialActivity.class);
			tutorial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			tutorial.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(tutorial);
			break;
		case R.id.menu01:
			menu01();
			break;
		case R.id.menu02:
			menu02();
			break;
		case R.id.menu03:
			menu03();
			break;
		case R.id.menu04:
			menu04();
			break;
		case R.id.menu06:
			menu06();
			break;
		case R.id.menu07:
			menu07();
			break;
		case R.id.menu10:
			// Exit entry; the overridden finish below raises the restart flag first.
			finish();
			break;
		case R.id.step31_type1:
		case R.id.step31_type0:
		case R.id.step31_type2:
		case R.id.step31_type4:
		case R.id.step31_type5:
			// Each row id is passed with its whole group, so one tap both clears the group's
			// highlight and saves the value of the tapped row.
			selectItem(new int[] { R.id.step31_type1, R.id.step31_type0,
					R.id.step31_type2, R.id.step31_type4, R.id.step31_type5 }, v
					.getId(), true);
			break;
		case R.id.step32_type0:
		case R.id.step32_type1:
		case R.id.step32_type2:
			selectItem(new int[] { R.id.step32_type0, R.id.step32_type1,
					R.id.step32_type2 }, v.getId(), true);
			break;
		case R.id.step32_type3:
		case R.id.step32_type4:
		case R.id.step32_type5:
			selectItem(new int[] { R.id.step32_type3, R.id.step32_type4,
					R.id.step32_type5 }, v.getId(), true);
			break;
		case R.id.step32_type6:
		case R.id.step32_type7:
		case R.id.step32_type8:
			selectItem(new int[] { R.id.step32_type6, R.id.step32_type7,
					R.id.step32_type8 }, v.getId(), true);
			break;
		case R.id.step32_type9:
		case R.id.step32_type10:
		case R.id.step32_type11:
			selectItem(new int[] { R.id.step32_type9, R.id.step32_type10,
					R.id.step32_type11 }, v.getId(), true);
			break;
		case R.id.step35_type0:
		case R.id.step35_type1:
		case R.id.step35_type2:
		case R.id.step35_type3:
		case R.id.step35_type4:
		case R.id.step35_type5:
		case R.id.step35_type6:
		case R.id.step35_type7:
		case R.id.step35_type8:
		case R.id.step35_type9:
		case R.id.step35_type10:
		case R.id.step35_type11:
		case R.id.step35_type12:
		case R.id.step35_type13:
			selectItem(new int[] { R.id.step35_type0, R.id.step35_type1,
					R.id.step35_type2, R.id.step35_type3, R.id.step35_type4,
					R.id.step35_type5, R.id.step35_type6, R.id.step35_type7,
					R.id.step35_type8, R.id.step35_type9, R.id.step35_type10,
					R.id.step35_type11, R.id.step35_type12, R.id.step35_type13 },
					v.getId(), true);
			break;
		case R.id.step31_backbtn:
		case R.id.step32_backbtn:
		case R.id.step34_backbtn:
		case R.id.step35_backbtn:
		case R.id.step41_backbtn:
			// Back buttons reset exitCode and go straight to the menu, so the next back key press
			// reaches the default handling.
			exitCode = 0;
			mainmenu();
			break;
		}
	}

    /**
     * Dialog with the app name as title, body as message and one OK button. On OK it dismisses,
     * sends an empty message 0 to retryHr if one is given, and finishes the activity when isExit
     * is true.
     */
    private void alert(String body, boolean isExit, final Handler retryHr) {
        CustomAlertDialog myDialog = new CustomAlertDialog(this);
        myDialog.setCustomAlertDialog(null,
                new String[]{CKMain.this.getResources().getString(
                        R.string.btn_ok)}, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myDialog.dismiss();
                        if (retryHr != null) {
                            retryHr.sendEmptyMessage(0);
                        }
                        if (isExit) {
                            finish();
                        }
                    }
                });
        myDialog.setTitle(CKMain.this.getResources().getString(R.string.app_name));
        myDialog.setMessage(body);
        myDialog.setButtonHeight(40);
        myDialog.show();
    }
    
    /**
     * True when the lower-cased language code is a non-empty substring of "ko": "ko" passes, while
     * "ko-kr" and "en" fail. The isEmpty test matters because every string contains the empty
     * string.
     */
    @SuppressLint("DefaultLocale") 
    public boolean isEnableMenu() {
        String targetLocale = Common.getLanguageCode(mContext);
        return !TextUtils.isEmpty(targetLocale) && "ko".contains(targetLocale.toLowerCase());
    }
    
    /**
     * Each finish() call raises Common's restart flag first, whether it comes from the exit entry,
     * the first-run redirect, the board result or an exiting alert.
     */
    @Override
	public void finish() {
		Common.setRequreRestart(true);
		super.finish();
	}
 
}
