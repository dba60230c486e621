// Stand-in for the device library's preferences: SharedPreferences-backed settings.
package com.lelibrary.androidlelibrary.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SPreferences {

    private static final String PREFS_NAME = "SPreferences";

    public static Context appContext;

    private static SharedPreferences getPrefs(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    private static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    private static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getAssociationPlace(Context context) {
        return getPrefs(context).getInt("AssociationPlace", 0);
    }

    public static void setAssociationPlace(Context context, int value) {
        putInt(context, "AssociationPlace", value);
    }

    public static String getBdToken(Context context) {
        return getPrefs(context).getString("BdToken", "");
    }

    public static void setBdToken(Context context, String value) {
        putString(context, "BdToken", value);
    }

    public static int getFactoryManufacturer(Context context, int defaultValue) {
        return getPrefs(context).getInt("FactoryManufacturer", defaultValue);
    }

    public static void setFactoryManufacturer(Context context, int value) {
        putInt(context, "FactoryManufacturer", value);
    }

    public static boolean getIsLogout(Context context) {
        return getPrefs(context).getBoolean("IsLogout", false);
    }

    public static void setIsLogout(Context context, boolean value) {
        putBoolean(context, "IsLogout", value);
    }

    public static boolean getIsStop(Context context) {
        return getPrefs(context).getBoolean("IsStop", false);
    }

    public static void setIsStop(Context context, boolean value) {
        putBoolean(context, "IsStop", value);
    }

    public static long getLastLogin(Context context) {
        return getPrefs(context).getLong("LastLogin", 0);
    }

    public static void setLastLogin(Context context) {
        getPrefs(context).edit().putLong("LastLogin", System.currentTimeMillis()).apply();
    }

    public static String getLastSentOn(Context context) {
        return getPrefs(context).getString("LastSentOn", "");
    }

    public static void setLastSentOn(Context context, String value) {
        putString(context, "LastSentOn", value);
    }

    public static String getPassword(Context context) {
        return getPrefs(context).getString("Password", "");
    }

    public static void setPassword(Context context, String value) {
        putString(context, "Password", value);
    }

    public static int getPrefix_Index(Context context) {
        return getPrefs(context).getInt("Prefix_Index", 0);
    }

    public static void setPrefix_Index(Context context, int value) {
        putInt(context, "Prefix_Index", value);
    }

    public static String getServerName(Context context) {
        return getPrefs(context).getString("ServerName", "");
    }

    public static void setServerName(Context context, String value) {
        putString(context, "ServerName", value);
    }

    public static void setServerURL(Context context, String value) {
        putString(context, "ServerURL", value);
    }

    public static int getUserId(Context context) {
        return getPrefs(context).getInt("UserId", 0);
    }

    public static void setUserId(Context context, int value) {
        putInt(context, "UserId", value);
    }

    public static String getUserName(Context context) {
        return getPrefs(context).getString("UserName", "");
    }

    public static void setUserName(Context context, String value) {
        putString(context, "UserName", value);
    }

    public static void setUserType(Context context, int value) {
        putInt(context, "UserType", value);
    }

    public static void setIsLimitLocation(Context context, boolean value) {
        putBoolean(context, "IsLimitLocation", value);
    }

    public static void setIsSessionExpired(Context context, boolean value) {
        putBoolean(context, "IsSessionExpired", value);
    }

    public static void setFactoryId(Context context, int value) {
        putInt(context, "FactoryId", value);
    }

    public static void setFactoryName(Context context, String value) {
        putString(context, "FactoryName", value);
    }

    public static void setManufacturerId(Context context, int value) {
        putInt(context, "ManufacturerId", value);
    }

    public static void setManufacturerName(Context context, String value) {
        putString(context, "ManufacturerName", value);
    }

    public static int getFactoryClientId(Context context) {
        return getPrefs(context).getInt("FactoryClientId", 0);
    }

    public static void setFactoryClientId(Context context, int value) {
        putInt(context, "FactoryClientId", value);
    }

    public static void setInfoBDPageNumber(Context context, int value) {
        putInt(context, "InfoBDPageNumber", value);
    }

    public static void setOutletRecordCount(Context context, int value) {
        putInt(context, "OutletRecordCount", value);
    }
}
