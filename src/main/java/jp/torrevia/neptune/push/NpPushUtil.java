/*
 * Gives the push components one preferences file, so LocalPushReceiver removes keys from the same
 * file the rest of the package uses.
 */
package jp.torrevia.neptune.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class NpPushUtil {

    /**
     * プッシュ用のSharedPreferencesを取得する（HONEYCOMB以上は MODE_MULTI_PROCESS を使用）
     *
     * @return SharedPreferences
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        SharedPreferences settings;
        // MODE_MULTI_PROCESS makes each getSharedPreferences call recheck the file for changes
        // made by another process. Before API 11, plain private mode is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // そのアプリケーションにひもづくSharedPreferencesの取得(SDK >= 11)
            settings = context.getSharedPreferences(NeptuneConstants.PUSH_MANAGER_NAME, Context.MODE_MULTI_PROCESS);
        } else {
            // そのアプリケーションにひもづくSharedPreferencesの取得
            settings = context.getSharedPreferences(NeptuneConstants.PUSH_MANAGER_NAME, Context.MODE_PRIVATE);
        }
        return settings;
    }
}
