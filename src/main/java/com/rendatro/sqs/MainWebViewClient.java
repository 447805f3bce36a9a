/*
 * Decides what WebView navigation does. Both shouldOverrideUrlLoading overrides funnel into one
 * private method. It first lets the Alipay PayTask intercept payment pages, opens links ending in
 * #_target_blank externally, hands tel and mailto to dialer and mail apps, and blocks every other
 * scheme. Cookies are flushed after each page finishes, and load errors while offline start a
 * retry alert that repeats until the network returns.
 */
package com.rendatro.sqs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

public class MainWebViewClient extends WebViewClient {
    private final Activity activity;

    public MainWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * js 处理网址跳转
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return shouldOverrideUrlLoading(webView, Uri.parse(url));
    }

    /**
     * js 处理网址跳转
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        return shouldOverrideUrlLoading(webView, request.getUrl());
    }

    /**
     * 加载完成
     */
    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // The flush writes cookies to storage after each page.
        CookieManager.getInstance().flush();
    }

    /**
     * 处理请求网页和返回的情况
     */
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        // Errors while online are left to the default handling; only offline failures stop the
        // load and start the retry loop.
        if (H.offline(activity)) {
            webView.stopLoading();
            reloadUrl(webView);
        }
    }

    /**
     * 处理网址跳转操作
     */
    private boolean shouldOverrideUrlLoading(final WebView webView, final Uri uri) {
        String scheme = uri.getScheme();
        // Plain web links stay in the WebView by returning false, unless they are intercepted or
        // marked for an external browser.
        if (scheme.equals("http") || scheme.equals("https")) {
            String url = uri.toString();

            if (interceptByAlipay(webView, url)) {
                return true;
            }

            if (url.endsWith("#_target_blank")) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            } else {
                return false;
            }
        } else if (scheme.equals("tel")) {
            // A missing dialer or mail app is ignored, and true is still returned so the WebView
            // never tries to load the scheme itself.
            try {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, uri));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        } else if (scheme.equals("mailto")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_SENDTO).setData(uri));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
        }
        // Any other scheme is consumed and dropped.
        return true;
    }

    /**
     * 截取支付宝请求
     */
    private boolean interceptByAlipay(final WebView webView, String url) {
        PayTask payTask = new PayTask(activity);
        // Returns true when the SDK takes over the URL as a payment. The result callback moves to
        // the UI thread before loading the return URL, and an empty return URL leaves the page as
        // it is.
        return payTask.payInterceptorWithUrl(url, true, new H5PayCallback() {
            @Override
            public void onPayResult(final H5PayResultModel h5PayResultModel) {
                final String returnUrl = h5PayResultModel.getReturnUrl();
                if (!TextUtils.isEmpty(returnUrl)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(returnUrl);
                        }
                    });
                }
            }
        });
    }

    /**
     * 重新加载网址
     */
    private void reloadUrl(final WebView webView) {
        // Each retry re-checks connectivity: it shows the alert again while offline and reloads
        // the current page once back online.
        if (H.offline(activity)) {
            H.alertOffline(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reloadUrl(webView);
                }
            });
        } else {
            webView.reload();
        }
    }
}
