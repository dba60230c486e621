/*
 * Runs a step-by-step sync job on the IntentService worker thread. It can wipe local device
 * tables, log in, fetch localization, upload queued offline associations one at a time, download
 * unassigned and white-list devices page by page into SQLite, and store smart device type
 * configuration, then let the login screen move on. Each stage runs only when its boolean extra is
 * true, always in this order, with a canStop() check between stages. Stages share credentials,
 * server prefix, API callback and page counters in fields, and token, user id and lastSentOn
 * through SPreferences. Progress and errors go through the static Login.loginActivity, and a
 * partial wake lock is held until onDestroy.
 */
package com.melretia.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.bugfender.sdk.MyBugfender;
import com.melretia.common.AppInfoUtils;
import com.melretia.factory.Common;
import com.melretia.factory.Login;
import com.melretia.factory.login.model.ClientConfig;
import com.melretia.factory.login.model.DeviceManufacturer;
import com.melretia.factory.login.model.LoginResponseModel;
import com.melretia.factory.login.model.SmartDeviceType;
import com.melretia.factory.utils.FactoryUtils;
import com.melretia.network.FactoryApiCallbackImpl;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.insigmainc.location.GetLocationUtils;
import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.config.DateUtils;
import com.lelibrary.androidlelibrary.config.DefaultPassword;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.ServerConfig;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.localization.webservice.LanguageUtils;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.lelibrary.androidlelibrary.model.ServerInfoModel;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;
import com.lelibrary.androidlelibrary.sqlite.SqLiteAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteClientConfigModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteDeviceManufacturer;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFactoryDeviceType;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFailAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSmartDeviceTypeConfigModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSmartDeviceTypeModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteUnassignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteWhiteListDeviceModel;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService hands each started intent to onHandleIntent on one worker thread, one at a time,
 * so the whole pipeline for one intent runs to completion before the next begins. The instance
 * fields below are not cleared between intents, so values such as the page counters carry over
 * unless a stage resets them.
 */
public class BackgroundService extends IntentService {

    private static final String TAG = "BackgroundService";
    /**
     * Tag passed to PowerManager when creating the wake lock, which gives
     * "BackgroundService:WakeLockTag".
     */
    private static final String WAKELOCK_TAG = TAG + ":WakeLockTag";
    /**
     * Stage switches read with getBooleanExtra(..., false), so a missing extra turns its stage
     * off. The order in which a caller puts them has no effect, because onHandleIntent tests them
     * in its own fixed sequence.
     */
    public static final String EXTRA_LOGIN_ENABLE = "extra_Login_Enable";
    public static final String EXTRA_LOCALIZATION_ENABLE = "extra_Localization_Enable";
    public static final String EXTRA_UPLOAD_OFFLINE_ASSOCIATION_DATA_ENABLE = "extra_UploadOfflineAssociationData_Enable";
    public static final String EXTRA_WHITELIST_ENABLE = "extra_WhiteList_Enable";
    public static final String EXTRA_UNASSIGNED_DEVICES_ENABLE = "extra_UnassignedDevices_Enable";
    public static final String EXTRA_SMART_DEVICE_TYPE_ENABLE = "extra_SmartDeviceType_Enable";
    public static final String EXTRA_REMOTE_COMMAND_ENABLE = "extra_RemoteCommand_Enable";
    public static final String EXTRA_INFO_BD_ENABLE = "extra_InfoBD_Enable";

    /**
     * Credentials sent to the login call and reused as userName in later requests. Only the
     * release-data check and setLoginResponse and loginSuccess write them into SPreferences.
     */
    public static final String EXTRA_USERNAME = "extra_UserName";
    public static final String EXTRA_PASSWORD = "extra_Password";
    /**
     * Index handed to Config.getBaseURL to pick the server base URL, and matched against
     * ServerInfoModel ids in loginSuccess. It defaults to 0 when the extra is absent.
     */
    public static final String EXTRA_PREFIX_INDEX = "extra_Prefix_Index";
    public static final String EXTRA_SHOW_PROGRESS_DIALOG_ENABLE = "extra_ShowProgressDialog_Enable";
    public static final String EXTRA_RELEASE_DATA_ENABLE = "extra_ReleaseData_Enable";

    /**
     * Filled from the current intent. If reading the extras throws, the values left by the
     * previous intent stay in place.
     */
    private String username = null;
    private String password = null;
    private int prefixIndex = 0;
    /**
     * Created once per intent with the base URL for prefixIndex. Every get*Response method uses
     * it, so none of them may run before it is assigned in onHandleIntent.
     */
    private FactoryApiCallbackImpl factoryApiCallback;
    /**
     * Decides only whether error dialogs appear and whether loginSuccess navigates. showProgress
     * and dismissProgress calls elsewhere run whether or not this is set.
     */
    private boolean showProgressDialog = false;
    /**
     * Cleared in onCreate and set in onDestroy. canStop() reads it so that work still in progress
     * gives up once the service is being destroyed.
     */
    private boolean stopService = false;
    private PowerManager powerManager = null;
    /**
     * Created once per service instance in onCreate, acquired for each intent and released only in
     * onDestroy.
     */
    private PowerManager.WakeLock wakeLock = null;
    private Language language = null;

    /**
     * Page numbers start at 1. A count of 0 means no pageCount has been read yet, which changes
     * the progress text from "Page : N" to "N/M".
     */
    private int whiteListDevicesPageNumber = 1;
    private int whiteListDevicesPageCount = 0;
    /**
     * Reset to 1 at the start of every unassigned stage, unlike the white-list number, which only
     * the release-data block resets.
     */
    private int unassignedDevicesPageNumber = 1;
    private int unassignedDevicesPageCount = 0;

    /**
     * The name given to super becomes the name of the worker thread.
     */
    public BackgroundService() {
        super(BackgroundService.class.getName());
        // Without redelivery, an intent whose processing is cut short by the process being killed
        // is not started again, so a half-finished sync is not resumed automatically.
        setIntentRedelivery(false);
    }

    /**
     * Runs once per service instance, before the first intent is handled. It prepares the wake
     * lock and the Language instance that every later message lookup uses.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // A new instance must start with the flag cleared, otherwise canStop() would end the first
        // intent at its first check.
        stopService=false;

        Log.d(TAG, "BackgroundService onCreate!");

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
        // With reference counting off, one release() in onDestroy frees the lock no matter how
        // many intents called acquire() before it.
        wakeLock.setReferenceCounted(false);
        // Kept in a field so that every language.get(key, fallback) call shares one instance. Each
        // call passes an English fallback text.
        language = Language.getInstance();

    }

    /**
     * Runs the whole pipeline for one intent. Each stage either continues, or dismisses progress,
     * possibly shows a dialog, calls stopSelf() and returns. Any exception thrown by a stage and
     * not caught inside it lands in the outer catch. That catch logs it, shows the connectivity
     * dialog if dialogs are enabled, and then stopSelf() runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "BackgroundService Started!");

        // Everything after the acquire sits inside this try, so a thrown exception still reaches
        // the final stopSelf() and onDestroy, where the lock is released.
        try {
            if (wakeLock != null) {
                // Acquired without a timeout, so the lock stays held until onDestroy releases it.
                wakeLock.acquire();
                Log.d(TAG, "BackgroundService wakeLock.acquire!");
            }

            if (intent != null) {
                // Read before any stage runs, because each later error path checks it to decide
                // whether to show a dialog.
                showProgressDialog = intent.getBooleanExtra(EXTRA_SHOW_PROGRESS_DIALOG_ENABLE, false);

                if (showProgressDialog) {
                    // Opens the progress display with an empty message. Later steps replace the
                    // text with stage-specific messages.
                    Login.loginActivity.showProgress("");
                }

                try {
                    // getStringExtra returns null for a missing extra, and getLoginResponse then
                    // sends that null in its params map.
                    username = intent.getStringExtra(EXTRA_USERNAME);
                    password = intent.getStringExtra(EXTRA_PASSWORD);
                    prefixIndex = intent.getIntExtra(EXTRA_PREFIX_INDEX, 0);
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }

                // The base URL is fixed for this intent at this point, yet each request method
                // also passes Config.getBaseURL(this, prefixIndex) explicitly to its call.
                factoryApiCallback = new FactoryApiCallbackImpl(Config.getBaseURL(this, prefixIndex), this);

                // Release-data mode resets session and paging state and empties the Location,
                // Coolers, SmartDeviceType and WhiteListDevice tables before anything is
                // downloaded. It is the only place that sets whiteListDevicesPageNumber back to 1.
                if (intent.getBooleanExtra(EXTRA_RELEASE_DATA_ENABLE, false)) {
                    SPreferences.setIsSessionExpired(this, false);
                    whiteListDevicesPageNumber = 1;
                    // Resets stored paging state kept in SPreferences. No stage in onHandleIntent
                    // reads the InfoBD page number or the outlet count.
                    SPreferences.setInfoBDPageNumber(this, 1);

                    SPreferences.setOutletRecordCount(BackgroundService.this,0);
                    // The same writable handle is used for the deletes here and, when the user
                    // changes, for the second group of deletes below.
                    SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(this);
                    db.execSQL("DELETE FROM Location");
                    db.execSQL("DELETE FROM Coolers");
                    db.execSQL("DELETE FROM SmartDeviceType");
                    db.execSQL("DELETE FROM WhiteListDevice");
                    // Logs the row count right after the delete, which should read 0 and confirms
                    // the table is empty before downloading.
                    Log.e(TAG, "onHandleIntent: WhiteList Count => " + new SqLiteWhiteListDeviceModel().count(getApplicationContext()));

                    // Compares the new credentials with the ones stored by the previous login.
                    // This check has to come before the login stage, because setLoginResponse
                    // overwrites the stored user name and prefix. A different user or a different
                    // server means the stored lists belong to someone else, so those lists are
                    // removed as well.
                    if (!SPreferences.getUserName(this).equals(username) || prefixIndex != SPreferences.getPrefix_Index(this)) {
                        Log.d(TAG, "Login User Change Detected");
                        // Clearing lastSentOn means getUnassignedDevicesResponse leaves out the
                        // lastSentOn parameter, so the unassigned list is requested without that
                        // value.
                        SPreferences.setLastSentOn(this, "");
                        db.execSQL("DELETE FROM UnassignedDevice");
                        db.execSQL("DELETE FROM DeviceCommand");
                        db.execSQL("DELETE FROM FactoryAonCheckLog");
                    }
                }

                // Login stage. A 200 is parsed by setLoginResponse, which also shows any failure
                // dialog. Any other status, such as 401 for bad credentials, is reported here and
                // the job stops.
                if (intent.getBooleanExtra(EXTRA_LOGIN_ENABLE, false)) {
                    //Login Api Call
                    HttpModel httpModel = getLoginResponse();
                    if (httpModel.getStatusCode() == 200) {
                        // A false result means no usable success response. setLoginResponse has
                        // already shown any dialog, so this only closes progress and stops, even
                        // when dialogs are off.
                        if (!setLoginResponse(httpModel)) {
                            Login.loginActivity.dismissProgress();
                            stopSelf();
                            return;
                        }
                    } else {
                        if (showProgressDialog) {
                            Login.loginActivity.dismissProgress();

                            // Only 401 gets the credential message. Every other non-200 status,
                            // including 0 or 5xx, is shown as a connectivity problem.
                            if (httpModel.getStatusCode() == 401) {
                                FactoryUtils.errorDialog(Login.loginActivity, language.get("CorrectUserNamePassword","Username and password does not exist"),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            } else {
                                FactoryUtils.errorDialog(Login.loginActivity, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            }

                        }
                        // stopSelf() runs whether or not a dialog was shown. onDestroy then sets
                        // stopService, so canStop() also reports true for any method still
                        // running.
                        stopSelf();
                        return;
                    }
                }

                // The same check follows every stage. It ends the job if onDestroy has already run
                // or if the stored stop flag is set. setLoginResponse clears that stored flag, so
                // after a successful login only a new request to stop can end the job here.
                if (canStop()) {
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }

                // The result of the localization download is not checked, so a failure never stops
                // the pipeline.
                if (intent.getBooleanExtra(EXTRA_LOCALIZATION_ENABLE, false)) {
                    //Localization Api Call
                    LanguageUtils.getInstance().getLocalizationFile();
                }

                if (canStop()) {
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }


                if (intent.getBooleanExtra(EXTRA_UPLOAD_OFFLINE_ASSOCIATION_DATA_ENABLE, false)) {
                    // Uploading needs the bdToken as a request parameter, so without a stored
                    // token, from this or an earlier login, the stage is skipped rather than
                    // attempted.
                    if (!TextUtils.isEmpty(SPreferences.getBdToken(this))) {
                        //send offline Association data one by one
                        getUploadOfflineAssociationDataResponse();
                    }
                }

                if (canStop()) {
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }

                // Unassigned devices stage. The first page is fetched and parsed, and the loop
                // below fetches the rest. A null model, an empty body or a body without pageCount
                // skips the stage silently with no error dialog.
                if (intent.getBooleanExtra(EXTRA_UNASSIGNED_DEVICES_ENABLE, false)) {
                    // Always restarts from page 1, so the check below always reads pageCount from
                    // this first response.
                    unassignedDevicesPageNumber = 1;
                    //Local db => Unassigned devices download API Calling
                    HttpModel httpModel = getUnassignedDevicesResponse();
                    if (httpModel != null && !TextUtils.isEmpty(httpModel.getResponse())) {
                        JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                        // new JSONObject throws if the body is not JSON, which sends control to
                        // the outer catch and its connectivity dialog.
                        if (jsonObject.has("pageCount")) {
                            if (unassignedDevicesPageNumber == 1) {
                                unassignedDevicesPageCount = jsonObject.optInt("pageCount");
                            }

                            // setUnassignedDevicesResponse returns false only when canStop() is
                            // true, when it throws, or when the body is empty and no retry
                            // happens. Every other outcome is true.
                            boolean isSuccess = setUnassignedDevicesResponse(httpModel);
                            // further pages are requested while the page number has not passed the page count
                            while (isSuccess) {
                                // The page number goes up only after a successful extra fetch, and
                                // that fetch uses the current number. With pageCount 3 the
                                // requests carry PageNumber 1, 1, 2, 3, and the loop ends when the
                                // number reaches 4. With a pageCount of 0 or 1 no extra request is
                                // made.
                                if (!(unassignedDevicesPageNumber <= unassignedDevicesPageCount && unassignedDevicesPageCount > 1)) {
                                    break;
                                }
                                // This nests two calls. getUnassignedDevicesResponse issues the
                                // request for the current page number, and its result is parsed
                                // and stored before the loop checks again.
                                isSuccess = setUnassignedDevicesResponse(getUnassignedDevicesResponse());
                                if (isSuccess) {
                                    unassignedDevicesPageNumber = unassignedDevicesPageNumber + 1;
                                }
                            }
                            // A failed page ends the job without running the white-list or smart
                            // device type stages. Rows stored from earlier pages stay in the
                            // table.
                            if (!isSuccess) {
                                if (showProgressDialog) {
                                    Login.loginActivity.dismissProgress();
                                    FactoryUtils.errorDialog(Login.loginActivity, language.get("IssueOccurWhileFetchUnassignedDevices", "Issue occur while getting Unassigned Devices."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                                }
                                stopSelf();
                                return;
                            }
                            Log.e(TAG, "onHandleIntent: while");
                        }
                    }
                }

                if (canStop()) {
                    Log.e(TAG, "onHandleIntent: canStop() after Unassigned download");
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }

                // White-list stage. It follows the same fetch-then-loop pattern as the unassigned
                // stage, but the page number is not reset here. Unless release-data mode set it to
                // 1, it continues from the value the previous intent left.
                if (intent.getBooleanExtra(EXTRA_WHITELIST_ENABLE, false)) {
                    //Local db => WhiteList devices download API Calling
                    HttpModel httpModel = getWhiteListDevicesResponse();
                    if (httpModel != null && !TextUtils.isEmpty(httpModel.getResponse())) {
                        JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                        if (jsonObject.has("pageCount")) {
                            // pageCount is refreshed only when the run starts at page 1. Otherwise
                            // the count from an earlier run is kept.
                            if (whiteListDevicesPageNumber == 1) {
                                whiteListDevicesPageCount = jsonObject.optInt("pageCount");
                            }

                            // On page 1 this call may also empty the WhiteListDevice table before
                            // storing rows, as setWhiteListDevicesResponse explains.
                            boolean isSuccess = setWhiteListDevicesResponse(httpModel);
                            // further pages are requested while the page number has not passed the page count
                            while (isSuccess) {
                                // Same stop condition as the unassigned loop. With pageCount 2 the
                                // requests carry PageNumber 1, 1, 2, and the number ends at 3.
                                if (!(whiteListDevicesPageNumber <= whiteListDevicesPageCount && whiteListDevicesPageCount > 1)) {
                                    break;
                                }
                                isSuccess = setWhiteListDevicesResponse(getWhiteListDevicesResponse());
                                if (isSuccess) {
                                    whiteListDevicesPageNumber = whiteListDevicesPageNumber + 1;
                                }
                            }
                            // A failure leaves the rows already written, since each page is
                            // committed in its own transaction.
                            if (!isSuccess) {
                                if (showProgressDialog) {
                                    Login.loginActivity.dismissProgress();
                                    FactoryUtils.errorDialog(Login.loginActivity, language.get("IssueOccurWhileFetchWhiteListDevices", "Issue occur while getting WhiteList Devices."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                                }
                                stopSelf();
                                return;
                            }
                        }
                    }
                }

                if (canStop()) {
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }

                // Smart device type stage. Unlike the device stages, it checks the status code
                // first. A non-200 status ends the job with a session or connectivity message.
                if (intent.getBooleanExtra(EXTRA_SMART_DEVICE_TYPE_ENABLE, false)) {
                    //Local db => SmartDeviceType Configuration API Call
                    HttpModel httpModel = getSmartDeviceTypeResponse();

                    if (httpModel.getStatusCode() == 200) {
                        // setSmartDeviceTypeResponse returns false only when canStop() is true or
                        // the top-level JSON cannot be parsed. Per-record problems are caught
                        // inside it and still count as success.
                        if (!setSmartDeviceTypeResponse(httpModel)) {
                            if (showProgressDialog) {
                                Login.loginActivity.dismissProgress();
                                FactoryUtils.errorDialog(Login.loginActivity, language.get("IssueOccurWhileFetchSmartDeviceType", "Issue occur while getting Smart Device Type Configuration."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            }
                            stopSelf();
                            return;
                        }
                    } else {
                        if (showProgressDialog) {
                            Login.loginActivity.dismissProgress();
                            // A 401 at this point, after login, is reported as an expired session
                            // rather than as bad credentials.
                            if (httpModel.getStatusCode() == 401) {
                                FactoryUtils.errorDialog(Login.loginActivity, language.get("SessionExpired", "Session expired, please check your internet connection and login again"),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            } else {
                                FactoryUtils.errorDialog(Login.loginActivity, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            }

                        }
                        stopSelf();
                        return;
                    }
                }

                // Runs before the last canStop() check, so a stop requested after the final stage
                // still lets loginSuccess store the server details and move to the next screen.
                loginSuccess();

                if (canStop()) {
                    Login.loginActivity.dismissProgress();
                    stopSelf();
                    return;
                }

                // Only writes a log line, since updateStatus does nothing else.
                updateStatus("");
            }
        } catch (Exception ex) {
            // Catches anything thrown by a stage and not handled inside it, for example a non-JSON
            // page body or a status read on a null HttpModel, and reports it as a connectivity
            // issue.
            MyBugfender.Log.e(TAG, ex);
            if (showProgressDialog) {
                Login.loginActivity.dismissProgress();
                FactoryUtils.errorDialog(Login.loginActivity, language.get("ServerConnectivityIssue", "Cannot connect to server, please try again."),-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
            }
        }
        // Reached after normal completion or after a caught exception. The early-return paths have
        // already called stopSelf() themselves.
        stopSelf();

    }

    /**
     * Only logs the status string, and the pipeline always passes an empty one.
     */
    private synchronized void updateStatus(String status) {
        Log.d(TAG, "updateStatus: " + status);
    }

    /**
     * True when this instance is being destroyed or when the stop flag kept in SPreferences is
     * set. setLoginResponse clears that stored flag after a successful login.
     */
    private boolean canStop() {
        return stopService || SPreferences.getIsStop(BackgroundService.this);
    }

    /**
     * Releases the wake lock, marks the instance as stopping and closes any progress display. It
     * runs once per service instance, after stopSelf() or when the IntentService finishes its
     * queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "BackgroundService onDestroy!");
        updateStatus("");
        // Any throwable from releasing the lock is swallowed, so setting stopService and
        // dismissing progress still happen.
        try {
            if (wakeLock != null) {
                wakeLock.release();
                Log.d(TAG, "BackgroundService wakeLock.release()!");
            }

        } catch (Throwable th) {
            // ignored
        }
        // Any synchronized set or upload method that is still running sees this through canStop()
        // and returns false on its next check.
        stopService = true;
        // Progress is dismissed here even on paths that already dismissed it.
        Login.loginActivity.dismissProgress();
    }

    /**
     * Builds the login form and shows a progress message. The request is sent with the base URL
     * for the current prefixIndex, and the raw HttpModel is returned for onHandleIntent to
     * inspect.
     */
    private synchronized HttpModel getLoginResponse() {
        Login.loginActivity.showProgress(language.get("RequestForLogin", "Request for Login."));
        Map<String, String> params = new HashMap<>();
        // The user name entered at login goes in the bdId field, the same value that later
        // requests send as userName.
        params.put("bdId", username);
        params.put("password", password);
        params.put("gwMAC", Utils.getWIFIMacAddress(this));
        params.put("gwRegFlag", "false");
        params.put("limit", "1");
        // AppInfo is a JSON string built from app details and the current latitude and longitude
        // text from GetLocationUtils.
        params.put("AppInfo", AppInfoUtils.getJsonString(this, GetLocationUtils.getLatitudeText(this), GetLocationUtils.getLongitudeText(this)));

        return factoryApiCallback.callLogin(Config.getBaseURL(this, prefixIndex), params);
    }

    /**
     * Returns true only when the body is non-empty, contains a "success" key and parses to a model
     * whose isSuccess() is true. In that case the session, the user and the reference tables are
     * stored. A missing "success" key returns false without a dialog.
     */
    private synchronized boolean setLoginResponse(HttpModel httpModel) {
        try {
            if (!TextUtils.isEmpty(httpModel.getResponse())) {
                JSONObject mainObject = new JSONObject(httpModel.getResponse());
                if (mainObject.has("success")) {
                    LoginResponseModel responseModel = new Gson().fromJson(httpModel.getResponse(), LoginResponseModel.class);
                    // The body is parsed twice. The JSONObject is used for key checks and the
                    // message, and Gson maps the same text into LoginResponseModel.
                    if (responseModel.isSuccess()) {
                        // Clearing the stored stop flag here means canStop() depends only on
                        // stopService for the rest of this run, unless something sets the flag
                        // again.
                        SPreferences.setIsStop(this, false);
                        SPreferences.setPrefix_Index(this, prefixIndex);
                        SPreferences.setUserId(this, responseModel.getUserId());
                        SPreferences.setLastLogin(this);
                        SPreferences.setBdToken(this, responseModel.getBdToken());
                        SPreferences.setUserName(this, username);
                        SPreferences.setPassword(this, password);
                        SPreferences.setUserType(this, responseModel.getUserType());
                        SPreferences.setIsLimitLocation(this, responseModel.isLimitLocation());
                        // Passes the logged-in user id and name to Bugfender through the library's
                        // helper.
                        Utils.sendBugfenderInfo(responseModel.getUserId(), username);

                        // Each reference list replaces its table only when present. The table is
                        // cleared and every entry is saved again. A null list leaves the old rows,
                        // and an empty list leaves the table empty.
                        if (responseModel.getClientConfig() != null) {
                            new SqLiteClientConfigModel().delete(this);
                            for (int i = 0; i < responseModel.getClientConfig().size(); i++) {
                                ClientConfig clientConfig = responseModel.getClientConfig().get(i);

                                SqLiteClientConfigModel sqLiteClientConfigModel = new SqLiteClientConfigModel();
                                sqLiteClientConfigModel.setClientId(clientConfig.getClientId());
                                sqLiteClientConfigModel.setClientName(clientConfig.getClientName());
                                sqLiteClientConfigModel.save(this);
                            }
                        }

                        // Manufacturers follow the same delete-then-save rule as client configs.
                        if (responseModel.getDeviceManufacturer() != null) {
                            new SqLiteDeviceManufacturer().delete(this);
                            for (int i = 0; i < responseModel.getDeviceManufacturer().size(); i++) {
                                DeviceManufacturer deviceManufacturer = responseModel.getDeviceManufacturer().get(i);

                                SqLiteDeviceManufacturer sdeviceManufacturer = new SqLiteDeviceManufacturer();
                                sdeviceManufacturer.setManufactureId(deviceManufacturer.getManufacturerId());
                                sdeviceManufacturer.setManufacturerName(deviceManufacturer.getManufacturerName());
                                sdeviceManufacturer.save(this);
                            }
                        }

                        // Device types from login go to the factory device type table. The
                        // SmartDeviceType table is filled separately by the smart device type
                        // stage.
                        if (responseModel.getSmartDeviceType() != null) {
                            new SqLiteFactoryDeviceType().delete(this);
                            for (int i = 0; i < responseModel.getSmartDeviceType().size(); i++) {
                                SmartDeviceType smartDeviceType = responseModel.getSmartDeviceType().get(i);

                                SqLiteFactoryDeviceType sdeviceType = new SqLiteFactoryDeviceType();
                                sdeviceType.setDeviceId(smartDeviceType.getDeviceId());
                                sdeviceType.setManufactureId(smartDeviceType.getManufacturerId());
                                sdeviceType.setDeviceName(smartDeviceType.getDeviceName());
                                sdeviceType.save(this);
                            }
                        }

                        // Factory and manufacturer values are written only after the three tables,
                        // so they are stored only when all of the table writes finished without an
                        // exception.
                        SPreferences.setFactoryId(this, responseModel.getFactoryId());
                        SPreferences.setFactoryName(this, responseModel.getFactoryName());
                        SPreferences.setManufacturerId(this, responseModel.getManufacturerId());
                        SPreferences.setManufacturerName(this, responseModel.getManufacturerName());
                        // Replaces the progress text instead of dismissing it, because the later
                        // stages keep using the same display.
                        Login.loginActivity.showProgress(language.get("LoginSuccessful", "Login Successful, Downloading other things now."));
                        return true;
                    } else {
                        // A failed login shows the server's "message" when it has one, otherwise
                        // the localized fallback text. With dialogs off, it only returns false.
                        if (showProgressDialog) {
                            Login.loginActivity.dismissProgress();
                            String message = null;
                            if (mainObject.has("message")) {
                                message = mainObject.optString("message");
                            }
                            if (TextUtils.isEmpty(message)) {

                                message = language.get("IssueOccurWhileLogin", "Issue occur while login.");
                                FactoryUtils.errorDialog(Login.loginActivity, message,-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            } else {
                                FactoryUtils.errorDialog(Login.loginActivity, message,-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Covers JSON, Gson and database errors alike. Whatever was stored before the
            // exception stays stored.
            MyBugfender.Log.e(TAG, e);
            if (showProgressDialog) {
                Login.loginActivity.dismissProgress();
                String message = language.get("IssueOccurWhileLogin", "Issue occur while login.");
                FactoryUtils.errorDialog(Login.loginActivity, message,-1,(dialog, id) -> dialog.dismiss(),language.get("OK","Ok"));
            }
        }
        // Reached on every path except full success, including an empty body.
        return false;
    }

    /**
     * Sends the first queued assigned-device record to the association API. It then hands the
     * response to setUploadOfflineAssociationDataResponse, which moves the record out of the queue
     * and calls back here for the next one. The cycle ends when the queue is empty, when the list
     * is null, or when a response is not usable.
     */
    private synchronized boolean getUploadOfflineAssociationDataResponse() {
        try {
            // Only the first record of this list goes into the request, but the response handler
            // moves every record in the list, so the size of the returned list decides how many
            // records one request settles.
            List<SqLiteAssignedDeviceModel> sqLiteAssignedDeviceModelList = new SqLiteAssignedDeviceModel().list(getApplicationContext(), 1);
            if (sqLiteAssignedDeviceModelList != null) {
                if (!sqLiteAssignedDeviceModelList.isEmpty()) {
                    // Shows which cooler and MAC address are being sent, so the user can follow a
                    // long queue one record at a time.
                    Login.loginActivity.showProgress(language.get("RequestForAssociateAssets", "Request for Associate Assets") + " : " + sqLiteAssignedDeviceModelList.get(0).getCoolerId() + " " + language.get("WithDeviceMacAddress", "with Device MacAddress") + " : " + sqLiteAssignedDeviceModelList.get(0).getMacAddress());

                    Map<String, String> params = new HashMap<>();
                    params.put("bdToken", SPreferences.getBdToken(this));
                    params.put("userName", SPreferences.getUserName(this));
                    params.put("CoolerId", sqLiteAssignedDeviceModelList.get(0).getCoolerId());
                    params.put("MacAddress", sqLiteAssignedDeviceModelList.get(0).getMacAddress());
                    params.put("associatedOn", sqLiteAssignedDeviceModelList.get(0).getAssociatedOn());
                    params.put("iBeaconMajor", sqLiteAssignedDeviceModelList.get(0).getIBeaconMajor());
                    params.put("iBeaconMinor", sqLiteAssignedDeviceModelList.get(0).getIBeaconMinor());
                    params.put("iBeaconUuid", sqLiteAssignedDeviceModelList.get(0).getIBeaconUUID());
                    params.put("eddystoneUid", sqLiteAssignedDeviceModelList.get(0).getEddystoneUID());
                    params.put("eddystoneNameSpace", sqLiteAssignedDeviceModelList.get(0).getEddystoneNameSpace());
                    params.put("clientId", String.valueOf(sqLiteAssignedDeviceModelList.get(0).getClientId()));
                    // clientId and the pool id are numbers in the model and are turned into
                    // strings for the form.
                    params.put("clientBeaconConfigDetailIds", String.valueOf(sqLiteAssignedDeviceModelList.get(0).getPoolId()));

                    // A null HttpModel is not checked here, because the response handler returns
                    // false for it.
                    HttpModel httpModel = factoryApiCallback.callAddAssociationV5(Config.getBaseURL(this, prefixIndex), params);
                    return setUploadOfflineAssociationDataResponse(httpModel, sqLiteAssignedDeviceModelList);
                } else {
                    // An empty queue logs and falls through to return false, so a fully uploaded
                    // queue also ends with false. onHandleIntent does not look at this result.
                    MyBugfender.Log.d(TAG, "getUploadOfflineAssociationDataResponse => No record found for upload.", Log.DEBUG);
                }
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        return false;
    }

    /**
     * Moves the sent records into a success or a fail table according to the response and removes
     * them from the queue, then calls the uploader again for the next record. A non-200 status, a
     * null model or an exception returns false and leaves the record queued for a later run.
     */
    private synchronized boolean setUploadOfflineAssociationDataResponse(HttpModel httpModel, List<SqLiteAssignedDeviceModel> currentRecordDataList) {
        // Checking canStop() before each record lets a long queue stop between records when the
        // service is being destroyed.
        if (canStop())
            return false;

        if (httpModel != null) {
            try {
                // Only a 200 with a parseable body moves records. Any other status, 401 included,
                // ends the upload and leaves the record in the queue.
                if (httpModel.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                    // optBoolean returns false when the key is missing, so a 200 body without
                    // "success" counts as a rejection, and the record goes to the fail table.
                    if (jsonObject.optBoolean("success")) {
                        for (SqLiteAssignedDeviceModel currentRecordData : currentRecordDataList) {
                            SqLiteSuccessAssociatedDeviceModel sqLiteSuccessAssociatedDeviceModel = new SqLiteSuccessAssociatedDeviceModel();
                            sqLiteSuccessAssociatedDeviceModel.setCoolerId(currentRecordData.getCoolerId());
                            sqLiteSuccessAssociatedDeviceModel.setMacAddress(currentRecordData.getMacAddress());
                            sqLiteSuccessAssociatedDeviceModel.setStoreId(currentRecordData.getStoreId());
                            sqLiteSuccessAssociatedDeviceModel.setSmartDeviceId(currentRecordData.getSmartDeviceId());
                            sqLiteSuccessAssociatedDeviceModel.setAssociatedOn(currentRecordData.getAssociatedOn());
                            sqLiteSuccessAssociatedDeviceModel.setResponse(httpModel.getResponse());
                            sqLiteSuccessAssociatedDeviceModel.setSuccessDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                            sqLiteSuccessAssociatedDeviceModel.save(getApplicationContext());
                            // The queued row is deleted only after its copy is saved, so a failure
                            // while saving leaves the record queued instead of losing it.
                            currentRecordData.delete(getApplicationContext());
                        }
                        // Recursion continues the upload. Each level sends one more record, and
                        // the last level returns false when the queue is empty.
                        return getUploadOfflineAssociationDataResponse();
                    } else {
                        for (SqLiteAssignedDeviceModel currentRecordData : currentRecordDataList) {
                            SqLiteFailAssignedDeviceModel sqLiteFailAssignedDeviceModel = new SqLiteFailAssignedDeviceModel();
                            sqLiteFailAssignedDeviceModel.setCoolerId(currentRecordData.getCoolerId());
                            sqLiteFailAssignedDeviceModel.setMacAddress(currentRecordData.getMacAddress());
                            sqLiteFailAssignedDeviceModel.setStoreId(currentRecordData.getStoreId());
                            sqLiteFailAssignedDeviceModel.setSmartDeviceId(currentRecordData.getSmartDeviceId());
                            sqLiteFailAssignedDeviceModel.setAssociatedOn(currentRecordData.getAssociatedOn());
                            sqLiteFailAssignedDeviceModel.setResponse(httpModel.getResponse());
                            sqLiteFailAssignedDeviceModel.setFailDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                            sqLiteFailAssignedDeviceModel.save(this);
                            currentRecordData.delete(getApplicationContext());
                            // A rejected association also removes that MAC address from the local
                            // white list through FactoryUtils.
                            FactoryUtils.deleteFromWhiteListData(this, currentRecordData.getMacAddress());
                        }
                        return getUploadOfflineAssociationDataResponse();
                    }
                } else {
                    if (httpModel.getStatusCode() == 401) {
                        return false;
                    }
                }
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, ex);
                return false;
            }
        } else {
            return false;
        }
        // Reached for non-200 statuses other than 401. Like 401, they stop the upload and leave
        // the record queued.
        return false;
    }

    /**
     * Requests the white-list page for the current page number and shows its progress. The text
     * shows only the page number until a pageCount has been read, and "page/count" after that.
     */
    private synchronized HttpModel getWhiteListDevicesResponse() {
        if (whiteListDevicesPageCount == 0) {
            Login.loginActivity.showProgress(language.get("RequestForWhiteListDevicePage", "Request for WhiteList Device Page") + " : " + whiteListDevicesPageNumber);
        } else {
            Login.loginActivity.showProgress(language.get("RequestForWhiteListDevicePage", "Request for WhiteList Device Page") + " " + whiteListDevicesPageNumber + "/" + whiteListDevicesPageCount);
        }
        Map<String, String> params = new HashMap<>();
        params.put("bdToken", SPreferences.getBdToken(this));
        params.put("userName", username);
        params.put("gwMAC", Utils.getWIFIMacAddress(this));
        // The page requested is whatever whiteListDevicesPageNumber holds, so callers must set the
        // counter before calling.
        params.put("PageNumber", Integer.toString(whiteListDevicesPageNumber));

        String baseURL = Config.getBaseURL(this, prefixIndex);
        return factoryApiCallback.callWhiteListDeviceDownload(baseURL, params);
    }

    /**
     * Stores one white-list page. It returns true for every parsed body, false when canStop() is
     * true or parsing throws. For an empty body it retries the same page while the network is up
     * and the HttpModel carries an exception, and otherwise returns false.
     */
    private synchronized boolean setWhiteListDevicesResponse(HttpModel httpModel) {
        if (canStop())
            return false;

        // The retry branch below has no count limit. It repeats the same page for as long as the
        // response stays empty, the network is available and an exception is recorded.
        if (httpModel != null && !TextUtils.isEmpty(httpModel.getResponse())) {
            try {
                JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                // Page 1 refreshes pageCount, so a direct call for page 1 updates the count even
                // outside the onHandleIntent loop.
                if (jsonObject.has("pageCount")) {
                    if (whiteListDevicesPageNumber == 1) {
                        whiteListDevicesPageCount = jsonObject.optInt("pageCount");
                    }
                }

                SqLiteWhiteListDeviceModel sqLiteWhiteListDeviceModel = new SqLiteWhiteListDeviceModel();
                // On page 1 the table is emptied before new rows go in. This happens only when the
                // request had no exception and no offline associations are still queued, so rows
                // for devices still waiting to upload survive.
                if (whiteListDevicesPageNumber == 1) {
                    if (httpModel.getException() == null) {
                        List<SqLiteAssignedDeviceModel> sqLiteAssignedDeviceModelList = new SqLiteAssignedDeviceModel().list(getApplicationContext());
                        if (sqLiteAssignedDeviceModelList != null) {
                            if (sqLiteAssignedDeviceModelList.isEmpty()) {
                                sqLiteWhiteListDeviceModel.delete(this);
                            }
                        }
                    }
                }

                // A pageCount of 0 means no rows are stored, yet the method still returns true.
                if (whiteListDevicesPageCount > 0) {
                    Login.loginActivity.showProgress(language.get("WhiteListDevicesSuccessfullyDownloadedPage", "WhiteList Devices Successfully Downloaded Page") + " " + whiteListDevicesPageNumber + "/" + whiteListDevicesPageCount);

                    if (jsonObject.has("whitelist")) {
                        if (!jsonObject.isNull("whitelist")) {
                            JSONArray objectJSONArray = jsonObject.optJSONArray("whitelist");
                            // The first array row holds the column names, and they are gathered
                            // here. The values below are still read by fixed position.
                            ArrayList<String> columnNames = new ArrayList<>();
                            SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(this);
                            // The statement is compiled once per page and reused for every row
                            // through saveStatement. INSERT OR REPLACE overwrites an existing row
                            // that conflicts on a unique key instead of failing.
                            SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE into WhiteListDevice (SmartDeviceId,SmartDeviceTypeId,SerialNumber,MacAddress,IBeaconUuid,IBeaconMajor,IBeaconMinor,EddystoneUid,EddystoneNameSpace,EddystoneURL,PrimarySASToken,SecondarySASToken,PasswordFlag,DefaultPassword,PasswordGroup1,PasswordGroup2,PasswordGroup3,PasswordGroup4,PasswordGroup5,CoolerId,LastRecordEventTime,ShippingId,AccessToken,StaticMac,DoubleDoorStatus) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");

                            // All rows of one page are written in one transaction. An exception
                            // during the loop is logged, and endTransaction then rolls back this
                            // page's rows, while the method still returns true.
                            db.beginTransaction();
                            try {
                                for (int i = 0; i < objectJSONArray.length(); i++) {
                                    // Row 0 is the header, so a "whitelist" array with only a
                                    // header writes no rows.
                                    if (i == 0) {
                                        // first row holds the column names
                                        for (int j = 0; j < objectJSONArray.optJSONArray(i).length(); j++) {
                                            columnNames.add(objectJSONArray.optJSONArray(i).optString(j,""));
                                        }
                                    } else {
                                        JSONArray jsonArray = objectJSONArray.optJSONArray(i);

                                        // Positions 0 to 20 are read in a fixed order, from smart
                                        // device id to access token. A missing number gives 0 and
                                        // a missing string gives an empty string.
                                        final int smartDeviceId = jsonArray.optInt(0);
                                        final int smartDeviceTypeId = jsonArray.optInt(1);
                                        final String serialNumber = jsonArray.optString(2,"");
                                        final String macAddress = jsonArray.optString(3,"");
                                        final String iBeaconUuid = jsonArray.optString(4,"");
                                        final int iBeaconMajor = jsonArray.optInt(5);
                                        final int iBeaconMinor = jsonArray.optInt(6);
                                        final String eddystoneUid = jsonArray.optString(7,"");
                                        final String eddystoneNameSpace = jsonArray.optString(8,"");
                                        final String eddystoneURL = jsonArray.optString(9,"");
                                        final String primarySASToken = jsonArray.optString(10,"");
                                        final String secondrySASToken = jsonArray.optString(11,"");
                                        // A missing default password at position 12 falls back to
                                        // the library's PWD_DEFAULT password, not to an empty
                                        // string.
                                        final String defaultPassword = jsonArray.optString(12, DefaultPassword.PWD_DEFAULT.getPassword());
                                        final String passwordGroup1 = jsonArray.optString(13,"");
                                        final String passwordGroup2 = jsonArray.optString(14,"");
                                        final String passwordGroup3 = jsonArray.optString(15,"");
                                        final String passwordGroup4 = jsonArray.optString(16,"");
                                        final String passwordGroup5 = jsonArray.optString(17,"");
                                        final String coolerId = jsonArray.optString(18,"");
                                        final String lastRecordEventTime = jsonArray.optString(19,"");
                                        final String accessToken = jsonArray.optString(20,"");

                                        SqLiteWhiteListDeviceModel whiteListDevice = new SqLiteWhiteListDeviceModel();
                                        whiteListDevice.setSmartDeviceId(smartDeviceId);
                                        whiteListDevice.setSmartDeviceTypeId(smartDeviceTypeId);
                                        whiteListDevice.setSerialNumber(serialNumber);
                                        whiteListDevice.setMacAddress(macAddress);
                                        whiteListDevice.setIBeaconUuid(iBeaconUuid);
                                        whiteListDevice.setIBeaconMajor(iBeaconMajor);
                                        whiteListDevice.setIBeaconMinor(iBeaconMinor);
                                        whiteListDevice.setEddystoneUid(eddystoneUid);
                                        whiteListDevice.setEddystoneNameSpace(eddystoneNameSpace);
                                        whiteListDevice.setEddystoneURL(eddystoneURL);
                                        whiteListDevice.setPrimarySASToken(primarySASToken);
                                        whiteListDevice.setSecondrySASToken(secondrySASToken);

                                        // Every downloaded row is stored with PasswordFlag 0.
                                        whiteListDevice.setPasswordFlag(0);
                                        whiteListDevice.setDefaultPassword(defaultPassword);
                                        whiteListDevice.setPasswordGroup1(passwordGroup1);
                                        whiteListDevice.setPasswordGroup2(passwordGroup2);
                                        whiteListDevice.setPasswordGroup3(passwordGroup3);
                                        whiteListDevice.setPasswordGroup4(passwordGroup4);
                                        whiteListDevice.setPasswordGroup5(passwordGroup5);
                                        whiteListDevice.setCoolerId(coolerId);
                                        whiteListDevice.setLastRecordEventTime(lastRecordEventTime);
                                        whiteListDevice.setAccessToken(accessToken);

                                        whiteListDevice.saveStatement(stmt);
                                    }
                                }
                                db.setTransactionSuccessful();
                            } catch (Exception exc) {
                                MyBugfender.Log.e(TAG, exc);
                            } finally {
                                // The statement is closed only after the transaction ends, so it
                                // stays valid for every row of the page.
                                db.endTransaction();
                                stmt.close();
                            }
                        }

                        // Whichever way this test goes, the result is true, since the statement
                        // below the branch also returns true.
                        if ((whiteListDevicesPageNumber == whiteListDevicesPageCount) || (whiteListDevicesPageNumber != whiteListDevicesPageCount && whiteListDevicesPageNumber != 0 && whiteListDevicesPageCount != 0)) {
                            return true;
                        }
                    }
                }
                return true;
            } catch (Exception ex) {
                // A body that is not valid JSON lands here and fails the page, which makes
                // onHandleIntent stop the job.
                MyBugfender.Log.e(TAG, ex);
                return false;
            }
        } else if (httpModel != null)
            if (Utils.isNetworkAvailable(this))
                if (httpModel.getException() != null)
                    return setWhiteListDevicesResponse(getWhiteListDevicesResponse());
        return false;
    }

    /**
     * Requests the unassigned-devices page for the current page number. When a lastSentOn value is
     * stored, it is sent along with the page number.
     */
    private synchronized HttpModel getUnassignedDevicesResponse() {
        if (unassignedDevicesPageCount == 0) {
            Login.loginActivity.showProgress(language.get("RequestForUnassignedDevicesPage", "Request for Unassigned Devices Page") + " : " + unassignedDevicesPageNumber);
        } else {
            Login.loginActivity.showProgress(language.get("RequestForUnassignedDevicesPage", "Request for Unassigned Devices Page") + " " + unassignedDevicesPageNumber + "/" + unassignedDevicesPageCount);
        }
        Map<String, String> params = new HashMap<>();
        params.put("bdToken", SPreferences.getBdToken(this));
        params.put("userName", username);
        params.put("gwMAC", Utils.getWIFIMacAddress(this));
        params.put("PageNumber", Integer.toString(unassignedDevicesPageNumber));
        // lastSentOn is stored only after the last page of a download that contained device rows,
        // and it is cleared when the user or server changes.
        if (!TextUtils.isEmpty(SPreferences.getLastSentOn(this))) {
            params.put("lastSentOn", SPreferences.getLastSentOn(this));
        }
        String baseURL = Config.getBaseURL(this, prefixIndex);
        return factoryApiCallback.callUnassignedDeviceDownload(baseURL, params);
    }

    /**
     * Stores one unassigned-devices page. First it prunes rows that the response marks as linked
     * and rows of other users, then it replaces this page's devices. The return value follows the
     * same rules as the white-list method, except that an empty body is retried only for pages
     * after the first.
     */
    private synchronized boolean setUnassignedDevicesResponse(HttpModel httpModel) {
        if (canStop())
            return false;

        if (httpModel != null && !TextUtils.isEmpty(httpModel.getResponse())) {
            try {
                JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                if (jsonObject.has("pageCount")) {
                    if (unassignedDevicesPageNumber == 1) {
                        unassignedDevicesPageCount = jsonObject.optInt("pageCount");
                    }
                }
                // recordCount lets the devices array be stored even when pageCount is 0 or
                // missing.
                int recordCount = 0;
                if (jsonObject.has("recordCount")) {
                    recordCount = jsonObject.optInt("recordCount");
                }
                int deviceArrayLength = 0;
                SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(this);
                SqLiteUnassignedDeviceModel model = new SqLiteUnassignedDeviceModel();
                // All deletions below happen only when the table already has rows. On an empty
                // table, rows are only inserted.
                long count = model.count(this);
                if (count > 0) {
                    // When present, linkedDevices lists device ids that no longer belong in this
                    // table. Those rows are deleted, and so are rows saved under a different user
                    // id.
                    if (jsonObject.has("linkedDevices")) {
                        if (!jsonObject.isNull("linkedDevices")) {
                            try {
                                JSONArray linkedDevices = jsonObject.optJSONArray("linkedDevices");

                                List<String> ids = new ArrayList<>();
                                // Builds one "?" per id so the values are bound as arguments. For
                                // linkedDevices ["12","34"] the SQL becomes IN (?,?) with the
                                // arguments "12" and "34".
                                StringBuilder placeholders = new StringBuilder();
                                if (linkedDevices != null) {
                                    for (int i = 0; i < linkedDevices.length(); i++) {
                                        if (i != 0) {
                                            placeholders.append(",");
                                        }
                                        placeholders.append("?");
                                        ids.add(linkedDevices.optString(i, "").trim());
                                    }
                                }
                                if (!ids.isEmpty()) {
                                    // An empty IN list would be invalid SQL, so the delete runs
                                    // only when there is at least one id.
                                    db.execSQL("DELETE FROM UnassignedDevice WHERE SmartDeviceId IN (" + placeholders + ")", ids.toArray());
                                }

                                // Rows of other users are removed only in this branch, which needs
                                // existing rows and a non-null linkedDevices in the response.
                                db.execSQL("DELETE FROM UnassignedDevice WHERE UserId <> ?", new Object[]{SPreferences.getUserId(this)});

                            } catch (Exception ex) {
                                MyBugfender.Log.e(TAG, ex);
                            }
                        }
                    }
                }

                // Device rows are stored when the response reports pages or records. A response
                // with both at 0 stores nothing but still returns true.
                if (unassignedDevicesPageCount > 0 || recordCount > 0) {
                    if (jsonObject.has("devices")) {
                        if (!jsonObject.isNull("devices")) {
                            SqLiteUnassignedDeviceModel sqLiteUnassignedDeviceModel = null;

                            JSONArray objectJSONArray = jsonObject.optJSONArray("devices");

                            // The length includes the header row. A header-only array therefore
                            // counts 1 and is not treated as empty below.
                            deviceArrayLength = objectJSONArray.length();

                            try {
                                // Rows for the devices in this page are deleted first and then
                                // inserted again. The header row is skipped. For rows 12 and 34
                                // the string is ",12,34", and substring(1) gives "12,34".
                                if (count > 0) {
                                    StringBuilder ids = new StringBuilder();
                                    for (int i = 0; i < objectJSONArray.length(); i++) {
                                        if (i != 0) {
                                            JSONArray jsonArray = objectJSONArray.optJSONArray(i);
                                            ids.append(",").append(jsonArray.optInt(0));
                                        }
                                    }

                                    // The ids come from optInt, so only numbers reach this
                                    // concatenated SQL.
                                    if (!TextUtils.isEmpty(ids.toString()))
                                        db.execSQL("DELETE FROM UnassignedDevice WHERE SmartDeviceId IN (" + ids.substring(1) + ")");
                                }

                                // The statement is compiled once and bound again for each row. It
                                // has twenty-three positional columns, including the UserId that
                                // links rows to the logged-in user.
                                SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE into UnassignedDevice (SmartDeviceId,SmartDeviceTypeId,SerialNumber,MacAddress,IBeaconUuid,IBeaconMajor,IBeaconMinor,EddystoneUid,EddystoneNameSpace,EddystoneURL,PrimarySASToken,SecondarySASToken,UserId,DefaultPassword,PasswordGroup1,PasswordGroup2,PasswordGroup3,PasswordGroup4,PasswordGroup5,LastRecordEventTime,ShippingId,AccessToken,StaticMac) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?);");


                                // Deletes happen outside the transaction. The inserts of one page
                                // are committed together or, after an exception, rolled back.
                                db.beginTransaction();

                                for (int i = 0; i < objectJSONArray.length(); i++) {
                                    // first row holds the column names
                                    if (i != 0) {
                                        JSONArray jsonArray = objectJSONArray.optJSONArray(i);

                                        final int smartDeviceId = jsonArray.optInt(0);
                                        final int smartDeviceTypeId = jsonArray.optInt(1);
                                        final String serialNumber = jsonArray.optString(2,"");
                                        final String macAddress = jsonArray.optString(3,"");
                                        // This layout differs from the white list: position 4 is
                                        // the Eddystone URL and positions 5 to 10 hold the
                                        // passwords.
                                        final String eddystoneURL = jsonArray.optString(4,"");

                                        sqLiteUnassignedDeviceModel = new SqLiteUnassignedDeviceModel();
                                        sqLiteUnassignedDeviceModel.setSmartDeviceId(smartDeviceId);
                                        sqLiteUnassignedDeviceModel.setSmartDeviceTypeId(smartDeviceTypeId);
                                        sqLiteUnassignedDeviceModel.setSerialNumber(serialNumber);
                                        sqLiteUnassignedDeviceModel.setMacAddress(macAddress);
                                        sqLiteUnassignedDeviceModel.setEddystoneURL(eddystoneURL);
                                        sqLiteUnassignedDeviceModel.setUserId(SPreferences.getUserId(this));


                                        // A missing default password falls back to the library's
                                        // PWD_DEFAULT, as in the white list.
                                        final String defaultPassword = jsonArray.optString(5, DefaultPassword.PWD_DEFAULT.getPassword());
                                        final String passwordGroup1 = jsonArray.optString(6,"");
                                        final String passwordGroup2 = jsonArray.optString(7,"");
                                        final String passwordGroup3 = jsonArray.optString(8,"");
                                        final String passwordGroup4 = jsonArray.optString(9,"");
                                        final String passwordGroup5 = jsonArray.optString(10,"");

                                        sqLiteUnassignedDeviceModel.setDefaultPassword(defaultPassword);
                                        sqLiteUnassignedDeviceModel.setPasswordGroup1(passwordGroup1);
                                        sqLiteUnassignedDeviceModel.setPasswordGroup2(passwordGroup2);
                                        sqLiteUnassignedDeviceModel.setPasswordGroup3(passwordGroup3);
                                        sqLiteUnassignedDeviceModel.setPasswordGroup4(passwordGroup4);
                                        sqLiteUnassignedDeviceModel.setPasswordGroup5(passwordGroup5);

                                        // The response carries no beacon or token columns for
                                        // these devices, so empty strings and -1 are stored for
                                        // them.
                                        sqLiteUnassignedDeviceModel.setIBeaconUuid("");
                                        sqLiteUnassignedDeviceModel.setIBeaconMajor(-1);
                                        sqLiteUnassignedDeviceModel.setIBeaconMinor(-1);
                                        sqLiteUnassignedDeviceModel.setEddystoneUid("");
                                        sqLiteUnassignedDeviceModel.setEddystoneNameSpace("");
                                        sqLiteUnassignedDeviceModel.setPrimarySASToken("");
                                        sqLiteUnassignedDeviceModel.setSecondrySASToken("");
                                        sqLiteUnassignedDeviceModel.setStaticMac("");

                                        sqLiteUnassignedDeviceModel.saveStatement(stmt);
                                    }
                                }
                                stmt.close();
                                db.setTransactionSuccessful();
                            } catch (Exception ex) {
                                MyBugfender.Log.e(TAG, ex);
                            } finally {
                                db.endTransaction();
                            }
                        }
                    }

                    // The progress text shows the count even when it is 0, for example "1/0" when
                    // only recordCount was set.
                    Login.loginActivity.showProgress(language.get("UnassignedDevicesSuccessfullyDownloadedPage", "Unassigned Devices Successfully Downloaded Page") + " " + unassignedDevicesPageNumber + "/" + unassignedDevicesPageCount);

                    // A length of 0 means "devices" was missing or null. Without rows, lastSentOn
                    // is not updated.
                    if (deviceArrayLength == 0) {
                        return true;
                    } else {
                        // lastSentOn is stored only on the last page. With pageCount 3, only page
                        // 3 writes sentOn, so an interrupted download keeps the earlier value and
                        // asks from that point next time.
                        if (unassignedDevicesPageNumber == unassignedDevicesPageCount) {
                            if (jsonObject.has("sentOn")) {
                                SPreferences.setLastSentOn(this, jsonObject.optString("sentOn"));
                            }

                            return true;
                        } else if ((unassignedDevicesPageNumber != unassignedDevicesPageCount && unassignedDevicesPageNumber != 0 && unassignedDevicesPageCount != 0)) {
                            return true;
                        }
                    }
                }
                // All paths in the try return true, so a stored page or an empty one both count as
                // success.
                return true;
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, ex);
                return false;
            }
        } else if (httpModel != null)
            if (Utils.isNetworkAvailable(this))
                if (httpModel.getException() != null)
                    if (unassignedDevicesPageNumber > 1)
                        return setUnassignedDevicesResponse(getUnassignedDevicesResponse());
        // Also reached for an empty page-1 body, since the retry above only happens for pages
        // after the first.
        return false;
    }

    /**
     * Requests the smart device type list in one call, with no paging. The listing parameters go
     * in one map and the session values in another, and the callback receives both.
     */
    private synchronized HttpModel getSmartDeviceTypeResponse() {
        Login.loginActivity.showProgress(language.get("RequestForSmartDeviceType", "Request for Smart Device Configuration"));
        Map<String, String> params = new HashMap<>();
        params.put("AsArray", "0");
        params.put("action", "list");

        Map<String, String> request = new HashMap<>();
        request.put("start", "0");
        // Asks for records from offset 0 with a limit of 1000.
        request.put("limit", "1000");
        request.put("bdToken", SPreferences.getBdToken(this));
        // Only this request passes the user name through Utils.getURLEncode. The other requests
        // put the raw value in their params.
        request.put("userName", Utils.getURLEncode(username));

        String baseURL = Config.getBaseURL(this, prefixIndex);
        return factoryApiCallback.callSmartDeviceType(baseURL, request, params);
    }

    /**
     * Maps the "records" array to SqLiteSmartDeviceTypeModel objects with Gson. For each record it
     * saves the type's configuration, then updates or inserts the type row matched by serial
     * number prefix. An empty body or a missing "records" key still returns true.
     */
    private synchronized boolean setSmartDeviceTypeResponse(HttpModel httpModel) {
        if (canStop())
            return false;

        try {
            // TextUtils.isEmpty is true for a null body too, so no response text means nothing is
            // stored and the result is true.
            if (!TextUtils.isEmpty(httpModel.getResponse())) {
                JSONObject object = new JSONObject(httpModel.getResponse());
                if (object.has("records")) {
                    if (!object.isNull("records")) {
                        // getJSONArray throws if "records" is not an array, and the outer catch
                        // then makes the method return false.
                        JSONArray objectJSONArray = object.getJSONArray("records");

                        try {
                            // The Gson instance comes from Common.getGsonBuilder(false), so its
                            // field naming rules decide how the record keys map onto the model.
                            Gson gsonBuilder = Common.getGsonBuilder(false);
                            // The anonymous TypeToken subclass keeps the generic type
                            // ArrayList<SqLiteSmartDeviceTypeModel> at runtime, which plain
                            // ArrayList.class cannot express.
                            Type listType = new TypeToken<ArrayList<SqLiteSmartDeviceTypeModel>>() {
                            }.getType();
                            ArrayList<SqLiteSmartDeviceTypeModel> smartDeviceTypes = gsonBuilder.fromJson(objectJSONArray.toString(), listType);

                            // An empty list shows no success message and writes nothing.
                            if (smartDeviceTypes != null) {
                                if (!smartDeviceTypes.isEmpty()) {
                                    Login.loginActivity.showProgress(language.get("SmartDeviceTypeDownloadedSuccessfully", "Smart Device Configuration Downloaded Successfully."));
                                }
                                for (int i = 0; i < smartDeviceTypes.size(); i++) {
                                    SqLiteSmartDeviceTypeModel typeModel = smartDeviceTypes.get(i);
                                    String updatedOn = typeModel.getModifiedOn();
                                    int smartDeviceTypeId = typeModel.getSmartDeviceTypeId();
                                    String name = typeModel.getName();
                                    boolean isHasCabinetHealth = typeModel.getHasCabinetHealth();
                                    boolean isHasPowerSensor = typeModel.getHasPowerSensor();
                                    boolean isHasGPS = typeModel.getHasGPS();
                                    boolean isHasVision = typeModel.getHasVision();
                                    String reference = typeModel.getReference();
                                    String serialNumberPrefix = typeModel.getSerialNumberPrefix();
                                    int hwMajor = typeModel.getHwMajor();
                                    int hwMinor = typeModel.getHwMinor();
                                    double latestFirmwareVersion = typeModel.getLatestFirmware();
                                    String createdOn = typeModel.getCreatedOn();
                                    String fileName = typeModel.getFileName();
                                    float stmLatestVersion = typeModel.getLatestSTMFirmware();
                                    String stmFileName = typeModel.getSTMFileName();
                                    String macAddressFrom = typeModel.getMacAddressFrom();
                                    String macAddressTo = typeModel.getMacAddressTo();
                                    String zipFileName = typeModel.getZIPFileName();

                                    // The configuration is saved for every record, whether or not
                                    // its type row is updated below.
                                    SqLiteSmartDeviceTypeConfigModel sqLiteSmartDeviceTypeConfigModel = new SqLiteSmartDeviceTypeConfigModel();
                                    sqLiteSmartDeviceTypeConfigModel.setSmartDeviceTypeId(smartDeviceTypeId);
                                    sqLiteSmartDeviceTypeConfigModel.setSmartDeviceTypeConfig(typeModel.getSmartDeviceTypeConfig());
                                    sqLiteSmartDeviceTypeConfigModel.save(this);

                                    SqLiteSmartDeviceTypeModel sqLiteSmartDeviceTypeModel = new SqLiteSmartDeviceTypeModel();
                                    // Existing rows are found by serial number prefix, not by type
                                    // id. For a prefix with a row, that row's type id is reset to
                                    // the server's value.
                                    List<SqLiteSmartDeviceTypeModel> models = sqLiteSmartDeviceTypeModel.load(this, " SerialNumberPrefix = ?", new String[]{serialNumberPrefix});

                                    // models.get(0) is used, so when several rows share a prefix
                                    // only the first is updated.
                                    if (!models.isEmpty()) {
                                        sqLiteSmartDeviceTypeModel = models.get(0);

                                        // Saved here first, so the new type id is kept even when
                                        // the modifiedOn check below finds no other change.
                                        sqLiteSmartDeviceTypeModel.setSmartDeviceTypeId(smartDeviceTypeId);
                                        sqLiteSmartDeviceTypeModel.save(this);

                                        // A matching modifiedOn means the stored row is already
                                        // current, so the remaining fields are not copied over.
                                        if (sqLiteSmartDeviceTypeModel.getModifiedOn() != null && sqLiteSmartDeviceTypeModel.getModifiedOn().equals(updatedOn)) {
                                            File sdCard = Environment.getExternalStorageDirectory();
                                            String FilePath = sdCard.toString() + File.separator + "SmartCooler" + File.separator;
                                            String ZipFilePath = FilePath + Utils.GetModifiedHexFileName(zipFileName, true);
                                            File ZipFile = new File(ZipFilePath);
                                        } else {
                                            // The row's id is set to the server type id before
                                            // saving, the same as for a new row.
                                            sqLiteSmartDeviceTypeModel.setId(smartDeviceTypeId);
                                            sqLiteSmartDeviceTypeModel.setSmartDeviceTypeId(smartDeviceTypeId);
                                            sqLiteSmartDeviceTypeModel.setName(name);
                                            sqLiteSmartDeviceTypeModel.setHasCabinetHealth(isHasCabinetHealth);
                                            sqLiteSmartDeviceTypeModel.setHasPowerSensor(isHasPowerSensor);
                                            sqLiteSmartDeviceTypeModel.setHasGPS(isHasGPS);
                                            sqLiteSmartDeviceTypeModel.setHasVision(isHasVision);
                                            sqLiteSmartDeviceTypeModel.setReference(reference);
                                            sqLiteSmartDeviceTypeModel.setSerialNumberPrefix(serialNumberPrefix);
                                            sqLiteSmartDeviceTypeModel.setHwMajor(hwMajor);
                                            sqLiteSmartDeviceTypeModel.setHwMinor(hwMinor);
                                            sqLiteSmartDeviceTypeModel.setLatestFirmware(latestFirmwareVersion);
                                            sqLiteSmartDeviceTypeModel.setCreatedOn(createdOn);
                                            sqLiteSmartDeviceTypeModel.setModifiedOn(updatedOn);
                                            sqLiteSmartDeviceTypeModel.setFileName(fileName);
                                            // STM firmware version and file name are kept only for
                                            // types with vision, and are stored as 0 and empty
                                            // otherwise.
                                            sqLiteSmartDeviceTypeModel.setLatestSTMFirmware(isHasVision ? stmLatestVersion : 0);
                                            sqLiteSmartDeviceTypeModel.setSTMFileName(isHasVision ? stmFileName : "");
                                            sqLiteSmartDeviceTypeModel.setMacAddressFrom(macAddressFrom);
                                            sqLiteSmartDeviceTypeModel.setMacAddressTo(macAddressTo);
                                            // An updated row gets the ZIP file name through
                                            // setBINFileName, while a new row gets it through
                                            // setZIPFileName.
                                            sqLiteSmartDeviceTypeModel.setBINFileName(zipFileName);
                                            sqLiteSmartDeviceTypeModel.save(this);
                                        }
                                    } else {
                                        // No row matches the prefix, so the empty model created
                                        // above is filled and saved as a new type.
                                        sqLiteSmartDeviceTypeModel.setId(smartDeviceTypeId);
                                        sqLiteSmartDeviceTypeModel.setSmartDeviceTypeId(smartDeviceTypeId);
                                        sqLiteSmartDeviceTypeModel.setName(name);
                                        sqLiteSmartDeviceTypeModel.setHasCabinetHealth(isHasCabinetHealth);
                                        sqLiteSmartDeviceTypeModel.setHasPowerSensor(isHasPowerSensor);
                                        sqLiteSmartDeviceTypeModel.setHasGPS(isHasGPS);
                                        sqLiteSmartDeviceTypeModel.setHasVision(isHasVision);
                                        sqLiteSmartDeviceTypeModel.setReference(reference);
                                        sqLiteSmartDeviceTypeModel.setSerialNumberPrefix(serialNumberPrefix);
                                        sqLiteSmartDeviceTypeModel.setHwMajor(hwMajor);
                                        sqLiteSmartDeviceTypeModel.setHwMinor(hwMinor);
                                        sqLiteSmartDeviceTypeModel.setLatestFirmware(latestFirmwareVersion);
                                        sqLiteSmartDeviceTypeModel.setCreatedOn(createdOn);
                                        sqLiteSmartDeviceTypeModel.setModifiedOn(updatedOn);
                                        sqLiteSmartDeviceTypeModel.setFileName(fileName);
                                        sqLiteSmartDeviceTypeModel.setLatestSTMFirmware(isHasVision ? stmLatestVersion : 0);
                                        sqLiteSmartDeviceTypeModel.setSTMFileName(isHasVision ? stmFileName : "");
                                        sqLiteSmartDeviceTypeModel.setMacAddressFrom(macAddressFrom);
                                        sqLiteSmartDeviceTypeModel.setMacAddressTo(macAddressTo);
                                        sqLiteSmartDeviceTypeModel.setZIPFileName(zipFileName);
                                        sqLiteSmartDeviceTypeModel.save(this);

                                    }
                                }
                            }

                        } catch (Exception ex) {
                            // Errors in Gson mapping or in saving are logged here and not passed
                            // on, so the method still returns true below.
                            MyBugfender.Log.e(TAG, ex);
                        }
                    }
                }
            }
            // Returned when the body was empty, when "records" was missing or null, and after the
            // records were processed.
            return true;
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        // Reached when the outer JSON cannot be parsed or another exception escapes the inner
        // block.
        return false;
    }

    private void loginSuccess() {
        // Navigation happens only for a run started with the progress dialog on and a login screen
        // still present. Other runs finish without changing screens.
        if (Login.loginActivity != null && showProgressDialog) {
            if (!Login.loginActivity.isFinishing()) {
                // Stores the credentials again, skipping empty values, so that a run with the
                // login stage off still keeps the user name and password it was given.
                if (!TextUtils.isEmpty(username))
                    SPreferences.setUserName(this, username);
                if (!TextUtils.isEmpty(password))
                    SPreferences.setPassword(this, password);

                // Finds the server whose id equals prefixIndex in the offline server list, stores
                // its name and URL, and stops at the first match. When there is no match, the
                // stored server details are left as they were.
                List<ServerInfoModel> serverInfoModels = ServerConfig.getOfflineList(this);
                if (serverInfoModels != null) {
                    for (ServerInfoModel s : serverInfoModels) {
                        if (s.getId() == prefixIndex) {
                            SPreferences.setServerName(this, s.getName());
                            SPreferences.setServerURL(this, s.getUrl());
                            break;
                        }
                    }
                }

                // Screen changes must run on the UI thread, so dismissing progress and moving to
                // the next page are posted there from the worker thread.
                Login.loginActivity.runOnUiThread(() -> {
                    try {
                        Login.loginActivity.dismissProgress();
                        // The static activity is checked again inside the posted task, since it is
                        // read when the task runs, not when it was posted.
                        if (Login.loginActivity != null) {
                            Login.loginActivity.moveToNextPage();
                        }
                    } catch (Exception e) {
                        MyBugfender.Log.e(TAG, e);
                    }
                });
            }
        }
    }

}
