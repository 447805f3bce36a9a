/*
 * Hosts a single WebView that loads a fixed portal address chosen by build type, with cookies,
 * storage and geolocation on and an app tag appended to the user agent. Navigation goes to
 * MainWebViewClient, while geolocation and file chooser prompts go to MainWebChromeClient. The
 * activity forwards permission and activity results back to the chrome client by request code.
 * Loading is guarded by a connectivity check that repeats through a retry alert until the device
 * is online. On destroy it stops assisted location and tears the WebView down.
 */
package com.rendatro.sqs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alipay.sdk.app.EnvUtils;
import com.amap.api.location.AMapLocationClient;

public class MainActivity extends Activity {
    private static final String URL = MainActivity.debug() ?
            "https://staging.portal.example/biz/app" :
            "https://portal.example/biz/app";
    /**
     * Built from the third dot-separated part of the application id plus version and build type.
     * With com.rendatro.sqs, code 6, name 1.5 and release it yields "
     * sqs-app-android-6-1.5-release"; the leading space lets it append straight onto the default
     * agent.
     */
    private static final String UA_POSTFIX = " " + BuildConfig.APPLICATION_ID.split("\\.")[2] + "-app" + "-android" + "-" + BuildConfig.VERSION_CODE + "-" + BuildConfig.VERSION_NAME + "-" + BuildConfig.BUILD_TYPE;
    /**
     * Request codes are matched in onActivityResult and onRequestPermissionsResult below and in
     * the chrome client, so they must stay distinct.
     */
    public static final int PRC_LOCATION = 571;
    public static final int ARC_FILE_CHOOSER = 634;
    public static final int PRC_FILE_CHOOSER = 979;

    private WebView browser;
    private MainWebViewClient webViewClient;
    private MainWebChromeClient webChromeClient;
    private AMapLocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initBrowser(URL);
        if (debug()) {
            EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // browser doubles as the torn-down flag, and nulling it keeps a second call from
        // destroying twice. locationClient is non-null here because toggleAMapLocationAssitant
        // creates it whenever browser is set.
        if (null != browser) {
            toggleAMapLocationAssitant(false);
            locationClient.onDestroy();
            browser.removeAllViews();
            browser.destroy();
            browser = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (null != browser && browser.canGoBack()) {
            browser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ARC_FILE_CHOOSER: {
                // Only the file chooser result is handled here; the chrome client answers and
                // clears the pending web callback.
                webChromeClient.handleActivityResult(requestCode, resultCode, intent);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PRC_LOCATION:
            case PRC_FILE_CHOOSER: {
                webChromeClient.handlePermissionResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * 切换高德 app 辅助定位模式
     */
    private void toggleAMapLocationAssitant(boolean enable) {
        if (null == browser) {
            return;
        }
        // The client is created lazily on the first toggle and reused, so stop and onDestroy act
        // on the same instance that was started.
        if (null == locationClient) {
            locationClient = new AMapLocationClient(getApplicationContext());
        }
        if (enable) {
            locationClient.startAssistantLocation(browser);
        } else {
            locationClient.stopAssistantLocation();
        }
    }

    /**
     * 加载网页
     *
     * @param url 网址
     */
    private void initBrowser(final String url) {
        browser = findViewById(R.id.webView);
        // Assisted location starts as soon as the WebView is found, before any page loads.
        toggleAMapLocationAssitant(true);

        // cookie
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(browser, true);

        // 浏览器设置
        WebSettings settings = browser.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 自动添加 UA 信息
        String ua = settings.getUserAgentString();
        ua += MainActivity.UA_POSTFIX;
        settings.setUserAgentString(ua);

        // 设置网页监听器
        webViewClient = new MainWebViewClient(this);
        browser.setWebViewClient(webViewClient);
        webChromeClient = new MainWebChromeClient(this);
        browser.setWebChromeClient(webChromeClient);
        browser.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an external app by URL instead of being fetched inside
                // the WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                MainActivity.this.startActivity(intent);
            }
        });

        // 打开网页
        loadUrl(url);
    }

    /**
     * 打开网页
     *
     * @param url 网址
     */
    public void loadUrl(final String url) {
        if (H.offline(this)) {
            H.alertOffline(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears history, then re-enters loadUrl, so the alert reappears for as long
                    // as the device stays offline.
                    browser.clearHistory();
                    loadUrl(url);
                }
            });
        } else {
            browser.loadUrl(url);
        }
    }

    public static boolean debug() {
        return BuildConfig.DEBUG;
    }
}
