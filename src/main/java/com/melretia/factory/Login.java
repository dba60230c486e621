/*
 * Drives the sign-in screen. On start it either jumps straight to the next screen, when a stored
 * server, stored credentials and no logout flag allow it, or wires up the server picker, language
 * picker and login button. An online login hands the typed credentials and the chosen server id to
 * BackgroundService as an ACTION_SYNC intent. An offline login is checked locally against the
 * stored credentials and the calendar date of the last login. The chosen server is held in
 * Prefix_Index, ServerName and ServerURL, which only setServerDetails fills, from the stored list,
 * the fetched list or the picker.
 */
package com.melretia.factory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bugfender.sdk.MyBugfender;
import com.melretia.common.AppInfoUtils;
import com.melretia.factory.databinding.ActivityLoginBinding;
import com.melretia.factory.utils.FactoryUtils;
import com.melretia.services.BackgroundService;
import com.insigmainc.location.GetLocationUtils;
import com.insigmainc.permissionutil.CPCallback;
import com.insigmainc.permissionutil.CheckPermission;
import com.insigmainc.permissionutil.model.PermissionModel;
import com.lelibrary.androidlelibrary.config.HarborCredentials;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.ServerConfig;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.ServerInfoModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener for the server and language selectors, and as the callback of the
 * CheckPermission helper created in onCreate, which drives getPermissionModelList, isGranted and
 * onStopApp.
 */
@SuppressLint({"NewApi", "SetTextI18n"})
public class Login extends Activity implements View.OnClickListener, CPCallback {
    private static final String TAG = Login.class.getName();
    // Set in onCreate and cleared in onDestroy, so it is null whenever no Login screen exists; any
    // reader must check for null before calling showProgress, dismissProgress or moveToNextPage on
    // it.
    public static Login loginActivity;
    private ActivityLoginBinding binding;

    // Hold the values stored in SPreferences, not what is typed; the offline branch compares the
    // input against them and moveToNextPage builds HarborCredentials from them.
    private String savedUserName = "";
    private String savedPassword = "";
    private GetLocationUtils getLocationUtils = null;
    private Language language = null;
    private CheckPermission checkPermission = null;

    // Id of the chosen server; zero or less means none is chosen, which blocks both login and
    // forgot password. Starts at 0 and changes only in setServerDetails.
    private int Prefix_Index = 0;
    private String ServerName = "";
    private String ServerURL = "";
    // Row last checked in the server picker; -1 means not yet known, so changeServer looks it up
    // from the stored prefix index on first open.
    private int checkedItem = -1;
    // Created lazily on the UI thread by showProgress and reused for every later message.
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login);
        loginActivity = this;
        savedUserName = SPreferences.getUserName(this);
        savedPassword = SPreferences.getPassword(this);
        // A false result means checkLoginCall has already started the next screen and finished
        // this one, so none of the set-up below runs.
        if (checkLoginCall()) {
            // Read again because checkLoginCall may just have wiped the stored user name and
            // password when no server name was stored.
            savedUserName = SPreferences.getUserName(this);
            savedPassword = SPreferences.getPassword(this);
            binding.txtServerSelect.setOnClickListener(this);
            ServerConfig.setBaseUrl("https://factory-server.example/");
            getServerInfo();

            binding.changeLanguageLayout.setOnClickListener(this);
            binding.txtCurrentLanguage.setText("" + Language.getInstance().getCurrentLanguageName());


            try {
                // Overwritten moments later by updateText, which adds the localized Version label;
                // a missing package is only logged.
                binding.txtAppVersion.setText("v " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                MyBugfender.Log.e(TAG, "Version name not found", e);
            }
            // The fields are prefilled only with non-empty stored values.
            if (savedUserName != null && savedUserName.length() > 0) {
                binding.edtUserName.setText(savedUserName);
            }
            if (savedPassword != null && savedPassword.length() > 0) {
                binding.edtPassword.setText(savedPassword);
            }

            // Status bar colouring needs API 21; older devices keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }

            // A long press on the version text shows the Wi-Fi MAC address of the device and opens
            // the bundled release history from a raw resource.
            binding.txtAppVersion.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    String macAddr = Utils.getWIFIMacAddress(getApplicationContext());
                    binding.txtGatewayHubMacAddress.setVisibility(View.VISIBLE);
                    binding.txtGatewayHubMacAddress.setText(language.get("HubMAC", "Hub MAC") + " : " + macAddr);
                    showVersionHistory(R.raw.release_history_frigoglass_zxing);
                    return true;
                }
            });
            binding.txtForgotPassword.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Forgot password needs a chosen server, whose id is passed on as
                    // extra_Server_Index.
                    if (Prefix_Index <= 0) {
                        Common.showAlertDialog(Login.this, language.get("SelectServer", "Please select server first."), null, false);
                        return;
                    }
                    Intent intent = new Intent(Login.this, ForgotPassword.class);
                    intent.putExtra("extra_Server_Index", Prefix_Index);
                    startActivity(intent);
                }
            });
            binding.txtBackupDB.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Utils.copyDBToLocal(Login.this);
                }
            });
            binding.loginBtn.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    try {
                        // Nothing at all happens when isDozeWhiteListing returns false; the checks
                        // run in this order: server chosen, both fields non-empty, network
                        // available.
                        if (Common.isDozeWhiteListing(Login.this)) {
                            String userName = binding.edtUserName.getText().toString();
                            String password = binding.edtPassword.getText().toString();
                            if (Prefix_Index <= 0) {
                                Common.showAlertDialog(Login.this, language.get("SelectServer", "Please select server first."), null, false);
                                return;
                            }
                            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                                Common.showAlertDialog(Login.this, language.get("CorrectUserNamePassword", "Username and password does not exist"), null, false);
                                return;
                            }
                            // Offline, the user name must match the stored one ignoring case, the
                            // password must match exactly and the chosen server must equal the
                            // stored prefix index; any mismatch shows only the check-internet
                            // alert.
                            if (!Utils.isNetworkAvailable(getApplicationContext())) {

                                // Offline login is allowed only with the stored credentials on the day of the last login
                                if (savedUserName.equalsIgnoreCase(userName) && savedPassword.equals(password) && Prefix_Index == SPreferences.getPrefix_Index(Login.this)) {
                                    // The stored server is rewritten only when one is already
                                    // stored; since Prefix_Index equals the stored index here,
                                    // this refreshes the stored name and URL from the current
                                    // selection.
                                    if (!TextUtils.isEmpty(SPreferences.getServerName(getApplicationContext()))) {
                                        SPreferences.setPrefix_Index(getApplicationContext(), Prefix_Index);
                                        SPreferences.setServerName(getApplicationContext(), ServerName);
                                        SPreferences.setServerURL(getApplicationContext(), ServerURL);
                                    }
                                    // Compares calendar dates, not elapsed time: a last login at
                                    // 23:50 allows an offline login at 23:59 that day but not at
                                    // 00:05 the next day. Checking YEAR as well rejects the same
                                    // day number in a different year.
                                    long lastLogin = SPreferences.getLastLogin(getApplicationContext());
                                    Calendar preCal = Calendar.getInstance();
                                    preCal.setTimeInMillis(lastLogin);
                                    Calendar nowCal = Calendar.getInstance();
                                    if (nowCal.get(Calendar.YEAR) == preCal.get(Calendar.YEAR)
                                            && nowCal.get(Calendar.DAY_OF_YEAR) == preCal.get(Calendar.DAY_OF_YEAR)) {
                                        moveToNextPage();
                                    } else {
                                        // On any other day the session is marked both logged out
                                        // and expired, so checkLoginCall will not skip this screen
                                        // on the next start.
                                        Common.showAlertDialog(Login.this, language.get("SessionExpired", "Session expired, please check your internet connection and login again"), null, false);
                                        SPreferences.setIsLogout(getApplicationContext(), true);
                                        SPreferences.setIsSessionExpired(getApplicationContext(), true);
                                    }
                                } else {
                                    Common.showAlertDialog(Login.this, language.get("CheckInternet", "Please check your internet connection and try again."), null, false);
                                }

                                return;
                            }
                            // Online login is delegated to BackgroundService. The extras switch on
                            // login, progress, release data, localization, unassigned devices,
                            // offline association upload and smart device types, and switch off
                            // whitelist, info and remote commands. The typed credentials and
                            // server id travel in the intent; this handler itself never moves to
                            // the next screen.
                            Intent intent = new Intent(Intent.ACTION_SYNC, null, getApplicationContext(), BackgroundService.class);
                            intent.putExtra(BackgroundService.EXTRA_SHOW_PROGRESS_DIALOG_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_RELEASE_DATA_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_LOGIN_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_LOCALIZATION_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_USERNAME, userName);
                            intent.putExtra(BackgroundService.EXTRA_PASSWORD, password);
                            intent.putExtra(BackgroundService.EXTRA_PREFIX_INDEX, Prefix_Index);
                            intent.putExtra(BackgroundService.EXTRA_WHITELIST_ENABLE, false);
                            intent.putExtra(BackgroundService.EXTRA_UNASSIGNED_DEVICES_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_UPLOAD_OFFLINE_ASSOCIATION_DATA_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_INFO_BD_ENABLE, false);
                            intent.putExtra(BackgroundService.EXTRA_SMART_DEVICE_TYPE_ENABLE, true);
                            intent.putExtra(BackgroundService.EXTRA_REMOTE_COMMAND_ENABLE, false);
                            getApplicationContext().startService(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Common.showAlertDialog(Login.this, language.get("IssueOccurWhileLogin", "Issue occur while login."), null, false);
                    }
                }
            });
            Common.isDozeWhiteListing(Login.this);
            updateText();
            // Starts the permission check; the outcome comes back through isGranted or onStopApp
            // below.
            checkPermission = new CheckPermission(this, null, this);
            checkPermission.IsPermissionsGranted();
        }
    }

    /**
     * This method calls every time, when we need to verify the permissions.
     */
    @Override
    public Map<String, PermissionModel> getPermissionModelList() {
        // Each permission maps to a model with a display label and 0; the read-storage and
        // coarse-location entries carry empty labels.
        Map<String, PermissionModel> permissionModelList = new HashMap<>();
        permissionModelList.put(Manifest.permission.CAMERA, new PermissionModel("Camera", 0));
        permissionModelList.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionModel("Storage", 0));
        permissionModelList.put(Manifest.permission.READ_EXTERNAL_STORAGE, new PermissionModel("", 0));
        permissionModelList.put(Manifest.permission.ACCESS_FINE_LOCATION, new PermissionModel("Location", 0));
        permissionModelList.put(Manifest.permission.ACCESS_COARSE_LOCATION, new PermissionModel("", 0));
        return permissionModelList;
    }

    /**
     * This method calls every time, when all permissions are granted for the device.
     */
    @Override
    public void isGranted() {
        // Location tracking is created only once permissions are granted, which is why onResume,
        // onActivityResult and onRequestPermissionsResult each check getLocationUtils for null
        // first.
        getLocationUtils = new GetLocationUtils(this, null, true, false, true);
        getLocationUtils.onCreate();
        binding.loginBtn.setVisibility(View.VISIBLE);
    }


    /**
     * This method calls when user leaves the activity in between the permission checks.
     */
    @Override
    public void onStopApp() {
        finish();
    }

    // Applies the stored prefix index twice: first from the offline list, then from the list
    // handed to the fetch callback, whose match overwrites the first. If neither list has the
    // stored id, Prefix_Index stays at 0 and the selector text is left unchanged.
    private void getServerInfo() {
        List<ServerInfoModel> model = ServerConfig.getOfflineList(Login.this);
        if (model != null) {
            for (ServerInfoModel m : model) {
                if (m != null) {
                    if (m.getId() == SPreferences.getPrefix_Index(getApplicationContext())) {
                        setServerDetails(m);
                        break;
                    }
                }
            }
        }
        ServerConfig.fetchServerList(Login.this, new ServerConfig.ServerListCallBack() {
            @Override
            public void getServerList(List<ServerInfoModel> model) {
                if (model != null) {
                    for (ServerInfoModel m : model) {
                        if (m != null) {
                            if (m.getId() == SPreferences.getPrefix_Index(getApplicationContext())) {
                                setServerDetails(m);
                                break;
                            }

                        }
                    }
                }
            }
        });
    }

    // Reapplies every localized text; changeLanguage calls it after a switch so the screen updates
    // without a restart.
    private void updateText() {
        binding.edtUserName.setHint(language.get("UserNameHint", "Username"));
        binding.edtPassword.setHint(language.get("PasswordHint", "Password"));
        binding.loginBtn.setText(language.get("Login", "Login"));

        try {
            binding.txtAppVersion.setText(language.get("Version", "Version") + " : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            MyBugfender.Log.e(TAG, "Version name not found", e);
        }
        // Html.fromHtml with a u tag underlines the link-like text.
        binding.txtForgotPassword.setText(Html.fromHtml("<u>" + language.get("ForgotPassword", "Forgot Password") + "</u>"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null until isGranted has run, so nothing is requested before permissions are granted.
        if (getLocationUtils != null) {
            getLocationUtils.LocationUpdateRequest();
        }
    }

    /**
     * This method trigger, when any intent returns the values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // Results are forwarded to both helpers, since either may have started the request that
        // produced them.
        if (getLocationUtils != null) {
            getLocationUtils.onActivityResult(requestCode, resultCode, data);
        }
        if (checkPermission != null) {
            checkPermission.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyBugfender.Log.d(TAG, getClass().getSimpleName() + " onRequestPermissionsResult requestCode = " + requestCode + " permissions[] = "
                + permissions + " grantResults[] = " + grantResults);
        if (getLocationUtils != null) {
            getLocationUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (checkPermission != null) {
            checkPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Returns isUpdate only when the given version code is newer than the installed one; for
    // example latest 12 with installed 10 returns isUpdate, while latest 10 or lower returns
    // false.
    public boolean checkUpdateApp(int latestVersion, boolean isUpdate) {
        if (latestVersion > AppInfoUtils.getAppVersionCode(getApplicationContext())) {
            return isUpdate;
        }
        return false;
    }

    // Shows a non-cancelable prompt. OK opens the store app through a market URI and falls back to
    // the store web page when no activity handles that URI; Cancel only closes the dialog. Any
    // exception while building the dialog is printed, and no dialog appears.
    public void showMustUpdateAlert() {
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setCancelable(false);
            dialog.setMessage(language.get("InstallationMustUpdate", "You must need to upgrade the app."));
            dialog.setPositiveButton(language.get("OK", "Ok"), new DialogInterface.OnClickListener() {

                @SuppressWarnings("deprecation")
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                        final String appPackageName = getPackageName();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNegativeButton(language.get("CANCEL", "Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reads a raw text resource into a dialog; when reading throws IOException the error is logged
    // and the dialog still opens with a null message.
    private void showVersionHistory(int resId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String releaseHistoryText = null;
        try {
            InputStream inputStream = this.getResources().openRawResource(resId);
            releaseHistoryText = Utils.readStringFromStream(inputStream);
            inputStream.close();
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }
        builder.setMessage(releaseHistoryText).setCancelable(true).setPositiveButton(language.get("OK", "Ok"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        }).show();
    }

    // Returns true when this screen should stay. With no stored server name it resets to a fresh
    // state: logout and expiry flags set, prefix index 0 and both credentials wiped. With a stored
    // server, both credentials non-empty, no logout flag and the activity not finishing, it opens
    // the next screen and returns false.
    private boolean checkLoginCall() {
        if (TextUtils.isEmpty(SPreferences.getServerName(this))) {
            SPreferences.setIsLogout(this, true);
            SPreferences.setIsSessionExpired(this, true);
            SPreferences.setPrefix_Index(this, 0);
            SPreferences.setUserName(this, "");
            SPreferences.setPassword(this, "");
            return true;
        }
        if (!TextUtils.isEmpty(SPreferences.getUserName(this)) && !TextUtils.isEmpty(SPreferences.getPassword(this)) && !SPreferences.getIsLogout(this) && !isFinishing()) {
            moveToNextPage();
            return false;
        }
        return true;

    }

    // Marks the user as logged in and stores the saved credentials with the stored server id in
    // Common.harborCredentials. It then hides the keyboard and sets the factory manufacturer to 0.
    // FactorySettings opens when FactoryUtils reports pool data, FactoryChooseBottler otherwise,
    // and this screen finishes.
    public synchronized void moveToNextPage() {
        MyBugfender.Log.d(TAG, "Method => moveToNextPage");
        SPreferences.setIsLogout(Login.this, false);
        Common.harborCredentials = new HarborCredentials(savedUserName, savedPassword,SPreferences.getPrefix_Index(Login.this));
        if (binding.loginBtn != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(binding.loginBtn.getWindowToken(), 0);
        }
        SPreferences.getFactoryManufacturer(Login.this, -1);
        SPreferences.setFactoryManufacturer(Login.this, 0);
        Intent intent;
        if (FactoryUtils.isPoolHasData(Login.this)) {
            intent = new Intent(Login.this, FactorySettings.class);
        } else {
            intent = new Intent(Login.this, FactoryChooseBottler.class);
        }
        startActivity(intent);
        finish();
        return;
    }


    /**
     * Shows the sync's progress; called from the sync's worker thread.
     */
    public void showProgress(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // One dialog is reused and only its message changes, so repeated calls never stack
                // dialogs; it is not shown while the activity is finishing.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(Login.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(message);
                if (!progressDialog.isShowing() && !isFinishing()) {
                    progressDialog.show();
                }
            }
        });
    }

    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog was ever created or it is already hidden.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * This method trigger to destroy all allocated objects
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getLocationUtils != null) {
            getLocationUtils.onDestroy();
        }
        if (checkPermission != null) {
            checkPermission.onDestroy();
        }
        // Clears the static reference so the destroyed activity can no longer be reached through
        // it.
        loginActivity = null;
    }

    @Override
    public void onClick(View view) {
        // Only the language and server selectors are routed here; the other buttons have their own
        // listeners.
        if (view.getId() == R.id.changeLanguageLayout) {
            changeLanguage();
        } else if (view.getId() == R.id.txtServerSelect) {
            changeServer();
        }
    }

    private void changeLanguage() {
        try {
            // Preselects the row of the current language, or none (-1) when that name is not in
            // the list.
            final String[] listItems = language.getLanguageNameList();
            int defaulCheckedItem = -1;
            for (int i = 0; i < listItems.length; i++) {
                if (!TextUtils.isEmpty(listItems[i]) && listItems[i].equals(Language.getInstance().getCurrentLanguageName())) {
                    defaulCheckedItem = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Change Language!");
            builder.setSingleChoiceItems(listItems, defaulCheckedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    // A choice stores the language, updates its label and reruns updateText.
                    language.setCurrentLanguageName(getApplicationContext(), listItems[i]);
                    binding.txtCurrentLanguage.setText("" + listItems[i]);
                    updateText();
                }
            });
            builder.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    private void changeServer() {
        try {
            // The picker uses only the offline list, never the fetched one; the tapped row index i
            // selects listItems.get(i).
            final List<ServerInfoModel> listItems = ServerConfig.getOfflineList(this);
            String[] serverArray = ServerConfig.getServerNameList(listItems);
            // Looked up only on the first open; later opens keep the last choice in this screen
            // checked. If the stored id is not in the list it stays -1 and no row is checked.
            if (checkedItem == -1) {
                for (int i = 0; i < listItems.size(); i++) {
                    if (listItems.get(i).getId() == SPreferences.getPrefix_Index(this)) {
                        checkedItem = i;
                        break;
                    }
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Select Server!");
            builder.setSingleChoiceItems(serverArray, checkedItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                    checkedItem = i;
                    setServerDetails(listItems.get(i));
                }
            });
            builder.show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // A null server is ignored, leaving the previous selection and selector text as they were.
    private void setServerDetails(ServerInfoModel server) {
        if (server != null) {
            Prefix_Index = server.getId();
            ServerName = server.getName();
            ServerURL = server.getUrl();
            binding.txtServerSelect.setText(ServerName);
        }
    }
}
