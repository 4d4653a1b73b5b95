// A stand-in Play Store billing service, kept in memory: it sells what its caller lists with
// sell(), and owns only what a caller's purchase() buys. No payment is ever taken.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInPlayStore extends IInAppBillingService.Stub {

	public static final int RESULT_OK = 0, RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	// purchase token -> purchase data
	public final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	private int orders;

	public StandInPlayStore(Context context) {
		this.context = context;
	}

	public void sell(String sku, String price, String currencyCode) throws JSONException {
		catalogue.put(sku, new JSONObject().put("productId", sku).put("price", price)
				.put("price_currency_code", currencyCode));
	}

	// completes a buy of sku: the store owns it, and the answer is the buy activity's result
	public synchronized Intent purchase(String sku) throws JSONException {
		String token = context.getPackageName() + "." + sku + "." + ++orders;
		JSONObject data = new JSONObject().put("orderId", "order." + orders)
				.put("packageName", context.getPackageName()).put("productId", sku)
				.put("purchaseToken", token);
		owned.put(token, data);
		return new Intent().putExtra("RESPONSE_CODE", RESULT_OK)
				.putExtra("INAPP_PURCHASE_DATA", data.toString())
				.putExtra("INAPP_DATA_SIGNATURE", signature(data.toString()));
	}

	private static String signature(String data) {
		// A hex hash of the data rather than the Play Store's RSA signature, so it verifies
		// against no public key.
		return Integer.toHexString(data.hashCode());
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		// type is ignored, and only productId, price and currency are given; the Play Store's
		// details also carry title, description and type.
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku).toString());
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		// Answers OK even for an sku already owned, where the Play Store answers
		// ITEM_ALREADY_OWNED.
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(),
				signatures = new ArrayList<String>();
		for (JSONObject d : owned.values()) {
			skus.add(d.optString("productId"));
			data.add(d.toString());
			signatures.add(signature(d.toString()));
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
