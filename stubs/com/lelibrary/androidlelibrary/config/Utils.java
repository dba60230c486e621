// Stand-in for the device library's helpers: network state, hex, Eddystone tables, tag passwords, DB backup.
package com.lelibrary.androidlelibrary.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import com.bugfender.sdk.MyBugfender;
import com.lelibrary.androidlelibrary.ble.SmartDevice;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utils {

    private static final String TAG = "Utils";
    private static final String DATABASE_NAME = "SmartCooler.db";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static SmartDevice smartDeviceForDashboardActivity;

    public static String[] urlSchemePrefix = {"http://www.", "https://www.", "http://", "https://"};

    public static String[] urlDomainCode = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getWIFIMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String mac = info.getMacAddress();
            return mac == null ? "" : mac;
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            return "";
        }
    }

    public static void copyDBToLocal(Context context) {
        File source = context.getDatabasePath(DATABASE_NAME);
        File target = new File(Environment.getExternalStorageDirectory(), "SmartCooler" + File.separator + DATABASE_NAME);
        String message;
        try {
            target.getParentFile().mkdirs();
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            message = "Database copied to " + target.getAbsolutePath();
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
            message = "Database backup failed: " + e.getMessage();
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static String readStringFromStream(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }

    public static void sendBugfenderInfo(int userId, String userName) {
        MyBugfender.Log.d(TAG, "User logged in: userId = " + userId + ", userName = " + userName);
    }

    public static String getURLEncode(String text) {
        try {
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String GetModifiedHexFileName(String fileName, boolean withExtension) {
        if (fileName == null) {
            return "";
        }
        if (withExtension) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getMacToSerial(String macWithoutColons) {
        if (macWithoutColons == null) {
            return "";
        }
        return macWithoutColons.toUpperCase();
    }

    public static byte[] hexToBytes(String hex) {
        String clean = hex.replace(":", "").replace(" ", "");
        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text must have an even length: " + hex);
        }
        byte[] bytes = new byte[clean.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(clean.charAt(i * 2), 16);
            int low = Character.digit(clean.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex text: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String getBLEPassword(Context context, String macAddress, String passwordGroup) {
        String[] tables = {"UnassignedDevice", "WhiteListDevice"};
        try {
            SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
            for (String table : tables) {
                Cursor cursor = db.rawQuery("SELECT DefaultPassword FROM " + table + " WHERE MacAddress = ?", new String[]{macAddress});
                try {
                    if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getString(0).length() > 0) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return DefaultPassword.PWD_DEFAULT.getPassword();
    }
}
