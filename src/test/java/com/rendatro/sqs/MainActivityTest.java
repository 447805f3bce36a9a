/*
 * Runs MainActivity under Robolectric and checks its start-up, offline retry, back handling,
 * downloads and teardown. A shadow reroutes CookieManager.getInstance to a recording subclass.
 * setUp installs a fresh instance of it before the activity is built, so the cookie calls made
 * during start-up are counted for each test separately. The static helpers setNetwork, click and
 * assistantLocationStarted are reused by DialogTest and MainWebViewClientTest, and the latter also
 * uses the same cookie shadow.
 */
package com.rendatro.sqs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowRecordingCookieManager.class)
public class MainActivityTest {
    /** Robolectric's cookie manager, recording what it is told to flush and to accept. */
    public static class RecordingCookieManager extends RoboCookieManager {
        /**
         * Static so that the shadow's static getInstance can reach it. It must be set before the
         * activity is built, or getInstance returns null.
         */
        static RecordingCookieManager instance;
        /**
         * Holds the last value passed to setAcceptThirdPartyCookies; the WebView argument is
         * ignored.
         */
        boolean thirdParty;
        /**
         * Counts flush calls. It is reset only when setUp replaces the instance.
         */
        int flushes;

        @Override
        public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            thirdParty = accept;
        }

        @Override
        public void flush() {
            flushes++;
        }
    }

    @Implements(CookieManager.class)
    public static class ShadowRecordingCookieManager {
        @Implementation
        protected static CookieManager getInstance() {
            return RecordingCookieManager.instance;
        }
    }

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // A new instance for each test keeps the flag and the counter from carrying over between
        // tests.
        RecordingCookieManager.instance = new RecordingCookieManager();
        // Only built, not set up, so a test can change the network through controller.get() before
        // onCreate runs.
        controller = Robolectric.buildActivity(MainActivity.class);
    }

    /** Sets the active network (null: offline) and returns the one before. */
    static NetworkInfo setNetwork(Context context, NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The previous network is read before it is overwritten, so the caller can pass it back
        // later to go online again, as the offline tests do.
        NetworkInfo was = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(info);
        return was;
    }

    /** Clicks a button of the latest alert, as a person would. */
    static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs posted work, such as the button's callback or a new alert,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether AMap's assistant location for the page runs: its JS interface on the WebView, and that one's started flag. */
    static boolean assistantLocationStarted(WebView webView) throws Exception {
        // The shadow returns null when no interface was added under this name, which is read as
        // not started.
        Object assistant = shadowOf(webView).getJavascriptInterface("AMapAndroidLoc");
        if (null == assistant) {
            return false;
        }
        // The first declared boolean field, whatever its name, is taken as the started flag.
        for (Field field : assistant.getClass().getDeclaredFields()) {
            if (field.getType() == boolean.class) {
                field.setAccessible(true);
                return field.getBoolean(assistant);
            }
        }
        throw new AssertionError("no started flag");
    }

    private WebView webView() {
        return controller.get().findViewById(R.id.webView);
    }

    @Test
    public void startSetsUpTheWebViewAndLoadsThePortal() throws Exception {
        controller.setup();
        WebView webView = webView();
        ShadowWebView shadow = shadowOf(webView);
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();

        // After setup the location interface must already be running.
        assertTrue(assistantLocationStarted(webView));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue(RecordingCookieManager.instance.thirdParty);
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getGeolocationEnabled());
        assertTrue(settings.getAppCacheEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getJavaScriptCanOpenWindowsAutomatically());
        // The app's suffix is expected at the end of the user agent string.
        assertTrue(settings.getUserAgentString().endsWith(" sqs-app-android-6-1.5-release"));
        assertTrue(shadow.getWebViewClient() instanceof MainWebViewClient);
        assertTrue(shadow.getWebChromeClient() instanceof MainWebChromeClient);
        assertEquals("https://portal.example/biz/app", shadow.getLastLoadedUrl());
    }

    @Test
    public void offlineStartAlertsAndRetriesUntilTheNetworkIsBack() {
        // Going offline before setup makes the start-up check fail, so no URL is loaded and the
        // alert is shown instead.
        NetworkInfo online = setNetwork(controller.get(), null);
        controller.setup();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("网络异常", shadowOf(alert).getTitle());
        // Not cancelable, so only the retry button can close it.
        assertFalse(shadowOf(alert).isCancelable());
        assertEquals("重试", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertNull(shadowOf(webView()).getLastLoadedUrl());

        // A retry while still offline clears the history, loads nothing and shows the alert again.
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(webView()).wasClearHistoryCalled());
        assertNull(shadowOf(webView()).getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Restoring the saved network lets the next retry load the portal.
        setNetwork(controller.get(), online);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://portal.example/biz/app", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheHistoryThenFinishes() {
        controller.setup();
        // With two history entries the first back press is spent on goBack and the activity keeps
        // running. After that only one entry is left, so the second press finishes the activity.
        shadowOf(webView()).pushEntryToHistory("https://portal.example/biz/app");
        shadowOf(webView()).pushEntryToHistory("https://portal.example/biz/app/order");
        controller.get().onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(controller.get().isFinishing());

        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void downloadOpensTheUrl() {
        controller.setup();
        // Only the URL is checked. The user agent, disposition, mime type and length passed here
        // are just test values.
        shadowOf(webView()).getDownloadListener().onDownloadStart("https://portal.example/files/a.pdf", "ua", "", "application/pdf", 10);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/files/a.pdf", intent.getDataString());
    }

    @Test
    public void exitStopsTheAssistantLocationAndDestroysTheWebView() throws Exception {
        controller.setup();
        WebView webView = webView();
        // destroy runs onDestroy. The WebView was saved in a local variable beforehand so that it
        // can still be inspected afterwards.
        controller.destroy();
        assertFalse(assistantLocationStarted(webView));
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }
}
