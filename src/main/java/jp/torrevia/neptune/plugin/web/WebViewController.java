package jp.torrevia.neptune.plugin.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.arnx.jsonic.JSON;
import net.arnx.jsonic.JSONException;

public class WebViewController {

    /**
     * Links starting with this prefix have it removed and the rest opened with ACTION_VIEW;
     * replace removes every occurrence, not only the leading one.
     */
    private static final String EXTERNAL_BROWSER_HOOK_KEY = "extbrowseropen:";
    /**
     * Method names called on the game object named mSendMessageName; the string sent is the URL,
     * or the JSON query map for OnActionEvent.
     */
    private final String SHOULD_OVERRIDE_CALLBACK_NAME = "OnShouldOverrideUrlLoading";
    private final String START_CALLBACK_NAME = "OnPageStarted";
    private final String FINISH_CALLBACK_NAME = "OnPageFinished";
    private final String RECEIVED_ERR_CALLBACK_NAME = "OnReceivedError";
    private final String ACTION_CALLBACK_NAME = "OnActionEvent";

    /**
     * Appended to the default user agent, so the leading space separates it from the existing
     * string.
     */
    private final String NP_USER_AGENT = " NpWebView";

    /**
     * Created only when a view is built while isProgressHidden is false, so it can stay null for
     * the whole life of a view.
     */
    private ProgressBar mProgress = null;
    private boolean isProgressHidden = false;

    /**
     * Set by the first openWebView and kept afterwards, even across closeView; external browser
     * intents are started through it.
     */
    private Activity mActivity = null;
    /**
     * While empty, no Unity messages are sent.
     */
    private String mSendMessageName = "";

    private WebView mWebView = null;
    private FrameLayout layout = null;

    /**
     * Copied from the WebView in onPageFinished, so nextPage, backPage and isAccess see the state
     * of the last finished page, and false before any page finishes.
     */
    private boolean mCanGoBack = false;
    private boolean mCanGoForward = false;
    /**
     * Pixel position and size, read only when openWebView builds the layout.
     */
    private int mX = 0, mY = 0, mWidth = 0, mHeight = 0;

    private boolean isHardwareAcceleratedEnabled = false;

    /**
     * @return boolean isProgressHidden
     */
    public boolean isProgressHidden() {
        return isProgressHidden;

    }

    /**
     * @param isProgressHidden
     */
    public void setIsProgressHidden(boolean isProgressHidden) {
        this.isProgressHidden = isProgressHidden;

        if (this.isProgressHidden) {
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param sendMessageName
     */
    public void setSendMessageName(String sendMessageName) {
        mSendMessageName = sendMessageName;
    }

    /**
     * WebViewを開く
     *
     * @param url
     * @param activity
     */
    @SuppressLint("SetJavaScriptEnabled")
	public void openWebView(String url, String headerJson, String param, Activity activity) {
        // The first activity is kept: later calls still build views in the activity passed to
        // them, but external intents go through the first one.
        if (mActivity == null) {
            mActivity = activity;
        }

        // An existing view is reused as it is, so geometry or progress-bar changes made since it
        // was built take effect only after closeView.
        if (mWebView == null) {

        	layout = new FrameLayout(activity);
            // The margins put the top-left corner at (mX, mY); with the constructor defaults the
            // view is 400 by 400 pixels at the corner of the content area.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mWidth, mHeight, Gravity.NO_GRAVITY);
            params.setMargins(mX, mY, 0, 0);
            activity.addContentView(layout, params);
            layout.setLayoutParams(params);
            layout.setFocusable(true);
            layout.setFocusableInTouchMode(true);

            mWebView = new WebView(activity);
            setBackgroundTransparent();
            layout.addView(mWebView);
            layout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.VISIBLE);

            if (!isProgressHidden) {
                mProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
                layout.addView(mProgress, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));
                mProgress.setMax(100);
                mProgress.setVisibility(View.GONE);
            }

            WebSettings webSettings = mWebView.getSettings();
            webSettings.setAppCacheEnabled(true);
            webSettings.setPluginState(PluginState.ON);
            // The second call overrides the first, leaving plugins on demand.
            webSettings.setPluginState(PluginState.ON_DEMAND);

            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            String orgUa = webSettings.getUserAgentString();
            // Pages can detect this view by the suffix: a default agent X becomes "X NpWebView".
            webSettings.setUserAgentString(orgUa + NP_USER_AGENT);

            mWebView.setWebViewClient(mWebViewClient);

            mWebView.setWebChromeClient(mCustomWebChromeClient);
        }

        // Runs on every open, whether the view was just built or reused.
        loadUrl(url, param, headerJson);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadUrl(String url,  String param, String headerJson) {
    	if (mWebView != null){
	        if (!TextUtils.isEmpty(param)) {
	            // The parameter string is appended unencoded after "/?": url "base" and param
	            // "a=1" load "base/?a=1", and a query already in url is not merged.
	            url += "/?" + param;
	        }
	
	        //Headerも付け足す場合
	        Map<String,String> extraHeaders = JSON.decode(headerJson);
	        mWebView.loadUrl(url, extraHeaders);
    	}
    }

    /**
     * WebViewのリサイズ
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void reSize(int x, int y, int width, int height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * WebViewの進む
     */
    public void nextPage() {
        // Relies on the cached flag rather than asking the WebView, so it acts on the history as
        // of the last finished page.
        if (mWebView != null) {
            if (mCanGoForward) {
                mWebView.goForward();
            } else {
                Log.i("WebViewController", "goForward false");
            }
        }
    }

    /**
     * WebViewの戻る
     */
    public void backPage() {
        if (mWebView != null) {
            if (mCanGoBack) {
                mWebView.goBack();
            } else {
                Log.i("WebViewController", "canGoBack false");
            }
        }
    }

    /**
     * 移動可否状態を取得
     *
     * @param activity
     * @param type
     * @return
     */
    public boolean isAccess(Activity activity, int type) {
        boolean isAccess = false;

        if (mWebView == null) {
            return isAccess;
        }

        if (type == 0) {
            isAccess = mCanGoBack;
        } else if (type == 1) {
            isAccess = mCanGoForward;
        }

        return isAccess;
    }

    public void setActive(boolean isActive) {
        if (mWebView != null) {
            if (!isActive) {
                // Layout and WebView are shown or hidden together; layout is non-null whenever
                // mWebView is, because openWebView sets both and closeView clears both.
                if (layout.getVisibility() != View.GONE) {
                    layout.setVisibility(View.GONE);
                    mWebView.setVisibility(View.GONE);
                }
            } else {
                if (layout.getVisibility() != View.VISIBLE) {
                    layout.setVisibility(View.VISIBLE);
                    mWebView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * WebViewの再読み込み
     */
    public void reLoad() {
        if (mWebView != null) {
            mWebView.reload();
        }
    }

    /**
     * WebViewを閉じる
     */
    public void closeView() {
        // The layout leaves the activity and the WebView is destroyed; mActivity is kept. The
        // next openView builds fresh views.
        if(mWebView != null){
            mWebView.onPause();
            layout.removeAllViews();
            ((ViewGroup) layout.getParent()).removeView(layout);
            mWebView.destroy();
            // With these cleared, every mWebView null check in this class treats the view as
            // closed.
            layout = null;
            mWebView = null;
            mProgress = null;
        }
    }
    
    public void setBackgroundColor(int alpha, int red, int green, int blue){
    	if(mWebView != null){
    		// All four zero selects transparency, the same 0 colour value that Color.argb would
    		// give; any other mix is applied as given, for example (255, 255, 0, 0) is opaque red.
    		if (alpha==0 && red==0 && green==0 && blue==0){
    			setBackgroundTransparent();
    		}else{
    			mWebView.setBackgroundColor(Color.argb(alpha, red, green, blue));
    		}
    	}
    }
    
    private void setBackgroundTransparent(){
        mWebView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setHardwareAccelerated(boolean enabled) {
        isHardwareAcceleratedEnabled = enabled;
    }

    /**
     * Until reSize is called, a new view is 400 by 400 pixels at (0, 0).
     */
    public WebViewController() {
        mX = 0;
        mY = 0;
        mWidth = 400;
        mHeight = 400;

    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        // Set by onReceivedError and cleared by the next onPageStarted or onPageFinished, which
        // then skips its Unity message. For a failed load, OnPageStarted, then OnReceivedError are
        // sent, and OnPageFinished is not.
        boolean hasError = false;

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load, and no Unity message is sent for it.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (mWebView != null) {
                if (!url.startsWith("neptune://")) {

                    // 外部ブラウザで開くURLが定義されているかチェック
                    List<String> urlList = NPWebView.getExternalBrowserUrlList();
                    // The prefix list is checked before the hook prefix, so a URL matching both
                    // follows the list.
                    for (String urlFromUnity : urlList) {
                        if ( url.startsWith(urlFromUnity) ){
                            mWebView.stopLoading();
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							if (null != mActivity) {
								mActivity.startActivity(i);
							} else {
								// Without an activity, the URL is handed back to the WebView to
								// load itself.
								return false;
							}
                            return true;
                        }
                    }

                    // フック処理チェック
                    if (url.startsWith(EXTERNAL_BROWSER_HOOK_KEY)) {
                        String loadUrlWithEfb = url.replace(EXTERNAL_BROWSER_HOOK_KEY, "");
                        mWebView.stopLoading();
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(loadUrlWithEfb));
                        mActivity.startActivity(i);
                        return true;
                    }

                    if (!TextUtils.isEmpty(mSendMessageName)) {
                        UnityPlayer.UnitySendMessage(mSendMessageName, SHOULD_OVERRIDE_CALLBACK_NAME, url);
                    }
                    // Unity is told of the navigation but cannot stop it, because false is
                    // returned either way.
                    return false;
                }

                // Stays empty if parsing fails, and the empty string is still sent as the action
                // event.
                String queryParams = "";
                try {
                    Uri uri = Uri.parse(url);
                    Map<String, String> fields = new HashMap<>();

                    // Throws for opaque URIs; the catch below then leaves queryParams empty.
                    Set<String> names = getQueryParameterNames(uri);
                    for (String name : names) {
                        String param = uri.getQueryParameter(name);
                        fields.put(name, param);
                    }
                    queryParams = JSON.encode(fields);

                } catch (JSONException je) {
                    je.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(mSendMessageName)) {
                    UnityPlayer.UnitySendMessage(mSendMessageName, ACTION_CALLBACK_NAME, queryParams);
                }

                mWebView.stopLoading();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            hasError = true;
            // hasError is already set at this point, so the next start or finish message is still
            // skipped even though this error is not reported.
            if (failingUrl.startsWith("neptune://")) {
                // ignore
                return;
            }
            if (!TextUtils.isEmpty(mSendMessageName)) {
                UnityPlayer.UnitySendMessage(mSendMessageName, RECEIVED_ERR_CALLBACK_NAME, failingUrl);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (hasError) {
                hasError = false;
                return;
            }
            if (!TextUtils.isEmpty(mSendMessageName)) {
                UnityPlayer.UnitySendMessage(mSendMessageName, START_CALLBACK_NAME, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mWebView != null) {
                // The flags update before the error check, so navigation state stays current after
                // a failed load.
                mCanGoBack = mWebView.canGoBack();
                mCanGoForward = mWebView.canGoForward();
            }
            if (hasError) {
                hasError = false;
                return;
            }
            if (url.startsWith("neptune://")) {
                // ignore
            } else {
                if (!TextUtils.isEmpty(mSendMessageName)) {
                    UnityPlayer.UnitySendMessage(mSendMessageName, FINISH_CALLBACK_NAME, url);
                }
            }
        }
    };

    private WebChromeClient mCustomWebChromeClient = new WebChromeClient() {
        public void onProgressChanged(WebView view, int progress) {
            // The bar shows while progress is below 100 and hides at 100. Nothing happens if no
            // bar was created, and a hidden bar stays hidden.
            if (progress < 100 && !isProgressHidden) {
                if (mProgress != null) {
                    mProgress.setVisibility(View.VISIBLE);
                    mProgress.setProgress(progress);
                }
            } else {
                if (mProgress != null) {
                    mProgress.setVisibility(View.GONE);
                }
            }

        }
    };

    /**
     * Splits the raw query on '&' and takes each segment up to its first '=' as a name. For
     * example a=1&b&a=2 gives the names a and b in first-seen order, and a trailing '&' adds
     * nothing.
     */
    private Set<String> getQueryParameterNames(Uri uri) {
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }

        String query = uri.getEncodedQuery();
        if (query == null) {
            return Collections.emptySet();
        }

        Set<String> names = new LinkedHashSet<>();
        int start = 0;
        // Because this is a do-while, an empty query string still runs once and yields a single
        // empty name.
        do {
            int next = query.indexOf('&', start);
            int end = (next == -1) ? query.length() : next;

            int separator = query.indexOf('=', start);
            // An '=' beyond this segment, or none at all, means the segment has no value, so the
            // whole segment is the name.
            if (separator > end || separator == -1) {
                separator = end;
            }

            String name = query.substring(start, separator);
            names.add(Uri.decode(name));

            // Move start past the '&'.
            start = end + 1;
        } while (start < query.length());

        return Collections.unmodifiableSet(names);
    }

}
