/*
 * Maps error conditions to short numeric strings: 1xx for purchase, sign-in and saved-game errors,
 * 2xx for payment support and network faults, 300 for JSON errors, 4xx for VENUS server statuses.
 * Values are String constants, so comparisons go by text, not by number.
 */
package jp.torrevia.neptune;

public class NpErrCodeConstant {
	//アプリ内エラーコード
	public static final String ERR_NOT_PRODUCT_ID = "100"; 			//商品IDなし
	public static final String ERR_PURCHASE_CANCEL = "101";			//課金中止
	public static final String ERR_GOOGLE_PLAY_FAILED = "102"; 		//開発者ペイロードが異なる。
	public static final String ERR_DETAIL_GOOGLE_PLAY_FAILED = "103"; 	//購入確定エラー詳細
	public static final String ERR_NOT_FINISHED_TRANSACTION = "104"; 	//未確定の課金処理あり
	/**
	 * Codes 105 and 106 are not assigned here, so the list jumps from 104 to 107.
	 */
	public static final String ERR_ITEM_ALREADY_OWNED = "107"; 		//指定商品は購入済み
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_CANCEL = "108";//ユーザーがGPGSによるログインをキャンセルした時。
	public static final String ERR_GOOGLE_PLAY_GAME_SIGN_IN_FAILED = "109";//不明なエラーによってログイン失敗
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_LICENSE_FAILED = "110";	//公開後に発生する場合、ライセンスが不正な可能性。
	public static final String ERR_GOOGLE_PLAY_GAME_SERVICES_APP_MISCONFIGURED = "111";	//公開後に発生する場合、 IDが誤っている可能性。Google DeveloperConsoleでアプリの設定内容と照合する。
			
	/**
	 * Codes 112 to 116 cover snapshot saving failures, while 117 reports that no conflict was
	 * found.
	 */
	public static final String ERR_SNAPSHOT_COMMIT_FAILED = "112";		//エラー：保存失敗
	public static final String ERR_SNAPSHOT_CONTENTS_UNAVAILABLE = "113";		//エラー：コンテンツが無効です
	public static final String ERR_SNAPSHOT_CREATION_FAILED = "114";			//エラー：スナップショットの作成に失敗
	public static final String ERR_SNAPSHOT_FOLDER_UNAVAILABLE = "115";			//エラー：SD カードが無効あるいは保存先として利用できない
	public static final String ERR_SNAPSHOT_TIMEOUT = "116";					//エラー：Google Playからのタイムアウト
	public static final String ERR_NOT_CONFLICT_RESOLUTION = "117";			//コンフリクトなし
	
	/**
	 * 199 is the catch-all for the 1xx range.
	 */
	public static final String ERR_UNKNOWN = "199";					//未定義エラー

	public static final String ERR_CAN_MAKE_PAYMENTS = "200"; 		//決済サポート外
	public static final String ERR_PURCHASE_NETWOOK = "202"; 		//課金時のNetwork異常
	/**
	 * Declared after 202 but holds 201, so the value, not the declaration order, fixes the code.
	 */
	public static final String ERR_SUPPORT_ERR = "201"; 			//課金処理エラー
	//VENUSサーバーからのエラーコード
	public static final String ERR_VENUS_STATUS_2 = "400";			//認証エラー
	public static final String ERR_VENUS_STATUS_3 = "401";			//VENUSリクエスト・レスポンスエラー
	public static final String ERR_VENUS_STATUS_441 = "402"; 		//不正なレシート(未定義エラー)
	/**
	 * 300 has its own hundred range even though it is declared after the VENUS codes.
	 */
	public static final String ERR_JSON_EXCEPTION = "300";
}
