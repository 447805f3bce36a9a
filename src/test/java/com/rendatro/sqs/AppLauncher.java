/*
 * Builds MainActivity through its full Robolectric lifecycle and prints the URL its WebView loaded
 * last, the user agent its settings carry, and the title and message of the latest alert if one is
 * still showing. It asserts nothing, so it shows the start state rather than checking it.
 */
package com.rendatro.sqs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: launches MainActivity in Robolectric and prints what it shows.
 * mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // getLatestDialog gives null when no dialog was made during this run, so the print is
        // guarded by the null and isShowing checks.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (null != dialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
    }
}
