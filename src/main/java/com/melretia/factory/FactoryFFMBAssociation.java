/*
 * Runs the factory association of one BLE tag, picked by the MAC address passed in, from scan to
 * server upload. The scanner and SmartDeviceManager report back through the callback methods here,
 * and a matching scan result leads to connect and then, after onConnect, to
 * initExecuteForAssociation. That method builds the device settings from a stored JSON config and
 * an unused pool row, then starts a step machine. In it currentStepSetCommand is advanced by
 * nextStepSetCommands and run by executeCurrentStepSetCommands, and each step sends one command
 * whose reply, timeout or disconnect marks its icon and either moves on or switches to fail. The
 * last step, doAssociation, closes the link, stores the association and white-list rows, and an
 * AsyncTask posts every stored association to the server before moving to the next screen.
 */
package com.melretia.factory;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugfender.sdk.MyBugfender;
import com.melretia.factory.databinding.ActivityFactoryFfmbAssociationBinding;
import com.melretia.factory.utils.FactoryUtils;
import com.lelibrary.androidlelibrary.ble.BluetoothLeDeviceStore;
import com.lelibrary.androidlelibrary.ble.BluetoothLeScanner;
import com.lelibrary.androidlelibrary.ble.BluetoothUtils;
import com.lelibrary.androidlelibrary.ble.ScanType;
import com.lelibrary.androidlelibrary.ble.ScannerCallback;
import com.lelibrary.androidlelibrary.ble.SmartDevice;
import com.lelibrary.androidlelibrary.ble.SmartDeviceCallback;
import com.lelibrary.androidlelibrary.ble.SmartDeviceManager;
import com.lelibrary.androidlelibrary.ble.SmartDeviceModel;
import com.lelibrary.androidlelibrary.ble.SmartDeviceType;
import com.lelibrary.androidlelibrary.ble.SmartDeviceUtils;
import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.config.Config;
import com.lelibrary.androidlelibrary.config.DateUtils;
import com.lelibrary.androidlelibrary.config.HarborCredentials;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.localization.Language;
import com.lelibrary.androidlelibrary.model.BLETagModel;
import com.lelibrary.androidlelibrary.model.CommandDataModel;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.lelibrary.androidlelibrary.model.InstallationCommandDataModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFailAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLitePoolDataModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSmartDeviceTypeConfigModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteUnassignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteWhiteListDeviceModel;
import com.lelibrary.androidlelibrary.webservice.SmartDeviceDefaultConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Implements both the scanner and the device callbacks, so scan results, link state and command
 * replies all arrive in this one class. Most callbacks that change views hop to the UI thread with
 * runOnUiThread, and each runnable posted through mHandler runs on the main looper.
 */
@SuppressLint("SetTextI18n")
public class FactoryFFMBAssociation extends Activity implements
        ScannerCallback, SmartDeviceCallback {

    /**
     * Log tag used by every MyBugfender call in this class.
     */
    private static final String TAG = "FrigoglassFFMB";
    private ActivityFactoryFfmbAssociationBinding binding;
    /**
     * Read from the extras and handed on unchanged to the next screen in gotoNextScreen; nothing
     * else here reads it.
     */
    private int Selected_Device = 0;
    /**
     * All three come from the launching intent and default to empty. MACAddress picks the one
     * device to connect to, CoolerSN is what saveOfflineAssociation stores, and BTSN is only shown
     * in its field.
     */
    private String CoolerSN = "", BTSN = "", MACAddress = "";
    /**
     * Created in onCreate for the target MAC and stopped in scanToConnect, onDeviceFound and
     * onDestroy.
     */
    private BluetoothLeScanner mScanner;
    /**
     * Set to null in onDestroy, so callbacks that arrive later skip their manager calls through
     * their null checks.
     */
    private SmartDeviceManager connectionManager = null;
    /**
     * Bound to the main looper, so cancelCommand, the step runnables, the scan timer and every
     * delayed command send run on the UI thread one after another.
     */
    private Handler mHandler = null;

    /**
     * Decides whether a drop opens the retry dialog: onDisconnect offers a retry only while this
     * is false and then sets it true, so one drop gives one dialog. onConnect sets it true, so the
     * disconnects made on purpose by fail and doAssociation open none; connect, the post-connect
     * check and cancelCommand outside a run clear it again.
     */
    private boolean IsConnectedSingleTime = false;
    /**
     * Taken from the device in onConnect; the default stands until a device has connected.
     */
    private SmartDeviceType smartDeviceType = SmartDeviceType.SmartTagV2R1;

    /**
     * defaultCommandTimeout is the 5000 ms that executeCommand arms for each command before
     * cancelCommand fires.
     */
    private int fetchDataTimeout = 30 * 1000, defaultCommandTimeout = 5 * 1000;
    /**
     * Set inside the delayed send in executeCommand, so it names the last command handed to the
     * manager; cancelCommand puts it in its timeout message.
     */
    private Commands mCurrentCommand = null;
    /**
     * Built in initExecuteForAssociation from the device type's JSON config, then partly
     * overwritten with the pool identifiers and the device's URL. Every payload builder reads it,
     * so no step may run before it has been set.
     */
    private SmartDeviceDefaultConfiguration smartDeviceDefaultConfiguration;
    /**
     * True from the first step until a step fails. While true, a reply, a timeout or a disconnect
     * is reported against the current step; while false, replies are ignored and a timeout just
     * closes the link.
     */
    private boolean isConfigurationRunning = false;
    /**
     * Maps each step that waits for a device reply to its status icon.
     * updateExecutionCommandStatus moves the run on only for steps found here, so a step with no
     * entry stays where it is after its reply.
     */
    private HashMap<ProcessStepInstallationCommand, ImageView> installationCommandImageViewKeyList = new HashMap<>();

    /**
     * False while a scan is running and set true once the wanted MAC is seen; onScanFinished shows
     * the not-found dialog only while it is still false. It is also set true around deliberate
     * stops so that a stop is not read as a miss.
     */
    private boolean IsDeviceFoundInScan = false;

    /**
     * Localization lookup; each call passes a key and an English fallback text.
     */
    private Language language = null;

    /**
     * The pool row whose Eddystone and iBeacon identifiers were chosen for the device, or null
     * when the pool had no unused row.
     */
    private SqLitePoolDataModel poolDataModel = null;

    /**
     * Reads the extras, fills the labels, shows the layouts that suit the cooler SN and the stored
     * association place, builds the connection manager, scanner and handler, resets the step icons
     * and starts the first scan. The manager and handler must exist before scanToConnect runs,
     * since the scan timer posts through mHandler.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        language = Language.getInstance();

        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_ffmb_association);

        MyBugfender.Log.w(TAG, "onCreate");

        // With no extras the empty defaults stay, and with an empty MACAddress onDeviceFound never
        // connects, so the scan ends in the not-found dialog.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Selected_Device = getIntent().getExtras().getInt("Selected_Device", 0);
            CoolerSN = getIntent().getExtras().getString("CoolerSN", "");
            BTSN = getIntent().getExtras().getString("BTSN", "");
            MACAddress = getIntent().getExtras().getString("MACADDRESS", "");
        }

        setTitle("Sollatek FFM-B Association");

        //region Set Label
        binding.txtCoolerSNLabel.setText("" + language.get("FrigoCoolerSN", "Cooler SN"));
        binding.txtBTSNLabel.setText("" + language.get("FrigoBTSN", "BT SN"));
        binding.txtMACAddressLabel.setText("" + language.get("FrigoMACAddress", "MAC Address") + " :");
        binding.edtCoolerSN.setText(CoolerSN);
        binding.edtBTSN.setText(BTSN);
        binding.txtMacAddress.setText(MACAddress);
        //endregion

        //region Check the cooler sn greater than 18 to save details.
        if (FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
            // The save-cooler-SN row is hidden when FactoryUtils.isGreaterThan18 is true for the
            // SN; makeCommandList applies the same test when it leaves that step out of the icon
            // map.
            binding.saveCoolerSNLayout.setVisibility(View.GONE);
        } else {
            binding.saveCoolerSNLayout.setVisibility(View.VISIBLE);
        }
        //endregion

        //region set the advertisment performed
        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
            // Place 0 shows the advertisement-OFF step and place 1 the ON step, matching the
            // branch nextStepSetCommands takes after saveAssociateStatusWithTime; any other value
            // leaves both layouts as inflated.
            binding.setAdvertismentOFFLayout.setVisibility(View.VISIBLE);
            binding.setAdvertismentONLayout.setVisibility(View.GONE);
        } else if ((SPreferences.getAssociationPlace(getApplicationContext()) == 1)) {
            binding.setAdvertismentOFFLayout.setVisibility(View.GONE);
            binding.setAdvertismentONLayout.setVisibility(View.VISIBLE);
        }
        //endregion

        // Initialize Smart Device Manager
        connectionManager = new SmartDeviceManager(this, this, true);
        // The activity is passed as the callback, so connect, disconnect and command replies come
        // back to the SmartDeviceCallback methods below.
        connectionManager.setMaxAttempts(2);
        mScanner = new BluetoothLeScanner("FactoryFFMBAssociation", this, getApplicationContext(), false, false);
        // Narrows the scan to the target MAC; onDeviceFound still compares each address before it
        // connects.
        mScanner.setSpecificMacAddressForScanning(MACAddress);
        mHandler = new Handler(getMainLooper());

        // Puts every step icon to pending and fills the step-to-icon map before any reply can
        // arrive.
        makeCommandList();

        // Connect and Associate
        scanToConnect();

    }

    /**
     * Consumes the back key and shows a toast instead, so back never leaves this screen while a
     * device is being set up; any other key takes the normal path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back Key Disable
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getApplicationContext(),
                    "" + language.get("FrigoBackKeyDisabled", "Sorry, Back Key Is Disabled.")
                    , Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Relabels the shared menu with localized titles each time it is shown, and hides the
     * database-backup entry when the menu has one.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_home).setTitle("" + language.get("FrigoMenuHome", "Home"));
        menu.findItem(R.id.action_upload_association_data).setTitle("" + language.get("FrigoMenuUploadAssociationData", "Upload Association Data"));
        menu.findItem(R.id.action_success_association_info).setTitle("" + language.get("FrigoMenuSuccessAssociationInfo", "Success Association Info"));
        menu.findItem(R.id.action_failure_association_info).setTitle("" + language.get("FrigoMenuFailureAssociationInfo", "Failure Association Info"));
        menu.findItem(R.id.action_logout).setTitle("" + language.get("FrigoMenuLogout", "Logout"));
        menu.findItem(R.id.action_association_overview).setTitle("" + language.get("FrigoMenuAssociationOverview", "Association Overview"));
        MenuItem item = menu.findItem(R.id.action_db_backup);
        if (item != null) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.frigoglass_general, menu);
        return true;
    }

    /**
     * Each known entry hands off to a FactoryUtils navigation or logout helper; the item is still
     * passed to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_upload_association_data:
                FactoryUtils.goToUploadAssociationData(FactoryFFMBAssociation.this);
                break;
            case R.id.action_success_association_info:
                FactoryUtils.goToSuccessAssociationInfo(FactoryFFMBAssociation.this);
                break;
            case R.id.action_failure_association_info:
                FactoryUtils.goToFailAssociationInfo(FactoryFFMBAssociation.this);
                break;
            case R.id.action_association_overview:
                FactoryUtils.goToAssociationOverview(FactoryFFMBAssociation.this);
                break;
            case R.id.action_logout:
                FactoryUtils.Logout(FactoryFFMBAssociation.this, true);
                break;
            case R.id.action_home:
                FactoryUtils.goToHome(FactoryFFMBAssociation.this);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Restarts the search for the target device: any running scan and timer are stopped, then a
     * new timer and scan start. The retry dialog, the not-found dialog and the failure dialog all
     * call it, so it may run while an earlier scan is still going.
     */
    private void scanToConnect() {
        if (mScanner != null) {

            // Stop Timer
            stopTimer();
            // Marked found while the old scan stops, so if the stop reports onScanFinished that
            // callback does not read it as a miss and open the not-found dialog.
            IsDeviceFoundInScan = true;

            //Stop If Scanning
            mScanner.stopScanDevice();
            if (binding.progressBar != null) {
                binding.progressBar.setIndeterminate(true);
            }

            // Start Timer
            startTimer();
            // Cleared just before the new scan begins; only a matching onDeviceFound sets it
            // again.
            IsDeviceFoundInScan = false;
            // Starts the installation-type scan; onDeviceFound reports each device it sees and
            // onScanFinished reports the end.
            mScanner.startScanDevice(60000, true, ScanType.FFMBInstallation);
        }
    }

    /**
     * Scan errors are not handled here; the timer keeps ticking until something stops it.
     */
    @Override
    public void onScanFailed(int errorCode) {

    }

    /**
     * Checks each result on the UI thread. A device whose address equals MACAddress, ignoring
     * case, stops the timer and the scan and is connected; any other address is only logged. A
     * null device, a null store or an empty MACAddress leaves the result unused.
     */
    @Override
    public void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, SmartDevice device, Context hostContext,
                              boolean isDuplicate, SmartDeviceModel smartDeviceModel) {
        MyBugfender.Log.w(TAG, "onDeviceFound");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With the scan limited to one MAC this check is the final gate; a mismatch is
                    // logged and the scan goes on.
                    if (device != null && deviceStore != null && !TextUtils.isEmpty(MACAddress)) {
                        String Macaddress = device.getAddress();
                        if (MACAddress.equalsIgnoreCase(Macaddress)) {
                            MyBugfender.Log.w(TAG, "Device Available MACAddress : " + Macaddress);
                            IsDeviceFoundInScan = true;
                            if (binding.progressBar != null) {
                                binding.progressBar.setIndeterminate(false);
                            }
                            if (mScanner != null) {
                                stopTimer();
                                mScanner.stopScanDevice();
                            }
                            // Kept in a shared static so that initExecuteForAssociation, FetchData
                            // and ConnectionRetry all act on this device for the rest of the run.
                            Utils.smartDeviceForDashboardActivity = device;
                            connect(Utils.smartDeviceForDashboardActivity);
                        } else {
                            MyBugfender.Log.w(TAG, "Device MACAddress Not Match : " + Macaddress);
                        }
                    }
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        });
    }

    /**
     * Called when the scan ends. It stops the timer and clears the progress bar, and when the
     * target was never seen it shows the not-found error; dismissing that error starts a new scan,
     * so the screen loops until the device turns up.
     */
    @Override
    public void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, Context hostContext, boolean IsSuccess) {
        MyBugfender.Log.w(TAG, "onScanFinished");
        stopTimer();
        if (binding.progressBar != null) {
            binding.progressBar.setIndeterminate(false);
        }
        // Skipped while the activity is finishing so no dialog opens over a closing screen.
        if (!isFinishing()) {
            if (!IsDeviceFoundInScan) {
                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 61, "FF0000", true,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                //region Yes Call For Scan Again
                                scanToConnect();
                                //endregion
                            }
                        });
            }
        }
    }

    /**
     * Starts a fresh connection attempt: both run flags are cleared, the icons and link view are
     * reset, the device password is set and the manager is asked to connect. onConnect or
     * onDisconnect continues from there.
     */
    private void connect(SmartDevice smartDevice) {
        MyBugfender.Log.w(TAG, "connect");
        try {
            // Clearing these first means a drop before onConnect opens the retry dialog, and a
            // late reply from an earlier run is ignored instead of being marked on a step.
            IsConnectedSingleTime = false;
            isConfigurationRunning = false;
            binding.progressBar.setIndeterminate(true);
            makeCommandList();
            IsConnected(false);

            // Connect to device
            if (smartDevice != null) {
                // Setup device password
                smartDevice.setPassword(Utils.getBLEPassword(getApplicationContext(), smartDevice.getAddress(), null));

                // Connect
                sendUpdate("" + language.get("ConnectingTo", "Connecting To") + " : " + smartDevice.getSerialNumber(), true);

                if (connectionManager != null) {
                    connectionManager.connect(smartDevice);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Shows connected in green with the connected icon, or disconnected in red with the disabled
     * icon. It only changes views, so each caller runs it on the UI thread.
     */
    private void IsConnected(boolean IsConnected) {
        if (IsConnected) {
            binding.txtDeviceStatus.setText("" + language.get("FrigoDeviceStatusConnected", "Device Status : CONNECTED"));
            binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.green));
            binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
        } else {
            binding.txtDeviceStatus.setText("" + language.get("FrigoDeviceStatusDisconnected", "Device Status : DISCONNECTED"));
            binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.coke_red));
            binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
        }
    }

    /**
     * Marks the connection as made before any UI work, so later drops open no retry dialog on
     * their own. Then, on the UI thread, it shows the link state and firmware number and starts
     * the association setup.
     */
    @Override
    public void onConnect(SmartDevice smartDevice) {
        sendUpdate(language.get("Connected", "Connected"), true);
        MyBugfender.Log.w(TAG, "onConnect");

        // Stored only; nothing else in this class reads it.
        smartDeviceType = smartDevice.getSmartDeviceType();
        IsConnectedSingleTime = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    IsConnected(true);
                    if (connectionManager != null) {
                        MyBugfender.Log.w(TAG, "Firmware : " + connectionManager.getFirmwareNumber());
                        binding.txtFirmware.setText(language.get("FrigoFirmware", "Firmware") + " : " + connectionManager.getFirmwareNumber());
                        initExecuteForAssociation();
                    }
                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        });
    } // end onConnect

    /**
     * Finds this device's unassigned row by MAC, then the JSON config for its device type, and
     * builds smartDeviceDefaultConfiguration from them. A usable config starts the step machine
     * 500 ms later. An empty config, or no unassigned row, goes to configurationMissing; no config
     * row closes the link and shows an error. All three end on the next screen.
     */
    private void initExecuteForAssociation() {
        try {
            SqLiteSmartDeviceTypeConfigModel sqLiteSmartDeviceTypeConfigModel = new SqLiteSmartDeviceTypeConfigModel();
            // The address comes from the shared device that onDeviceFound matched against
            // MACAddress, so it is the same MAC.
            List<SqLiteUnassignedDeviceModel> sqLiteUnassignedDeviceModels = new SqLiteUnassignedDeviceModel().load(getApplicationContext(),
                    " MacAddress = ?", new String[]{Utils.smartDeviceForDashboardActivity.getAddress()});
            // With no unassigned row for this MAC address the configuration is missing too.
            if (sqLiteUnassignedDeviceModels.size() > 0) {
                SqLiteUnassignedDeviceModel SqLiteUnassignedDeviceModel = sqLiteUnassignedDeviceModels.get(0);
                List<SqLiteSmartDeviceTypeConfigModel> smartDeviceTypeConfigModels = sqLiteSmartDeviceTypeConfigModel.load(getApplicationContext(),
                        " SmartDeviceTypeId = ?", new String[]{Integer.toString(SqLiteUnassignedDeviceModel.getSmartDeviceTypeId())});
                if (smartDeviceTypeConfigModels.size() > 0) {
                    // A config row whose text is empty is handled like a missing config.
                    if (TextUtils.isEmpty(smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig())) {
                        //region Show Dialog config not available
                        configurationMissing();
                        //endregion
                    } else {
                        String smartDeviceTypeConfig = smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig();
                        MyBugfender.Log.d(TAG, "SmartDeviceTypeConfig : " + smartDeviceTypeConfig);
                        // A config that is not valid JSON throws into the catch at the end, which
                        // only logs it, so no step starts.
                        JSONObject jsonObject = new JSONObject(smartDeviceTypeConfig);
                        smartDeviceDefaultConfiguration = new SmartDeviceDefaultConfiguration(jsonObject);
                        // Takes the first unused pool row. When there is none, the UID, iBeacon
                        // UUID and major/minor stay as parsed from the device type config. The
                        // same row is later passed to CreateOfflineAssociation.
                        poolDataModel = new SqLitePoolDataModel().getIBeaconPairFromPool(this, "select * from PoolData where IsUsed = 0 LIMIT 1");
                        if (poolDataModel != null) {
                            smartDeviceDefaultConfiguration.UIDNameSpace = poolDataModel.getEddystoneNameSpace();
                            smartDeviceDefaultConfiguration.UIDInstanceId = poolDataModel.getEddystoneUID();
                            smartDeviceDefaultConfiguration.iBeaconUUID = poolDataModel.getIbeaconUUID();
                            smartDeviceDefaultConfiguration.MajorVersion = poolDataModel.getIbeaconMajor();
                            smartDeviceDefaultConfiguration.MinorVersion = poolDataModel.getIbeaconMinor();

                        }
                        // The URL always comes from the unassigned row, whether a pool row was
                        // found or not.
                        smartDeviceDefaultConfiguration.URLstring = SqLiteUnassignedDeviceModel.getEddystoneURL();
                        // Waits 500 ms and checks the link again. If it has dropped the retry
                        // dialog opens; otherwise the run begins at start, which
                        // nextStepSetCommands turns straight into setRealTimeClock.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionManager != null) {
                                    if (connectionManager.isDisconnected()) {
                                        // A drop after onConnect made onDisconnect show no dialog,
                                        // so the retry dialog is opened here; clearing the flag
                                        // lets the next drop offer a retry too.
                                        IsConnectedSingleTime = false;
                                        ConnectionRetry();
                                    } else {
                                        // Set before the first step is posted, so that step's
                                        // reply or timeout is recorded against it.
                                        isConfigurationRunning = true;
                                        currentStepSetCommand = ProcessStepInstallationCommand.start;
                                        currentStepSetCommandDetail = currentStepSetCommand;
                                        mHandler.post(executeCurrentStepSetCommands);
                                    }
                                }
                            }
                        }, 500);
                    }
                } else {
                    // No config for the device type: the link is closed on the UI thread while an
                    // error dialog opens whose dismissal goes to the next screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyBugfender.Log.d(TAG, "" + language.get("DeviceConfigurationNotAvailable", "Device Configuration not available."));
                            if (connectionManager != null) {
                                connectionManager.disconnect(false);
                            }
                        }
                    });
                    FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 69, "FF0000", true,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gotoNextScreen();
                                }
                            });

                }
            } else {
                configurationMissing();
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Shows the manager's state text in the message line, without a toast.
     */
    @Override
    public void onConnectStateChange(SmartDevice smartDevice, String message, Boolean isError) {
        sendUpdate(message, false);
        MyBugfender.Log.w(TAG, "onConnectStateChange Message : " + message + " Failure : " + isError);
    }

    /**
     * RSSI updates are not used on this screen.
     */
    @Override
    public void onUpdateRssi(SmartDevice smartDevice, int rssi, int totalSeconds, double distance, String smartDeviceData) {


    }

    /**
     * On the UI thread it drops any pending timeout, fails the running step if a run is active,
     * resets the status views, and opens the retry dialog only when IsConnectedSingleTime is still
     * false. For the disconnect made by doAssociation the current step is doAssociation, which has
     * no icon, so nothing is marked.
     */
    @Override
    public void onDisconnect(SmartDevice smartDevice) {
        MyBugfender.Log.w(TAG, "onDisconnect");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHandler != null) {
                        // A timeout left over from the dropped command must not fire once the link
                        // is gone.
                        mHandler.removeCallbacks(cancelCommand);
                    }
                    if (isConfigurationRunning) {
                        // Failing the step switches the run to fail, whose handler disconnects and
                        // shows the error that starts a new scan.
                        updateExecutionCommandStatus(currentStepSetCommandDetail, false);
                    }
                    sendUpdate("" + language.get("Disconnected", "Disconnected"), true);
                    IsConnected(false);
                    if (binding.progressBar != null) {
                        binding.progressBar.setIndeterminate(false);
                    }

                    // Set true before the retry call so a second disconnect for the same drop does
                    // not open a second dialog.
                    if (!IsConnectedSingleTime) {
                        IsConnectedSingleTime = true;
                        ConnectionRetry();
                    }

                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        });
    }

    /**
     * Bulk data, progress and image callbacks are only logged; this screen works with command
     * replies alone.
     */
    @Override
    public void onData(SmartDevice smartDevice, Commands command, ArrayList<BLETagModel> arrayListBLETagModels, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onData");
    }

    @Override
    public void onDataProgress(SmartDevice smartDevice, int currentRecord, int maxRecord) {
        MyBugfender.Log.w(TAG, "onDataProgress");
    }

    /**
     * A reply to the step that is waiting. Only the first entry's StatusId is read: 1 marks the
     * step done and moves on, any other value fails it. Replies that arrive while no run is active
     * are ignored.
     */
    @Override
    public void onCommandData(SmartDevice smartDevice, ArrayList<CommandDataModel> arrayListCommandDataModels, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onCommandData");
        if (isConfigurationRunning) {
            boolean status = arrayListCommandDataModels.get(0).StatusId == 1;
            updateExecutionCommandStatus(currentStepSetCommandDetail, status);
        }
    }

    @Override
    public void onImageDownloadProgress(SmartDevice smartDevice, int progress, int percentage) {
        MyBugfender.Log.w(TAG, "onImageDownloadProgress");
    }

    @Override
    public void onImageDownloadCompleted(SmartDevice smartDevice, boolean IsIncomplete, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onImageDownloadCompleted");
    }

    /**
     * Passes the manager's text to the message line without a toast.
     */
    @Override
    public void onUpdate(SmartDevice smartDevice, String Message) {
        MyBugfender.Log.w(TAG, "onUpdate");
        sendUpdate(Message, false);
    }

    /**
     * Logs the text and, on the UI thread, puts it in the message line and optionally shows it as
     * a short toast, so any thread may call it.
     */
    private void sendUpdate(final String text, final Boolean IsToast) {
        MyBugfender.Log.w(TAG, "sendUpdate : " + text);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IsToast) {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
                if (binding.txtMessage != null) {
                    binding.txtMessage.setText("" + text);
                }
            }
        });
    }

    /**
     * Opens the Yes/No retry dialog, but only once a target device has been stored by
     * onDeviceFound. Yes starts a new scan and No goes home.
     */
    private synchronized void ConnectionRetry() {
        try {
            if (Utils.smartDeviceForDashboardActivity != null) {
                showCustomErrorOrAlertMessageWithButtonDialog(FactoryFFMBAssociation.this, 64, "FF0000", true);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * executeCommand waits delay ms before sending, and the timeout it arms is always
     * defaultCommandTimeout (5000 ms). Every step passes 100, so each command goes out about
     * 100 ms after its step starts.
     */
    private void FetchData(Commands commandName, byte[] commandData, int delay) {
        if (Utils.smartDeviceForDashboardActivity != null && connectionManager != null) {
            // A link that is not ready opens the retry dialog instead of sending, and the step
            // then waits on the user's answer.
            if (!connectionManager.isReady()) {
                ConnectionRetry();
            } else {
                executeCommand(commandName, commandData, defaultCommandTimeout, false, delay);
            }
        } else {
            // Without a device or a manager an error dialog opens with no dismiss action, and the
            // run stays on this step.
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 68, "FF0000", true, null);
        }
    }

    /**
     * Each command replaces the pending timeout before arming its own, so at most one
     * cancelCommand is queued. The send runs delay ms later on the handler's thread, and
     * mCurrentCommand is set only then.
     */
    private synchronized void executeCommand(final Commands command, final byte[] data, final Integer timeout, final boolean withUserUpdate, final int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurrentCommand = command;
                mHandler.removeCallbacks(cancelCommand);
                // FetchData always passes defaultCommandTimeout, so a timeout is always armed.
                if (timeout > 0) {
                    mHandler.postDelayed(cancelCommand, timeout);
                }
                // Every call comes from FetchData with false, so the command name goes only to the
                // log.
                if (withUserUpdate) {
                    sendUpdate("Executing command:" + command.toString(), withUserUpdate);
                } else {
                    MyBugfender.Log.w(TAG, "Executing command:" + command.toString());
                }
                if (connectionManager != null) {
                    connectionManager.sendCommand(command, data);
                }
            }
        }, delay);

    }

    /**
     * Runs when a command gets no reply within its timeout, and is also posted at once when a
     * payload builder throws. During a run it fails the current step; outside one it clears
     * IsConnectedSingleTime and closes the link, so onDisconnect then opens the retry dialog.
     */
    private final Runnable cancelCommand = new Runnable() {
        @Override
        public void run() {
            try {
                MyBugfender.Log.w(TAG, "cancelCommand");
                // mCurrentCommand is the last command sent, so when a builder fails before
                // sending, the message names the previous step's command.
                sendUpdate(mCurrentCommand.toString() + ": Timed out", false);

                if (binding.progressBar != null) {
                    binding.progressBar.setIndeterminate(false);
                }

                // The step is failed rather than the link closed, because the fail step itself
                // disconnects and offers a rescan.
                if (isConfigurationRunning) {
                    updateExecutionCommandStatus(currentStepSetCommandDetail, false);
                } else {
                    IsConnectedSingleTime = false;
                    if (connectionManager != null) {
                        connectionManager.disconnect(false);
                    }
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    };

    /**
     * Stops the scan, the timer and any pending timeout, and releases the manager. The found flag
     * is set first so a scan that finishes during the stop shows no dialog.
     */
    @Override
    protected void onDestroy() {
        MyBugfender.Log.w(TAG, "onDestroy");

        if (mScanner != null) {
            IsDeviceFoundInScan = true;
            stopTimer();
            mScanner.stopScanDevice();
        }

        if (mHandler != null) {
            mHandler.removeCallbacks(cancelCommand);
        }

        try {
            if (connectionManager != null) {
                // The manager is nulled after release so callbacks that still arrive skip it
                // through their null checks.
                connectionManager.onDestroy();
                connectionManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //region Installation
    private ProcessStepInstallationCommand currentStepSetCommand = ProcessStepInstallationCommand.start;
    /**
     * currentStepSetCommand is the step running or just finished; nextStepSetCommands reads it to
     * choose the next one, and fail and doAssociation also set it. This detail copy names the step
     * whose reply is awaited, and onCommandData, cancelCommand and onDisconnect report against it,
     * since a failure rewrites currentStepSetCommand to fail first.
     */
    private ProcessStepInstallationCommand currentStepSetCommandDetail = ProcessStepInstallationCommand.start;
    /**
     * Chooses the step after the one in currentStepSetCommand and posts it to run. The order goes
     * from the clock through the beacon and Eddystone settings to the cooler SN, the association
     * status and one advertisement step, then doAssociation; fail and doAssociation map to
     * themselves.
     */
    private Runnable nextStepSetCommands = new Runnable() {
        @Override
        public void run() {
            try {
                new InstallationCommandDataModel();
                switch (currentStepSetCommand) {
                    case start:
                        currentStepSetCommand = ProcessStepInstallationCommand.setRealTimeClock;
                        break;

                    case setRealTimeClock:
                        currentStepSetCommand = ProcessStepInstallationCommand.updateHeartbeatInteral;
                        break;

                    case updateHeartbeatInteral:
                        currentStepSetCommand = ProcessStepInstallationCommand.updateAdvertisementFrequency;
                        break;

                    case updateAdvertisementFrequency:
                        currentStepSetCommand = ProcessStepInstallationCommand.updateGlobalTXPower;
                        break;

                    case updateGlobalTXPower:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneFrameTypeCommand;
                        break;

                    case eddyStoneFrameTypeCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconUUIDCommand;
                        break;

                    case eddyStoneIbeaconUUIDCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconMajorMinorCommand;
                        break;

                    case eddyStoneIbeaconMajorMinorCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconBroadcastCommand;
                        break;

                    case eddyStoneIbeaconBroadcastCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUidCommand;

                        break;

                    case eddyStoneUidCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUidBroadcastCommand;
                        break;

                    case eddyStoneUidBroadcastCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.updateEddystoneUrlCommand;
                        break;

                    case updateEddystoneUrlCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUrlBroadcastCommand;
                        break;

                    case eddyStoneUrlBroadcastCommand:
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneTlmBroadcastCommand;
                        break;

                    // After TLM, a cooler SN of 19 or more characters skips straight to
                    // saveAssociateStatusWithTime, while an SN of 18 characters or fewer is
                    // written to the device first.
                    case eddyStoneTlmBroadcastCommand:
                        //region Check the cooler sn greater than 18.
                        if (binding.edtCoolerSN.getText().toString().length() > 18) {
                            //Skip further command
                            MyBugfender.Log.w(TAG, "Skip setting cooler SN in device due to greater than 18 length");
                            currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
                        } else {
                            currentStepSetCommand = ProcessStepInstallationCommand.saveScannedCoolerSN;
                        }
                        //endregion
                        break;

                    case saveScannedCoolerSN:
                        currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
                        break;

                    // Any place value other than 0 or 1 leaves the step as
                    // saveAssociateStatusWithTime, so that step is posted and run again.
                    case saveAssociateStatusWithTime:

                        //region Check which advertisment performed in association.
                        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
                            //Advertisment OFF Associated
                            currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentOFF;
                        } else if ((SPreferences.getAssociationPlace(getApplicationContext()) == 1)) {
                            //Advertisment ON Associated
                            currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentON;
                        }
                        //endregion
                        break;

                    case setAdvertismentOFF:
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;

                    case setAdvertismentON:
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;

                    // fail maps to itself; the fail() handler then resets the run to start on its
                    // own.
                    case fail:
                        currentStepSetCommand = ProcessStepInstallationCommand.fail;
                        break;

                    // doAssociation maps to itself; doAssociation() sends no command, so no reply
                    // comes back to advance it.
                    case doAssociation:
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;
                }
                // Kept equal to the new step so that step's reply, timeout or drop is reported
                // against it.
                currentStepSetCommandDetail = currentStepSetCommand;
                // Posted rather than called, so the next step starts after the current callback
                // has returned.
                mHandler.post(executeCurrentStepSetCommands);
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, ex);
            }
        }
    };

    /**
     * Runs the handler for currentStepSetCommand. Each command step builds its payload and sends
     * it, and leaves moving on to the reply, timeout or disconnect handling.
     */
    private Runnable executeCurrentStepSetCommands = new Runnable() {
        @Override
        public void run() {
            switch (currentStepSetCommand) {
                // start sends nothing and moves on at once, so a run always begins with
                // setRealTimeClock.
                case start:
                    if (mHandler != null) {
                        mHandler.post(nextStepSetCommands);
                    }
                    break;

                case setRealTimeClock:
                    setRealTimeClock();
                    break;

                case updateHeartbeatInteral:
                    updateHeartbeatInteral();
                    break;

                case updateAdvertisementFrequency:
                    updateAdvertisementFrequency();
                    break;

                case updateGlobalTXPower:
                    updateGlobalTXPower();
                    break;

                case eddyStoneFrameTypeCommand:
                    eddyStoneFrameTypeCommand();
                    break;

                case eddyStoneIbeaconUUIDCommand:
                    eddyStoneIbeaconUUIDCommand();
                    break;

                case eddyStoneIbeaconMajorMinorCommand:
                    eddyStoneIbeaconMajorMinorCommand();
                    break;

                case eddyStoneIbeaconBroadcastCommand:
                    eddyStoneIbeaconBroadcastCommand();
                    break;

                case eddyStoneUidCommand:
                    eddyStoneUidCommand();
                    break;

                case eddyStoneUidBroadcastCommand:
                    eddyStoneUidBroadcastCommand();
                    break;

                case updateEddystoneUrlCommand:
                    updateEddystoneUrlCommand();
                    break;

                case eddyStoneUrlBroadcastCommand:
                    eddyStoneUrlBroadcastCommand();
                    break;

                case eddyStoneTlmBroadcastCommand:
                    eddyStoneTlmBroadcastCommand();
                    break;

                case saveScannedCoolerSN:
                    saveScannedCoolerSN();
                    break;

                case saveAssociateStatusWithTime:
                    saveAssociateStatusWithTime();
                    break;

                case setAdvertismentOFF:
                    setAdvertismentOFF();
                    break;

                case setAdvertismentON:
                    setAdvertismentON();
                    break;

                case fail:
                    fail();
                    break;

                case doAssociation:
                    doAssociation();
                    break;
            }
        }
    };

    /**
     * Ends the wait for a step. The pending timeout is dropped first so it cannot fire after the
     * reply. Then, on the UI thread, the step's icon turns green and the next step is posted, or
     * turns red and the run switches to fail. A step with no icon in the map, such as
     * doAssociation or fail, is left as it is.
     */
    private void updateExecutionCommandStatus(final ProcessStepInstallationCommand stepInstallationCommand, final boolean status) {
        if (mHandler != null) {
            mHandler.removeCallbacks(cancelCommand);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (installationCommandImageViewKeyList != null) {
                    ImageView imgCommand = installationCommandImageViewKeyList.get(stepInstallationCommand);
                    if (imgCommand != null) {
                        if (status) {
                            //region update ui
                            imgCommand.setColorFilter(getResources().getColor(R.color.green));
                            imgCommand.setImageResource(R.drawable.ic_ok_black_24dp);
                            //endregion
                            mHandler.post(nextStepSetCommands);
                        } else {
                            //region update ui
                            imgCommand.setColorFilter(getResources().getColor(R.color.coke_red));
                            imgCommand.setImageResource(R.drawable.ic_cancel_black_24dp);
                            //endregion
                            isConfigurationRunning = false;
                            // isConfigurationRunning was cleared just above, so the disconnect
                            // that fail() makes is not reported as a second failure; posting
                            // nextStepSetCommands with fail then runs fail().
                            currentStepSetCommand = ProcessStepInstallationCommand.fail;
                            mHandler.post(nextStepSetCommands);
                        }
                    }
                }
            }
        });
    }

    /**
     * Puts every step icon back to pending and rebuilds the step-to-icon map. It runs at start-up
     * and on every connect, so a retried run starts with fresh icons, and only the steps that suit
     * this SN and association place are registered.
     */
    private void makeCommandList() {
        //Set RTC
        binding.imgSetRTC.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetRTC.setImageResource(R.drawable.ic_pending_black_24dp);

        //updateHeartbeatInteral
        binding.imgUpdateHeartbeatInteral.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateHeartbeatInteral.setImageResource(R.drawable.ic_pending_black_24dp);

        //updateAdvertisementFrequency
        binding.imgUpdateAdvertisementFrequency.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateAdvertisementFrequency.setImageResource(R.drawable.ic_pending_black_24dp);

        //updateGlobalTXPower
        binding.imgUpdateGlobalTXPower.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateGlobalTXPower.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneFrameTypeCommand
        binding.imgEnableIBeaconEddystoneFrame.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgEnableIBeaconEddystoneFrame.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneIbeaconUUIDCommand
        binding.imgConfigureIBeaconUUID.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconUUID.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneIbeaconMajorMinorCommand
        binding.imgConfigureIBeaconMajorMinor.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconMajorMinor.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneIbeaconBroadcastCommand
        binding.imgConfigureIBeaconBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneUidCommand
        binding.imgConfigureEddystoneUID.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneUID.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneUidBroadcastCommand
        binding.imgConfigureEddystoneUIDBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneUIDBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);

        //updateEddystoneUrlCommand
        binding.imgConfigureEddystoneURL.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneURL.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneUrlBroadcastCommand
        binding.imgConfigureEddystoneURLBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneURLBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);

        //eddyStoneTlmBroadcastCommand
        binding.imgConfigureEddystoneTLMBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneTLMBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);

        //saveScannedCoolerSN
        binding.imgSaveCoolerSN.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSaveCoolerSN.setImageResource(R.drawable.ic_pending_black_24dp);

        //saveAssociateStatusWithTime
        binding.imgSaveAssociationStatus.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSaveAssociationStatus.setImageResource(R.drawable.ic_pending_black_24dp);

        //setDeepSleep
        binding.imgSetAdvertismentOFF.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetAdvertismentOFF.setImageResource(R.drawable.ic_pending_black_24dp);

        //setAdvertisement ON
        binding.imgSetAdvertismentON.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetAdvertismentON.setImageResource(R.drawable.ic_pending_black_24dp);

        // Cleared before refilling, so a step left out this time keeps no icon from an earlier
        // run.
        installationCommandImageViewKeyList.clear();

        //setRealTimeClock
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setRealTimeClock, binding.imgSetRTC);

        //updateHeartbeatInteral
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateHeartbeatInteral, binding.imgUpdateHeartbeatInteral);

        //updateAdvertisementFrequency
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateAdvertisementFrequency, binding.imgUpdateAdvertisementFrequency);

        //updateGlobalTXPower
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateGlobalTXPower, binding.imgUpdateGlobalTXPower);

        //eddyStoneFrameTypeCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneFrameTypeCommand, binding.imgEnableIBeaconEddystoneFrame);

        //eddyStoneIbeaconUUIDCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconUUIDCommand, binding.imgConfigureIBeaconUUID);

        //eddyStoneIbeaconMajorMinorCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconMajorMinorCommand, binding.imgConfigureIBeaconMajorMinor);

        //eddyStoneIbeaconBroadcastCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconBroadcastCommand, binding.imgConfigureIBeaconBroadcast);

        //eddyStoneUidCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUidCommand, binding.imgConfigureEddystoneUID);

        //eddyStoneUidBroadcastCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUidBroadcastCommand, binding.imgConfigureEddystoneUIDBroadcast);

        //updateEddystoneUrlCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateEddystoneUrlCommand, binding.imgConfigureEddystoneURL);

        //eddyStoneUrlBroadcastCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUrlBroadcastCommand, binding.imgConfigureEddystoneURLBroadcast);

        //eddyStoneTlmBroadcastCommand
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneTlmBroadcastCommand, binding.imgConfigureEddystoneTLMBroadcast);

        //region saveScannedCoolerSN if less then 18
        if (!FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
            // Registered only when isGreaterThan18 is false for the SN in the edit field;
            // otherwise this step has no icon.
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveScannedCoolerSN, binding.imgSaveCoolerSN);
        }
        //endregion

        //saveAssociateStatusWithTime
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveAssociateStatusWithTime, binding.imgSaveAssociationStatus);

        //region Add command according to ADVERT OFF or ADVERT ON.

        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
            //Advertisment OFF Associated
            //setDeepSleep
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentOFF, binding.imgSetAdvertismentOFF);
        } else if ((SPreferences.getAssociationPlace(getApplicationContext()) == 1)) {
            //Advertisment ON Associated
            //setDeepSleep
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentON, binding.imgSetAdvertismentON);
        }
        //endregion
    }

    /**
     * First command of the run: sends the current UTC time in the form SmartDeviceUtils builds for
     * this device.
     */
    private void setRealTimeClock() {
        byte[] data = SmartDeviceUtils.getCurrentTimeUtc(connectionManager.getDevice());
        FetchData(Commands.SET_REAL_TIME_CLOCK, data, 100);
    }

    /**
     * Sends two bytes, the health interval and then the environment event interval.
     */
    private void updateHeartbeatInteral() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Each value is cast to one byte, so only the low 8 bits are sent: 300 goes out as 44.
        outputStream.write((byte) smartDeviceDefaultConfiguration.HealthInterval);
        outputStream.write((byte) smartDeviceDefaultConfiguration.EnvironmentEventInterval);
        byte[] data = outputStream.toByteArray();
        FetchData(Commands.SET_INTERVAL, data, 100);
    }

    /**
     * Sends the advertisement frequency as a 2-byte little-endian short, so 1000 (0x03E8) goes out
     * as E8 03.
     */
    private void updateAdvertisementFrequency() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putShort(smartDeviceDefaultConfiguration.AdvertisementFrequency);
            outputStream.write(buffer.array());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_ADVERTISING_PERIOD, data, 100);
        } catch (IOException ex) {
            MyBugfender.Log.e(TAG, ex);
            // A write failure is reported as a timeout, which fails this step during a run.
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends three bytes: a TX power type of 1, a length of 1, then the global TX power as one
     * byte, so -4 goes out as 0xFC.
     */
    private void updateGlobalTXPower() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write((byte) 1);//TX PowerType
            outputStream.write((byte) 1);//TX PowerConfigLength

            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // With a single byte the little-endian order set above has no effect on the result.
            buffer.put((byte) smartDeviceDefaultConfiguration.GlobalTXPower);
            outputStream.write(buffer.array());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_GLOBAL_TX_POWER, data, 100);
        } catch (IOException ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }

    /**
     * Sends ten bytes: type 1, length 1, the on/off values for the iBeacon, UID, URL and TLM
     * frames, then the four energy-saving values in the same order, each cast to one byte.
     */
    private void eddyStoneFrameTypeCommand() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write((byte) 1);//eddystoneType
        outputStream.write((byte) 1);//eddystonePacketLength
        outputStream.write((byte) smartDeviceDefaultConfiguration.iBeaconframe);
        outputStream.write((byte) smartDeviceDefaultConfiguration.UIDFrame);
        outputStream.write((byte) smartDeviceDefaultConfiguration.URLframe);
        outputStream.write((byte) smartDeviceDefaultConfiguration.TLMFrame);

        //Energy Saving
        outputStream.write((byte) smartDeviceDefaultConfiguration.iBeaconframeEnergySaving);
        outputStream.write((byte) smartDeviceDefaultConfiguration.eddyStoneUIDenergySaving);
        outputStream.write((byte) smartDeviceDefaultConfiguration.eddyStoneURLenergySaving);
        outputStream.write((byte) smartDeviceDefaultConfiguration.eddyStoneTLMenergySaving);

        byte[] data = outputStream.toByteArray();
        FetchData(Commands.SET_EDDYSTONE, data, 100);
    }

    /**
     * Sends type 2, length 1, then the iBeacon UUID as raw bytes with its dashes removed: a
     * standard 36-character UUID leaves 32 hex digits, which make 16 bytes and 18 bytes in all.
     */
    private void eddyStoneIbeaconUUIDCommand() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write((byte) 2);//eddystoneType
            outputStream.write((byte) 1);//eddystonePacketLength

            String uuid = smartDeviceDefaultConfiguration.iBeaconUUID;
            // A null UUID is handled as empty text before the hex conversion.
            if (uuid == null) {
                uuid = "";
            }
            uuid = uuid.replace("-", "");
            // Any exception from the conversion is caught below and reported through
            // cancelCommand.
            byte[] uuidarray = Utils.hexToBytes(uuid);
            outputStream.write(uuidarray);

            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends seven bytes: type 2, length 2, the major and the minor each low byte first, then the
     * RSSI at one metre as one byte.
     */
    private void eddyStoneIbeaconMajorMinorCommand() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        outputStream.write((byte) 2);//eddystoneType
        outputStream.write((byte) 2);//eddystonePacketLength

        // Major 258 (0x0102) goes out as 02 01; only the low 16 bits are kept.
        byte[] Major = {
                (byte) (smartDeviceDefaultConfiguration.MajorVersion & 0xFF),
                (byte) ((smartDeviceDefaultConfiguration.MajorVersion >> 8) & 0xFF)
        };

        try {
            outputStream.write(Major);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }
        byte[] Minor = {
                (byte) (smartDeviceDefaultConfiguration.MinorVersion & 0xFF),
                (byte) ((smartDeviceDefaultConfiguration.MinorVersion >> 8) & 0xFF)
        };

        try {
            outputStream.write(Minor);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }
        outputStream.write((byte) smartDeviceDefaultConfiguration.RSSIat1meter);

        byte[] data = outputStream.toByteArray();
        FetchData(Commands.SET_EDDYSTONE, data, 100);
    }

    /**
     * The third step of the iBeacon group, after the UUID and the major/minor pair.
     */
    private void eddyStoneIbeaconBroadcastCommand() {
        // type 2 (iBeacon), operation 3 (broadcast)
        updateEddystoneBroadcast(2, 3);
    }

    /**
     * Builds the eight-byte broadcast setting for one frame type: type, operation, TX power, the
     * advertising interval as a little-endian short, then the energy-saving TX power and interval
     * in the same form.
     */
    private void updateEddystoneBroadcast(int eddyStoneType, int Operation) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write((byte) eddyStoneType);//eddystoneType
            outputStream.write((byte) Operation);//Operation

            int txpower = 0, interval = 0;
            int energySavingTXPower = 0, energySavingAdvertiseInterval = 0;

            // Types 2 to 5 take the iBeacon, UID, URL or TLM fields; any other type leaves all
            // four values at zero.
            switch (eddyStoneType) {
                case 2:
                    txpower = smartDeviceDefaultConfiguration.IBeaconTXPower;
                    interval = smartDeviceDefaultConfiguration.IBeaconAdvertisementInterval;

                    energySavingTXPower = smartDeviceDefaultConfiguration.IBeaconEnergySavingTXPower;
                    energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.IBeaconEnergySavingAdvertiseInterval;

                    break;

                case 3:
                    txpower = smartDeviceDefaultConfiguration.EddyStoneUIDTXPower;
                    interval = smartDeviceDefaultConfiguration.EddyStoneUIDAdvertisementInterval;

                    energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingTXPower;
                    energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingAdvertiseInterval;

                    break;

                case 4:
                    txpower = smartDeviceDefaultConfiguration.EddyStoneURLTXPower;
                    interval = smartDeviceDefaultConfiguration.EddyStoneURLAdvertisementInterval;


                    energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingTXPower;
                    energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingAdvertiseInterval;

                    break;

                case 5:
                    txpower = smartDeviceDefaultConfiguration.EddyStoneTLMTXPower;
                    interval = smartDeviceDefaultConfiguration.EddyStoneTLMAdvertisementInterval;


                    energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingTXPower;
                    energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingAdvertiseInterval;

                    break;
            }

            // Power values are cast to one byte, so -8 goes out as 0xF8.
            outputStream.write((byte) txpower);//energyPowerConfig


            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // The interval is cast to short, keeping its low 16 bits: 1000 goes out as E8 03 and
            // 40000 (0x9C40) as 40 9C.
            buffer.putShort((short) interval);
            byte[] bytes = buffer.array();
            outputStream.write(bytes);//energyAdvPeriodConfig

            //Add Energy Saving
            outputStream.write((byte) energySavingTXPower);
            ByteBuffer savingBuffer = ByteBuffer.allocate(2);
            savingBuffer.order(ByteOrder.LITTLE_ENDIAN);
            savingBuffer.putShort((short) energySavingAdvertiseInterval);
            byte[] savingBytes = savingBuffer.array();
            outputStream.write(savingBytes);

            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends nineteen bytes: type 3, length 1, the namespace at indexes 2 to 11, the instance ID at
     * 12 to 17, and a last byte left at 0.
     */
    private void eddyStoneUidCommand() {
        try {
            int eddystoneType = 3;
            // The namespace and instance ID come from the pool row when one was found; a null
            // value throws here and is reported through cancelCommand.
            String namespace = smartDeviceDefaultConfiguration.UIDNameSpace;
            namespace = namespace.replace("-", "");

            String instanceId = smartDeviceDefaultConfiguration.UIDInstanceId;
            instanceId = instanceId.replace("-", "");

            byte[] data = new byte[19];
            data[0] = (byte) eddystoneType;
            data[1] = (byte) 1;

            byte[] nameSpaceData = Utils.hexToBytes(namespace);
            // copyOf cuts or zero-pads to exactly 10 bytes, so a 12-byte namespace keeps its first
            // 10 and an 8-byte one gains two zeros; the instance ID gets the same treatment at 6
            // bytes.
            nameSpaceData = Arrays.copyOf(nameSpaceData, 10);

            byte[] instanceIdData = Utils.hexToBytes(instanceId);
            instanceIdData = Arrays.copyOf(instanceIdData, 6);

            System.arraycopy(nameSpaceData, 0, data, 2, nameSpaceData.length);
            System.arraycopy(instanceIdData, 0, data, 2 + nameSpaceData.length, instanceIdData.length);
            FetchData(Commands.SET_EDDYSTONE, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }

    }

    private void eddyStoneUidBroadcastCommand() {
        // type 3 (UID), operation 3 (broadcast)
        updateEddystoneBroadcast(3, 3);
    }

    /**
     * Packs the Eddystone URL into a 19-byte frame: byte 0 is type 4, byte 1 length 1, byte 2 the
     * scheme index, then the host text, an optional domain-code byte and any text that followed
     * the domain code, each cut to fit. The indexes come from the scheme-prefix and domain-code
     * lists in Utils.
     */
    private void updateEddystoneUrlCommand() {
        try {
            int eddyStoneType = 4;
            byte[] data = new byte[19];
            data[0] = (byte) eddyStoneType;//eddystoneType
            data[1] = (byte) 1;            //eddystonePacketLength

            byte urlScheme = 0;
            int selectedUrlCode = -1;
            String stringAfterUrlCode = "";
            String url = smartDeviceDefaultConfiguration.URLstring;

            // Every prefix in the list that occurs is stripped; when more than one matches, the
            // last matching index becomes the scheme byte.
            for (int i = 0; i < Utils.urlSchemePrefix.length; i++) {
                if (url.indexOf(Utils.urlSchemePrefix[i]) > -1) {
                    urlScheme = (byte) i;
                    url = url.replace(Utils.urlSchemePrefix[i], "");
                }
            }

            // Only the first domain code found is used: the URL is split there, the part before
            // stays as host text and the part after is kept as the postfix.
            for (int i = 0; i < Utils.urlDomainCode.length; i++) {
                int position = url.indexOf(Utils.urlDomainCode[i]);
                if (position > -1) {
                    selectedUrlCode = i;
                    stringAfterUrlCode = url.substring(position + Utils.urlDomainCode[i].length(), url.length());
                    url = url.substring(0, position);
                    break;
                }
            }
            data[2] = urlScheme;

            if (url.contains("eiot.co")) {
                //region urlSuffix
                String urlSuffix = "";
                // For a host containing one fixed domain name, the text after its first slash is
                // replaced by its trimmed copy, so only spaces around that suffix change.
                if (url.indexOf('/') > -1) {
                    urlSuffix = url.substring(url.indexOf('/') + 1);
                }

                if (!urlSuffix.equalsIgnoreCase("")) {
                    url = url.replace(urlSuffix, String.valueOf(url.substring(url.indexOf('/') + 1).trim()));
                }
                //endregion urlSuffix
            }

            // getBytes uses the platform default charset; ASCII host text gives one byte per
            // character.
            byte[] urlArray = url.getBytes();
            int totalMessageLength = data.length;
            int urlMessageLength = urlArray.length;

            // The frame is 19 bytes. Type, length and scheme use bytes 0 to 2, which leaves at
            // most 16 bytes of host text from index 3, or 15 when a domain-code byte follows, so a
            // 20-byte host is cut to 16 or 15.
            int hostRoom = totalMessageLength - (selectedUrlCode > -1 ? 4 : 3);
            if (urlMessageLength > hostRoom) {
                urlMessageLength = hostRoom;
            }

            System.arraycopy(urlArray, 0, data, 3, urlMessageLength);
            // The code byte follows the host text. With code index 0 and nothing after it, 7 is
            // written in its place; in every other case the index itself is written.
            if (selectedUrlCode > -1) {
                if ((!stringAfterUrlCode.isEmpty() && !stringAfterUrlCode.equalsIgnoreCase("") && stringAfterUrlCode.length() != 0) || selectedUrlCode != 0) {
                    data[urlMessageLength + 3] = (byte) selectedUrlCode;
                } else {
                    data[urlMessageLength + 3] = (byte) 7;
                }
            }

            // The three tests come to one check, true whenever text followed the domain code. The
            // postfix starts right after the code byte and is cut to end at byte 18: with an
            // 8-byte host and a 10-byte postfix, 8+3+10+1 = 22 is over 19, so 19-12 = 7 bytes are
            // copied to indexes 12 to 18.
            if (!stringAfterUrlCode.isEmpty() || !stringAfterUrlCode.equalsIgnoreCase("") || stringAfterUrlCode.length() > 0) {
                String postfixString = stringAfterUrlCode;
                if (url.contains("eiot.co")) {
                    postfixString += "";
                }

                byte[] postfixArray = postfixString.getBytes();
                int postFixMessageLength = postfixArray.length;
                if (urlMessageLength + 3 + postFixMessageLength + 1 > totalMessageLength) {
                    postFixMessageLength = totalMessageLength - (urlMessageLength + 3 + 1);
                }

                System.arraycopy(postfixArray, 0, data, 4 + urlMessageLength, postFixMessageLength);
            }
            final byte[] finalData = data;
            // This send waits a further 100 ms, and FetchData adds its own 100 ms delay, so this
            // command leaves about 200 ms after the step starts.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FetchData(Commands.SET_EDDYSTONE, finalData, 100);
                }
            }, 100);
            return;
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    private void eddyStoneUrlBroadcastCommand() {
        // type 4 (URL), operation 3 (broadcast)
        updateEddystoneBroadcast(4, 3);
    }

    private void eddyStoneTlmBroadcastCommand() {
        // type 5 (TLM), operation 3 (broadcast)
        updateEddystoneBroadcast(5, 3);
    }

    /**
     * Sends a leading byte 3 followed by the SN text from the edit field, so a 10-character ASCII
     * SN makes 11 bytes. nextStepSetCommands reaches this step only for an SN of 18 characters or
     * fewer.
     */
    private void saveScannedCoolerSN() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write((byte) 3);
            outputStream.write(binding.edtCoolerSN.getText().toString().getBytes());
            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_ASSOSIATION_PARAMETERS, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends six bytes: a leading byte 1, the association status 1, then the current time in whole
     * Unix seconds as a little-endian int.
     */
    private void saveAssociateStatusWithTime() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            outputStream.write((byte) 1);

            int associationStatus = 1;
            ByteBuffer associationStatusBuffer = ByteBuffer.allocate(1);
            associationStatusBuffer.order(ByteOrder.LITTLE_ENDIAN);
            associationStatusBuffer.put((byte) associationStatus);
            outputStream.write(associationStatusBuffer.array());

            // Dividing by 1000 drops the milliseconds; a time of 0x01020304 goes out as 04 03 02
            // 01.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            ByteBuffer timestampBuffer = ByteBuffer.allocate(4);
            timestampBuffer.order(ByteOrder.LITTLE_ENDIAN);
            timestampBuffer.putInt(timestamp);
            outputStream.write(timestampBuffer.array());

            byte[] data = outputStream.toByteArray();
            FetchData(Commands.SET_ASSOSIATION_PARAMETERS, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends SET_DEEP_SLEEP with a single 0 byte for association place 0; setAdvertismentON below
     * sends 1 for place 1. Either reply leads on to doAssociation.
     */
    private void setAdvertismentOFF() {
        byte[] data = {0};
        FetchData(Commands.SET_DEEP_SLEEP, data, 100);
    }

    private void setAdvertismentON() {
        byte[] data = {1};
        FetchData(Commands.SET_DEEP_SLEEP, data, 100);
    }

    /**
     * Ends a failed run: the step is reset to start, the link is closed and an error opens whose
     * dismissal starts a new scan. isConfigurationRunning is already false, so the drop this
     * causes marks no step, and IsConnectedSingleTime is true, so no retry dialog opens.
     */
    private void fail() {
        try {
            currentStepSetCommand = ProcessStepInstallationCommand.start;
            if (connectionManager != null) {
                connectionManager.disconnect(false);
            }
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 58, "FF0000", true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    scanToConnect();
                }
            });
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Final step once every command has succeeded: closes the link, turns Bluetooth off, stores
     * the association locally and, with a network, uploads every stored association. Without a
     * network an error dialog leads home and the rows wait for a later upload.
     */
    private void doAssociation() {
        //region Close BLE enabled if opened
        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
        // onDisconnect then reports against doAssociation, which has no icon, so the finished run
        // is not marked failed.
        if (connectionManager != null) {
            connectionManager.disconnect(false);
        }
        try {
            // Bluetooth is turned off here and saveOfflineAssociation turns it back on about one
            // second later.
            BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(FactoryFFMBAssociation.this, true);
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    Log.e(TAG, "run: onDestroy mBluetoothAdapter.disable");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion

        saveOfflineAssociation();

        // Checked after the local save, so the association is stored whatever the network state.
        if (Utils.isNetworkAvailable(FactoryFFMBAssociation.this)) {
            //Get All Offline Executed Association Data
            listAssignedDeviceModel = new SqLiteAssignedDeviceModel().getAssociationData(FactoryFFMBAssociation.this,
                    "Select * from AssignedDevice ORDER BY strftime('%Y-%m-%d %H:%M:%S', AssociatedOn) DESC");
            // All stored rows are sent, newest first by AssociatedOn, not only this device's row;
            // with no rows nothing further opens.
            if (listAssignedDeviceModel != null) {
                offline_associated_device_count = listAssignedDeviceModel.size();
                if (offline_associated_device_count > 0) {
                    //region Start Background Task for Upload Offline Association Data
                    if (offline_associated_device_count > 0) {
                        StartUploadOfflineAssociationData();
                    }

                    //endregion
                }
            }
        } else {
            MyBugfender.Log.d(TAG, "Internet is not available");
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FactoryUtils.goToHome(FactoryFFMBAssociation.this);
                }
            });
        }
    }

    /**
     * Runs the upload loop off the main thread, between showing and dismissing the progress
     * dialog. Its result is true only when the loop got past the last row without being stopped.
     */
    private class AsyncTask_UploadOfflineAssociationData extends AsyncTask<String, Integer, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowUploadAssociationDialog();
        }

        @Override
        protected Object doInBackground(String... params) {
            // Runs the whole loop in this single call; the rows after the first are reached
            // through the recursion in the response handler.
            return getUploadOfflineAssociationDataResponse();
        }

        @Override
        protected void onPostExecute(Object Result) {
            super.onPostExecute(Result);
            // Any failed row opens an error dialog; otherwise a true result opens the success
            // dialog. A false result with no failed rows shows nothing here, since the loop
            // already showed the dialog for that stop. Both dialogs lead to the next screen.
            boolean status = (boolean) Result;

            dismissUploadAssociationDialog();
            // The counters are raised through runOnUiThread posts made before doInBackground
            // returned, so those posts have run by the time this method reads them.
            if (FactoryFFMBAssociation.this.failed_upload_count > 0) {
                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 60, "FF0000", true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        gotoNextScreen();
                    }
                });
            } else {
                if (status) {
                    FactoryUtils.showCustomSuccessDialog(FactoryFFMBAssociation.this, "00CC00",
                            "" + (FactoryFFMBAssociation.this.language.get("FrigoAssociationDataUploaded", "All Association data was uploaded successfully")),
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gotoNextScreen();
                                }
                            });
                }
            }
            // Cleared so that StartUploadOfflineAssociationData can start another upload later.
            asyncTask_UploadOfflineAssociationData = null;
        }
    }

    /**
     * Starts the upload only when no task is in flight. From API 11 on it runs on AsyncTask's
     * shared thread pool instead of the default serial executor.
     */
    private synchronized void StartUploadOfflineAssociationData() {
        if (asyncTask_UploadOfflineAssociationData == null) {
            asyncTask_UploadOfflineAssociationData = new AsyncTask_UploadOfflineAssociationData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                asyncTask_UploadOfflineAssociationData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UploadOfflineAssociationData");
            } else {
                asyncTask_UploadOfflineAssociationData.execute("UploadOfflineAssociationData");
            }
        }
    }

    /**
     * Counts of rows uploaded or failed in this activity; they are never reset, so a second upload
     * on the same screen adds to them.
     */
    private int failed_upload_count = 0;
    private int success_upload_count = 0;
    /**
     * Index into listAssignedDeviceModel. It advances after each row is handled: saved to the
     * success or fail table, or counted as failed when there is no readable reply.
     */
    private int current_uploading_index = 0;
    /**
     * Row total set when the rows are loaded and shown as the denominator of the status text.
     */
    private int offline_associated_device_count = 0;
    private List<SqLiteAssignedDeviceModel> listAssignedDeviceModel = null;
    /**
     * Non-null while an upload task is running.
     */
    private AsyncTask_UploadOfflineAssociationData asyncTask_UploadOfflineAssociationData = null;
    private Dialog uploadAssociationDialog = null;
    private TextView txtFrigoAssociationUploadFailedCount = null;
    private TextView txtFrigoAssociationUploadSuccessCount = null;
    private TextView txtFrigoUploadAssociationCurrentMessage = null;
    private TextView txtFrigoUploadAssociationStatus = null;

    /**
     * Builds the title-less progress dialog and keeps its four text views in fields, which the
     * loop updates from the background through runOnUiThread. onPreExecute calls it so the views
     * exist before the loop starts.
     */
    private void ShowUploadAssociationDialog() {
        uploadAssociationDialog = new Dialog(this);
        View view = View.inflate(this, R.layout.dialog_frigoglass_upload_association, null);

        uploadAssociationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadAssociationDialog.setContentView(view);

        txtFrigoAssociationUploadFailedCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadFailedCount);
        txtFrigoAssociationUploadSuccessCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadSuccessCount);
        txtFrigoUploadAssociationCurrentMessage = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationCurrentMessage);
        txtFrigoUploadAssociationStatus = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationStatus);

        txtFrigoAssociationUploadFailedCount.setText("" + language.get("FAIL", "Fail") + " " + failed_upload_count);
        txtFrigoAssociationUploadSuccessCount.setText("" + language.get("Success", "Success") + " " + success_upload_count);

        uploadAssociationDialog.show();
    }

    private void dismissUploadAssociationDialog() {
        if (uploadAssociationDialog != null && uploadAssociationDialog.isShowing()) {
            uploadAssociationDialog.dismiss();
        }
    }

    private boolean isCancel = false;

    /**
     * Sends the row at current_uploading_index and, through
     * setUploadOfflineAssociationDataResponse, the rows after it, one request at a time on the
     * background thread. Returns true once the index passes the last row, and false when the
     * network is gone, the list is null or empty, or an upload must stop. Rows are walked by
     * mutual recursion, so each row adds two frames to the stack.
     */
    private synchronized boolean getUploadOfflineAssociationDataResponse() {
        // Checked again before every row, so losing the network midway stops the loop with the
        // remaining rows still stored.
        if (!Utils.isNetworkAvailable(FactoryFFMBAssociation.this)) {
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this,
                    63, "FF0000", true,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            gotoNextScreen();
                        }
                    });
            return false;
        }
        try {
            if (listAssignedDeviceModel != null) {
                if (listAssignedDeviceModel.size() > 0) {
                    // While rows remain, the status shows a 1-based position, so the first of five
                    // rows reads Status 1/5.
                    if (current_uploading_index < listAssignedDeviceModel.size()) {
                        MyBugfender.Log.d(TAG, "current_uploading_index => " + current_uploading_index);

                        // Update Current Message
                        updateCurrentUploadingCount(current_uploading_index + 1);

                        // Credentials from the stored login are placed in a shared static before
                        // each request.
                        Common.harborCredentials = new HarborCredentials(SPreferences.getUserName(FactoryFFMBAssociation.this),
                                SPreferences.getPassword(FactoryFFMBAssociation.this),
                                SPreferences.getPrefix_Index(FactoryFFMBAssociation.this));
                        HttpTaskSynchronized hts = new HttpTaskSynchronized(null);

                        // Do Timeout
                        hts.setConnectionTimeout(120000);

                        // The form carries the stored token and user name plus the row's cooler
                        // ID, MAC, association time, beacon identifiers, client ID and pool ID;
                        // the pool ID is sent under the name clientBeaconConfigDetailIds.
                        List<NameValuePair> nameValuePairsMaintain = new ArrayList<NameValuePair>();
                        nameValuePairsMaintain.add(new BasicNameValuePair("bdToken", SPreferences.getBdToken(
                                FactoryFFMBAssociation.this)));
                        nameValuePairsMaintain.add(new BasicNameValuePair("userName", SPreferences.getUserName(
                                FactoryFFMBAssociation.this)));
                        nameValuePairsMaintain.add(new BasicNameValuePair("CoolerId", listAssignedDeviceModel.get(current_uploading_index).getCoolerId()));
                        String MacAddress = listAssignedDeviceModel.get(current_uploading_index).getMacAddress();
                        nameValuePairsMaintain.add(new BasicNameValuePair("MacAddress", MacAddress));
                        updateMessage("" + language.get("FrigoUploadingDataMacAddress", "Uploading data of MacAddress") + " : " + MacAddress);
                        nameValuePairsMaintain.add(new BasicNameValuePair("associatedOn", listAssignedDeviceModel.get(current_uploading_index).getAssociatedOn()));

                        //region Add Extra Parameters
                        nameValuePairsMaintain.add(new BasicNameValuePair("iBeaconMajor",
                                listAssignedDeviceModel.get(current_uploading_index).getIBeaconMajor()));
                        nameValuePairsMaintain.add(new BasicNameValuePair("iBeaconMinor",
                                listAssignedDeviceModel.get(current_uploading_index).getIBeaconMinor()));
                        nameValuePairsMaintain.add(new BasicNameValuePair("iBeaconUuid",
                                listAssignedDeviceModel.get(current_uploading_index).getIBeaconUUID()));
                        nameValuePairsMaintain.add(new BasicNameValuePair("eddystoneUid",
                                listAssignedDeviceModel.get(current_uploading_index).getEddystoneUID()));
                        nameValuePairsMaintain.add(new BasicNameValuePair("eddystoneNameSpace",
                                listAssignedDeviceModel.get(current_uploading_index).getEddystoneNameSpace()));
                        nameValuePairsMaintain.add(new BasicNameValuePair("clientId",
                                String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getClientId())));
                        nameValuePairsMaintain.add(new BasicNameValuePair("clientBeaconConfigDetailIds",
                                String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getPoolId())));
                        updateMessage("" + language.get("FrigoUploadingDataMacAddress", "Uploading data of MacAddress") + " : " + MacAddress);
                        //endregion

                        String jsonString = "";
                        // A blocking call on this background thread; the response handler decides
                        // whether the loop moves on or stops.
                        HttpModel response = hts.doInBackground(
                                Config.getBaseURL(FactoryFFMBAssociation.this,
                                        SPreferences.getPrefix_Index(FactoryFFMBAssociation.this)) +
                                        "Controllers/mobilev2/association/add",
                                nameValuePairsMaintain, jsonString);
                        // The response is judged against the same row the request was built from.
                        return setUploadOfflineAssociationDataResponse(response,
                                listAssignedDeviceModel.get(current_uploading_index));
                    }
                    // Reached once the index has passed the last row, meaning every row was
                    // handled.
                    return true;
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
        return false;
    }

    /**
     * Handles one row's reply. 200 with success true moves the row to the success table. 200 with
     * success false moves it to the fail table, sets the row's pool pair status to 0 and removes
     * the MAC from the white list. Either way the index advances and the next row follows. 401 and
     * other statuses stop the upload and leave the row and index in place. No response or an
     * unreadable reply counts as a failed upload: the row stays stored and the next row follows.
     */
    private synchronized boolean setUploadOfflineAssociationDataResponse(HttpModel Response,
                                                                         final SqLiteAssignedDeviceModel sqLiteAssignedDeviceModel) {
        if (isCancel)
            return false;
        // A null response skips every branch and falls through to the failed-row count at the end.
        if (Response != null) {
            try {
                if (Response.getStatusCode() == 200) {
                    //region Save Data
                    JSONObject jsonObject = new JSONObject(Response.getResponse());
                    // optBoolean gives false when the key is missing, so a 200 reply without a
                    // success field is handled as a refused association.
                    boolean status = jsonObject.optBoolean("success");

                    if (status) {
                        //region Increase Count and Delete From Local Data
                        IncreaseUploaded_Associated_Device_Count();

                        SqLiteSuccessAssociatedDeviceModel sqLiteSuccessAssociatedDeviceModel = new SqLiteSuccessAssociatedDeviceModel();
                        sqLiteSuccessAssociatedDeviceModel.setCoolerId(sqLiteAssignedDeviceModel.getCoolerId());
                        sqLiteSuccessAssociatedDeviceModel.setMacAddress(sqLiteAssignedDeviceModel.getMacAddress());
                        sqLiteSuccessAssociatedDeviceModel.setStoreId(sqLiteAssignedDeviceModel.getStoreId());
                        sqLiteSuccessAssociatedDeviceModel.setSmartDeviceId(sqLiteAssignedDeviceModel.getSmartDeviceId());
                        sqLiteSuccessAssociatedDeviceModel.setAssociatedOn(sqLiteAssignedDeviceModel.getAssociatedOn());
                        sqLiteSuccessAssociatedDeviceModel.setResponse("" + Response.getResponse());
                        sqLiteSuccessAssociatedDeviceModel.setSuccessDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                        sqLiteSuccessAssociatedDeviceModel.save(getApplicationContext());
                        // The stored row is deleted only after its success copy has been saved.
                        sqLiteAssignedDeviceModel.delete(getApplicationContext());
                        current_uploading_index++;
                        //endregion

                        return getUploadOfflineAssociationDataResponse();
                    } else {
                        //region Fetches Other errors

                        IncreaseFailToUpload_Association_Device_Count();


                        MyBugfender.Log.d(TAG, Response.getResponse());
                        SqLiteFailAssignedDeviceModel sqLiteFailAssignedDeviceModel = new SqLiteFailAssignedDeviceModel();
                        sqLiteFailAssignedDeviceModel.setCoolerId(sqLiteAssignedDeviceModel.getCoolerId());
                        sqLiteFailAssignedDeviceModel.setMacAddress(sqLiteAssignedDeviceModel.getMacAddress());
                        sqLiteFailAssignedDeviceModel.setStoreId(sqLiteAssignedDeviceModel.getStoreId());
                        sqLiteFailAssignedDeviceModel.setSmartDeviceId(sqLiteAssignedDeviceModel.getSmartDeviceId());
                        sqLiteFailAssignedDeviceModel.setAssociatedOn(sqLiteAssignedDeviceModel.getAssociatedOn());
                        sqLiteFailAssignedDeviceModel.setResponse("" + Response.getResponse());
                        sqLiteFailAssignedDeviceModel.setFailDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                        sqLiteFailAssignedDeviceModel.save(this);
                        //Assignment Fail, so update the row's own Pair Status to 0
                        SqLitePoolDataModel rowPoolPair = new SqLitePoolDataModel();
                        rowPoolPair.setClientBeaconId(sqLiteAssignedDeviceModel.getPoolId());
                        // Only the pool pair named by this row's pool ID has its status set to 0.
                        sqLiteAssignedDeviceModel.updatePoolPairStatus(this, rowPoolPair, 0);
                        sqLiteAssignedDeviceModel.delete(getApplicationContext());
                        current_uploading_index++;
                        // Removes the white-list entry that saveOfflineAssociation added for this
                        // MAC.
                        FactoryUtils.deleteFromWhiteListData(this, sqLiteAssignedDeviceModel.getMacAddress());
                        return getUploadOfflineAssociationDataResponse();
                        //endregion
                    }
                    //endregion
                } else {
                    // An expired session sets both stored flags and logs out when the dialog
                    // closes; the row and the index stay for the next upload.
                    if (Response.getStatusCode() == 401) {
                        //region Token Expired
                        SPreferences.setIsLogout(getApplicationContext(), true);
                        SPreferences.setIsSessionExpired(getApplicationContext(), true);
                        FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 62, "FF0000", true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                try {
                                    FactoryUtils.Logout(FactoryFFMBAssociation.this, false);
                                } catch (Exception ex) {
                                    MyBugfender.Log.e(TAG, ex);
                                }
                            }
                        });
                        return false;
                        //endregion
                    } else {
                        // An exception without network and a reply with no exception share one
                        // dialog code; an exception with a live network uses another. All three go
                        // to the next screen on dismiss.
                        if (Response.getException() != null) {
                            if (!Utils.isNetworkAvailable(this)) {
                                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        gotoNextScreen();
                                    }
                                });
                                updateMessage("" + language.get("CheckInternet", "Please check your internet connection and try again.") + " : " + Response.getResponse());
                            } else {
                                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 65, "FF0000", true, new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        gotoNextScreen();
                                    }
                                });
                                updateMessage("" + language.get("ServerConnectivityIssue", "Cannot connect to server, please try again.") + " : " + Response.getResponse());
                            }
                        } else {
                            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gotoNextScreen();
                                }
                            });
                            updateMessage("" + language.get("CheckInternet", "Please check your internet connection and try again.") + " : " + Response.getResponse());
                        }
                        // Stops the loop here; the row stays stored and the index is unchanged.
                        return false;
                    }
                }
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
        // A null response, or an exception before the index moves, ends up here. The row stays
        // stored for a later upload.
        IncreaseFailToUpload_Association_Device_Count();
        // Moving past the row keeps one unreadable reply from repeating the same request forever.
        current_uploading_index++;
        return getUploadOfflineAssociationDataResponse();
    }

    /**
     * Sets the current-row text on the UI thread; the dialog from ShowUploadAssociationDialog must
     * exist first, since its text view is written directly.
     */
    private void updateMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(message)) {
                    txtFrigoUploadAssociationCurrentMessage.setText("");
                } else {
                    txtFrigoUploadAssociationCurrentMessage.setText(message);
                }
            }
        });
    }

    /**
     * Shows the localized status word with position and total, so the second of five rows reads
     * Status 2/5.
     */
    private void updateCurrentUploadingCount(final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtFrigoUploadAssociationStatus.setText(language.get("FrigoQCStatus", "Status") + " " + String.valueOf(index) + "/" +
                        String.valueOf(offline_associated_device_count));
            }
        });
    }

    /**
     * Both counters change only inside these UI-thread runnables, so the background loop never
     * writes them itself.
     */
    private void IncreaseUploaded_Associated_Device_Count() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ++success_upload_count;
                if (txtFrigoAssociationUploadSuccessCount != null) {
                    txtFrigoAssociationUploadSuccessCount.setText(language.get("Success", "Success") + " " + success_upload_count);
                }
            }
        });
    }

    private void IncreaseFailToUpload_Association_Device_Count() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ++failed_upload_count;
                if (txtFrigoAssociationUploadFailedCount != null) {
                    txtFrigoAssociationUploadFailedCount.setText(language.get("FAIL", "Fail") + " " + failed_upload_count);
                }
            }
        });
    }

    /**
     * Stores the association offline through FactoryUtils, then copies every unassigned row for
     * this MAC into the white list with a password flag of 0 and deletes each unassigned row once
     * copied.
     */
    private void saveOfflineAssociation() {
        FactoryUtils.CreateOfflineAssociation(getApplicationContext(), MACAddress, CoolerSN, poolDataModel);
        // Once these rows are gone, a later initExecuteForAssociation for the same MAC finds none
        // and reports the configuration as missing.
        List<SqLiteUnassignedDeviceModel> models = new SqLiteUnassignedDeviceModel().load(getApplicationContext(), " MacAddress = ?", new String[]{MACAddress});
        for (SqLiteUnassignedDeviceModel sqLiteUnassignedDeviceModel : models) {
            SqLiteWhiteListDeviceModel sqLiteWhiteListDeviceModel = new SqLiteWhiteListDeviceModel();

            sqLiteWhiteListDeviceModel.setSmartDeviceId(sqLiteUnassignedDeviceModel.getSmartDeviceId());
            sqLiteWhiteListDeviceModel.setSmartDeviceTypeId(sqLiteUnassignedDeviceModel.getSmartDeviceTypeId());
            sqLiteWhiteListDeviceModel.setSerialNumber(sqLiteUnassignedDeviceModel.getSerialNumber());
            sqLiteWhiteListDeviceModel.setMacAddress(sqLiteUnassignedDeviceModel.getMacAddress());
            sqLiteWhiteListDeviceModel.setIBeaconUuid(sqLiteUnassignedDeviceModel.getIBeaconUuid());
            sqLiteWhiteListDeviceModel.setIBeaconMajor(sqLiteUnassignedDeviceModel.getIBeaconMajor());
            sqLiteWhiteListDeviceModel.setIBeaconMinor(sqLiteUnassignedDeviceModel.getIBeaconMinor());
            sqLiteWhiteListDeviceModel.setEddystoneUid(sqLiteUnassignedDeviceModel.getEddystoneUid());
            sqLiteWhiteListDeviceModel.setEddystoneNameSpace(sqLiteUnassignedDeviceModel.getEddystoneNameSpace());
            sqLiteWhiteListDeviceModel.setEddystoneURL(sqLiteUnassignedDeviceModel.getEddystoneURL());
            sqLiteWhiteListDeviceModel.setPrimarySASToken(sqLiteUnassignedDeviceModel.getPrimarySASToken());
            sqLiteWhiteListDeviceModel.setSecondrySASToken(sqLiteUnassignedDeviceModel.getSecondrySASToken());
            sqLiteWhiteListDeviceModel.setPasswordFlag(0);
            sqLiteWhiteListDeviceModel.setDefaultPassword(sqLiteUnassignedDeviceModel.getDefaultPassword());

            sqLiteWhiteListDeviceModel.setPasswordGroup1(sqLiteUnassignedDeviceModel.getPasswordGroup1());
            sqLiteWhiteListDeviceModel.setPasswordGroup2(sqLiteUnassignedDeviceModel.getPasswordGroup2());
            sqLiteWhiteListDeviceModel.setPasswordGroup3(sqLiteUnassignedDeviceModel.getPasswordGroup3());
            sqLiteWhiteListDeviceModel.setPasswordGroup4(sqLiteUnassignedDeviceModel.getPasswordGroup4());
            sqLiteWhiteListDeviceModel.setPasswordGroup5(sqLiteUnassignedDeviceModel.getPasswordGroup5());

            // The cooler ID comes from the CoolerSN extra, not from the edit field's current text.
            sqLiteWhiteListDeviceModel.setCoolerId(CoolerSN);
            sqLiteWhiteListDeviceModel.save(this);
            sqLiteUnassignedDeviceModel.delete(this);
        }

        // Bluetooth, turned off by doAssociation, is turned back on 1000 ms later on the main
        // looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(FactoryFFMBAssociation.this, true);
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Opens the cooler SN screen, passing Selected_Device on, and closes this one.
     */
    private void gotoNextScreen() {
        // Several dialogs end by calling this, and the isFinishing check makes every call after
        // the first do nothing.
        if (!isFinishing()) {
            Intent intent = new Intent(FactoryFFMBAssociation.this, FactoryAssociationCoolerSN.class);
            intent.putExtra("Selected_Device", Selected_Device);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Shows the missing-configuration error; closing it moves on to the next screen.
     */
    private void configurationMissing() {
        try {
            MyBugfender.Log.d(TAG, "Fail Configuration file missing for doing Association, Please retry");
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryFFMBAssociation.this, 59, "FF0000", true,
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            gotoNextScreen();
                        }
                    });
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
    }
    //endregion

    //region Startup Timer
    private long startTime = 0L, updatedTime = 0L;

    /**
     * Records the start on the uptime clock and posts the first tick at once; scanToConnect calls
     * stopTimer first, which removes every pending tick.
     */
    private void startTimer() {
        startTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(updateTimerThread, 0);
    }

    /**
     * Removes every queued tick, which ends the self-posting chain.
     */
    private void stopTimer() {
        mHandler.removeCallbacks(updateTimerThread);
    }

    /**
     * Writes the elapsed scan time as mm:ss to the message line and posts itself again every 300
     * ms until stopTimer removes it.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            try {
                // 75400 ms gives 75 seconds, shown as 01:15; minutes are not capped at 59.
                updatedTime = SystemClock.uptimeMillis() - startTime;
                int seconds = (int) (updatedTime / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                int milliseconds = (int) (updatedTime % 1000);

                sendUpdate("Scanning Timer - " + String.format("%02d", minutes) + ":" + String.format("%02d", seconds), false);
                mHandler.postDelayed(this, 300);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };
    //endregion

    //region Custom Success Or Error Message With Two Button Dialog
    // 	Show Success/Error Message Dialog of Specific Type
    public void showCustomErrorOrAlertMessageWithButtonDialog(final Activity activity, final int errorOrAlertCode, final String colorCode, final boolean isError) {

        // Returns at once for a null or finishing activity; otherwise it builds a Yes/No dialog on
        // that activity's UI thread. Error codes take their text from FactoryUtils.getErrorMessage
        // and alert codes from the alert lookup. Yes starts a new scan, and No clears the progress
        // bar and goes home.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Language lang = Language.getInstance();
                final Dialog dialog = new Dialog(activity);
                View view = View.inflate(activity, R.layout.dialog_frigoglass_message, null);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(view);
                // Neither an outside touch nor back closes it, so one of the two buttons must be
                // pressed.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                // Color Code
                LinearLayout rootDialogLayout = (LinearLayout) dialog.findViewById(R.id.rootDialogLayout);
                // The background is "#" plus colorCode, so FF0000 becomes #FF0000; a code
                // Color.parseColor cannot read throws here.
                rootDialogLayout.setBackgroundColor(Color.parseColor("#" + colorCode));

                TextView txtDialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);
                TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);

                Button btnDialogYes = (Button) dialog.findViewById(R.id.btnDialogYes);
                Button btnDialogNo = (Button) dialog.findViewById(R.id.btnDialogNo);

                // Alerts get black text and buttons; errors keep the layout's colours.
                if (!isError) {
                    txtDialogTitle.setTextColor(Color.BLACK);
                    txtDialogMessage.setTextColor(Color.BLACK);
                    btnDialogYes.setTextColor(Color.BLACK);
                    btnDialogNo.setTextColor(Color.BLACK);
                }

                btnDialogYes.setText("" + lang.get("YES", "Yes"));
                btnDialogNo.setText("" + lang.get("NO", "No"));

                String bodyMessage = "";
                if (isError) {
                    bodyMessage = FactoryUtils.getErrorMessage(errorOrAlertCode);
                } else {
                    bodyMessage = FactoryUtils.getFrigoglassAlertMessage(activity, errorOrAlertCode);
                }

                // The title is the localized Error or Alert word and the code, such as Error 64.
                txtDialogTitle.setText("" + (isError ? lang.get("FrigoQCError", "Error") : lang.get("FrigoAlert", "Alert"))
                        + " " + errorOrAlertCode);
                txtDialogMessage.setText("" + bodyMessage);

                //region Event For Button Click

                //region Event of Yes button click
                btnDialogYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The scan restarts before the dialog closes.
                        try {
                            scanToConnect();
                            dialog.dismiss();
                        } catch (Exception ex) {
                            MyBugfender.Log.e(TAG, ex);
                        }
                    }
                });
                //endregion

                //region Event of No button click
                btnDialogNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (binding.progressBar != null) {
                                binding.progressBar.setIndeterminate(false);
                            }
                            dialog.dismiss();
                            FactoryUtils.goToHome(FactoryFFMBAssociation.this);
                        } catch (Exception ex) {
                            MyBugfender.Log.e(TAG, ex);
                        }
                    }
                });
                //endregion
                //endregion

                dialog.show();
            }
        });

    }
    //endregion

    private enum ProcessStepInstallationCommand {
        /**
         * The declared order matches the run order, but the sequence is set by the switch in
         * nextStepSetCommands, not by ordinals. A new step needs a case there and in
         * executeCurrentStepSetCommands, and if it waits for a reply, an icon in makeCommandList.
         */
        start,
        setRealTimeClock,
        updateHeartbeatInteral,
        updateAdvertisementFrequency,
        updateGlobalTXPower,
        eddyStoneFrameTypeCommand,
        eddyStoneIbeaconUUIDCommand,
        eddyStoneIbeaconMajorMinorCommand,
        eddyStoneIbeaconBroadcastCommand,
        eddyStoneUidCommand,
        eddyStoneUidBroadcastCommand,
        updateEddystoneUrlCommand,
        eddyStoneUrlBroadcastCommand,
        eddyStoneTlmBroadcastCommand,
        saveScannedCoolerSN,
        saveAssociateStatusWithTime,
        setAdvertismentOFF,
        setAdvertismentON,
        fail,
        doAssociation
    }
}
