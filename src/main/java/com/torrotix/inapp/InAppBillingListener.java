/*
 * Callbacks InAppBilling raises: readiness and ownership on init, restored items, purchase
 * results, subscription state, errors and messages to show.
 */
package com.torrotix.inapp;

import java.util.List;

public interface InAppBillingListener {

	void onReady(InAppBilling inAppBilling, boolean purchased, boolean subscribed, boolean purchasedProduct);
	void listProducts(List<String> products);
	void onUnSubscribed();
	void onSubscribing();
	void onSubscribing(String productId);
	void onPurchaseProduct(InAppBillingData inAppBillingData);
	void onPurchasedProduct(String productId);
	void onError(int errorCode, String msg);
	void showToast(String msg);
}
