/*
 * Reports the Google accounts registered on the device through Android's AccountManager, filtered
 * to the "com.google" account type. One instance is created eagerly and shared by all callers.
 * isSetAccount answers whether any such account exists, and getAccount joins all of their names
 * into one comma-separated string. Debug logging stays off until enableDebugLog(true) is called,
 * and it changes only Logcat output, never the results.
 */
package jp.torrevia.neptune.accountmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

public class NpAccountManager {

    private static final String TAG = NpAccountManager.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static NpAccountManager mInstance = new NpAccountManager();
    private boolean mIsDebug = false;

    // #=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#
    // インスタンス取得・初期化
    // #=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#

    private NpAccountManager() {
    }


    @NPCallable
    public static NpAccountManager getInstance() {
        return mInstance;
    }

    // #=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#
    // デバッグログ
    // #=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#=#=##=#=#=#=#=#=#=#=#

    /** ログを有効にする
     */
    @NPCallable
    public void enableDebugLog(boolean isDebug) {
        mIsDebug = isDebug;
    }

    @NPCallable
    public boolean isSetAccount(Activity activity) {
        debugLog("isSetAccount");

        // Only the application context is used, so the activity serves just to reach it.
        AccountManager manager = AccountManager.get(activity.getApplicationContext());
        Account[] accountArray = manager.getAccountsByType("com.google");

        return accountArray.length > 0;
    }

    /** Google Account から設定されている アカウント 取得
     */
    @NPCallable
    public String getAccount(Activity activity) {
        debugLog("getAccount");

        // Stays empty when no account exists, so callers get "" rather than null.
        String accountCsv = "";
        AccountManager manager = AccountManager.get(activity.getApplicationContext());
        Account[] accountArray = manager.getAccountsByType("com.google");
        if (accountArray.length <= 0) {
            debugLog("Not Account !!");
        } else {
            for (Account account : accountArray) {
                // Example: accounts named alpha and beta build "alpha,beta," and the last comma is
                // then removed.
                accountCsv += account.name + ",";
            }

            // 末尾のカンマを除去
            if (!TextUtils.isEmpty(accountCsv)) {
                accountCsv = accountCsv.substring(0, accountCsv.length() - 1);
            }

            debugLog("accountCsv = " + accountCsv);
        }

        return accountCsv;
    }

    /**
     * Logs only while debugging is enabled, with "#=#=# " in front of each message and the class's
     * simple name as the tag.
     */
    private void debugLog(String msg) {
        if (mIsDebug) {
            Log.d(TAG, "#=#=# " + msg);
        }
    }
}
