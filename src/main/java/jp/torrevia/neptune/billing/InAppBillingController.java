/*
 * Drives Google Play in-app billing through an IabHelper and reports every outcome to a Unity game
 * object with UnitySendMessage, so each operation returns at once and its result arrives later as
 * a named message. init must run first, because its setup callback sets isInAppBillingV3Support,
 * and that flag gates purchasing, retrying, restoring and product queries. A purchase, or a
 * pending purchase found by a retry, stores the purchase, its Base64 receipt, its signature and
 * its SKU in fields. Unity reads these through the getters and then calls successPurchase to
 * consume the purchase. The developer payload "nonConsumable" marks non-consumables and decides
 * what blocks a new purchase, what gets retried and what gets restored.
 */
package jp.torrevia.neptune.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.torrevia.neptune.NpErrCodeConstant;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingController {
    // デバッグ用タグ
    private static final String TAG = InAppBillingController.class.getSimpleName();

    /**
     * Request code passed to launchPurchaseFlow; the result of that flow comes back through
     * onActivityResult, which hands it to the helper.
     */
    static final int RC_REQUEST = 10001; // 決済画面からの応答

    // 商品情報リクエスト分岐用定数
    private static final int REQUEST_PRODUCTS_NOMAL = 0;
    /**
     * getItemDetails takes the comparison path for any type other than REQUEST_PRODUCTS_NOMAL (0),
     * not only for 1.
     */
    private static final int REQUEST_PRODUCTS_COMPARE = 1;

    /**
     * productId, receipt and signature are set together by a successful purchase or by
     * retryServerRequest, and they are null until then.
     */
    private String productId; // 製品ID
    private String receipt; // サーバーに送るレシート
    private String signature; // 署名
    private String objectName; // ユニティのゲームオブジェクト

    private IabHelper mHelper; // アプリ内課金のインスタンス
    private boolean isInAppBillingV3Support = false;
    private Activity mActivity; // アクティビティを退避

    /**
     * The purchase that successPurchase consumes; a purchase or a retry sets it and nothing here
     * clears it, so it always holds the latest one.
     */
    private Purchase purchaseData = null;

    /**
     * SKUs queued by setRequestItem; getItemDetails copies the list and then empties it, so each
     * query covers only the SKUs added since the previous one.
     */
    private List<String> mSkuList = new ArrayList<String>();
    /**
     * SKU to expected price digits, filled by setComparisonProduct; emptied by each comparison.
     */
    private Map<String, String> mComparisonData = new HashMap<String, String>();

    public void setmHelper(IabHelper helper) {
        mHelper = helper;
    }

    public IabHelper getmHelper() {
        return mHelper;
    }

    public String getProductId() {
        return productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSignature() {
        return signature;
    }

    // 受け取ったリクエストを IabHelper に渡す
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 課金ヘルパーにレスポンスコードを渡す
        if (mHelper != null) {
            // Ignored before init has created the helper and after purchaseDestroy has cleared it.
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // 決済処理のインスタンス生成とスタート処理
    public void init(String base64EncodedPublicKey, Activity activity, String in_objectName) {

        // The activity and the Unity object name are kept for later purchase flows and for every
        // callback message, which is why init must come before any other operation.
        mActivity = activity;
        objectName = in_objectName;

        // 決済処理を初期化
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey, mCatchNullListener);

        // デバック用 logging を有効化
        mHelper.enableDebugLogging(true);

        Log.d(TAG, "Starting setup.");
        // Setup finishes asynchronously; until its callback runs, isInAppBillingV3Support stays
        // false and the other operations answer with ERR_SUPPORT_ERR.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d(TAG, result.getMessage());
                    isInAppBillingV3Support = false;
                } else {
                    Log.d(TAG, result.getMessage());
                    isInAppBillingV3Support = true;
                    // 定期購入に対応するかチェック
                    mHelper.subscriptionsSupported();
                }
                // Sent on both outcomes as "true" or "false", so Unity learns both that setup has
                // ended and whether billing can be used.
                UnityPlayer.UnitySendMessage(objectName, "initFinish", String.valueOf(isInAppBillingV3Support));
            }

        });

    }

    // 開発者ペイロードを使い非消費プロダクトか判定する
    public void purchaseItem(final String sku, final boolean isConsumable) {

        // Called before a new async helper operation starts, as in the other entry points; the
        // null check covers calls made before init or after purchaseDestroy.
        if (mHelper != null) mHelper.flagEndAsync();
        // This flag is also false while setup is still running, so a purchase requested too early
        // fails with ERR_SUPPORT_ERR.
        if (!isInAppBillingV3Support) {
            Log.d(TAG, "Purchase failed.400");
            UnityPlayer.UnitySendMessage(objectName, "purchaseFailed", NpErrCodeConstant.ERR_SUPPORT_ERR);
        } else {
            // The first argument, false, asks only for owned purchases without product details,
            // since only pending purchases are checked here.
            mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        List<Purchase> purchaseList = inv.getAllPurchases();
                        int notConsumeCount = getNotConsumeCount(purchaseList);
                        // An unconsumed consumable blocks a new purchase, but owned
                        // non-consumables do not. Example: owned purchases with the payloads
                        // "nonConsumable" and "" give a count of 1, so Unity gets
                        // ERR_NOT_FINISHED_TRANSACTION.
                        if (notConsumeCount == 0) {
                            Log.i(TAG, "purchase start");

                            String payload = "";
                            // This payload is what later lets getNotConsumeCount and restoreStart
                            // tell the purchase apart; consumables get an empty payload.
                            if (isConsumable == false) {
                                payload = "nonConsumable";
                            }

                            mHelper.launchPurchaseFlow(
                                    mActivity,
                                    sku,
                                    RC_REQUEST,
                                    new IabHelper.OnIabPurchaseFinishedListener() {
                                        @Override
                                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                            if (result.isFailure()) {
                                                Log.d(TAG, "Purchase failed.");
                                                // Failures map to three codes: user cancel, response
                                                // 7 (an already-owned item, per the comment below),
                                                // and every other response as a Google Play error.
                                                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                                                    // ユーザーキャンセル
                                                    UnityPlayer.UnitySendMessage(objectName, "purchaseFailed", NpErrCodeConstant.ERR_PURCHASE_CANCEL);
                                                } else if (result.getResponse() == 7) {
                                                    // 購入済みアイテムを購入しようとした
                                                    UnityPlayer.UnitySendMessage(objectName, "purchaseFailed", NpErrCodeConstant.ERR_ITEM_ALREADY_OWNED);
                                                } else {
                                                    // Google Play エラー
                                                    UnityPlayer.UnitySendMessage(objectName, "purchaseFailed", NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
                                                }
                                            } else {
                                                Log.d(TAG, "Purchase successful.");

                                                // The raw purchase JSON is Base64-encoded so it can
                                                // be handed to Unity as a plain string through
                                                // getReceipt.
                                                String postParams = Base64.encode(info.getOriginalJson().getBytes());

                                                // These fields stay as they are until the next
                                                // purchase or retry overwrites them; Unity is sent
                                                // postReceiptData "100" and then reads them through
                                                // the getters before calling successPurchase.
                                                purchaseData = info;
                                                receipt = postParams;
                                                signature = info.getSignature();
                                                productId = sku;

                                                // Purchase Success Send Server
                                                UnityPlayer.UnitySendMessage(objectName, "postReceiptData", "100");
                                            }
                                        }
                                    },
                                    payload);
                        } else {
                            Log.i(TAG, "purchase item exist");
                            // 詰まってるものを消費してください。
                            UnityPlayer.UnitySendMessage(
                                    objectName, "purchaseFailed",
                                    NpErrCodeConstant.ERR_NOT_FINISHED_TRANSACTION);
                        }
                    } else {
                        // The inventory query failed, so no purchase was attempted.
                        UnityPlayer.UnitySendMessage(
                                objectName, "purchaseFailed",
                                NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
                    }
                }
            });

        }
    }

    // 課金成功したアイテムの即時消費 (consumeAsync)
    public void successPurchase() {
        // Does nothing, and sends no message, when no purchase has been stored or the helper is
        // gone.
        if (mHelper != null && purchaseData != null) {
            mHelper.flagEndAsync();
            mHelper.consumeAsync(purchaseData, mConsumeFinishedPurchaseListener);
        }
    }

    /**
     * Reports the consume result to Unity, with "408" as the failure code.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedPurchaseListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (result.isSuccess()) {
                UnityPlayer.UnitySendMessage(objectName, "TransactionEndSuccess", "");
            } else {
                UnityPlayer.UnitySendMessage(objectName, "TransactionEndFailed", "408");
            }

        }
    };

    // 未消費アイテムの数を調べる
    private int getNotConsumeCount(List<Purchase> purchaseList) {
        int count = 0;
        for (Purchase info : purchaseList) {
            // The comparison is exact, so only purchases whose payload is exactly "nonConsumable"
            // are left out of the count.
            if (!(info.getDeveloperPayload().equals("nonConsumable"))) {
                count++;
            }
        }
        return count;
    }

    // null_catch 用のリスナー
    private IabHelper.OnCatchNullListener mCatchNullListener = new IabHelper.OnCatchNullListener() {
        @Override
        public void onCatchNull() {
            // Passed to the IabHelper constructor in init, this listener relays the helper's null
            // callback to Unity as OnCatchNull with an empty argument.
            Log.d(TAG, "onCatchNull call!!");
            UnityPlayer.UnitySendMessage(objectName, "OnCatchNull", "");
        }
    };

    // 端末に残っている消費忘れなどのデータをリトライする
    public void retryServerRequest() {

        if (mHelper != null) mHelper.flagEndAsync();
        // Every outcome is reported as retryRequestFinish except a pending purchase that was
        // found, which is reported as postReceiptData instead.
        if (!isInAppBillingV3Support) {
            Log.i(TAG, "labHelper is null");
            UnityPlayer.UnitySendMessage(objectName, "retryRequestFinish", NpErrCodeConstant.ERR_SUPPORT_ERR);
        } else {
            mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                    if (result.isSuccess()) {
                        List<Purchase> purchaseList = inv.getAllPurchases();
                        int packageCount = getNotConsumeCount(purchaseList);
                        if (packageCount == 0) {
                            Log.i(TAG, "no item");
                            // "201" has the value of RESTORE_STATE_NO_ITEM: there is nothing left
                            // to retry.
                            UnityPlayer.UnitySendMessage(objectName, "retryRequestFinish", "201");
                        } else {

                            // Loads only the first pending consumable in list order; later ones need
                            // another call.
                            for (Purchase purchase : purchaseList) {
                                if (purchase.getDeveloperPayload().equals("nonConsumable")) {
                                    continue;
                                }
                                // Replaces any earlier stored purchase, so that successPurchase
                                // consumes this one once Unity has handled the receipt.
                                purchaseData = purchase;
                                Log.i(TAG, "retryServerRequest retryStart");

                                String postParams = Base64.encode(purchase.getOriginalJson().getBytes());

                                receipt = postParams;
                                productId = purchase.getSku();
                                signature = purchase.getSignature();

                                // Purchase Success Send Server
                                UnityPlayer.UnitySendMessage(objectName, "postReceiptData", "100");

                                // 先頭の1件のみ処理する
                                break;
                            }
                        }
                    } else {
                        UnityPlayer.UnitySendMessage(objectName, "retryRequestFinish", NpErrCodeConstant.ERR_GOOGLE_PLAY_FAILED);
                    }

                }
            });
        }
    }

    /**
     * Consumes every owned purchase, non-consumables included; unlike the other operations it
     * sends nothing to Unity, and its results reach only the log.
     */
    public void consumeOwnedItems() {
        mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                if (result.isSuccess()) {
                    List<Purchase> purchaseList = inv.getAllPurchases();

                    mHelper.consumeAsync(
                            purchaseList,
                            new IabHelper.OnConsumeMultiFinishedListener() {

                                @Override
                                public void onConsumeMultiFinished(List<Purchase> purchases,
                                        List<IabResult> results) {

                                    // Failed results are counted only to choose which of the two
                                    // final log lines to write.
                                    int resultErrorCount = 0;

                                    for (IabResult pResult : results) {
                                        if (pResult.isSuccess()) {
                                            Log.i(TAG, "consumeOwnedItems Success!!");
                                        } else {
                                            Log.i(TAG, "consumeOwnedItems error!!");
                                            resultErrorCount++;
                                        }
                                    }

                                    if (resultErrorCount > 0) {
                                        Log.i(TAG, "consumeOwnedItems Error");
                                    } else {
                                        Log.i(TAG, "consumeOwnedItems Success");
                                    }
                                }

                            });
                }
            }
        });
    }

    // 非消費プロダクトの復元リクエストを行う
    public void restoreStart() {

        if (mHelper != null) mHelper.flagEndAsync();
        Log.i(TAG, "start retryServerRequest");
        // Same gate as the other operations: while setup has not succeeded, restoreFailed carries
        // ERR_SUPPORT_ERR.
        if (!isInAppBillingV3Support) {
            Log.i(TAG, "labHelper is null");
            UnityPlayer.UnitySendMessage(objectName, "restoreFailed", NpErrCodeConstant.ERR_SUPPORT_ERR);
        } else {
            mHelper.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                    if (result.isSuccess()) {
                        List<Purchase> purchaseList = inv.getAllPurchases();

                        JSONArray sendJsonArry = new JSONArray();

                        int getCount = 0;
                        // Only non-consumables are restored, and their SKUs are collected in
                        // purchase-list order.
                        for (Purchase info : purchaseList) {
                            if (info.getDeveloperPayload().equals("nonConsumable")) {
                                sendJsonArry.put(info.getSku());
                                getCount++;
                            }
                        }

                        // When no non-consumable is owned, Unity gets restoreFailed with "201",
                        // the value of RESTORE_STATE_NO_ITEM.
                        if (getCount <= 0) {
                            UnityPlayer.UnitySendMessage(objectName, "restoreFailed", "201");
                        } else {
                            JSONObject sendJson = new JSONObject();
                            try {
                                sendJson.put("response", sendJsonArry);
                            } catch (JSONException e) {
                                UnityPlayer.UnitySendMessage(objectName, "restoreFailed", "406");
                            }

                            // The owned SKUs go to Unity as {"response":["sku", ...]}.
                            UnityPlayer.UnitySendMessage(objectName, "restoreSuccess", sendJson.toString());
                        }
                    } else {
                        // A failed query is reported as "400", the value of RESTORE_STATE_FAILED.
                        UnityPlayer.UnitySendMessage(objectName, "restoreFailed", "400");
                    }
                }

            });
        }
    }

    /**
     * type 0 sends requestProduct* messages; any other value sends comparison* messages, whose
     * payload depends on ComparisonRequestSuccess.
     */
    public void getItemDetails(final int type) {
        if (mHelper != null) mHelper.flagEndAsync();

        if (!isInAppBillingV3Support) {
            Log.d(TAG, "Purchase failed.400");
            if (type == REQUEST_PRODUCTS_NOMAL) {
                UnityPlayer.UnitySendMessage(objectName, "requestProductFailed", NpErrCodeConstant.ERR_SUPPORT_ERR);
            } else {
                UnityPlayer.UnitySendMessage(objectName, "comparisonFailed", NpErrCodeConstant.ERR_SUPPORT_ERR);
            }
        } else {
            // The queue is copied and then cleared before the async query starts, so SKUs added
            // while the query runs go to the next request.
            List<String> skuList = new ArrayList<String>();

            // Unityからリクエストのあったプロダクトのみを取得リストにセット
            for (String strKey : mSkuList) {
                skuList.add(strKey);
            }
            mSkuList.clear();

            // The first argument, true, asks for product details of the listed SKUs as well as
            // owned purchases.
            mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    if (result.isSuccess()) {
                        if (type == REQUEST_PRODUCTS_NOMAL) {
                            // The full details of every returned SKU go to Unity as JSON.
                            UnityPlayer.UnitySendMessage(objectName, "requestProductSuccess", JSON.encode(inv
                                    .getAllSkuDetails()));

                        } else {
                            Inventory tInv = ComparisonRequestSuccess(inv);
                            String data = "";

                            // null means every price matched, so comparisonSuccess carries an
                            // empty string; otherwise it carries all the details, so Unity gets
                            // the current prices.
                            if (tInv != null) {
                                data = JSON.encode(tInv.getAllSkuDetails());
                            }
                            UnityPlayer.UnitySendMessage(objectName, "comparisonSuccess", data);

                        }
                    } else {
                        if (type == REQUEST_PRODUCTS_NOMAL) {
                            // The failure text is "2 " followed by the helper's message.
                            UnityPlayer.UnitySendMessage(objectName, "requestProductFailed", "2 " + result.mMessage);
                        } else {
                            UnityPlayer.UnitySendMessage(objectName, "comparisonFailed", "2 " + result.mMessage);
                        }
                    }

                }
            });
        }
    }

    public void setRequestItem(String productList) {
        // Adds one SKU per call; duplicates are kept.
        mSkuList.add(productList);
    }

    public void setComparisonProduct(String productList) {
        // Expects "sku,price", for example "coin100,120", which maps coin100 to "120". Text after
        // a second comma is ignored, and a later entry for the same SKU replaces the earlier one.
        String[] dataList = productList.split(",", 0);

        mComparisonData.put(dataList[0], dataList[1]);
    }

    // 価格がすべて一致すれば null、不一致や件数違いがあれば inv を返す
    public Inventory ComparisonRequestSuccess(Inventory inv) {
        List<SkuDetails> detailsList = inv.getAllSkuDetails();
        Inventory retData = null;

        int comparisonDataCount = mComparisonData.size();

        // A count that differs counts as a mismatch, so the whole inventory is returned without
        // any price being checked.
        if (comparisonDataCount == detailsList.size()) {

            for (int i = 0; i < detailsList.size(); i++) {
                SkuDetails data = detailsList.get(i);

                String copyStr = data.mPrice;
                // Keeps digits only, then parses the result. "¥1,200" becomes 1200, and "$0.99"
                // becomes "099", which parses to 99. Stored prices must therefore be plain digits
                // with no leading zeros to match.
                copyStr = copyStr.replaceAll("[^0-9]", "");
                int ret = Integer.parseInt(copyStr);
                String price = mComparisonData.get(data.mSku);

                // A SKU without a stored price counts as a difference.
                if (!String.valueOf(ret).equals(price)) {
                    retData = inv;
                    break;
                }
            }
        } else {
            retData = inv;
        }
        // Each comparison uses the prices set since the last one, as mSkuList does.
        mComparisonData.clear();
        return retData;
    }

    public boolean getIsInAppBillingV3Support() {
        return isInAppBillingV3Support;
    }

    /**
     * Disposes of the helper and clears it; init must run again before billing operations can
     * work.
     */
    public void purchaseDestroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }
}
