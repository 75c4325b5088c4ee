/*
 * Static entry points that forward web-view calls to one shared WebViewController, so all callers
 * drive a single web view. Calls that change views are posted with runOnUiThread. openView records
 * the callback target name synchronously before posting the open, so the name is in place before
 * the page can fire callbacks. setIndicator, isIndicator, isAccess and setHardwareAccelerated run
 * on the caller's thread. A static list of URL prefixes is kept here; the controller reads it when
 * deciding whether a link goes to an external app.
 */
package jp.torrevia.neptune.plugin.web;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NPWebView {

    private static final String TAG = NPWebView.class.getSimpleName();

    public static WebViewController mWebViewController = new WebViewController();
    private static List<String> mExternalBrowserUrlList = new ArrayList<>();

    public static List<String> getExternalBrowserUrlList() {
        return mExternalBrowserUrlList;
    }

    /**
     * ロード中、プログレス表示非表示
     *
     * @param _isIndicator
     */
    public static void setIndicator(boolean _isIndicator) {
        // Passing true hides any bar already on screen and stops views built later from creating
        // one; passing false shows nothing at once, and a bar reappears only on its next progress
        // update below 100.
        mWebViewController.setIsProgressHidden(_isIndicator);
    }

    /**
     * プログレス表示チェック
     *
     * @return
     */
    public static boolean isIndicator() {
        return mWebViewController.isProgressHidden();
    }


    /**
     * WebViewを開く
     *
     * @param requestUrl
     * @param headerJson
     * @param param
     * @param gameObjectName
     */
    public static void openView(final String requestUrl, final String headerJson, final String param, final String gameObjectName, final Activity mActivity) {
        mWebViewController.setSendMessageName(gameObjectName);
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebViewController.openWebView(requestUrl, headerJson, param, mActivity);
            }
        });
    }

    /**
     * A null activity makes this a no-op.
     */
    public static void setActive(final boolean isActive, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebViewController.setActive(isActive);
                }
            });
        }
    }


    /**
     * WebViewのリサイズ
     *
     * @param x
     * @param y
     * @param width
     * @param height
     * @param mActivity
     */
    public static void reSize(final int x, final int y, final int width, final int height, Activity mActivity) {
        // Only stores the geometry: an open view keeps its place and size, and the new values
        // apply when openView next builds the layout after closeView.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebViewController.reSize(x, y, width, height);
            }
        });
    }

    /**
     * WebViewの再読み込み
     *
     * @param mActivity
     */
    public static void reLoad(Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                mWebViewController.reLoad();
            }
        });
    }

    /**
     * WebViewの進む
     *
     * @param activity
     */
    public static void nextPage(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebViewController.nextPage();
                }
            });
        }
    }

    /**
     * WebViewの戻る
     *
     * @param activity
     */
    public static void backPage(Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebViewController.backPage();
                }
            });
        }
    }

    /**
     * 移動可否状態を取得
     *
     * @param type
     * @param activity
     * @return
     */
    public static boolean isAccess(int type, Activity activity) {
        // Type 0 asks about going back, 1 about going forward, and any other value gives false;
        // the answer reflects the last finished page and is false while no view is open.
        return mWebViewController.isAccess(activity, type);
    }


    /**
     * WebViewを閉じる
     *
     * @param mActivity
     */
    public static void closeView(Activity mActivity) {
        mActivity.runOnUiThread(new Runnable() {
            public void run() {

                mWebViewController.closeView();
            }
        });
    }


    public static void setBackgroundColor(final int alpha, final int red, final int green, final int blue, Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    mWebViewController.setBackgroundColor(alpha, red, green, blue);
                }
            });
        }
    }
    
    public static void setExternalBrowserUrl(String url){
    	// Each non-empty URL is kept as a prefix, duplicates included; a link starting with any
    	// entry is opened outside the web view.
    	if ( !TextUtils.isEmpty(url)){
        	mExternalBrowserUrlList.add(url);
    	}else{
    		Log.d(TAG, "setExternalBrowserUrl : url isEmpty");
    	}
    }

    public static void clearExternalBrowserUrl(){
		if ( mExternalBrowserUrlList != null ){
			mExternalBrowserUrlList.clear();

			Log.d(TAG, "clearExternalBrowserUrl : All Clear.");
		}
	}

    public static void setHardwareAccelerated(boolean enabled) {
        mWebViewController.setHardwareAccelerated(enabled);
    }
}
