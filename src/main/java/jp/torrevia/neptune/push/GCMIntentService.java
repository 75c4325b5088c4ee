/*
 * Turns an incoming push payload into either a status-bar notification or, when dialog push is on
 * and the screen is off, a dialog activity. onHandleIntent picks the route from a saved
 * preference, a per-message override and the screen state. sendNotification builds the
 * notification from resources found by name and from manifest meta-data, and calls getImage to
 * fetch an optional picture on the same worker thread. All notifications posted here share one id,
 * so each push replaces the one before it. After either route the wake lock held for the intent is
 * released.
 */
package jp.torrevia.neptune.push;

import android.app.IntentService;
import android.app.Notification;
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
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This {@code Service} receive GCMPush. Show Notification.
 * GCMBroadCastReceiver からの Push を受けて動作します。
 *
 */
public class GCMIntentService extends IntentService {

    public static final String TAG = "GCMIntentService";

    /**
     * Fixed id for every notification this service posts, so a new push replaces one that is still
     * showing instead of stacking beside it.
     */
    public static final int NOTIFICATION_ID = 1;

    /**
     * サービス起動用の引数なしコンストラクタ
     */
    public GCMIntentService() {
        // IntentService uses this name for its worker thread, which is where onHandleIntent runs.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Dialog push is opt-in: the "dialogPush" flag in the "pushPrefs" file defaults to false,
        // so with nothing saved every message takes the notification path.
        SharedPreferences settings = getSharedPreferences("pushPrefs", Context.MODE_PRIVATE);
        boolean isDialogPush = settings.getBoolean("dialogPush", false);

        Log.i("GcmBroadcastReceiver", "onHandleIntent");
        Bundle extras = intent.getExtras();
        // A missing "img_url" gives null, which later selects the text-only expanded style instead
        // of a picture download.
        String bigImgUrl = extras.getString("img_url", null);
        boolean isForceDialogPush = false;

        // The payload can force the dialog route for one message even when the saved flag is off.
        // The value arrives as a string, and Boolean.valueOf accepts only "true" in any letter
        // case, so "1" or "yes" leave it false.
        if(extras.containsKey("forceDialogPush")) {
            String forceDialogPushSt = extras.getString("forceDialogPush");
            isForceDialogPush = Boolean.valueOf(forceDialogPushSt);
        }

        if(!isDialogPush && !isForceDialogPush) {
            // Post notification of received message.
            sendNotification(extras.getString("message"), bigImgUrl);
            Log.i(TAG, "Received: " + extras.toString());
        } else {
            // The dialog is used only when the screen is off; with the screen on, the ordinary
            // notification is shown even in dialog mode.
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn;
            // From Lollipop on, isInteractive takes the place of isScreenOn; both report whether
            // the device is awake for interaction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = pm.isInteractive(); // check if screen is on
            } else {
                isScreenOn = pm.isScreenOn();
            }
            if (isScreenOn) {
                sendNotification(extras.getString("message"), bigImgUrl);
                Log.i(TAG, "Received: " + extras.toString());
            } else {
                // 画面オフ時はダイアログ表示用のActivityを起動
                Intent i = new Intent(getApplicationContext(), PushDialogActivity.class);
                // The whole payload is copied so PushDialogFragment can read its "title" and
                // "message" keys. NEW_TASK is needed because the start comes from the application
                // context rather than an activity, and CLEAR_TOP drops any activities above an
                // existing dialog instance.
                i.putExtras(extras);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                getApplicationContext().startActivity(i);
            }
        }

        // Releases the wake lock that the wakeful receiver took when it started this service for
        // this intent. It comes after both routes, so the device stays awake until the
        // notification is posted or the activity is started.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String imgUrl) {

        Context context = this.getApplicationContext();
        // Notificationを操作するためのクラスの取得
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping the notification reopens the app through its launcher intent. CLEAR_TOP with
        // SINGLE_TOP brings an existing launcher activity to the front instead of stacking a new
        // copy.
        final String packageName = context.getPackageName();
        PackageManager pm = getPackageManager();
        // アプリ名からアプリを起動するためのintentを取得
        Intent contentIntent = pm.getLaunchIntentForPackage(packageName);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and no flags, repeated calls for the same launcher intent get back
        // the same pending intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0, contentIntent, 0);

        // getIdentifier returns 0 when no resource has that name, so a missing "notification_icon"
        // drawable falls back to "app_icon". The large icon is always decoded from "app_icon".
        int iconId_for_notification = context.getResources().getIdentifier("notification_icon", "drawable", packageName);
        if (iconId_for_notification == 0) {
            iconId_for_notification = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        }
        int appIcon = context.getResources().getIdentifier("app_icon", "drawable", packageName);
        Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), appIcon);
        // The title is the app's "app_name" string, found by name at run time like the icons.
        int titleStringId = context.getResources().getIdentifier("app_name", "string", packageName);
        String title = context.getString(titleStringId);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        boolean useSmallIcon = false;
        boolean setTickerTitle = false;
        try {
            // Two optional booleans come from meta-data in the manifest's application element.
            // getBoolean returns false for an absent key, and a failed lookup also leaves both
            // false. A true useSmallIcon suppresses the large icon; setTickerTitle matters only
            // below Lollipop.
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
        // Expanded styles are applied only from Jelly Bean on. With an image URL, the picture is
        // downloaded here synchronously. If getImage returns null for any reason, the message
        // falls back to the big-text style, so a bad URL still gives a readable notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if(imgUrl == null) {
                Log.d(TAG, "BigTextStyle Mode");
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
            } else {
                Bitmap bigImgBitmap = getImage(imgUrl);
                if (bigImgBitmap != null) {
                    Log.d(TAG, "BigPictureStyle Mode");
                    mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImgBitmap).setSummaryText(msg));
                } else {
                    Log.d(TAG, "BigTextStyle Mode");
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
                }
            }
        }
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(intent);

        Log.d(TAG, "SDK Ver = "+Build.VERSION.SDK_INT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android 5.0以降の場合のみ通過。
            Log.d(TAG, "over Android 5.0");
            // Android 5.0以降ではこのような書き方になる（はず）
            Bundle bundle = new Bundle(); //Extraの設定。
            // A "headsup" extra of 2 is attached through reflection. If setExtras cannot be found
            // or invoked, the error is logged and the notification is still built without it.
            String EXTRA_PRIORITY_KEY = "headsup";
            int EXTRA_PRIORITY_VALUE = 2;
            bundle.putInt(EXTRA_PRIORITY_KEY, EXTRA_PRIORITY_VALUE);

            try {

                Method method;
                method = NotificationCompat.Builder.class.getMethod("setExtras", Bundle.class);
                method.invoke(mBuilder, bundle);

            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, e.getMessage(), e);
            }

            // The full-screen intent, flagged high priority, pairs with the PRIORITY_MAX set
            // below. The vibration pattern alternates wait and vibrate, starting with a wait, so
            // six 100 ms values give three 100 ms pulses.
            mBuilder.setFullScreenIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0), true).setOngoing(false).build();
            // PRIORITY_MAX または PRIORITY_HIGH にする。
            // setFullScreenIntent()を使用したい場合はPRIORITY_MAX
            // バイブレーションがならす場合は PRIORITY_HIGH
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            // バイブレーションを行う
            mBuilder.setVibrate(new long[]{100L, 100L, 100L, 100L, 100L, 100L});
            // "category" 属性に "recommendation" をセット
            mBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
            // Lock Screen Visibility on by App
            // LockScreenに表示させるか否かのレベル
            // VISIBILITY_PUBLIC      : ロック画面にすべて表示
            // VISIBILITY_SECRET      : ロック画面に表示しない
            // VISIBILITY_PRIVATE     : ロック画面では内容を隠して表示
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        } else {
            // Android 4.4以下の場合のみ通過。
            Log.d(TAG, "under Android 5.0");
            /** setTickerTitleがtrueの場合はティッカーにタイトルを、falseの場合はメッセージをセットする。
             *
             */
            if(setTickerTitle) {
                mBuilder.setTicker(title);
            } else {
                mBuilder.setTicker(msg);
            }
        }

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 画像URLから画像を取得する
     * @param urlPath 画像URLのパス
     * @return 画像イメージ Bitmap
     */
    private Bitmap getImage(String urlPath) {
        // Returns null on a malformed URL, on any I/O error, or when the response body cannot be
        // decoded as an image. The caller treats null as "no picture".
        HttpURLConnection con = null;
        InputStream is = null;
        Bitmap image = null;
        Log.d(TAG, "getImage ( " + urlPath + " )");
        try {
            URL url = new URL(urlPath);
            //URLをもとにHttpURLConnectionのインスタンスを生成
            con = (HttpURLConnection) url.openConnection();

            //メソッドの設定
            con.setRequestMethod("GET");

            //接続
            con.connect();

            //データを取得
            is = con.getInputStream();

            //InputStreamからBitmapを生成
            image = BitmapFactory.decodeStream(is);

        } catch (MalformedURLException e) {
            Log.e(TAG, "無効なURL URL=" + urlPath, e);
        } catch (IOException e) {
            Log.e(TAG, "オープンエラー URL=" + urlPath, e);
        } finally {
            // Cleanup runs on success and failure alike. Each step is null-checked because an
            // exception can happen before the connection or stream is assigned.
            if (con != null) {
                con.disconnect();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOStream クローズエラー", e);
                }
            }
        }
        if(image != null) Log.d(TAG, "画像読み込めた。"+ urlPath);
        return image;
    }
}
