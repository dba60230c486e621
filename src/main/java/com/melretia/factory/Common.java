/*
 * Shared helpers for the factory activities. They are a static slot for the logged-in user's
 * credentials, a battery-optimisation check that can open the system request screen, an alert
 * dialog posted to the UI thread, and a Gson factory. Only harborCredentials holds state, and it
 * stays null until some code assigns it.
 */
package com.melretia.factory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lelibrary.androidlelibrary.config.HarborCredentials;
import com.lelibrary.androidlelibrary.localization.Language;

public class Common {
    /**
     * The logged in user's credentials for the calls that authenticate with them.
     */
    public static HarborCredentials harborCredentials = null;

    /**
     * True when the app may run while the phone dozes. Otherwise asks the user to allow it and
     * returns false.
     */
    public static boolean isDozeWhiteListing(Activity activity) {
        // Doze arrived with API 23 (M), so older releases pass the check at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager powerManager = (PowerManager) activity.getSystemService(Activity.POWER_SERVICE);
        if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            return true;
        }
        // The request screen is started without waiting for a result. The caller gets false now
        // and learns the user's choice only by calling again later.
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
        return false;
    }

    public static void showAlertDialog(final Activity activity, final String message, final String title, final boolean cancelable) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog, since its window may already be going away.
                if (activity.isFinishing()) {
                    return;
                }
                // The OK button has no listener, so it only closes the dialog. A null title leaves
                // the title empty. With cancelable false, back and outside taps do not close it.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(cancelable)
                        .setPositiveButton(Language.getInstance().get("OK", "Ok"), null)
                        .show();
            }
        });
    }

    /**
     * With serializeNulls true, null fields are written as JSON null; with false, Gson leaves them
     * out of the output.
     */
    public static Gson getGsonBuilder(boolean serializeNulls) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        if (serializeNulls) {
            gsonBuilder.serializeNulls();
        }
        return gsonBuilder.create();
    }
}
