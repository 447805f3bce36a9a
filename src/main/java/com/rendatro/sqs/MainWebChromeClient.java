/*
 * Answers WebView prompts from page scripts, mainly geolocation requests and file uploads, and
 * also handles window close and console logging. Each prompt stores its callback in a field and
 * asks for the Android permission if needed. It completes once MainActivity forwards the
 * permission or activity result back through handlePermissionResult or handleActivityResult. File
 * uploads offer a camera capture into a public pictures file alongside a generic content picker,
 * and allowFiles answers the web callback once and clears the pending state.
 */
package com.rendatro.sqs;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.util.Calendar;

public class MainWebChromeClient extends WebChromeClient {
    private final Activity activity;

    /**
     * Kept from the latest prompt so the grant can be delivered after the permission result
     * arrives; a newer prompt overwrites an older one.
     */
    private String geolocationPermissionsOrigin;
    private GeolocationPermissions.Callback geolocationPermissionsCallback;

    /**
     * Pending upload state, set in onShowFileChooser and cleared together in allowFiles; photoUri
     * is set only by choosePhoto and stays until the answer.
     */
    private ValueCallback<Uri[]> valueCallback;
    private Uri photoUri;
    private FileChooserParams fileChooserParams;

    public MainWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * js 请求获取定位授权
     *
     * @param origin   域名
     * @param callback 授权回调
     */
    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        geolocationPermissionsOrigin = origin;
        geolocationPermissionsCallback = callback;

        // 请求安卓系统定位权限
        if (H.Permission.requestLocation(activity)) {
            // If permission is already held the grant is immediate; otherwise it waits for
            // PRC_LOCATION in handlePermissionResult, and a denial leaves the callback unanswered.
            allowGeolocationPermissions();
        }
    }

    /**
     * js 请求选择文件
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        valueCallback = filePathCallback;
        this.fileChooserParams = fileChooserParams;

        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            choosePhoto();
        } else {
            activity.requestPermissions(
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    },
                    MainActivity.PRC_FILE_CHOOSER
            );
        }
        // Returning true claims the request, so valueCallback must be answered later through
        // allowFiles.
        return true;
    }

    /**
     * 用于跟踪打开上传文件返回的值的结果
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case MainActivity.ARC_FILE_CHOOSER: {
                if (Activity.RESULT_OK == resultCode) {
                    // A null intent with a stored photoUri means the camera wrote to EXTRA_OUTPUT
                    // and returned no data, so the file is announced to the media scanner and its
                    // URI returned.
                    if (null == intent && null != photoUri) {
                        savePhoto();
                        allowFiles(new Uri[]{photoUri});
                    } else if (null != intent && null != valueCallback) {
                        // Multiple picks arrive as ClipData and take priority over getData; for
                        // example, three selections give a three-element array.
                        if (null != intent.getClipData()) {
                            ClipData clipData = intent.getClipData();
                            Uri[] uris = new Uri[clipData.getItemCount()];
                            for (int index = 0; index < clipData.getItemCount(); index++) {
                                uris[index] = clipData.getItemAt(index).getUri();
                            }
                            allowFiles(uris);
                        } else if (null != intent.getData()) {
                            allowFiles(new Uri[]{intent.getData()});
                        } else {
                            allowFiles(new Uri[]{});
                        }
                    }
                } else {
                    // A cancelled or failed pick still answers with an empty array, so the pending
                    // callback is answered and cleared.
                    allowFiles(new Uri[]{});
                }
                break;
            }
        }
    }

    /**
     * 用于跟踪申请权限返回的值的结果
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since each request here asks for exactly one
        // permission.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case MainActivity.PRC_LOCATION: {
                if (granted) {
                    allowGeolocationPermissions();
                }
                break;
            }
            case MainActivity.PRC_FILE_CHOOSER: {
                if (granted) {
                    choosePhoto();
                } else {
                    allowFiles(new Uri[]{});
                }
                break;
            }
        }
    }

    /**
     * 选择图片
     */
    private void choosePhoto() {
        // 图片本地文件
        String fileDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator;
        // The name is IMG_ plus the current time to the second, then .jpg.
        String cameraFile = fileDir + "IMG_" + DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance()) + ".jpg";
        photoUri = Uri.fromFile(new File(cameraFile));

        // 相机
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

        // 浏览文件
        boolean multiple = null != fileChooserParams && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        // Multiple selection is offered only when the page asked for MODE_OPEN_MULTIPLE.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        contentIntent.setType("*/*");

        // 打开选择界面
        Intent chooseIntent = new Intent(Intent.ACTION_CHOOSER);
        chooseIntent.putExtra(Intent.EXTRA_TITLE, "请选择");
        chooseIntent.putExtra(Intent.EXTRA_INTENT, contentIntent);
        // The camera intent is added as an extra entry beside the content picker, and both return
        // under ARC_FILE_CHOOSER.
        chooseIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooseIntent, MainActivity.ARC_FILE_CHOOSER);
    }

    /**
     * 保存照片到相册
     */
    private void savePhoto() {
        if (null != photoUri) {
            // Broadcasts the captured file to the media scanner so it shows up in the gallery.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(photoUri);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * 允许 js 使用文件
     */
    private void allowFiles(Uri[] uris) {
        if (null != valueCallback) {
            valueCallback.onReceiveValue(uris);
        }
        // The reset runs even when no callback was pending, so a stale photoUri cannot be taken
        // for a new capture.
        photoUri = null;
        valueCallback = null;
        fileChooserParams = null;
    }

    /**
     * 允许 js 使用定位授权
     */
    private void allowGeolocationPermissions() {
        if (null != geolocationPermissionsOrigin && null != geolocationPermissionsCallback) {
            // Grants access to the stored origin without remembering it, since retain is false.
            geolocationPermissionsCallback.invoke(geolocationPermissionsOrigin, true, false);
        }
    }

    /**
     * 关闭网页时，立即关闭窗口
     */
    @Override
    public void onCloseWindow(WebView view) {
        super.onCloseWindow(view);
        // Closing a window from script ends the whole activity.
        activity.finish();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        H.log("CONSOLE", consoleMessage.message(), "\n", consoleMessage.messageLevel(), consoleMessage.sourceId(), consoleMessage.lineNumber());
        return super.onConsoleMessage(consoleMessage);
    }
}
