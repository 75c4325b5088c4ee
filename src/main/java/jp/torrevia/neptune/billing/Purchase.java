/*
 * Parses one purchase's JSON once, in the constructor, and keeps the raw text and its signature
 * next to the extracted product id, purchase token and developer payload.
 */
package jp.torrevia.neptune.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play の購入情報 (INAPP_PURCHASE_DATA の JSON とその署名)
 */
public class Purchase {
    String mSku;
    String mToken;
    String mDeveloperPayload;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Invalid JSON throws JSONException; a missing key becomes an empty string through
        // optString instead of null.
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
