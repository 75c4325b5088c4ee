/*
 * Shared constants for the push package: the preferences file name read by NpPushUtil, the
 * broadcast action set by PendingIntentManager, and the repeat-interval codes for local pushes.
 */
package jp.torrevia.neptune.push;

/**
 * ローカルプッシュの送信で約束する定数です
 * 
 *
 */
public class NeptuneConstants {
	/** プッシュ用SharedPreferencesの名前 */
	public static final String PUSH_MANAGER_NAME = "pushmanager";
	/** ローカルプッシュのAction */
	public static final String LOCAL_PUSH_ACTION = "jp.torrevia.neptune.intent.action.LOCALPUSH";
	/** ローカル通知繰り返し間隔 */
	public static final int LOCAL_NOTIFICATION_INTERVAL_NONE      = 0;
	/**
	 * Interval codes run from 0 to 5. The three-argument sendLocalMessage in NPPushMessager passes
	 * INTERVAL_NONE.
	 */
	public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_HOUR = 1;
	public static final int LOCAL_NOTIFICATION_INTERVAL_HOUR      = 2;
	public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_DAY  = 3;
	public static final int LOCAL_NOTIFICATION_INTERVAL_DAY       = 4;
	public static final int LOCAL_NOTIFICATION_INTERVAL_WEEK      = 5;
	
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 30001;
    public static final int NOTIFICATION_ID = 1;

}
