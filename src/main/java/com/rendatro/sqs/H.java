/*
 * Static helpers shared by the activity and the web clients: a logger, a location-permission check
 * that also starts the system request, an offline test, and a retry alert for lost connectivity
 * that cannot be dismissed any other way. Permission results come back to MainActivity under
 * PRC_LOCATION, which passes them on to the chrome client.
 */
package com.rendatro.sqs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class H {
    /**
     * 跟踪日志
     */
    public static void log(Object... messages) {
        StringBuilder message = new StringBuilder();
        for (Object segment : messages) {
            // Every segment, the last included, is followed by a space, and null segments print as
            // "null".
            message.append(segment).append(" ");
        }
        Log.e("nil", message.toString());
    }

    /**
     * 权限工具
     */
    public static class Permission {
        public static boolean requestLocation(Activity activity) {
            boolean hasPermission = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                activity.requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION
                        },
                        MainActivity.PRC_LOCATION
                );
            }
            // Returns whether permission was already held; false means a request is pending and
            // the answer arrives later in onRequestPermissionsResult.
            return hasPermission;
        }
    }

    public static boolean offline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network counts as offline, and so does one that exists but is not
        // connected.
        return null == info || !info.isConnected();
    }

    public static void alertOffline(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("网络异常");
        dialog.setMessage("请检查网络连接情况，稍候重试。");
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "重试", onClickListener);
        // Not cancelable, so the retry button is the only way out; callers re-check connectivity
        // in its listener.
        dialog.setCancelable(false);
        dialog.show();
    }
}
