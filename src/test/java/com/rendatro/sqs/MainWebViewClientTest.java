/*
 * Calls the activity's WebViewClient directly, as the WebView would. It checks how links are
 * routed by scheme, that a payment cashier URL goes to the payment SDK, that cookies are flushed
 * after a page finishes, and how load errors are handled. This class uses the same CookieManager
 * shadow as MainActivityTest, so setUp installs a fresh recording manager before the activity
 * starts. The offline cases reuse that class's setNetwork and click helpers.
 */
package com.rendatro.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowRecordingCookieManager.class)
public class MainWebViewClientTest {
    private static final String PORTAL = "https://portal.example/biz/app";

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        MainActivityTest.RecordingCookieManager.instance = new MainActivityTest.RecordingCookieManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    /** A subframe's request for the url, as the WebView hands it in. */
    private static WebResourceRequest request(String url) {
        // A dynamic proxy answers getUrl with the parsed URL and every other method with false, so
        // isForMainFrame reads false. Calling any other method that returns something other than a
        // boolean would throw.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : false);
    }

    @Test
    public void linksGoWhereTheirSchemeSays() {
        ShadowActivity shadow = shadowOf(activity);
        // Portal links over https or http stay in the WebView, which is signalled by returning
        // false, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "/order"));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("http://portal.example/biz/news")));
        assertNull(shadow.getNextStartedActivity());

        // A fragment that marks a blank target sends the link outside with ACTION_VIEW, using the
        // whole URL including the fragment.
        assertTrue(client.shouldOverrideUrlLoading(webView, PORTAL + "/help#_target_blank"));
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(PORTAL + "/help#_target_blank", intent.getDataString());

        // tel links go to ACTION_DIAL and mailto links to ACTION_SENDTO, in both cases with the
        // URL as the data.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:10086")));
        intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@portal.example"));
        intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:help@portal.example", intent.getDataString());

        // Any other scheme is consumed without starting an activity or loading a new page, so the
        // last loaded URL is still the portal.
        assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://dl/business"));
        assertNull(shadow.getNextStartedActivity());
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        // no dialer or mail app on the device
        shadowOf(activity.getApplication()).checkActivities(true);
        // These links are still consumed even when no activity can resolve them, so the test fails
        // if starting them throws.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@portal.example"));
    }

    @Test
    public void alipayCashierLinkIsTakenByTheSdk() throws InterruptedException {
        String cashier = "https://mclient.alipay.com/cashier/mobilepay.htm"
                + "?alipay_exterface_invoke_assign_target=invoke_x&alipay_exterface_invoke_assign_sign=_x";
        // The cashier URL is consumed without anything being loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, cashier));
        assertEquals(PORTAL, shadowOf(webView).getLastLoadedUrl());

        // the SDK pays on its own thread behind a loading dialog; wait till it closes, so that it shows in no later test
        AlertDialog loading = null;
        // Polls for up to 20 seconds, idling the main looper on each pass so that dialog work
        // posted from the SDK's thread gets to run. The loop ends once a dialog has appeared and
        // closed again.
        for (long end = System.currentTimeMillis() + 20000; (loading == null || loading.isShowing()) && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            loading = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertFalse(loading.isShowing());
    }

    @Test
    public void pageFinishedFlushesCookies() {
        client.onPageFinished(webView, PORTAL);
        // One finished page must give exactly one flush on the recording manager.
        assertEquals(1, MainActivityTest.RecordingCookieManager.instance.flushes);
    }

    @Test
    public void loadErrorWhileOfflineAlertsAndReloadsOnceTheNetworkIsBack() {
        // A one-element array, so that the anonymous subclass can increment it.
        int[] stops = {0};
        WebView page = new WebView(activity) {
            @Override
            public void stopLoading() {
                stops[0]++;
            }
        };
        // While online, this error for a sub-resource leaves the page alone: no alert is shown and
        // loading is not stopped.
        client.onReceivedError(page, request(PORTAL + "/logo.png"), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, stops[0]);

        NetworkInfo online = MainActivityTest.setNetwork(activity, null);
        // While offline, an error for the portal stops loading and shows the network alert.
        client.onReceivedError(page, request(PORTAL), null);
        assertEquals(1, stops[0]);
        assertEquals("网络异常", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A retry while still offline keeps the alert up and does not reload.
        MainActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, shadowOf(page).getReloadInvocations());

        MainActivityTest.setNetwork(activity, online);
        // Once the network is back, the retry reloads the page that reported the error, not the
        // activity's own WebView.
        MainActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }
}
