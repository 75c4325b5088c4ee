/*
 * Keeps a bound connection to the in-app billing service (API version 3, one-time "inapp" items)
 * and wraps it in callback-style calls: startSetup binds and checks support, queryInventoryAsync
 * and consumeAsync run service calls on a new worker thread and post their results to the main
 * looper, and launchPurchaseFlow opens the buy screen, whose answer comes back through
 * handleActivityResult. The connected service sits in mService, which is set by the connection
 * callback and cleared on disconnect or dispose. Operations that find it null report through
 * OnCatchNullListener and not through their own listener. mAsyncOperation is a single slot:
 * flagStartAsync fills it and throws if it is already taken, and the completion paths clear it
 * with flagEndAsync before they call the listener. Purchases are accepted only after their
 * signature verifies against the app's public key.
 */
package jp.torrevia.neptune.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play アプリ内課金サービス (version 3) との接続を受け持つ。
 * 非同期処理は同時に1つだけ。実行中に次の処理を始めると IllegalStateException になるため、
 * 呼び出し側は必要に応じて flagEndAsync で終了扱いにする。
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();
    /**
     * Passed as the API version on every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * Purchases are queried, bought and consumed for this type only; "subs" appears only in the
     * subscriptionsSupported check.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Called with code 0 on success, or with BILLING_UNAVAILABLE (synchronously, on the caller's
     * thread), the remote-exception code or the service's own non-zero code.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever result is a failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure; it is set only after the signature has verified.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * results holds one entry per purchase, in the same order as purchases.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /** サービスとの接続が失われていた時に呼ばれる */
    public interface OnCatchNullListener {
        void onCatchNull();
    }

    /**
     * The application context, so binding and package queries do not depend on any Activity passed
     * in.
     */
    private final Context mContext;
    /**
     * Decoded into a key again on every verifyPurchase call.
     */
    private final String mSignatureBase64;
    /**
     * May be null; catchNull checks it before calling.
     */
    private final OnCatchNullListener mCatchNullListener;
    /**
     * Worker threads post their results through this handler, so flagEndAsync and the listeners
     * run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;

    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose; the async
     * methods copy it into a local before they start their worker.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;

    /**
     * Name of the one running async operation, or null when nothing runs; it also appears in the
     * IllegalStateException message.
     */
    private String mAsyncOperation = null;
    /**
     * Together with mPurchaseListener, this identifies the pending purchase; handleActivityResult
     * matches on both and then clears the listener, so each answer is delivered at most once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey, OnCatchNullListener onCatchNull) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
        mCatchNullListener = onCatchNull;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * 課金サービスに接続する。端末にサービスが無い場合は BILLING_UNAVAILABLE で失敗する。
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If no service answers the bind intent, the listener is called at once and nothing is
        // bound, so mServiceConn stays null.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // Checks support for one-time items only; a RemoteException is turned into
                    // -1001, which the listener sees as a failure.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only mService is cleared; mServiceConn is kept so dispose can still unbind.
                mService = null;
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public boolean subscriptionsSupported() {
        try {
            // Returns false both when the service is not connected and on a RemoteException, as
            // well as when subscriptions are unsupported.
            return mService != null
                    && mService.isBillingSupported(API_VERSION, mContext.getPackageName(), "subs") == BILLING_RESPONSE_RESULT_OK;
        } catch (RemoteException e) {
            return false;
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only if startSetup got as far as bindService; once the listener is cleared, a
        // later purchase answer makes handleActivityResult return false.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    /**
     * UIスレッド外で所有中の購入 (署名検証済みのみ) と、querySkuDetails の時は商品情報を取得し、UIスレッドで返す。
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // The worker uses this local copy, so a later onServiceDisconnected that clears the field
        // does not affect a query already under way.
        final IInAppBillingService service = mService;
        if (service == null) {
            catchNull();
            return;
        }
        // Throws IllegalStateException while another operation is flagged; no thread has been
        // started at that point.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // SKU details are queried only when the purchase query succeeded; a failed
                    // purchase query's result is passed on as it is.
                    result = queryPurchases(service, inv);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(service, inv, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult fResult = result;
                // The inventory is handed over only on success and is null otherwise, even if some
                // purchases were already added to it.
                final Inventory fInv = result.isSuccess() ? inv : null;
                mHandler.post(new Runnable() {
                    public void run() {
                        // The slot is cleared just before the listener runs, so the listener
                        // itself can start the next operation.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(fResult, fInv);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inv)
            throws RemoteException, JSONException {
        // Pages through the owned purchases: the first call passes a null token, and each
        // response's INAPP_CONTINUATION_TOKEN is sent with the next call until the token comes
        // back null or empty. For example, three pages cost three getPurchases calls.
        String continueToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            // A non-zero code on any page stops the paging; purchases from earlier pages stay in
            // inv, but the caller drops inv on failure.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data list and the signature list are paired by index; a purchase that fails
            // verification is logged and left out.
            for (int i = 0; i < dataList.size(); i++) {
                if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    // Malformed purchase JSON throws JSONException, which queryInventoryAsync
                    // reports as IABHELPER_BAD_RESPONSE.
                    inv.mPurchases.add(new Purchase(dataList.get(i), signatureList.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification FAILED: " + dataList.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // The query list holds the owned purchases' SKUs followed by moreSkus; a SKU that appears
        // in both is listed twice.
        ArrayList<String> skuList = new ArrayList<String>();
        for (Purchase purchase : inv.mPurchases) {
            skuList.add(purchase.getSku());
        }
        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        // A single getSkuDetails call carries the whole list.
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            // One malformed entry throws JSONException and ends the whole refresh as a bad
            // response.
            inv.mSkuDetails.add(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * 購入画面を開く。結果は handleActivityResult 経由で listener に届く。
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // With no service, only catchNull runs: the listener is not called and no operation is
        // flagged.
        if (mService == null) {
            catchNull();
            return;
        }
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // A non-zero code ends the operation here and reports it with a null purchase.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // These are stored only after a buy intent was obtained, so handleActivityResult
            // ignores answers until a screen has actually been launched.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // The operation stays flagged until handleActivityResult receives the matching request
            // code.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * 購入画面の応答を処理する。launchPurchaseFlow のリクエストコードでなければ false。
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // For another request code, or when no purchase is pending, it returns false and leaves
        // the async slot untouched.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is taken and cleared before anything else, so a repeated answer returns
        // false.
        mPurchaseListener = null;
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // Without data the code counts as 0; with data, a missing RESPONSE_CODE extra also reads
        // as 0.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra("RESPONSE_CODE", 0);
        // The cases are checked in order: cancel, missing data, any other non-OK result code, a
        // non-zero response, and only then the signature. For example, RESULT_OK with
        // RESPONSE_CODE 7 gives an IabResult with code 7.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchashing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // Missing purchase data counts as a verification failure; a missing signature
                // fails inside verifyPurchase and gives the same result.
                if (purchaseData != null && verifyPurchase(purchaseData, dataSignature)) {
                    purchase = new Purchase(purchaseData, dataSignature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
        // Wraps the single purchase in a one-element list; the single listener then receives the
        // first purchase and the first result.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * UIスレッド外で購入トークンを消費し、UIスレッドで結果を返す。
     */
    private void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
                              final OnConsumeMultiFinishedListener multiListener) {
        // The worker uses this local copy, just as queryInventoryAsync does.
        final IInAppBillingService service = mService;
        if (service == null) {
            catchNull();
            return;
        }
        flagStartAsync("consume");
        new Thread(new Runnable() {
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Purchases are consumed one after another; a RemoteException on one is recorded
                // as -1001, and the loop goes on to the next purchase.
                for (Purchase purchase : purchases) {
                    int response;
                    try {
                        response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                    } catch (RemoteException e) {
                        response = IABHELPER_REMOTE_EXCEPTION;
                    }
                    results.add(new IabResult(response, "Consume " + purchase.getSku()));
                }
                mHandler.post(new Runnable() {
                    public void run() {
                        flagEndAsync();
                        // When a single listener was given it takes precedence, and the multi
                        // listener is used only when it is null.
                        if (singleListener != null) {
                            singleListener.onConsumeFinished(purchases.get(0), results.get(0));
                        } else {
                            multiListener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * A second start while the slot is set throws, for example a "consume" call during "refresh
     * inventory"; the slot keeps the first name.
     */
    private void flagStartAsync(String operation) {
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    public void flagEndAsync() {
        // Clears the slot unconditionally, whichever operation set it.
        mAsyncOperation = null;
    }

    private void catchNull() {
        Log.w(TAG, "Billing service is not connected.");
        // The operation that called this returns right after, so this listener is the only notice
        // that anything happened.
        if (mCatchNullListener != null) {
            mCatchNullListener.onCatchNull();
        }
    }

    /**
     * 購入データの署名をアプリの公開鍵 (X.509, Base64) で SHA1withRSA 検証する
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is rebuilt from mSignatureBase64 on every call; any exception while decoding
            // the key or signature, or while verifying, counts as not verified.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature verification error: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
