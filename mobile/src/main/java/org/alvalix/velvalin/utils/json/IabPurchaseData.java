/*
 * Builds the report of an in-app purchase under EMARKET_API_KEY, preset to type "iabgoogle".
 * Callers copy the purchase's order id, state, data, signature, SKU and payload into it, plus the
 * device id and username. Every setter returns false without writing when Validator.isNullOrEmpty
 * flags its argument, so a caller can AND the results to see whether every field was set.
 */
package org.alvalix.velvalin.utils.json;

import org.alvalix.velvalin.utils.Validator;
import org.alvalix.velvalin.utils.config.ConfigurationPreferences;

public class IabPurchaseData extends RequestData {
	private static final String DEFAULT_PURCHASE_TYPE_IAB = "iabgoogle";
	
	/**
	 * Request keys differ from the setter names: the purchase id goes under "orderid" and the SKU
	 * under "code".
	 */
	private static final String FIELD_REQUEST_PURCHASE_ID = "orderid";
	private static final String FIELD_REQUEST_PURCHASE_STATE = "state";
	private static final String FIELD_REQUEST_PURCHASE_DATA = "data";
	private static final String FIELD_REQUEST_PURCHASE_SIGNATURE = "signature";
	private static final String FIELD_REQUEST_PURCHASE_SKU = "code";
	private static final String FIELD_REQUEST_PAYLOAD = "payload";
	
	public IabPurchaseData() {
		super("Auth-Api-Key", ConfigurationPreferences.EMARKET_API_KEY);
		
		// Written directly with putString, because this class defines no setType override.
		super.putString("type", DEFAULT_PURCHASE_TYPE_IAB);
	}
	
	@Override
	public boolean setDeviceId(String deviceId) {
		return Validator.isNullOrEmpty(deviceId) ? false : super.putString("deviceid", deviceId);
	}
	
	@Override
	public boolean setUsername(String username) {
		return Validator.isNullOrEmpty(username) ? false : super.putString("username", username);
	}
	
	public boolean setPayload(String payload) {
		return Validator.isNullOrEmpty(payload) ? false : super.putString(FIELD_REQUEST_PAYLOAD, payload);
	}
	
	public boolean setPurchaseId(String transactionId) {
		return Validator.isNullOrEmpty(transactionId) ? false : super.putString(FIELD_REQUEST_PURCHASE_ID, transactionId);
	}
	
	public boolean setPurchaseState(String transactionState) {
		return Validator.isNullOrEmpty(transactionState) ? false : super.putString(FIELD_REQUEST_PURCHASE_STATE, transactionState);
		
	}
	
	public boolean setPurchaseData(String purchaseData) {
		// The purchase data is stored as one string value, not parsed into nested JSON.
		return Validator.isNullOrEmpty(purchaseData) ? false : super.putString(FIELD_REQUEST_PURCHASE_DATA, purchaseData);
	}
	
	public boolean setPurchseSignature(String purchaseSignature) {
		return Validator.isNullOrEmpty(purchaseSignature) ? false : super.putString(FIELD_REQUEST_PURCHASE_SIGNATURE, purchaseSignature);
	}
	
	public boolean setPurchaseSku(String purchaseSku) {
		return Validator.isNullOrEmpty(purchaseSku) ? false : super.putString(FIELD_REQUEST_PURCHASE_SKU, purchaseSku);
	}
}
