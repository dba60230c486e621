// Stand-in for the permission helper: asks the framework for the callback's missing runtime permissions.
package com.insigmainc.permissionutil;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class CheckPermission {

    private static final int REQUEST_CODE_PERMISSIONS = 7001;

    private Activity activity;
    private CPCallback callback;

    public CheckPermission(Activity activity, String message, CPCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void IsPermissionsGranted() {
        if (activity == null || callback == null) {
            return;
        }
        List<String> missing = new ArrayList<>();
        for (String permission : callback.getPermissionModelList().keySet()) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.isGranted();
        } else {
            activity.requestPermissions(missing.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS || callback == null) {
            return;
        }
        if (grantResults.length == 0) {
            callback.onStopApp();
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onStopApp();
                return;
            }
        }
        callback.isGranted();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy() {
        activity = null;
        callback = null;
    }
}
