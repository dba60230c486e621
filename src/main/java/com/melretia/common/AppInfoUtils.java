/*
 * Builds a JSON string with the app's version name and code, the Android release, the device model
 * and a given latitude and longitude. Both public methods read version data through
 * getPackageInfo, which looks up the running package in the package manager. A failed lookup is
 * logged to Bugfender and not thrown.
 */
package com.melretia.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bugfender.sdk.MyBugfender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes the installed app and the phone for the server.
 */
public class AppInfoUtils {
    private static final String TAG = "AppInfoUtils";

    /**
     * Flag 0 asks for no extra package details, because callers read only the version fields.
     */
    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static int getAppVersionCode(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, e);
        }
        // Also returned when the lookup fails, so callers cannot tell that case from a real code
        // of 0.
        return 0;
    }

    public static String getJsonString(Context context, String latitude, String longitude) {
        JSONObject appInfo = new JSONObject();
        try {
            // This lookup runs first, so if it fails nothing has been put and the method returns
            // "{}". getAppVersionCode on the next line does the lookup a second time.
            appInfo.put("AppVersion", getPackageInfo(context).versionName);
            appInfo.put("AppVersionCode", getAppVersionCode(context));
            appInfo.put("OSVersion", Build.VERSION.RELEASE);
            appInfo.put("DeviceModel", Build.MODEL);
            appInfo.put("Latitude", latitude);
            appInfo.put("Longitude", longitude);
        } catch (JSONException | PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, e);
        }
        return appInfo.toString();
    }
}
