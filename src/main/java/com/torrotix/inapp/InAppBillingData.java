/*
 * A serializable record for one SKU, combining store listing fields (title, currency, price,
 * description, points) with order fields taken from a completed purchase. InAppBilling creates one
 * per SKU with only productId and points, overlays listing details, and fills order fields in
 * onProductPurchased.
 */
package com.torrotix.inapp;

import java.io.Serializable;
import java.util.Date;

/**
 * In-App Billing Data
 *
 */
public class InAppBillingData implements Serializable {
	// product info
	String deviceId;
	String productId;
	String title;
	String valueCurrency;
	double productValue;
	/**
	 * Comes from ITEM_POINTS at the SKU's index, or 0 when unknown.
	 */
	int productPoint;
	String productDescript;

	// order info
	String orderId;
	String purchaseToken;
	int errorCode;
	/**
	 * Raw purchase response string, kept next to purchaseSignature so both stay together.
	 */
	String purchaseData;
	String purchaseSignature;
	/**
	 * Set from the purchase time in the transaction details.
	 */
	Date purchaseDate;
	/**
	 * Holds the library's purchaseState value, typed as a plain Enum.
	 */
	Enum purchaseStatus;

	public InAppBillingData() {

	}

	/**
	 * Used for SKUs not yet in the map; all other fields keep their defaults.
	 */
	public InAppBillingData(String productId) {
		this.productId = productId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValueCurrency() {
		return valueCurrency;
	}

	public void setValueCurrency(String valueCurrency) {
		this.valueCurrency = valueCurrency;
	}

	public double getProductValue() {
		return productValue;
	}

	public void setProductValue(double productValue) {
		this.productValue = productValue;
	}

	public int getProductPoint() {
		return productPoint;
	}

	public void setProductPoint(int productPoint) {
		this.productPoint = productPoint;
	}

	public String getProductDescript() {
		return productDescript;
	}

	public void setProductDescript(String productDescript) {
		this.productDescript = productDescript;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public void setPurchaseData(String purchaseData) {
		this.purchaseData = purchaseData;
	}

	public String getPurchaseSignature() {
		return purchaseSignature;
	}

	public void setPurchaseSignature(String purchaseSignature) {
		this.purchaseSignature = purchaseSignature;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public Enum getPurchaseStatus() {
		return purchaseStatus;
	}

	public void setPurchaseStatus(Enum purchaseStatus) {
		this.purchaseStatus = purchaseStatus;
	}

	@Override
	public String toString() {
		// Omits deviceId, which appears nowhere else in this record's text.
		return "InAppBillingData{" +
				"productId='" + productId + '\'' +
				", title='" + title + '\'' +
				", valueCurrency='" + valueCurrency + '\'' +
				", productValue=" + productValue +
				", productPoint=" + productPoint +
				", productDescript='" + productDescript + '\'' +
				", orderId='" + orderId + '\'' +
				", purchaseToken='" + purchaseToken + '\'' +
				", errorCode=" + errorCode +
				", purchaseData='" + purchaseData + '\'' +
				", purchaseSignature='" + purchaseSignature + '\'' +
				", purchaseDate=" + purchaseDate +
				", purchaseStatus=" + purchaseStatus +
				'}';
	}
}
