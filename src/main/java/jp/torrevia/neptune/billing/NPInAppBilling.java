/*
 * Static entry points that forward calls to one shared InAppBillingController, which is created
 * when the class loads. Operations that start billing work are posted to the given activity's UI
 * thread with runOnUiThread. They return before that work begins, and their results reach Unity
 * later as messages. The getters, the request setters and purchaseDestroy run directly on the
 * caller's thread. init must come first, and the host activity must pass its results to
 * onActivityResult so that purchase-flow results reach the helper.
 */
package jp.torrevia.neptune.billing;

import android.app.Activity;
import android.content.Intent;

public class NPInAppBilling {

	private static InAppBillingController mInAppBillingController = new InAppBillingController();

	public static InAppBillingController getInAppBillingController() {
		return mInAppBillingController;
	}

	/**
	 * The host activity's onActivityResult should call this so that results for request code 10001
	 * reach the helper.
	 */
	public static void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (mInAppBillingController != null) {
			mInAppBillingController.onActivityResult(requestCode, resultCode,
					data);
		}
	}

	/**
	 * The Unity object named here receives every later callback message.
	 */
	@NPCallable
	public static void init(final String base64EncodedPublicKey,
			final Activity mActivity, final String receiverGoName) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.init(base64EncodedPublicKey, mActivity,
						receiverGoName);
			}
		});
	}

	@NPCallable
	public static void purchaseItem(final String sku,
			final boolean isConsumable, final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.purchaseItem(sku, isConsumable);
			}
		});
	}

	@NPCallable
	public static void successPurchase(final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.successPurchase();
			}
		});
	}

	@NPCallable
	public static void retryServerRequest(final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.retryServerRequest();
			}
		});
	}

	@NPCallable
	public static void restoreStart(final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.restoreStart();
			}
		});
	}

	/**
	 * Returns the values stored by the latest successful purchase or retry; they are null before
	 * either has happened.
	 */
	@NPCallable
	public static String getProductId() {
		return mInAppBillingController.getProductId();
	}

	@NPCallable
	public static String getSignature() {
		return mInAppBillingController.getSignature();
	}

	@NPCallable
	public static String getReceipt() {
		return mInAppBillingController.getReceipt();
	}

	@NPCallable
	public static void getItemDetails(final int type, final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.getItemDetails(type);
			}
		});
	}

	/**
	 * Runs on the caller's thread; the queued SKUs are used by the next getItemDetails call.
	 */
	@NPCallable
	public static void setRequestItem(String sku) {
		mInAppBillingController.setRequestItem(sku);
	}

	@NPCallable
	public static void setComparisonProduct(String value) {
		mInAppBillingController.setComparisonProduct(value);
	}

	/**
	 * Runs directly, not posted to the UI thread, unlike the operations above.
	 */
	@NPCallable
	public static void purchaseDestroy() {
		mInAppBillingController.purchaseDestroy();
	}

	public static boolean getIsInAppBillingV3Support() {
		return mInAppBillingController.getIsInAppBillingV3Support();
	}

	public static void consumeOwnedItems(final Activity mActivity) {
		//UIスレッドで実行
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mInAppBillingController.consumeOwnedItems();
			}
		});
	}

}
