/*
 * Creates the broadcast pending intents that deliver local pushes to LocalPushReceiver, and
 * remembers those created with automatic ids. A negative request code makes the current time serve
 * as both the string key in the map and the int request code. Non-negative codes are used as given
 * and are not tracked. LocalPushReceiver calls removePendingIntent after delivery, while removeAll
 * and getAllPendingIntent work on the tracked set.
 */
package jp.torrevia.neptune.push;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * PendingIntent管理クラス
 * 呼び出し元に返す PendingIntentを管理してやります
 *
 */
public class PendingIntentManager {

    // 本クラスのインスタンスはここにしか存在しないので、細工しているのです。
    private static PendingIntentManager instance = getInstance();

    /**
     * Keys are the millisecond id strings; only pushes scheduled with a negative request code
     * appear here.
     */
    private Map<String, PendingIntent> intentList;

    // コンストラクタを隠蔽
    private PendingIntentManager() {
        this.intentList = new HashMap<String, PendingIntent>();
    }

    public static synchronized PendingIntentManager getInstance(){
        // Same pattern as NotificationIdManager: the static initializer creates the one object,
        // and later calls return it.
        return ( instance == null ) ? new PendingIntentManager() : instance;
    }

    /**
     * PendingIntentを用意して返す
     * (requestCodeが負の場合は現在時刻(ミリ秒)をIDとし、FLAG_ONE_SHOTで作成して管理対象に追加する。
     * それ以外はrequestCodeをそのまま使い、FLAG_UPDATE_CURRENTで作成する)
     *
     * @param requestCode 設定値
     * @param msg 送信内容
     * @param activity アクティビティ
     * @return リクエスト毎のPendintIntent
     */
    public PendingIntent getPendingIntent(int requestCode, String msg, Activity activity) {
        PendingIntent sender;
        if(requestCode < 0) {

            long timeInMillis = System.currentTimeMillis();
            // 現在時刻(ミリ秒)をIDとする
            String id = String.valueOf(timeInMillis);
            Log.i("PendingIntentManager", id);

            Intent intent = new Intent(activity, LocalPushReceiver.class);

            intent.putExtra("msg", msg); // 送信内容
            // The id is also added as an extra key with value "1", in addition to the "id" extra
            // that LocalPushReceiver reads.
            intent.putExtra(id, "1");
            intent.putExtra("id", id);
            intent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);

            // Component and action are the same for every local push, so this request code, taken
            // from the millisecond id, is what keeps the pending broadcasts apart.
            int nId = (int) timeInMillis;

            // FLAG_ONE_SHOT lets this pending intent be sent only once. The int cast keeps the low
            // 32 bits, so two ids exactly 4294967296 ms (about 49.7 days) apart get the same
            // request code.
            sender = PendingIntent.getBroadcast(
                    activity, nId, intent, PendingIntent.FLAG_ONE_SHOT);

            intentList.put(id, sender);

        } else {
            // Here the request code identifies the broadcast. Scheduling again with the same code
            // updates that pending intent's message instead of creating a second one, and nothing
            // is added to intentList.
            Intent intent = new Intent(activity, LocalPushReceiver.class);

            intent.putExtra("msg",   msg); // 送信内容
            intent.putExtra("id",    String.valueOf(requestCode));
            intent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);

            // FLAG_UPDATE_CURRENT: 既にPendingIntentが存在する場合は、PendingIntentを
            //                      破棄せずに、Extraデータを更新します。
            sender = PendingIntent.getBroadcast( activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return sender;
    }

    /**
     * 配信された通知についてはリクエストコード情報を削除
     * @param id リクエストコード
     */
    public void removePendingIntent(String id) {
        // Scans the whole map for an equal key; an unknown id removes nothing. Removal goes
        // through the iterator so the map can be changed during the scan.
        Iterator<Map.Entry<String, PendingIntent>> iterator = intentList.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, PendingIntent> pairs = iterator.next();
            if(pairs.getKey().equals(id)) {
                iterator.remove();
            }
        }
    }

    /**
     * 以前のキーとペンディングインテントの情報をすべて削除
     */
    public void removeAll() {
        this.intentList.clear();
    }

    /**
     * PendingIntentリストを渡す
     */
    public List<PendingIntent> getAllPendingIntent() {
        // Returns a copy, so later removals from the map do not change a list already handed out.
        List<PendingIntent> array = new ArrayList<PendingIntent>(intentList.values());
        return array;
    }
}
