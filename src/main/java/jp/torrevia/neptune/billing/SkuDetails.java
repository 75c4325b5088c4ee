/*
 * Parses one SKU-details JSON entry into five strings, which the getters return unchanged.
 */
package jp.torrevia.neptune.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品情報。JSON.encode で Unity に送られるため、各値は getter で公開する。
 */
public class SkuDetails {
    String mSku;
    String mType;
    String mPrice;
    String mTitle;
    String mDescription;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Invalid JSON throws JSONException, which IabHelper.querySkuDetails lets through to fail
        // the refresh; missing keys become empty strings.
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
