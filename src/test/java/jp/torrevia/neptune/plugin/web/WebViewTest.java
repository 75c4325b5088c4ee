/*
 * Checks NPWebView on a Robolectric device: openView puts a WebView into the activity's view tree
 * and loads a page, and its client turns page events into messages for the "Web" receiver. open
 * runs the call on the device and finds the WebView by walking the tree from the decor view, while
 * assertSpot reads position and size from the layout params of the view holding it. The tests
 * cover headers and user agent, showing and hiding, resizing across close and reopen, link
 * handling, the external browser, and history moves.
 */
package jp.torrevia.neptune.plugin.web;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import jp.torrevia.neptune.Device;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    private Device device;

    /**
     * Returns the first WebView met in a depth-first walk from the decor view, or null if there is
     * none.
     */
    private WebView open(String url, String headerJson, String param) throws Exception {
        device.run(() -> NPWebView.openView(url, headerJson, param, "Web", device.activity));
        return find(device.activity.getWindow().getDecorView());
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The type check comes before the cast in the loop condition, so a leaf view ends the loop
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void assertSpot(WebView web, int x, int y, int width, int height) {
        // Position and size are set on the WebView's parent inside a FrameLayout, not on the
        // WebView, with leftMargin and topMargin as x and y.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((View) web.getParent()).getLayoutParams();
        assertEquals(asList(x, y, width, height), asList(params.leftMargin, params.topMargin, params.width, params.height));
    }

    @Test
    public void openViewLoadsOverTheGameAndCloseViewLetsANewOneBeBuilt() throws Exception {
        device = new Device(false, true);
        WebView web = open("https://news.example/top", "{\"X-App\":\"ffgm\"}", "page=1");
        // Before any reSize the view sits at 0,0 and is 400 by 400 on this device.
        assertSpot(web, 0, 0, 400, 400);
        // The param is joined after a slash and a question mark, so .../top with page=1 loads
        // .../top/?page=1; an empty param leaves the URL as given.
        assertEquals("https://news.example/top/?page=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(Collections.singletonMap("X-App", "ffgm"), shadowOf(web).getLastAdditionalHttpHeaders());
        // The default user agent gets " NpWebView" appended.
        assertTrue(web.getSettings().getUserAgentString().endsWith(" NpWebView"));
        assertEquals(asList("Web.OnPageStarted(https://news.example/top/?page=1)",
                "Web.OnPageFinished(https://news.example/top/?page=1)"), device.messages());

        device.run(() -> NPWebView.setActive(false, device.activity));
        // setActive switches the WebView's parent between GONE and VISIBLE.
        assertEquals(View.GONE, ((View) web.getParent()).getVisibility());
        device.run(() -> NPWebView.setActive(true, device.activity));
        assertEquals(View.VISIBLE, ((View) web.getParent()).getVisibility());

        // The size set before closeView carries over: the next openView places its new WebView at
        // 10,20, 300 by 200.
        device.run(() -> NPWebView.reSize(10, 20, 300, 200, device.activity));
        device.run(() -> NPWebView.closeView(device.activity));
        WebView second = open("https://news.example/next", "{}", "");
        // After closeView, openView builds a new WebView instead of reusing the old one.
        assertNotSame(web, second);
        assertSpot(second, 10, 20, 300, 200);
        assertEquals("https://news.example/next", shadowOf(second).getLastLoadedUrl());
    }

    @Test
    public void pageEventsReachUnity() throws Exception {
        device = new Device(false, true);
        WebView web = open("https://news.example/top", "{}", "");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Clears the events from opening, so the next assertions see only what each client call
        // produces.
        device.messages();

        client.onReceivedError(web, -2, "offline", "https://news.example/down");
        assertEquals(asList("Web.OnReceivedError(https://news.example/down)"), device.messages());
        // After an error, the started event for the failed URL sends nothing, while its finished
        // event still does.
        client.onPageStarted(web, "https://news.example/down", null);
        assertEquals(emptyList(), device.messages());
        client.onPageFinished(web, "https://news.example/down");
        assertEquals(asList("Web.OnPageFinished(https://news.example/down)"), device.messages());

        assertFalse(client.shouldOverrideUrlLoading(web, "https://news.example/more"));
        assertEquals(asList("Web.OnShouldOverrideUrlLoading(https://news.example/more)"), device.messages());
        assertTrue(client.shouldOverrideUrlLoading(web, "neptune://close?a=1"));
        assertEquals(asList("Web.OnActionEvent({\"a\":\"1\"})"), device.messages());
    }

    @Test
    public void externalBrowserLinksOpenInTheBrowser() throws Exception {
        device = new Device(false, true);
        WebView web = open("https://news.example/top", "{}", "");
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A URL starting with the set external browser URL returns true and is started as an
        // ACTION_VIEW intent for the browser.
        NPWebView.setExternalBrowserUrl("https://shop.example/");
        assertTrue(client.shouldOverrideUrlLoading(web, "https://shop.example/item"));
        Intent view = shadowOf(device.activity).getNextStartedActivity();
        assertEquals(asList(Intent.ACTION_VIEW, "https://shop.example/item"), asList(view.getAction(), view.getDataString()));

        NPWebView.clearExternalBrowserUrl();
        assertFalse(client.shouldOverrideUrlLoading(web, "https://shop.example/item"));
        // With that URL cleared, an extbrowseropen: link still opens in the browser, with the
        // scheme part removed from the intent data.
        assertTrue(client.shouldOverrideUrlLoading(web, "extbrowseropen:https://help.example/"));
        assertEquals("https://help.example/", shadowOf(device.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void historyMovesAndReload() throws Exception {
        device = new Device(false, true);
        // isAccess(0) tells whether the page can go back and isAccess(1) whether it can go
        // forward; with no view open it is false.
        assertFalse(NPWebView.isAccess(0, device.activity));
        open("https://news.example/one", "{}", "");
        // Both opens share one history, so after the second there is one step back and none
        // forward.
        open("https://news.example/two", "{}", "");
        assertEquals(asList(true, false), asList(NPWebView.isAccess(0, device.activity), NPWebView.isAccess(1, device.activity)));

        device.messages();
        device.run(() -> NPWebView.backPage(device.activity));
        assertEquals(asList("Web.OnPageStarted(https://news.example/one)", "Web.OnPageFinished(https://news.example/one)"),
                device.messages());
        assertEquals(asList(false, true), asList(NPWebView.isAccess(0, device.activity), NPWebView.isAccess(1, device.activity)));
        device.run(() -> NPWebView.nextPage(device.activity));
        List<String> second = asList("Web.OnPageStarted(https://news.example/two)", "Web.OnPageFinished(https://news.example/two)");
        assertEquals(second, device.messages());

        // Reloading repeats the started and finished events for page two.
        device.run(() -> NPWebView.reLoad(device.activity));
        assertEquals(second, device.messages());
    }
}
