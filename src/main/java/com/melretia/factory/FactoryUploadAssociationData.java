/*
 * On open, one background task walks the stored SqLiteAssignedDeviceModel rows in list order and
 * posts each one to the server through FactoryApiCallbackImpl. By the response's success flag,
 * each row is copied to the success table or the fail table, then deleted from the assigned table.
 * The two counters are raised on the worker thread and drawn on the UI thread by showCounts, both
 * at each progress update and at the end. A non-200 HTTP status stops the loop at once and goes to
 * onPostExecute, which treats 401 as an expired session and logs out.
 */
package com.melretia.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.bugfender.sdk.MyBugfender;
import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.config.DateUtils;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFailAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLitePoolDataModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;
import com.melretia.factory.utils.FactoryUtils;
import com.melretia.network.FactoryApiCallbackImpl;

import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads every stored association to the server, one at a time, and counts the accepted and the
 * refused ones.
 */
public class FactoryUploadAssociationData extends Activity {
    private static final String TAG = "FactoryUploadAssociationData";
    private Language language = null;
    private TextView txtFrigoAssociationUploadFailedCount = null;
    private TextView txtFrigoAssociationUploadSuccessCount = null;
    private TextView txtFrigoUploadAssociationCurrentMessage = null;
    private TextView txtFrigoUploadAssociationStatus = null;
    /**
     * Raised by the background task, once per row that got a 200 answer, and drawn by showCounts.
     * Each new activity instance starts again from zero.
     */
    private int success_upload_count = 0;
    private int failed_upload_count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        setContentView(R.layout.dialog_frigoglass_upload_association);
        setTitle(language.get("FrigoMenuUploadAssociationData", "Upload Association Data"));

        txtFrigoAssociationUploadFailedCount = findViewById(R.id.txtFrigoAssociationUploadFailedCount);
        txtFrigoAssociationUploadSuccessCount = findViewById(R.id.txtFrigoAssociationUploadSuccessCount);
        txtFrigoUploadAssociationCurrentMessage = findViewById(R.id.txtFrigoUploadAssociationCurrentMessage);
        txtFrigoUploadAssociationStatus = findViewById(R.id.txtFrigoUploadAssociationStatus);
        txtFrigoUploadAssociationStatus.setText(language.get("FrigoUploadingAssociationData", "Uploading association data"));
        // Draws both counters at 0 before the task starts, for example "Success 0" and "Fail 0"
        // with the localized labels.
        showCounts();

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new UploadAssociations().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showCounts() {
        txtFrigoAssociationUploadSuccessCount.setText(language.get("Success", "Success") + " " + success_upload_count);
        txtFrigoAssociationUploadFailedCount.setText(language.get("FAIL", "Fail") + " " + failed_upload_count);
    }

    /**
     * Returns the status code that ended the upload: 200 once every row got an answer.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadAssociations extends AsyncTask<Void, String, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {
            // The server base URL is picked by the stored prefix index. The same URL goes to the
            // callback object and to each call.
            String baseUrl = Config.getBaseURL(FactoryUploadAssociationData.this, SPreferences.getPrefix_Index(FactoryUploadAssociationData.this));
            FactoryApiCallbackImpl factoryApiCallback = new FactoryApiCallbackImpl(baseUrl, FactoryUploadAssociationData.this);
            // All rows are loaded once, up front. Rows saved while the task runs are not part of
            // this pass.
            List<SqLiteAssignedDeviceModel> assignedDevices = new SqLiteAssignedDeviceModel().list(FactoryUploadAssociationData.this);
            for (SqLiteAssignedDeviceModel assignedDevice : assignedDevices) {
                // Each progress message also redraws the counters, so the screen shows the totals
                // for rows finished before this one.
                publishProgress(language.get("FrigoUploadingDataMacAddress", "Uploading data of MacAddress") + " : " + assignedDevice.getMacAddress());
                Map<String, String> params = new HashMap<>();
                // The token and user name are read again from SPreferences for every row.
                params.put("bdToken", SPreferences.getBdToken(FactoryUploadAssociationData.this));
                params.put("userName", SPreferences.getUserName(FactoryUploadAssociationData.this));
                params.put("CoolerId", assignedDevice.getCoolerId());
                params.put("MacAddress", assignedDevice.getMacAddress());
                params.put("associatedOn", assignedDevice.getAssociatedOn());
                params.put("iBeaconMajor", assignedDevice.getIBeaconMajor());
                params.put("iBeaconMinor", assignedDevice.getIBeaconMinor());
                params.put("iBeaconUuid", assignedDevice.getIBeaconUUID());
                params.put("eddystoneUid", assignedDevice.getEddystoneUID());
                params.put("eddystoneNameSpace", assignedDevice.getEddystoneNameSpace());
                params.put("clientId", String.valueOf(assignedDevice.getClientId()));
                // The pool id goes to the server under this name. On refusal it is also used to
                // reset that pool pair's status.
                params.put("clientBeaconConfigDetailIds", String.valueOf(assignedDevice.getPoolId()));
                HttpModel httpModel = factoryApiCallback.callAddAssociationV5(baseUrl, params);
                // Any non-200 status, including 401, ends the whole pass. This row is not deleted,
                // so it stays stored for a later upload, and later rows are not tried.
                if (httpModel.getStatusCode() != 200) {
                    return httpModel.getStatusCode();
                }
                boolean success = false;
                try {
                    // A body that is not JSON, or that lacks a true success field, counts as a
                    // refusal. optBoolean gives false for a missing field, and parse errors are
                    // only logged.
                    success = new JSONObject(httpModel.getResponse()).optBoolean("success");
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
                // One timestamp per row. FactorySuccessAssociationInfo later cuts it to a day with
                // strftime.
                String now = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date());
                if (success) {
                    // The accepted row is copied with the server's whole response text, so the
                    // success info screen can list it.
                    SqLiteSuccessAssociatedDeviceModel successDevice = new SqLiteSuccessAssociatedDeviceModel();
                    successDevice.setCoolerId(assignedDevice.getCoolerId());
                    successDevice.setMacAddress(assignedDevice.getMacAddress());
                    successDevice.setStoreId(assignedDevice.getStoreId());
                    successDevice.setSmartDeviceId(assignedDevice.getSmartDeviceId());
                    successDevice.setAssociatedOn(assignedDevice.getAssociatedOn());
                    successDevice.setResponse(httpModel.getResponse());
                    successDevice.setSuccessDateTime(now);
                    successDevice.save(FactoryUploadAssociationData.this);
                    success_upload_count++;
                } else {
                    // The refused row keeps the server's response text, so the reason for the
                    // refusal stays with it.
                    SqLiteFailAssignedDeviceModel failDevice = new SqLiteFailAssignedDeviceModel();
                    failDevice.setCoolerId(assignedDevice.getCoolerId());
                    failDevice.setMacAddress(assignedDevice.getMacAddress());
                    failDevice.setStoreId(assignedDevice.getStoreId());
                    failDevice.setSmartDeviceId(assignedDevice.getSmartDeviceId());
                    failDevice.setAssociatedOn(assignedDevice.getAssociatedOn());
                    failDevice.setResponse(httpModel.getResponse());
                    failDevice.setFailDateTime(now);
                    failDevice.save(FactoryUploadAssociationData.this);
                    // On refusal, the pool pair row for this pool id is set back to status 0. The
                    // MAC address is also removed from the white list data through FactoryUtils.
                    SqLitePoolDataModel rowPoolPair = new SqLitePoolDataModel();
                    rowPoolPair.setClientBeaconId(assignedDevice.getPoolId());
                    assignedDevice.updatePoolPairStatus(FactoryUploadAssociationData.this, rowPoolPair, 0);
                    FactoryUtils.deleteFromWhiteListData(FactoryUploadAssociationData.this, assignedDevice.getMacAddress());
                    failed_upload_count++;
                }
                // Reached in both branches, after the copy is saved, so each row that got a 200
                // answer leaves the assigned table.
                assignedDevice.delete(FactoryUploadAssociationData.this);
            }
            // 200 means every loaded row got a 200 answer, not that all were accepted. Refusals
            // are counted in failed_upload_count.
            return 200;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            // Each publishProgress call passes one message, so the first element is the whole
            // update.
            txtFrigoUploadAssociationCurrentMessage.setText(messages[0]);
            showCounts();
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // Redrawn here because the last row's count changes after its progress message was
            // shown.
            showCounts();
            if (statusCode == 200) {
                txtFrigoUploadAssociationStatus.setText(language.get("FrigoUploadCompleted", "Upload completed"));
            } else if (statusCode == 401) {
                txtFrigoUploadAssociationStatus.setText(language.get("SessionExpired", "Session expired, please check your internet connection and login again"));
                // Both flags are set before the dialog appears, so they are stored even if the
                // dialog is never dismissed. The value 62 is handed to FactoryUtils as it stands.
                SPreferences.setIsLogout(getApplicationContext(), true);
                SPreferences.setIsSessionExpired(getApplicationContext(), true);
                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryUploadAssociationData.this, 62, "FF0000", true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Logout runs only once the user dismisses the dialog.
                        FactoryUtils.Logout(FactoryUploadAssociationData.this, false);
                    }
                });
            } else {
                // Any other status ends here. The counters still show what was done before the
                // stop.
                txtFrigoUploadAssociationStatus.setText(language.get("ServerConnectivityIssue", "Cannot connect to server, please try again."));
            }
        }
    }
}
