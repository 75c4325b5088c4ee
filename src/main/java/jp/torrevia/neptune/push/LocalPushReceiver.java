/*
 * Receives the broadcast that a pending intent from PendingIntentManager delivers for a local
 * push, and shows its "msg" extra as a notification. The notification is built the same way as
 * remote pushes, from resources found by name and manifest meta-data, but always in big-text
 * style. Each delivery takes an id from NotificationIdManager, so up to ten local notifications
 * can be shown at once. Finally the push id is removed from the push preferences and from
 * PendingIntentManager's map, so neither store still lists the delivered push.
 */
package jp.torrevia.neptune.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * LocalPush受信クラス
 * 
 *
 */
public class LocalPushReceiver extends WakefulBroadcastReceiver {

	private static final String TAG = LocalPushReceiver.class.getSimpleName();
	 
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("LocalPushReceiver","onReceive");
		String msg = intent.getStringExtra("msg"); // LocalPushとして受け取ったカスタムパラメータからメッセージを取得する
		// The id is either a millisecond timestamp string or the caller's request code as text, as
		// set by PendingIntentManager.getPendingIntent.
		String id = intent.getStringExtra("id");
        // Notificationを操作するためのクラスの取得
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        // アプリ名からアプリを起動するためのintentを取得
        Intent contentIntent = pm.getLaunchIntentForPackage(packageName);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, 0);

        // Same lookup as for remote pushes: getIdentifier returns 0 when the name is missing, so
        // "notification_icon" falls back to "app_icon".
        int iconId_for_notification = context.getResources().getIdentifier("notification_icon", "drawable", packageName);
        if (iconId_for_notification == 0) {
            iconId_for_notification = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        }
        int appIcon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appIcon);
        int titleStringId = context.getResources().getIdentifier("app_name", "string", packageName);
        String title = context.getString(titleStringId);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        boolean useSmallIcon = false;
        boolean setTickerTitle = false;
        try {
            ApplicationInfo appliInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (appliInfo.metaData != null) {
                useSmallIcon = appliInfo.metaData.getBoolean("useSmallIcon");
                setTickerTitle = appliInfo.metaData.getBoolean("setTickerTitle");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mBuilder.setSmallIcon(iconId_for_notification);
        if(!useSmallIcon) {
            mBuilder.setLargeIcon(largeIcon);
        }
        mBuilder.setContentTitle(title);
        // Unlike remote pushes there is no image option, and the big-text style is set without an
        // API-level check.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(pendingIntent);

        // Lollipop and later get PRIORITY_HIGH rather than the MAX used for remote pushes, and no
        // full-screen intent or lock-screen visibility is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0以降ではこのような書き方になる（はず）

            // "category" 属性に "recommendation" をセット
            mBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
            // PRIORITY_HIGH にする。
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            // 100ms のバイブレーションを3回。
            // The pattern alternates wait and vibrate, starting with a wait.
            mBuilder.setVibrate(new long[] {100, 100, 100, 100, 100, 100});

        } else {
            // Android 4.4以下の場合のみ通過。
            /** setTickerTitleがtrueの場合はティッカーにタイトルを、falseの場合はメッセージをセットする。
             *
             */
            if(setTickerTitle) {
                mBuilder.setTicker(title);
            } else {
                mBuilder.setTicker(msg);
            }
        }

        NotificationIdManager notificationIdManager = NotificationIdManager.getInstance();
        // Ids cycle through a pool of ten. After ten deliveries the pool resets and the next local
        // push reuses id 1, replacing that notification if it is still shown.
        int requestCode = notificationIdManager.getId();
        mNotificationManager.notify(requestCode, mBuilder.build());

        // SharedPreferencesからキーを削除
        SharedPreferences settings = NpPushUtil.getSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Removing a key that is not in the file changes nothing. apply writes the change
        // asynchronously.
        editor.remove(id);
        editor.apply();

        PendingIntentManager managerIns = PendingIntentManager.getInstance();
        // Only timestamp ids are kept in that map. Request-code pushes were never stored there, so
        // for them this call finds nothing.
        managerIns.removePendingIntent(id);
    }

}
