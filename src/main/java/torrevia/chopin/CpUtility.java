/*
 * Static helpers return facts about the device and the app: the running package's info, the
 * default locale string, the advertising ID, and the free bytes on a storage path. The advertising
 * ID is fetched once on an AsyncTask worker and cached in a static field. The calling thread spins
 * until that field is set. Later calls return the cached value at once. The wait ends only when
 * onPostExecute, which AsyncTask runs on the main thread, writes the result.
 */
package torrevia.chopin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;

public class CpUtility
{
	/* パッケージ情報を取得する */
	static public PackageInfo GetPackageInfo(Activity activity)
	{
	    // Stays null if the package lookup fails, so callers must handle a null return.
	    PackageInfo packageInfo = null;
	    try
	    {
	        PackageManager packageManager = activity.getPackageManager();
	        // GET_ACTIVITIES also fills in the activities array of the returned info.
	        packageInfo = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
	    }
	    catch (PackageManager.NameNotFoundException e)
	    {
	        e.printStackTrace();
	    }
	    return packageInfo;
	}
	/* ロケールを取得する 例：ja_JP */
	static public String GetLocale()
	{
		Locale locale = Locale.getDefault();
	    // Returns just the language, such as ja, when the default locale has no country.
	    return locale.toString();
	}
	/* 広告IDを取得する */
	static private volatile String advertising_id_ = null;
	static private Boolean is_get_advertising_id_finished_ = false;
	static public String GetAdvertisingId(final Activity activity)
	{
		// Once cached, even an error marker text is returned, so a failed lookup is never retried.
		if (CpUtility.advertising_id_ != null )
		{
			return advertising_id_;
		}
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... args) {
				Log.d("Unity", "@@@@ doInBackground");
				String advertisingId = "";
				try
				{
					AdvertisingIdClient.Info adInfo =
							AdvertisingIdClient.getAdvertisingIdInfo(activity.getApplicationContext());
					Log.d("Unity", "@@@@ adInfo : " + adInfo);
					advertisingId = adInfo.getId();
					Log.d("Unity", "@@@@ advertisingId : " + advertisingId);
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
					// Each failure stores a marker starting with [Exception] that names the caught
					// type, so a failure still gives a non-null result and ends the wait.
					advertisingId = "[Exception] IllegalStateException";
				}
				catch (GooglePlayServicesRepairableException e)
				{
					/* Google Play Servicesのアップグレード等が必要な場合 */
					e.printStackTrace();
					advertisingId = "[Exception] GooglePlayServicesRepairableException";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					advertisingId = "[Exception] IOException";
				}
				catch(GooglePlayServicesNotAvailableException e)
				{
					/* Google Play Servicesが利用できない場合 */
					e.printStackTrace();
					advertisingId = "[Exception] GooglePlayServicesNotAvailableException";
				}
				catch(NoClassDefFoundError e)
				{
					/* Google Play Services 未リンク */
					e.printStackTrace();
					// NoClassDefFoundError is an Error, not an Exception, so the final catch would
					// not handle it without this clause.
					advertisingId = "[Exception] NoClassDefFoundError";
				}
				catch(Exception e)
				{
					e.printStackTrace();
					advertisingId = "[Exception] Exception";
				}
				return advertisingId;
			}
			@Override
			protected void onPostExecute(String result)
			{
				Log.d("Unity", "@@@@ onPostExecute");
			    // This write is what releases the waiting loop in the caller.
			    CpUtility.advertising_id_ = result;
				is_get_advertising_id_finished_ = true;
				Log.d("Unity", "@@@@ onPostExecute advertising_id_ : " + CpUtility.advertising_id_);
				Log.d("Unity", "@@@@ onPostExecute is_get_advertising_id_finished_ : " + is_get_advertising_id_finished_);
			}
		}.execute();

		long start = System.currentTimeMillis();

		// 非同期の取得結果が設定されるまで待機する
		{
			Log.d("Unity", "@@@@ is_get_advertising_id_finished_ : " + is_get_advertising_id_finished_);

			// Spins with no sleep or timeout, logging on every pass, until the field is non-null.
			while(true)
			{
				Log.d("Unity", "@@@@ while advertising_id_ : " + advertising_id_);
				if (advertising_id_ != null) break;
			}
			Log.d("Unity", "@@@@ while break advertising_id_ : " + advertising_id_);
		}

		long end = System.currentTimeMillis();

		// Time from starting the task until the cached value appeared.
		Log.d("Unity", "advertisingId 取得時間 : " + (end - start) + "ms");
		Log.d("Unity", "@@@@ advertising_id_ : " + advertising_id_);
	    return advertising_id_;
	}
	/* 任意のストレージの空き領域を取得する。
	 * 引数：path
	 * 戻り値：バイト単位
	 */
	@SuppressLint("NewApi")
	static public long GetStrageFreeSpace(String path)
	{
		StatFs stat = new StatFs(path);
		long freeSpace;
		// Before API 18, free bytes are the int block count times the int block size. The long
		// cast keeps, for example, 3,000,000 blocks of 4096 bytes (12,288,000,000) from
		// overflowing int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			freeSpace = ((long)stat.getAvailableBlocks() * stat.getBlockSize());
		} else {
			// API 18 and later report the byte count directly as a long.
			freeSpace = stat.getAvailableBytes();
		}
		return freeSpace;
	}
}
