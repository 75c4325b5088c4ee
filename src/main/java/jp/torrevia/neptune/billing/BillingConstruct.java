/*
 * Holds the integer status codes for two result families: receipt restore (RESTORE_STATE_*) and
 * purchase (PURCHASE_STATE_*). The two families share values, since 400 and 406 each appear in
 * both, so a code can only be read by knowing which family it came from. The billing controller's
 * literal strings "100", "201", "400" and "406" match some of these values.
 */
package jp.torrevia.neptune.billing;

public class BillingConstruct {

    /**
     * レシート復元結果
     */
    public static final int RESTORE_STATE_NONE = 0;

    /**
     * 購入物アイテム有り
     */
    public static final int RESTORE_STATE_SUCCESS = 200;

    /**
     * 購入物アイテムなし
     */
    public static final int RESTORE_STATE_NO_ITEM = 201;

    /**
     * 通信エラー
     */
    public static final int RESTORE_STATE_FAILED = 400;

    /**
     * レスポンス解析エラー
     */
    public static final int RESTORE_STATE_JSONPARSE_ERROR = 406;

    /**
     * 購入不可
     */
    public static final int PURCHASE_STATE_NOT_ALLOWED = 400;

    /**
     * 購入完了
     */
    public static final int PURCHASE_STATE_ANDROID_PURCHASE_SUCCESS = 100;

    /**
     * ユーザーキャンセル,購入中断
     */
    public static final int PURCHASE_STATE_CANCEL = 402;

    /**
     * トランザクション未終了
     */
    public static final int PURCHASE_STATE_NOT_FINISHED_TRANSACTION = 405;

    /**
     * Google Play エラー
     */
    public static final int PURCHASE_STATE_GOOGLE_PLAY_FAILED = 406;

    /**
     * 購入済みのアイテムを購入しようとした
     */
    public static final int PURCHASE_STATE_ITEM_ALREADY_OWNED = 407;

}
