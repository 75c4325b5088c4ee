/*
 * Shared compile-time constants: status codes for purchase, restore, server request, tweet and
 * location results, activity request codes, preference keys, SQLite and field-type codes, Japanese
 * dialog texts, download file settings and local-notification interval codes. These are static
 * final primitives and strings initialised with constants, so each value is copied into the
 * classes that read it when they are built, and changing one means rebuilding those classes.
 */
package jp.torrevia.neptune.billing;

public class NeptuneConstants {
	public static final String PREF_INAPP_RECORD_ID = "pref_recordId";
    /**
     * Purchase codes reuse numbers from the restore group below: 400, 201, 405 and 406 appear in
     * both, so code reading a status must already know which flow produced it.
     */
    public static final int PURCHASE_STATE_NOT_ALLOWED = 400;
    public static final int PURCHASE_STATE_NO_ITEM = 201;
    public static final int PURCHASE_STATE_ANDROID_PURCHASE_SUCCESS = 100;
    public static final int PURCHASE_STATE_CANCEL = 402;
    public static final int PURCHASE_STATE_NOT_FINISHED_TRANSACTION = 405;
    public static final int PURCHASE_STATE_GOOGLE_PLAY_FAILED = 406;
    public static final int PURCHASE_STATE_ITEM_ALREADY_OWNED = 407;

    public static final int RESTORE_STATE_NONE = 0;
    /**
     * Equal to HTTP_CODE_OK; RESTORE_STATE_NONE, 0, is the only restore code outside the 200 and
     * 400 ranges.
     */
    public static final int RESTORE_STATE_SUCCESS = 200;
    public static final int RESTORE_STATE_NO_ITEM = 201;
    public static final int RESTORE_STATE_FAILED = 400;
    public static final int RESTORE_STATE_NOT_FINISHED_TRANSACTION = 405;
    public static final int RESTORE_STATE_JSONPARSE_ERROR = 406;
    /**
     * Request-state codes occupy 441 to 443, a range that no purchase, restore, tweet or location
     * code uses.
     */
    public static final int REQUEST_STATE_SERVER_NOTIFICATION_FAILED = 441;
    public static final int REQUEST_STATE_SERVER_MAINTENANCE = 442;
    public static final int REQUEST_STATE_ERROR_OTHER = 443;

    public static final int HTTP_CODE_OK = 200;
    public static final int VENUS_MAINTENANCE = 3;
    public static final int OS_TYPE_ANDROID = 2;
    /**
     * Result flags use 1 for success and 2 for error, not 0 and 1.
     */
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_OK = 1;
    public static final String PREF_TWITTER_TOKEN = "pref_token";
    public static final String PREF_TWITTER_TOKEN_SECRET = "pref_token_secret";

    public static final int TWEET_SUCCESS = 200;
    public static final int TWEET_FAILED = 402;

    public static final int LOCATION_RETRIEVE_SUCCESS = 200;
    public static final int LOCATION_RETRIEVE_FAILED = 401;


    //sqlite
    public static final String SQLITE_RESPONSE_TYPE_JSON = "json";
    public static final String SQLITE_RESPONSE_TYPE_XML = "xml";
    public static final String SQLITE_SELECT_ARGS_SEPERATOR = ",";
    public static final String SQLITE_PASSWORD = "YOUR_SQLITE_PASSWORD";

    //field type
    public static final int FIELD_TYPE_NULL = 0;
    public static final int FIELD_TYPE_INTEGER = 1;
    public static final int FIELD_TYPE_FLOAT = 2;
    public static final int FIELD_TYPE_STRING = 3;
    public static final int FIELD_TYPE_BLOB = 4;

    // プリファレンスのキー名
    public static final String PREF_KEY = "neptune";

    /**
     * Japanese prompt asking whether to quit the app; the next four strings are the title and body
     * of a data-download dialog and of its error-and-retry dialog.
     */
    public static final String BACKKEY_MESSAGE = "アプリを終了しますか？";
    public static final String DIALOG_OBB_DOWNLOADING = "データ取得";
    public static final String DIALOG_OBB_DOWNLOADING_DISP="ダウンロード中...";
    public static final String DIALOG_OBB_ERROR = "エラーが発生しました";
    public static final String DIALOG_OBB_ERROR_DISP = "リトライします";

    public static final String OBB_FILENAME = "dummy.obb";
    public static final String OBB_FILEPATH = "http://obb.example/neptune/neptune_contents/obb/sampleObb.main.obb";

    public static final String INSTALLED_APP_TWITTER = "com.twitter.android";

    public static final int RC_IN_APP_BILLING = 10001;
    public static final int RC_TWITTER_OAUTH = 30001;
    public static final int RC_SELECT_GALLARY = 20001;
    public static final int RC_GOOLE_PLAY_SERVICE = 9002;
    /**
     * Same value, 30001, as RC_TWITTER_OAUTH, so a result handler comparing request codes matches
     * both.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 30001;

    public static final int NOTIFICATION_ID = 1;


    public static final String LOCAL_PUSH_ACTION = "jp.torrevia.neptune.intent.action.LOCALPUSH";

    //ローカル通知関連
    public static final int LOCAL_NOTIFICATION_INTERVAL_NONE = 0;
    /**
     * Interval codes grow with the interval length, from 0 for none up to 5 for a week.
     */
    public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_HOUR = 1;
    public static final int LOCAL_NOTIFICATION_INTERVAL_HOUR = 2;
    public static final int LOCAL_NOTIFICATION_INTERVAL_HALF_DAY = 3;
    public static final int LOCAL_NOTIFICATION_INTERVAL_DAY = 4;
    public static final int LOCAL_NOTIFICATION_INTERVAL_WEEK = 5;
}
