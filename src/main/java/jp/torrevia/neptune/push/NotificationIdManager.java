/*
 * Keeps one shared instance whose map records which notification ids are free. LocalPushReceiver
 * asks it for one id per delivered local push.
 */
package jp.torrevia.neptune.push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pool of ids 1 to 10 used for local notification ids. getId is not
 * synchronized.
 */
public class NotificationIdManager {

    // 本クラスのインスタンスはここにしか存在しないので、細工しているのです。
    private static NotificationIdManager instance = getInstance();

    // ID 1～10 の使用状態
    private Map<Integer, Boolean> idList = new HashMap<Integer, Boolean>();

    // コンストラクタを隠蔽
    private NotificationIdManager() {
        for (int i = 1; i <= 10; i++) {
            idList.put(i, true);
        }
    }

    public static synchronized NotificationIdManager getInstance(){
        // The static field initializer calls this while the field is still null, which creates the
        // single object. Every later call returns that stored object.
        return ( instance == null ) ? new NotificationIdManager() : instance;
    }

    /**
     * 使用状態にない場合trueが代入されるMapから未使用のIdを探し、
     * falseに変更して返す
     *
     * @return ID
     */
    public int getId() {

        // -1 means no free id was found. The first free entry in the map's iteration order is
        // taken. Ids are marked free again only by the reset below, so the eleventh call resets
        // the pool and returns 1.
        int id = -1;
        Iterator<Map.Entry<Integer, Boolean>> iterator = idList.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<Integer, Boolean> pairs = iterator.next();
            if(pairs.getValue()) {
                id = pairs.getKey();
                idList.put(id, false);
                break;
            }
        }

        // 値が取れなかったなら、IDが在庫切れを起こしているということなので、とりまIDをリセットして返す
        if (id == -1) {
            // 状態を初期化
            for (int i = 1; i <= 10; i++) {
                idList.put(i, true);
            }
            // 初期値セット
            id = 1;
            idList.put(id, false);
        }
        return id;
    }
}
