/*
 * Redirects every incoming push broadcast to this app's GCMIntentService by giving the intent an
 * explicit component, then reports RESULT_OK for the broadcast.
 */
package jp.torrevia.neptune.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMのPushを受信し、WakeLockを保持したまま GCMIntentService に渡す。
 * ロックは GCMIntentService が completeWakefulIntent で解放する。
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
        // The received intent is changed in place and passed on, so its extras reach the service
        // as they were.
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
