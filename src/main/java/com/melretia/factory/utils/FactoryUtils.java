/*
 * Static helpers shared by the factory screens, with no state of their own. One group shows
 * dialogs: plain AlertDialogs, and a colored one button dialog whose title and text come from
 * Language lookups by error or alert code. Another group works on the local SQLite store: it
 * checks for an unused pool row, saves an offline association and marks its pool row used, and
 * removes white list rows. The rest handle navigation, to Login on logout, back to
 * FactorySettings, or forward to the association screens. errorDialog and showMessageDialog post
 * to the main thread, so they can be called from any thread. Any method that builds a dialog
 * directly must be called on the main thread.
 */
package com.melretia.factory.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.DateUtils;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;
import com.lelibrary.androidlelibrary.sqlite.SqLiteAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLitePoolDataModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteUnassignedDeviceModel;
import com.melretia.factory.FactoryAssociationOverview;
import com.melretia.factory.FactoryFailAssociationInfo;
import com.melretia.factory.FactorySettings;
import com.melretia.factory.FactorySuccessAssociationInfo;
import com.melretia.factory.FactoryUploadAssociationData;
import com.melretia.factory.Login;
import com.melretia.factory.R;

import java.util.Date;
import java.util.List;

public class FactoryUtils {

    /**
     * Can be called from any thread; the dialog is shown on the activity's main thread.
     */
    public static void errorDialog(final Activity activity, final String message, final int iconId,
                                   final DialogInterface.OnClickListener listener, final String positiveButtonText) {
        // With no activity, nothing is shown and the listener is never called.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because the activity may start finishing between the
                // post and the run. Showing a dialog on a finishing activity can fail with a bad
                // window token.
                if (activity.isFinishing()) {
                    return;
                }
                // Not cancelable, so back presses and outside taps are ignored and the user must
                // press the positive button. With a null listener that button only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(positiveButtonText, listener);
                // -1 means no icon. Any other value is passed to setIcon as a drawable resource
                // id.
                if (iconId != -1) {
                    builder.setIcon(iconId);
                }
                builder.show();
            }
        });
    }

    public static void showCustomErrorOrAlertMessageDialog(Activity activity, int errorOrAlertCode, String colorCode,
                                                           boolean isError, DialogInterface.OnDismissListener onDismissListener) {
        Language language = Language.getInstance();
        // The title is the localized word plus the code. For example, isError true and code 62
        // give "Error 62" with the fallback text, and isError false gives "Alert 62".
        String title = (isError ? language.get("FrigoQCError", "Error") : language.get("FrigoAlert", "Alert")) + " " + errorOrAlertCode;
        // Errors look up FrigoError keys. Alerts look up FrigoAlert keys and fall back to the
        // matching error text.
        String message = isError ? getErrorMessage(errorOrAlertCode) : getFrigoglassAlertMessage(activity, errorOrAlertCode);
        showMessageDialog(activity, colorCode, title, message, onDismissListener);
    }

    public static void showCustomSuccessDialog(Activity activity, String colorCode, String message,
                                               DialogInterface.OnDismissListener onDismissListener) {
        // The title is the localized "Success" with no code, and the colored dialog is the same
        // one the error path uses.
        showMessageDialog(activity, colorCode, Language.getInstance().get("Success", "Success"), message, onDismissListener);
    }

    /**
     * The one button message dialog on dialog_frigoglass_message, shown on the main thread.
     */
    private static void showMessageDialog(final Activity activity, final String colorCode, final String title, final String message,
                                          final DialogInterface.OnDismissListener onDismissListener) {
        // Unlike errorDialog, activity is dereferenced at once, so it must not be null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(View.inflate(activity, R.layout.dialog_frigoglass_message, null));
                // Not cancelable, so only the Ok button closes the dialog, and that dismissal runs
                // onDismissListener. colorCode must be hex digits without '#': "FF0000" becomes
                // "#FF0000" for Color.parseColor. Any other form throws IllegalArgumentException
                // inside the posted runnable.
                dialog.setCancelable(false);
                ((LinearLayout) dialog.findViewById(R.id.rootDialogLayout)).setBackgroundColor(Color.parseColor("#" + colorCode));
                ((TextView) dialog.findViewById(R.id.txtDialogTitle)).setText(title);
                ((TextView) dialog.findViewById(R.id.txtDialogMessage)).setText(message);
                Button btnDialogYes = (Button) dialog.findViewById(R.id.btnDialogYes);
                btnDialogYes.setText(Language.getInstance().get("OK", "Ok"));
                btnDialogYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The No button is hidden, leaving the layout with one button.
                dialog.findViewById(R.id.btnDialogNo).setVisibility(View.GONE);
                // Set before show so the listener also covers the Ok button's dismiss. A null
                // listener means nothing runs after the dialog closes.
                dialog.setOnDismissListener(onDismissListener);
                dialog.show();
            }
        });
    }

    /**
     * Codes 58 to 65, 68 and 69 have their own texts. Any other code, 66 and 67 included, gets the
     * unknown error text. Each key is "FrigoError" plus the code, and the second argument is the
     * English fallback.
     */
    public static String getErrorMessage(int errorCode) {
        Language language = Language.getInstance();
        switch (errorCode) {
            case 58:
                return language.get("FrigoError58", "A configuration step failed, scanning for the device again.");
            case 59:
                return language.get("FrigoError59", "The device configuration is empty.");
            case 60:
                return language.get("FrigoError60", "Some associations could not be uploaded.");
            case 61:
                return language.get("FrigoError61", "Device not found, scanning again.");
            case 62:
                return language.get("FrigoError62", "Session expired, please login again.");
            case 63:
                return language.get("FrigoError63", "Please check your internet connection and try again.");
            case 64:
                return language.get("FrigoError64", "The device disconnected. Do you want to try again?");
            case 65:
                return language.get("FrigoError65", "Cannot connect to server, please try again.");
            case 68:
                return language.get("FrigoError68", "No device is connected.");
            case 69:
                return language.get("FrigoError69", "Device configuration not available.");
            default:
                return language.get("FrigoErrorUnknown", "Unknown error.");
        }
    }

    public static String getFrigoglassAlertMessage(Activity activity, int alertCode) {
        // For example, alertCode 61 looks up "FrigoAlert61" and falls back to
        // getErrorMessage(61)'s text.
        return Language.getInstance().get("FrigoAlert" + alertCode, getErrorMessage(alertCode));
    }

    /**
     * Built and shown directly, so the call must be on the main thread. The Ok button has no
     * listener and only closes the dialog.
     */
    public static void showPoolUsedDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(Language.getInstance().get("OK", "Ok"), null)
                .show();
    }

    public static boolean isGreaterThan18(String coolerSN) {
        // Strictly more than 18 characters. An 18 character serial and a null serial both give
        // false.
        return coolerSN != null && coolerSN.length() > 18;
    }

    public static boolean isPoolHasData(Context context) {
        // Asks for at most one pool row with IsUsed = 0. The result is true when the query yields
        // a pair.
        return new SqLitePoolDataModel().getIBeaconPairFromPool(context, "select * from PoolData where IsUsed = 0 LIMIT 1") != null;
    }

    /**
     * Stores the association for upload, with the pool row's beacon ids, and marks that row used.
     */
    public static void CreateOfflineAssociation(Context context, String macAddress, String coolerSN, SqLitePoolDataModel poolDataModel) {
        // The association time is the device's current local time, formatted "yyyy-MM-dd
        // HH:mm:ss".
        SqLiteAssignedDeviceModel assignedDevice = new SqLiteAssignedDeviceModel();
        assignedDevice.setCoolerId(coolerSN);
        assignedDevice.setMacAddress(macAddress);
        assignedDevice.setAssociatedOn(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Date()));
        assignedDevice.setClientId(SPreferences.getFactoryClientId(context));
        // The smart device id comes from the first unassigned device with this MAC address. With
        // no match it is left unset and the record is still saved.
        List<SqLiteUnassignedDeviceModel> devices = new SqLiteUnassignedDeviceModel().load(context, " MacAddress = ?", new String[]{macAddress});
        if (!devices.isEmpty()) {
            assignedDevice.setSmartDeviceId(devices.get(0).getSmartDeviceId());
        }
        // A null poolDataModel saves the association without beacon ids or a pool id, and marks no
        // pool row.
        if (poolDataModel != null) {
            assignedDevice.setIBeaconMajor(String.valueOf(poolDataModel.getIbeaconMajor()));
            assignedDevice.setIBeaconMinor(String.valueOf(poolDataModel.getIbeaconMinor()));
            assignedDevice.setIBeaconUUID(poolDataModel.getIbeaconUUID());
            assignedDevice.setEddystoneUID(poolDataModel.getEddystoneUID());
            assignedDevice.setEddystoneNameSpace(poolDataModel.getEddystoneNameSpace());
            assignedDevice.setPoolId(poolDataModel.getClientBeaconId());
        }
        // Saved before the pool row is marked used with status 1. If saving throws, the row is not
        // reached and stays unused.
        assignedDevice.save(context);
        if (poolDataModel != null) {
            assignedDevice.updatePoolPairStatus(context, poolDataModel, 1);
        }
    }

    public static void deleteFromWhiteListData(Context context, String macAddress) {
        // Deletes every WhiteListDevice row with exactly this MAC address. If no row matches,
        // nothing changes.
        SQLiteHelper.getWritableDatabaseInstance(context).delete("WhiteListDevice", "MacAddress = ?", new String[]{macAddress});
    }

    /**
     * Logs the user out and opens Login. From a menu the user confirms first.
     */
    public static void Logout(final Activity activity, boolean askConfirmation) {
        // Without confirmation the logout happens at once, with no dialog.
        if (!askConfirmation) {
            logoutNow(activity);
            return;
        }
        Language language = Language.getInstance();
        // Built directly, so the call must be on the main thread. Choosing No closes the dialog
        // and leaves the user logged in.
        new AlertDialog.Builder(activity)
                .setMessage(language.get("LogoutConfirmation", "Are you sure you want to logout?"))
                .setPositiveButton(language.get("YES", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutNow(activity);
                    }
                })
                .setNegativeButton(language.get("NO", "No"), null)
                .show();
    }

    private static void logoutNow(Activity activity) {
        // The logout flag is stored before Login starts, so Login already sees it when it opens.
        SPreferences.setIsLogout(activity, true);
        Intent intent = new Intent(activity, Login.class);
        // NEW_TASK together with CLEAR_TASK empties the back stack, so back cannot return to
        // screens from the logged-in session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void goToHome(Activity activity) {
        Intent intent = new Intent(activity, FactorySettings.class);
        // If FactorySettings is already in the stack, CLEAR_TOP removes the activities above it.
        // The calling activity also finishes itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void goToUploadAssociationData(Activity activity) {
        // A plain start: the caller stays on the back stack, so back returns to it. The three
        // navigation helpers below work the same way.
        activity.startActivity(new Intent(activity, FactoryUploadAssociationData.class));
    }

    public static void goToSuccessAssociationInfo(Activity activity) {
        activity.startActivity(new Intent(activity, FactorySuccessAssociationInfo.class));
    }

    public static void goToFailAssociationInfo(Activity activity) {
        activity.startActivity(new Intent(activity, FactoryFailAssociationInfo.class));
    }

    public static void goToAssociationOverview(Activity activity) {
        activity.startActivity(new Intent(activity, FactoryAssociationOverview.class));
    }
}
