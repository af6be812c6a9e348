/*
 * Wraps the anjlab BillingProcessor to sell the SKUs in PURCHASE_ITEMS, keeps a static map of one
 * InAppBillingData per SKU, and relays billing events to a single InAppBillingListener. Callers
 * get the shared instance through getInstance and must call build() before any method that uses
 * bp; build() creates the processor and its handler and seeds the map with points and store
 * listing details. The handler fills in transaction details on each purchase, reports readiness
 * and ownership once the service initializes, and reports restored items. updateStatus turns a
 * SKU's subscription state into onSubscribing or onUnSubscribed.
 */
package com.torrotix.inapp;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.torrotix.Common;
import com.torrotix.R;
import com.torrotix.widget.myLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class InAppBilling {
	private Context context;
	private String TAG = InAppBilling.class.getSimpleName();
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static InAppBilling inAppBilling;
	private Activity activity;

	private final String LICENSE_KEY = "YOUR_LICENSE_KEY";
	private final String MERCHANT_ID = "YOUR_MERCHANT_ID";

	/**
	 * Index i here pairs with index i of ITEM_POINTS, SKU_PRODUCT_IMAGE and SKU_PRODUCT_TITLE, so
	 * all four arrays must keep the same length and order; for example "lockey_ultra_prod" gets 2
	 * points.
	 */
	public static final String PURCHASE_ITEMS[] = new String[] {
			"lockey_super_prod",
			"lockey_ultra_prod",
	};
	public static int ITEM_POINTS[] = new int []{1, 2};
	private HashMap<String, Integer> productPoints = new HashMap<String, Integer>();
	/**
	 * Static, so it is shared by every instance and emptied again by each initInAppBillingData()
	 * call.
	 */
	public static HashMap<String, InAppBillingData> inAppBillingData;
	public static final int[] SKU_PRODUCT_IMAGE = new int[] {
			R.drawable.inapp_product_enc_window,
			R.drawable.icon_lockkey_btn_red
	};
	public static final int[] SKU_PRODUCT_TITLE = new int[] {
			R.string.inapp_box_name,
			R.string.inapp_pkey_name
	};

	private BillingProcessor bp;
	private BillingProcessor.IBillingHandler billingHandler;
	private InAppBillingListener inAppBillingListener;
	/**
	 * Set true only in onBillingInitialized and never reset.
	 */
	private boolean readyToPurchase = false;

	/**
	 * When this overload creates the instance, the listener stays null; an existing instance keeps
	 * its current activity and listener.
	 */
	public static synchronized InAppBilling getInstance(Activity activity) {
		if (inAppBilling == null) {
			inAppBilling = new InAppBilling(activity, null);
		}
		return inAppBilling;
	}
	/**
	 * Unlike the one-argument overload, this rebinds an existing instance to the given activity
	 * and listener, so callbacks go to the latest caller; build() is not called here.
	 */
	public static synchronized InAppBilling getInstance(Activity activity, InAppBillingListener inAppBillingListener) {
		if (inAppBilling == null) {
			inAppBilling = new InAppBilling(activity, inAppBillingListener);
		} else {
			inAppBilling.activity = activity;
			inAppBilling.inAppBillingListener = inAppBillingListener;
		}
		return inAppBilling;
	}

	/**
	 * Constructors only store references; context stays null here until build() derives it from
	 * the activity.
	 */
	public InAppBilling(Activity activity, InAppBillingListener inAppBillingListener) {
		this.activity = activity;
		this.inAppBillingListener = inAppBillingListener;
	}
	public InAppBilling(Context context, InAppBillingListener inAppBillingListener) {
		this.context = context;
		this.inAppBillingListener = inAppBillingListener;
	}

	/**
	 * With an activity, the application context replaces any stored context. An unavailable
	 * billing service only produces a toast and setup continues. The handler must exist before bp
	 * because BillingProcessor receives it, and initInAppBillingData runs after bp is assigned so
	 * its listing-details step is reached.
	 */
	public InAppBilling build() {
		if (activity != null) {
			context = activity.getApplicationContext();
		}
		if (!BillingProcessor.isIabServiceAvailable(context)) {
			showToast(context.getResources().getString(R.string.subscript_service_not_ready));
		}

		billingHandler = new BillingProcessor.IBillingHandler() {
			@Override
			public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
				initInAppBillingData(productId, details);
				if (inAppBillingListener != null) {
					inAppBillingListener.onPurchaseProduct(getInAppBillingData(productId));
				}
				updateStatus(productId);
			}

			@Override
			public void onBillingError(int errorCode, @Nullable Throwable error) {
				myLog.e(TAG, new StringBuilder().append("*** onBillingError: ").append(errorCode).append(", error: ").append(error != null ? error.getMessage() : "").toString());
				// Without a throwable, the message falls back to a string resource.
				String msg = (error != null) ? error.getMessage() : context.getResources().getString(R.string.mypage_purchase_buy_error);
				if (inAppBillingListener != null) {
					inAppBillingListener.onError(errorCode, msg);
				}
			}

			@Override
			public void onBillingInitialized() {
				myLog.d(TAG, "*** onBillingInitialized");
				readyToPurchase = true;

				boolean purch = false;
				boolean re_subscribe = false;
				// Each pass overwrites purch and re_subscribe, so onReady receives the state of
				// the last SKU only, which is "lockey_ultra_prod" with the current array.
				for (String i : PURCHASE_ITEMS) {
					purch = (bp != null) ? bp.isSubscribed(i) : false;
					re_subscribe = isAutoRenewing(i);
				}

				if (inAppBillingListener != null) {
					// newSku is true when the store returns at least one listing detail for the
					// SKUs.
					boolean newSku = existProducts();
					inAppBillingListener.onReady(InAppBilling.this, purch, re_subscribe, newSku);
					updateProductsList();
				}
			}

			@Override
			public void onPurchaseHistoryRestored() {
				myLog.d(TAG, "*** onPurchaseHistoryRestored");
				// Managed products are reported first through onPurchasedProduct, then
				// subscriptions through onSubscribing(String).
				for(String sku : bp.listOwnedProducts()) {
					myLog.d(TAG, "*** Owned Managed Product: " + sku);
					inAppBillingListener.onPurchasedProduct(sku);
				}
				for(String sku : bp.listOwnedSubscriptions()) {
					myLog.d(TAG, "*** Owned Subscription: " + sku);
					inAppBillingListener.onSubscribing(sku);
				}
			}
		};

		bp = new BillingProcessor(context, LICENSE_KEY, billingHandler);

		initInAppBillingData();

		return this;
	}

	/**
	 * Resets the map to one entry per SKU carrying its points, then, once bp exists, overlays the
	 * store listing details. Rebuilding productPoints overwrites the same keys, so repeated calls
	 * add no duplicates.
	 */
	public void initInAppBillingData() {
		if (inAppBillingData == null) {
			inAppBillingData = new HashMap<String , InAppBillingData>();
		} else {
			inAppBillingData.clear();
		}
		for (int i=0; i < PURCHASE_ITEMS.length; i++) {
			productPoints.put(PURCHASE_ITEMS[i], ITEM_POINTS[i]);
		}
		for (String productId : PURCHASE_ITEMS) {
			// 0. set basic data
			InAppBillingData data = new InAppBillingData(productId);
			// The key is always present here because the loop above just filled it; 0 is only a
			// fallback.
			int point = productPoints.containsKey(productId) ? productPoints.get(productId) : 0;
			data.setProductPoint(point);

			// 1. put data
			inAppBillingData.put(productId, data);
		}

		if (bp != null) {
			ArrayList<String> items = new ArrayList<String>();
			for (int i=0; i < PURCHASE_ITEMS.length; i++) {
				items.add(PURCHASE_ITEMS[i]);
			}
			initInAppBillingData(bp.getPurchaseListingDetails(items));
		}
	}

	/**
	 * Any exception, such as a null transactionDetails, is caught and printed; the map write is
	 * then skipped, though fields already set on an existing entry remain.
	 */
	private void initInAppBillingData(String productId, TransactionDetails transactionDetails) {
		try {
			// 2. update data
			InAppBillingData data = (inAppBillingData.containsKey(productId)) ? inAppBillingData.get(productId) : new InAppBillingData(productId);
			// The device id comes from Common.getDefaultUUID, which is given a fresh random UUID
			// as its second argument.
			data.setDeviceId(Common.getDefaultUUID(context, UUID.randomUUID().toString()));
			data.setOrderId(transactionDetails.purchaseInfo.purchaseData.orderId);
			data.setPurchaseToken(transactionDetails.purchaseInfo.purchaseData.purchaseToken);
			data.setPurchaseDate(transactionDetails.purchaseInfo.purchaseData.purchaseTime);
			data.setPurchaseSignature(transactionDetails.purchaseInfo.signature);
			data.setPurchaseStatus(transactionDetails.purchaseInfo.purchaseData.purchaseState);

			data.setPurchaseData(transactionDetails.purchaseInfo.responseData); // raw data

			// 3. replace old data
			if (Build.VERSION.SDK_INT >= 24) {
				inAppBillingData.replace(productId, data);
			} else {
				inAppBillingData.put(productId, data);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null list is ignored; an exception stops processing of the remaining entries.
	 */
	private void initInAppBillingData(List<SkuDetails> skuDetails) {
		if (skuDetails != null) {
			try {
				for (SkuDetails detail : skuDetails) {
					// 1. get data
					InAppBillingData data = (inAppBillingData.containsKey(detail.productId)) ? inAppBillingData.get(detail.productId) : new InAppBillingData(detail.productId);
					int point = productPoints != null && productPoints.containsKey(detail.productId) ? productPoints.get(detail.productId) : 0;

					// 2. set data
					data.setTitle(detail.title);
					data.setValueCurrency(detail.currency);
					data.setProductValue(detail.priceValue);
					data.setProductPoint(point);
					data.setProductDescript(detail.description);

					// 3. replace old data
					if (Build.VERSION.SDK_INT >= 24) {
						inAppBillingData.replace(detail.productId, data);
					} else {
						inAppBillingData.put(detail.productId, data);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An unknown SKU yields a new record holding only its productId, and that record is not stored
	 * in the map.
	 */
	private InAppBillingData getInAppBillingData(String productId) {
		return inAppBillingData.containsKey(productId) ? inAppBillingData.get(productId) : new InAppBillingData(productId);
	}

	public InAppBilling setListener(InAppBillingListener inAppBillingListener) {
		this.inAppBillingListener = inAppBillingListener;
		return this;
	}

	public boolean isReadyToPurchase() {
		return readyToPurchase;
	}

	public BillingProcessor getBillingProcess() {
		return bp;
	}

	/**
	 * Calls updateStatus, which fires a listener callback as a side effect, before answering.
	 */
	public boolean isSubscribed(String productId) {
		updateStatus(productId);
		return bp.isSubscribed(productId);
	}

	/**
	 * Returns false when no transaction details exist or when the lookup throws.
	 */
	public boolean isAutoRenewing(String productId) {
		boolean autoResub = false;
		try {
			TransactionDetails tDetail = bp.getPurchaseTransactionDetails(productId);
			autoResub = (tDetail != null && tDetail.purchaseInfo  != null && tDetail.purchaseInfo.purchaseData != null) ? tDetail.purchaseInfo.purchaseData.autoRenewing : false;
		} catch (Exception e)  {
			e.printStackTrace();
		}
		return autoResub;
	}

	/**
	 * An active subscription only shows its listing description as a toast; otherwise the
	 * subscription flow starts on the activity.
	 */
	public void actionPurchse(String productId) {
		myLog.d(TAG, "*** actionPurchse: " + productId);
		if (bp.isSubscribed(productId)) {
			SkuDetails subData = bp.getPurchaseListingDetails(productId);
			showToast(new StringBuilder().append("actionPurchse: ").append( (subData != null) ? subData.description : "").toString());
		} else {
			if (activity != null) {
				bp.subscribe(activity, productId);
			} else if (activity == null) {
				showToast("Activity is null");
			}
		}
	}
	/**
	 * Any earlier purchase is consumed first so the product can be bought again; a failed consume
	 * is only printed and the purchase still proceeds. Returns the result of bp.purchase, or false
	 * when there is no activity.
	 */
	public boolean actionPurchaseProduct(String productId) {
		myLog.d(TAG, "*** actionPurchaseProduct: " + productId);

		try {
			bp.consumePurchase(productId); // consume the product so it can be bought again
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (activity != null) {
			return bp.purchase(activity, productId);
		} else if (activity == null) {
			showToast("Activity is null");
		}
		return false;
	}

	/**
	 * Owned or auto-renewing leads to onSubscribing, otherwise onUnSubscribed. A null tDetail
	 * throws inside the try, so resubscribe stays false.
	 */
	private void updateStatus(String productId) {
		TransactionDetails tDetail = bp.getPurchaseTransactionDetails(productId);
		boolean purch = false;
		boolean resubscribe = false;
		try {
			resubscribe = tDetail.purchaseInfo.purchaseData.autoRenewing;
		} catch (Exception e) {
			e.printStackTrace();
		}
		purch = bp.isSubscribed(productId);
		myLog.d(TAG, "*** updateStatus  purchsed: " + purch + ", auto Resubscribe: " + resubscribe);
		if (purch || resubscribe) {
			if (inAppBillingListener != null) {
				inAppBillingListener.onSubscribing();
			}
		} else {
			if (inAppBillingListener != null) {
				inAppBillingListener.onUnSubscribed();
			}
		}
	}

	/**
	 * Toasts are shown only through the listener; with no listener the message is dropped.
	 */
	private void showToast(String msg) {
		if (inAppBillingListener != null) {
			inAppBillingListener.showToast(msg);
		}
	}

	private boolean existProducts() {
		List<SkuDetails> products = getProducts();
		return (products != null && products.size() > 0) ? true : false;
	}

	private void updateProductsList() {
		if (bp != null && inAppBillingListener != null) {
			inAppBillingListener.listProducts(bp.listOwnedProducts());
		}
	}

	/**
	 * Builds a fresh SKU list on each call and returns null before build().
	 */
	public List<SkuDetails> getProducts() {
		ArrayList<String> items = new ArrayList<String>();
		for (int i=0; i < PURCHASE_ITEMS.length; i++) {
			items.add(PURCHASE_ITEMS[i]);
		}

		return (bp != null) ? bp.getPurchaseListingDetails(items) : null;
	}

	/**
	 * Sends message 0 to the handler when the product is owned, 1 otherwise.
	 */
	public void checkBuyedProduct(String productId, Handler handler) {
		// message 0 if this product is purchased, 1 otherwise
		if (bp.isPurchased(productId)) {
			handler.sendEmptyMessage(0);
		}else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 판매형상 이미지 리턴
	 *
	 * @param sku
	 * @return Image
	 */
	public int getProductImage(String sku) {
		// Returns 0 when sku is empty or not in PURCHASE_ITEMS; the match ignores case.
		int image = 0;
		if (!TextUtils.isEmpty(sku)) {
			for (int i=0; i < PURCHASE_ITEMS.length; i++) {
				if (PURCHASE_ITEMS[i].equalsIgnoreCase(sku)) {
					image = SKU_PRODUCT_IMAGE[i];
					break;
				}
			}
		}
		return image;
	}

	public int getProductTitle(String sku) {
		// Same lookup as getProductImage, returning 0 when there is no case-insensitive match.
		int titleId = 0;
		if (!TextUtils.isEmpty(sku)) {
			for (int i=0; i < PURCHASE_ITEMS.length; i++) {
				if (PURCHASE_ITEMS[i].equalsIgnoreCase(sku)) {
					titleId = SKU_PRODUCT_TITLE[i];
					break;
				}
			}
		}
		return titleId;
	}
}
