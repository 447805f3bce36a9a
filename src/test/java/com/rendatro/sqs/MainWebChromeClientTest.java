/*
 * Drives the activity's WebChromeClient directly, taken from the WebView's shadow after setup. The
 * tests play the system's part by calling onRequestPermissionsResult and onActivityResult on the
 * activity themselves. Geolocation prompts and file choosers follow the same handshake: the client
 * asks for a permission under a request code, and the activity answers the stored callback once
 * the result arrives. The callbacks record into the geolocations and files lists, so each test
 * asserts what the page was handed and how many times.
 */
package com.rendatro.sqs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainWebChromeClientTest {
    private static final String ORIGIN = "https://portal.example";
    /**
     * These one-element result arrays match a request for a single permission.
     */
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED};

    private MainActivity activity;
    private WebView webView;
    private WebChromeClient client;
    /**
     * Each geolocation callback call is stored as the text "origin allow retain".
     */
    private final List<String> geolocations = new ArrayList<>();
    /**
     * Each file-chooser callback value is stored in call order; an empty array means the page got
     * nothing.
     */
    private final List<Uri[]> files = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        client = shadowOf(webView).getWebChromeClient();
    }

    private void grant(String permission) {
        // Granting on the application shadow makes the permission count as held.
        // onRequestPermissionsResult still has to be called by hand.
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    private void askLocation() {
        client.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> geolocations.add(origin + " " + allow + " " + retain));
    }

    private void chooseFiles(int mode) {
        // The client must return true, which means it will answer the callback. The params supply
        // only the mode and an any-type accept list; every other member returns null or false.
        assertTrue(client.onShowFileChooser(webView, files::add, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return mode;
            }

            public String[] getAcceptTypes() {
                return new String[]{"*/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return null;
            }
        }));
    }

    private Intent chooser() {
        // Takes the next activity started for a result and fails unless it is a chooser under the
        // file request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.ARC_FILE_CHOOSER, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        return started.intent;
    }

    @Test
    public void locationIsAskedForThenGivenToThePage() {
        askLocation();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PRC_LOCATION, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // Nothing reaches the page until the permission result arrives.
        assertTrue(geolocations.isEmpty());

        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(MainActivity.PRC_LOCATION, request.requestedPermissions, GRANTED);
        // The page gets allow true and retain false, so the grant is given for this prompt only.
        assertEquals(List.of(ORIGIN + " true false"), geolocations);
    }

    @Test
    public void locationAlreadyGrantedGoesStraightToThePage() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        askLocation();
        // When the permission is already held, no request is made and the callback runs at once.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(ORIGIN + " true false"), geolocations);
    }

    @Test
    public void fileUploadAsksForStorageThenOpensTheChooser() {
        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(MainActivity.PRC_FILE_CHOOSER, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(MainActivity.PRC_FILE_CHOOSER, request.requestedPermissions, GRANTED);
        Intent chooser = chooser();
        Intent content = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", content.getType());
        assertTrue(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The chooser also offers a camera capture intent as its first initial intent.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");
        // Multiple picks come back as ClipData rather than as the data URI. Both items must reach
        // the page, in order, in a single callback call.
        ClipData clipData = ClipData.newRawUri("files", first);
        clipData.addItem(new ClipData.Item(second));
        Intent picked = new Intent();
        picked.setClipData(clipData);
        activity.onActivityResult(MainActivity.ARC_FILE_CHOOSER, Activity.RESULT_OK, picked);
        assertEquals(1, files.size());
        assertArrayEquals(new Uri[]{first, second}, files.get(0));
    }

    @Test
    public void fileUploadHandsThePageWhatCameBack() {
        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // On a denial, one activity is started for a result under the permission request code and
        // none under the chooser code. The page is answered at once with an empty array.
        activity.onRequestPermissionsResult(MainActivity.PRC_FILE_CHOOSER, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DENIED);
        assertEquals(MainActivity.PRC_FILE_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, files.get(0).length);

        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri one = Uri.parse("content://media/3");
        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        Intent content = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
        // In MODE_OPEN the content intent must not allow multiple selection.
        assertFalse(content.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        activity.onActivityResult(MainActivity.ARC_FILE_CHOOSER, Activity.RESULT_OK, new Intent().setData(one));
        assertArrayEquals(new Uri[]{one}, files.get(1));

        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // The camera intent's output URI is where a captured photo is expected.
        Uri photo = ((Intent) chooser().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data intent is treated as a camera capture. The page gets the output
        // URI, and a media-scan broadcast is sent for it.
        activity.onActivityResult(MainActivity.ARC_FILE_CHOOSER, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, files.get(2));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(photo, scan.getData());

        chooseFiles(WebChromeClient.FileChooserParams.MODE_OPEN);
        // On cancel the page's callback is still called, with an empty array.
        activity.onActivityResult(MainActivity.ARC_FILE_CHOOSER, Activity.RESULT_CANCELED, null);
        assertEquals(0, files.get(3).length);
    }

    @Test
    public void closingTheWindowFinishesTheActivity() {
        client.onCloseWindow(webView);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consoleMessagesGoToTheLog() {
        client.onConsoleMessage(new ConsoleMessage("page ready", ORIGIN + "/app.js", 12, ConsoleMessage.MessageLevel.LOG));
        // The console message text must show up in the first log entry under the tag that the
        // client uses.
        assertTrue(ShadowLog.getLogsForTag("nil").get(0).msg.contains("page ready"));
    }
}
