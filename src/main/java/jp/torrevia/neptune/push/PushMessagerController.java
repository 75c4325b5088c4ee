/*
 * Connects Unity scripts to Google Cloud Messaging registration and to local notifications
 * scheduled through AlarmManager. getDeviceToken reuses a registration ID cached in preferences
 * while the app version is unchanged; otherwise it registers on a background thread. The result
 * goes back to the Unity object named in init, through the method named by getDeviceActionName or
 * errorActionName. Alarms scheduled with a request code are recorded in NpPushUtil preferences
 * under the code's decimal string, and the cancel and listing methods read those keys. init must
 * run before getDeviceToken because that path reads mActivity; the other public methods fill
 * mActivity from their argument when it is null.
 */
package jp.torrevia.neptune.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PushMessagerController
{
	public final static int NOTIFICATION_ID = 1;
	private static String TAG = PushMessagerController.class.getSimpleName();
	private final static String PROPERTY_APP_VERSION = "appVersion";
	private final static String PROPERTY_REG_ID = "registration_id";

	private String mCallBackReceiveObjName;
	private String mRegid;
	private String mSenderId;
	private Activity mActivity;

	/**
	 * Unity method that receives the token; it is empty until the caller assigns it, so set it
	 * before getDeviceToken.
	 */
	public String getDeviceActionName = "";
	/**
	 * Unity method that receives error text, both for Play Services failures and for registration
	 * IOExceptions.
	 */
	public String errorActionName = "";

	public void init(String callBackObjName, String senderId, Activity activity)
	{
		mCallBackReceiveObjName = callBackObjName;
		mActivity = activity;
		mSenderId = senderId;

		SharedPreferences prefs = NpPushUtil.getSharedPreferences(mActivity);
		SharedPreferences.Editor editor = prefs.edit();
		editor.apply();
	}

	public void getDeviceToken()
	{
		if (checkPlayServices())
		{
			// The result is empty when no ID is stored or when the stored ID belongs to a
			// different app version.
			mRegid = getRegistrationId(mActivity.getApplicationContext());
			if (TextUtils.isEmpty(mRegid))
			{
				registerInBackground();
			}
			else
			{
				// A cached ID is delivered at once on the calling thread, with no network call.
				UnityPlayer.UnitySendMessage(mCallBackReceiveObjName, getDeviceActionName, mRegid);

			}
		}
		else
		{
			Log.i(TAG, "No valid Google Play Services APK found.");
			UnityPlayer.UnitySendMessage(mCallBackReceiveObjName, errorActionName,
				"No valid Google Play Services APK found.");

		}
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's shared preferences.
	 */
	private void registerInBackground()
	{
		Log.i(TAG, "registerInBackground");
		// gcm.register blocks on the network, so it runs in an AsyncTask; the Unity callbacks
		// below are therefore sent from the background thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					GoogleCloudMessaging gcm = GoogleCloudMessaging
						.getInstance(mActivity.getApplicationContext());
					mRegid = gcm.register(mSenderId);
					// The ID is stored before Unity is notified, so the next getDeviceToken call
					// finds it and skips registration.
					storeRegistrationId(mActivity.getApplicationContext(), mRegid);

					UnityPlayer.UnitySendMessage(mCallBackReceiveObjName, getDeviceActionName, mRegid);

				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					// Unity receives "ExceptionClassName: message".
					UnityPlayer.UnitySendMessage(mCallBackReceiveObjName, errorActionName,
						ex.getClass().getName() + ": " + ex.getMessage());

				}

				return null;
			}
		}.execute();
	}

	/**
	 * ローカル通知送信
	 * 
	 * @param interval
	 *            繰り返しインターバル
	 * @param message
	 *            送信メッセージ
	 * @param unixTime
	 *            送信までの秒数
	 * @param activity
	 *            activity
	 */
	@SuppressLint("SimpleDateFormat")
	public void sendLocalMessage(int interval, String message, int unixTime, Activity activity)
	{
		Log.i(TAG, "sendLocalMessage");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		long currentTime = System.currentTimeMillis();
		// The 1000L makes this long arithmetic, so large second counts do not overflow int; for
		// example, unixTime 3600 gives now plus 3,600,000 ms.
		long sendTime = currentTime + unixTime * 1000L;

		sdf.format(sendTime);

		PendingIntentManager pm = PendingIntentManager.getInstance();
		// Request code -1 is used here and nothing is written to preferences, so
		// getRegisterNotification does not list this alarm and cancelNotification cannot target it
		// by a caller's code.
		PendingIntent piIntent = pm.getPendingIntent(-1, message, activity);
		AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
		// A NONE interval gives a single alarm; every other value schedules a repeating one.
		if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_NONE)
		{
			am.set(AlarmManager.RTC_WAKEUP, sendTime, piIntent);
		}
		else
		{
			// If interval matches none of the constants, ltr stays 0 and is still passed as the
			// repeat interval.
			long ltr = 0L;
			if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HALF_HOUR)
			{
				ltr = AlarmManager.INTERVAL_HALF_HOUR;
			}
			else if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HOUR)
			{
				ltr = AlarmManager.INTERVAL_HOUR;
			}
			else if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_HALF_DAY)
			{
				ltr = AlarmManager.INTERVAL_HALF_DAY;
			}
			else if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_DAY)
			{
				ltr = AlarmManager.INTERVAL_DAY;
			}
			else if (interval == NeptuneConstants.LOCAL_NOTIFICATION_INTERVAL_WEEK)
			{
				// A week is seven day intervals, 604,800,000 ms.
				ltr = AlarmManager.INTERVAL_DAY * 7;
			}
			// Inexact repeating lets the system batch deliveries; the first fire is at sendTime.
			am.setInexactRepeating(AlarmManager.RTC_WAKEUP, sendTime, ltr, piIntent);
		}
	}

	public void sendLocalMessageRequestCode(int requestCode, String message, int unixTime,
		Activity activity)
	{
		try
		{
			// Only fills the field; this method itself uses the activity argument throughout.
			if (mActivity == null)
			{
				mActivity = activity;
			}
			long currentTime = System.currentTimeMillis();
			long sendTime = currentTime + unixTime * 1000L;
			PendingIntentManager pm = PendingIntentManager.getInstance();
			PendingIntent piIntent = pm.getPendingIntent(requestCode, message, activity);
			AlarmManager am = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);

			am.set(AlarmManager.RTC_WAKEUP, sendTime, piIntent);

			SharedPreferences prefs = NpPushUtil.getSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			// The decimal string of the code is the key that cancelAllNotification parses back
			// with Integer.parseInt and that getRegisterNotification lists; the stored value is
			// not read by them.
			editor.putInt(String.valueOf(requestCode), requestCode);

			editor.apply();

		}
		catch (Exception e)
		{
			// Any failure is only printed, and the caller gets no signal.
			e.printStackTrace();
		}
	}

	/**
	 * Google Play Services の確認
	 * 
	 * @return 利用可能なら true
	 * 
	 */
	private boolean checkPlayServices()
	{
		Boolean result = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		if (resultCode != ConnectionResult.SUCCESS)
		{
			// A recoverable error shows the Play Services dialog, but the method still returns
			// false, so getDeviceToken reports an error to Unity anyway.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
			{
				GooglePlayServicesUtil
					.getErrorDialog(resultCode, mActivity, NeptuneConstants.PLAY_SERVICES_RESOLUTION_REQUEST)
					.show();
			}
			else
			{
				Log.i(TAG, "This device is not supported.");
			}
			result = false;
		}
		return result;
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is empty, the app needs to register.
	 * 
	 * @return registration ID, or empty string if there is no existing registration ID.
	 */
	private String getRegistrationId(Context context)
	{
		// The preference file is named after the context's class simple name, the same name
		// storeRegistrationId writes to, so the two must stay in step.
		final SharedPreferences prefs = context.getSharedPreferences(
			context.getClass().getSimpleName(), Context.MODE_PRIVATE);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.length() == 0)
		{
			Log.i(TAG, "Registration not found.");
			return "";
		}

		// Check if app was updated; if so, treat the registration ID as missing.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// A stored ID with no version reads as Integer.MIN_VALUE and so also counts as stale,
		// forcing re-registration.
		if (registeredVersion != currentVersion)
		{
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context)
	{
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
				context.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// Looking up the app's own package should not fail, so the checked exception becomes
			// unchecked.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId)
	{
		final SharedPreferences prefs = context.getSharedPreferences(
			context.getClass().getSimpleName(), Context.MODE_PRIVATE);
		int appVersion = getAppVersion(context);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, which is acceptable here because the caller runs on the
		// AsyncTask thread.
		editor.commit();
	}

	public void cancelAllNotification(Activity activity)
	{
		try
		{
			if (mActivity == null)
			{
				mActivity = activity;
			}
			AlarmManager am = (AlarmManager)mActivity.getSystemService(Activity.ALARM_SERVICE);
			PendingIntentManager pm = PendingIntentManager.getInstance();
			// Alarms tracked by PendingIntentManager are cancelled first; the loop below handles
			// codes recorded in preferences.
			List<PendingIntent> intentList = pm.getAllPendingIntent();
			for (PendingIntent pendingIntent : intentList)
			{
				am.cancel(pendingIntent);
			}

			SharedPreferences prefs = NpPushUtil.getSharedPreferences(mActivity);
			SharedPreferences.Editor editor = prefs.edit();

			Map<String, ?> regitered = prefs.getAll();
			Set<String> keys = regitered.keySet();
			for (String key : keys)
			{
				AlarmManager loopAlarmManager = (AlarmManager)mActivity
					.getSystemService(Activity.ALARM_SERVICE);
				Intent lPReceiverintent = new Intent(mActivity, LocalPushReceiver.class);
				lPReceiverintent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
				// The key is rebuilt into a broadcast for LocalPushReceiver with that request
				// code, so AlarmManager cancels an alarm registered with an equal intent. A key
				// that is not numeric throws here, and the outer catch ends the loop with the
				// remaining keys kept.
				PendingIntent recurring = PendingIntent.getBroadcast(mActivity,
					Integer.parseInt(key), lPReceiverintent, 0);

				loopAlarmManager.cancel(recurring);
				recurring.cancel();

				editor.remove(key);
				// Each removal is applied inside the loop, so keys already handled stay removed if
				// a later key fails.
				editor.apply();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void cancelNotification(Activity activity, int requestCode)
	{
		try
		{
			if (mActivity == null)
			{
				mActivity = activity;
			}
			AlarmManager loopAlarmManager = (AlarmManager)mActivity
				.getSystemService(Activity.ALARM_SERVICE);
			Intent lPReceiverintent = new Intent(mActivity, LocalPushReceiver.class);
			lPReceiverintent.setAction(NeptuneConstants.LOCAL_PUSH_ACTION);
			// The same intent shape as in cancelAllNotification is used, so this cancels one
			// request code.
			PendingIntent recurring = PendingIntent.getBroadcast(mActivity, requestCode,
				lPReceiverintent, 0);

			loopAlarmManager.cancel(recurring);
			recurring.cancel();

			SharedPreferences prefs = NpPushUtil.getSharedPreferences(mActivity);
			SharedPreferences.Editor editor = prefs.edit();

			// Removing a key that was never stored has no effect.
			editor.remove(String.valueOf(requestCode));
			editor.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public String getRegisterNotification(Activity activity)
	{
		String registerCSV = "";

		try
		{
			if (mActivity == null)
			{
				mActivity = activity;
			}

			SharedPreferences prefs = NpPushUtil.getSharedPreferences(mActivity);
			Map<String, ?> regitered = prefs.getAll();
			Set<String> keys = regitered.keySet();
			for (String key : keys)
			{
				// Keys are joined in the map's iteration order; for example, keys "3" and "7"
				// build "3,7," before trimming.
				registerCSV += key + ",";
			}
			if (!TextUtils.isEmpty(registerCSV))
			{
				// Drops the trailing comma; with no keys the result stays "".
				registerCSV = registerCSV.substring(0, registerCSV.length() - 1);
			}
		}
		catch (Exception e)
		{
			// On an exception, the string built so far is returned.
			e.printStackTrace();
		}

		return registerCSV;
	}

	/**
	 * "dialogPush" 設定を保存します
	 */
	public void dialogPush(Activity activity, boolean flg)
	{
		// The flag is saved in the "pushPrefs" file under "dialogPush"; nothing in this class
		// reads it.
		SharedPreferences prefs = activity.getSharedPreferences("pushPrefs",
			Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("dialogPush", flg);
		editor.apply();
	}
}
