/*
 * Collects the verified purchases and SKU details that IabHelper fills in directly through the
 * package-private lists; the getters return copies, so changing what they return leaves the
 * inventory as it was.
 */
package jp.torrevia.neptune.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * queryInventoryAsync の結果: 所有中の購入と、問い合わせた商品情報
 */
public class Inventory {
    List<Purchase> mPurchases = new ArrayList<Purchase>();
    List<SkuDetails> mSkuDetails = new ArrayList<SkuDetails>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchases);
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuDetails);
    }
}
