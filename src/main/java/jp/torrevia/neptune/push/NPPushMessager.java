package jp.torrevia.neptune.push;

import android.app.Activity;

/**
 * ローカルプッシュAPIです
 * 
 *
 */
public class NPPushMessager {
	/**
	 * One shared controller backs every static entry point.
	 */
	public static PushMessagerController mPushMessagerController = new PushMessagerController();
	
	/**
	 * 初期化処理
	 * コールバックを受け取るオブジェクト名と送信者IDを設定する
	 */
	@NPCallable
	public static void init(final String callBackReceiveObjName, final String senderId, final Activity activity){
		// Each call is posted to the UI thread, so it returns before the controller runs. Posted
		// calls run in the order they were made.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.init(callBackReceiveObjName, senderId, activity);
			}
		});
	}
	@NPCallable
	public static void getDeviceToken(String getDeviceActionName, String errorActionName, final Activity activity) {
		// The action names are set on the caller's thread before posting, so they are already in
		// place when getDeviceToken runs.
		mPushMessagerController.getDeviceActionName = getDeviceActionName;
		mPushMessagerController.errorActionName = errorActionName;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.getDeviceToken();
			}
		});
	}
	
	/**
	 * ローカルプッシュを送信する(繰り返しなし)
	 * 
	 * @param msg 送信する文字列
	 * @param second 送信までのディレイ(秒)
	 * @param activity アクティビティ
	 */
	@NPCallable
	public static void sendLocalMessage(String msg, int second, final Activity activity){
		// Delegates with INTERVAL_NONE, meaning the alarm does not repeat.
		NPPushMessager.sendLocalMessage(NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_NONE, msg, second, activity);
	}
	
	/**
	 * ローカルプッシュを送信する
	 * 
	 * @param type 繰り返し間隔
	 * @param msg 送信する文字列
	 * @param second 送信までのディレイ(秒)
	 * @param activity アクティビティ
	 */
	@NPCallable
	public static void sendLocalMessage(final int type, final String msg, final int second, final Activity activity){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.sendLocalMessage(type, msg, second, activity);
			}
		});
	}
	
	/**
	 * ローカルプッシュを送信する
	 * requestCode 指定可能
	 *
	 * @param requestCode 送信コード(requestCode) 
	 * @param msg 送信する文字列
	 * @param second 送信までのディレイ(秒)
	 * @param activity アクティビティ
	 */
	@NPCallable
	public static void sendLocalMessageRequestCode(final int requestCode, final String msg, final int second, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.sendLocalMessageRequestCode(requestCode,msg,second,activity);
			}
		});
	}
	
	/**
	 * ローカルプッシュのキャンセル(現在登録されている全てキャンセルされる)
	 * 
	 * @param activity アクティビティ
	 */
	@NPCallable
	public static void cancelAllNotification(final Activity activity){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.cancelAllNotification(activity);
			}
		});
	}

	/**
	 * ローカルプッシュのキャンセル(requestCode を指定してキャンセル)
	 *
	 * @param activity アクティビティ
	 * @param requestCode 送信コード(requestCode)
	 */
	@NPCallable
	public static void cancelNotification(final Activity activity, final int requestCode) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.cancelNotification(activity, requestCode);
			}
		});
	}

	/**
	 * 登録中のローカルプッシュ取得
	 *
	 * @param activity 
	 * @return 取得したコードを返す（String型）
	 */
	@NPCallable
	public static String getRegisterNotification(final Activity activity) {
		// Unlike the other methods, this runs synchronously on the caller's thread because it must
		// return a value.
		return mPushMessagerController.getRegisterNotification(activity);
	}

	/**
	 * ダイアログプッシュの設定
	 *
	 * @param activity アクティビティ
	 * @param isDialogPush ダイアログプッシュを使うかどうか
	 */
	@NPCallable
	public static void dialogPush(final Activity activity, final boolean isDialogPush) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushMessagerController.dialogPush(activity, isDialogPush);
			}
		});
	}

}
