/*
 * Runs one factory association of a BLE device: it scans for the MAC address from the intent,
 * connects, writes a fixed series of configuration commands, then stores and uploads the
 * association. nextStepSetCommands picks the next ProcessStepInstallationCommand, and
 * executeCurrentStepSetCommands builds and sends its command through FetchData and executeCommand.
 * Each result comes back in onCommandData, or as a timeout in cancelCommand, and
 * updateExecutionCommandStatus marks the step's icon and then advances or fails. All steps run on
 * one main-looper Handler. After the last step, doAssociation saves the record offline and an
 * AsyncTask posts the stored records to the server.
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
import com.melretia.factory.databinding.ActivityFactoryJeaAssociationBinding;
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
import com.lelibrary.androidlelibrary.reader.BinaryReader;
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
 * JEA Association Screen
 * Cooler Serial No, BlueTooth Serial No & MAC Address
 */
@SuppressLint("SetTextI18n")
public class FactoryJEAAssociation extends Activity implements ScannerCallback, SmartDeviceCallback {
    private static final String TAG = "AcmeJEA";
    private ActivityFactoryJeaAssociationBinding binding;
    private BluetoothLeScanner mScanner;

    /**
     * Read from the intent extras and used only to carry the same value on to the next screen in
     * gotoNextScreen.
     */
    private int Selected_Device = 0;
    /**
     * Values from the intent extras. MACAddress also limits the scan and selects the
     * unassigned-device rows that saveOfflineAssociation moves to the whitelist. CoolerSN fills
     * the edit text and becomes the CoolerId of those whitelist rows.
     */
    private String CoolerSN = "";
    private String BTSN = "";
    private String MACAddress = "";
    private SmartDeviceManager connectionManager = null;
    private Handler mHandler = null;
    /**
     * Guards the reconnect popup. onDisconnect shows it only while this is false, and sets it true
     * first, so one disconnect gives one popup. connect() and the non-configuration branch of
     * cancelCommand reset it to false. onConnect sets it true, so the planned disconnects in
     * fail() and doAssociation show no popup.
     */
    private boolean IsConnectedSingleTime = false;
    private SmartDeviceType smartDeviceType = SmartDeviceType.SmartTagV2R1;
    private int fetchDataTimeout = 30000;
    /**
     * Milliseconds that FetchData gives every command. If no result arrives within this time,
     * cancelCommand runs.
     */
    private int defaultCommandTimeout = 5000;
    /**
     * Set by executeCommand just before sending, so that cancelCommand can name the command in its
     * timeout message.
     */
    private Commands mCurrentCommand = null;
    /**
     * True from the start of the step sequence in initExecuteForAssociation until a step fails.
     * While it is true, a timeout or disconnect marks the awaited step as failed instead of taking
     * the reconnect path.
     */
    private boolean isConfigurationRunning = false;
    /**
     * Parsed from the device type's JSON config in initExecuteForAssociation. Beacon IDs from the
     * pool row and the URL from the unassigned-device row are then written over it. Every command
     * builder reads its values from here.
     */
    private SmartDeviceDefaultConfiguration smartDeviceDefaultConfiguration;
    /**
     * Maps each step to its status icon. updateExecutionCommandStatus acts only on steps that have
     * an entry here, so a result for a step without an icon neither marks nor advances anything.
     */
    private HashMap<ProcessStepInstallationCommand, ImageView> installationCommandImageViewKeyList = new HashMap<>();
    /**
     * True once the target MAC has been seen, and also while a scan is being stopped on purpose.
     * onScanFinished shows the not-found popup only while this is false.
     */
    private boolean IsDeviceFoundInScan = false;
    private Language language = null;
    /**
     * The unused pool row picked for this device, or null when the pool query finds none.
     * saveOfflineAssociation passes it on to the offline association record.
     */
    private SqLitePoolDataModel poolDataModel = null;

    /**
     * Views inside the upload dialog. They are assigned only in ShowUploadAssociationDialog, and
     * updateMessage and updateCurrentUploadingCount write to them without a null check, so those
     * two must run after the dialog is built.
     */
    private TextView txtFrigoAssociationUploadSuccessCount;
    private TextView txtFrigoAssociationUploadFailedCount;
    private TextView txtFrigoUploadAssociationCurrentMessage;
    private TextView txtFrigoUploadAssociationStatus;

    /**
     * Posted by executeCommand as each command's timeout. The command builders' catch blocks also
     * post it directly, so an encoding error fails the step the same way a timeout does. During
     * configuration it fails the awaited step. Otherwise it clears IsConnectedSingleTime and then
     * disconnects, so the resulting onDisconnect shows the reconnect popup.
     */
    private final Runnable cancelCommand = new Runnable() {
        @Override
        public void run() {
            try {
                MyBugfender.Log.w(TAG, "cancelCommand");
                sendUpdate(mCurrentCommand.toString() + ": Timed out", false);

                //hide progress
                if (binding.progressBar != null) {
                    binding.progressBar.setIndeterminate(false);
                }

                if (isConfigurationRunning) {
                    //mark the current step as failed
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
     * The configuration steps, in the order nextStepSetCommands follows. start sends no command
     * and only triggers the first advance. fail and doAssociation are end states that map to
     * themselves.
     */
    private enum ProcessStepInstallationCommand {
        start, setRealTimeClock, updateHeartbeatInteral, updateAdvertisementFrequency, updateGlobalTXPower,
        eddyStoneFrameTypeCommand, eddyStoneIbeaconUUIDCommand, eddyStoneIbeaconMajorMinorCommand, eddyStoneIbeaconBroadcastCommand,
        eddyStoneUidCommand, eddyStoneUidBroadcastCommand, updateEddystoneUrlCommand, eddyStoneUrlBroadcastCommand,
        eddyStoneTlmBroadcastCommand, setBatteryModeTimeout, saveScannedCoolerSN,
        saveAssociateStatusWithTime, setAdvertismentOFF, setAdvertismentON, fail, doAssociation
    }

    /**
     * currentStepSetCommand is the step to execute next. currentStepSetCommandDetail is the step
     * whose result is awaited. They differ after a failure: currentStepSetCommand becomes fail
     * while the detail still names the step that failed.
     */
    private ProcessStepInstallationCommand currentStepSetCommand = ProcessStepInstallationCommand.start;
    private ProcessStepInstallationCommand currentStepSetCommandDetail = ProcessStepInstallationCommand.start;
    /**
     * Moves the state machine forward by one step and posts that step for execution. The order is
     * fixed: clock, intervals, advertising period, TX power, frame flags, iBeacon UUID,
     * major/minor and broadcast, Eddystone UID and broadcast, URL and broadcast, TLM broadcast,
     * battery timeout, the optional cooler SN, association status, advertising off or on, and
     * finally doAssociation.
     */
    private Runnable nextStepSetCommands = new Runnable() {
        @Override
        public void run() {
            try {
                new InstallationCommandDataModel();
                switch (currentStepSetCommand) {
                    case start: {
                        currentStepSetCommand = ProcessStepInstallationCommand.setRealTimeClock;
                        break;
                    }
                    case setRealTimeClock: {
                        currentStepSetCommand = ProcessStepInstallationCommand.updateHeartbeatInteral;
                        break;
                    }
                    case updateHeartbeatInteral: {
                        currentStepSetCommand = ProcessStepInstallationCommand.updateAdvertisementFrequency;
                        break;
                    }
                    case updateAdvertisementFrequency: {
                        currentStepSetCommand = ProcessStepInstallationCommand.updateGlobalTXPower;
                        break;
                    }
                    case updateGlobalTXPower: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneFrameTypeCommand;
                        break;
                    }
                    case eddyStoneFrameTypeCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconUUIDCommand;
                        break;
                    }
                    case eddyStoneIbeaconUUIDCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconMajorMinorCommand;
                        break;
                    }
                    case eddyStoneIbeaconMajorMinorCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneIbeaconBroadcastCommand;
                        break;
                    }
                    case eddyStoneIbeaconBroadcastCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUidCommand;
                        break;
                    }
                    case eddyStoneUidCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUidBroadcastCommand;
                        break;
                    }
                    case eddyStoneUidBroadcastCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.updateEddystoneUrlCommand;
                        break;
                    }
                    case updateEddystoneUrlCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneUrlBroadcastCommand;
                        break;
                    }
                    case eddyStoneUrlBroadcastCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.eddyStoneTlmBroadcastCommand;
                        break;
                    }
                    case eddyStoneTlmBroadcastCommand: {
                        currentStepSetCommand = ProcessStepInstallationCommand.setBatteryModeTimeout;
                        break;
                    }
                    // The same isGreaterThan18 test decides in makeCommandList whether
                    // saveScannedCoolerSN gets an icon, and in onCreate whether its row is
                    // visible. The step sequence and the screen therefore agree.
                    case setBatteryModeTimeout: {
                        /**
                         * Skip setting cooler SN in device due to greater than 18 length
                         * */
                        if (FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
                            MyBugfender.Log.w(TAG, "Skip setting cooler SN in device due to greater than 18 length");
                            currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
                        } else {

                            /**
                             * save scan Cooler SN also if length <=18
                             */

                            currentStepSetCommand = ProcessStepInstallationCommand.saveScannedCoolerSN;
                        }
                    }
                    break;
                    case saveScannedCoolerSN: {
                        currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
                        break;
                    }

                    // Association place 0 selects advertising off and place 1 selects advertising
                    // on. onCreate and makeCommandList use the same two values to choose the
                    // visible row and the mapped icon.
                    case saveAssociateStatusWithTime: {
                        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
                            currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentOFF;
                        } else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
                            currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentON;
                        }

                        break;
                    }

                    case setAdvertismentOFF: {
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;
                    }

                    case setAdvertismentON: {
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;
                    }
                    // fail and doAssociation keep their own value, so posting nextStepSetCommands
                    // again only repeats the end action.
                    case fail: {
                        currentStepSetCommand = ProcessStepInstallationCommand.fail;
                        break;
                    }
                    case doAssociation:
                        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
                        break;
                }

                // Copying the step into the detail here makes onCommandData, cancelCommand and
                // onDisconnect attribute the next result to the step that is about to be sent.
                currentStepSetCommandDetail = currentStepSetCommand;
                mHandler.post(executeCurrentStepSetCommands);
            } catch (Exception e) {
                MyBugfender.Log.e(TAG, e);
            }
        }
    };

    /**
     * Sends the current step to its builder. Each builder sends one command, and the sequence then
     * waits for onCommandData or cancelCommand. Only start advances at once, without sending
     * anything.
     */
    private Runnable executeCurrentStepSetCommands = new Runnable() {
        @Override
        public void run() {
            switch (currentStepSetCommand) {
                case start: {
                    if (mHandler != null) {
                        mHandler.post(nextStepSetCommands);
                    }
                    break;
                }
                case setRealTimeClock: {
                    setRealTimeClock();
                    break;
                }
                case updateHeartbeatInteral: {
                    updateHeartbeatInteral();
                    break;
                }
                case updateAdvertisementFrequency: {
                    updateAdvertisementFrequency();
                    break;
                }
                case updateGlobalTXPower: {
                    updateGlobalTXPower();
                    break;
                }
                case eddyStoneFrameTypeCommand: {
                    eddyStoneFrameTypeCommand();
                    break;
                }
                case eddyStoneIbeaconUUIDCommand: {
                    eddyStoneIbeaconUUIDCommand();
                    break;
                }
                case eddyStoneIbeaconMajorMinorCommand: {
                    eddyStoneIbeaconMajorMinorCommand();
                    break;
                }
                case eddyStoneIbeaconBroadcastCommand: {
                    eddyStoneIbeaconBroadcastCommand();
                    break;
                }
                case eddyStoneUidCommand: {
                    eddyStoneUidCommand();
                    break;
                }
                case eddyStoneUidBroadcastCommand: {
                    eddyStoneUidBroadcastCommand();
                    break;
                }
                case updateEddystoneUrlCommand: {
                    updateEddystoneUrlCommand();
                    break;
                }
                case eddyStoneUrlBroadcastCommand: {
                    eddyStoneUrlBroadcastCommand();
                    break;
                }
                case eddyStoneTlmBroadcastCommand: {
                    eddyStoneTlmBroadcastCommand();
                    break;
                }
                case setBatteryModeTimeout: {
                    setBatteryModeTimeout();
                    break;
                }
                case saveScannedCoolerSN: {
                    saveScannedCoolerSN();
                    break;
                }
                case saveAssociateStatusWithTime: {
                    saveAssociateStatusWithTime();
                    break;
                }

                case setAdvertismentOFF: {
                    setAdvertismentOFF();
                    break;
                }

                case setAdvertismentON: {
                    setAdvertismentON();
                    break;
                }
                case fail: {
                    fail();
                    break;
                }
                case doAssociation:
                    doAssociation();
                    break;
            }
        }
    };

    /**
     * Upload state. The success and failure totals feed the dialog and the final popup.
     * current_uploading_index walks listAssignedDeviceModel. offline_associated_device_count is
     * the list size, shown as the total.
     */
    private int failed_upload_count = 0;
    private int success_upload_count = 0;
    private int current_uploading_index = 0;
    private int offline_associated_device_count = 0;
    /**
     * The whole AssignedDevice table ordered by AssociatedOn, newest first. The upload walks it in
     * that order, so records left over from earlier runs are sent as well.
     */
    private List<SqLiteAssignedDeviceModel> listAssignedDeviceModel = null;
    /**
     * Non-null while an upload task exists, so StartUploadOfflineAssociationData starts at most
     * one at a time. onPostExecute clears it.
     */
    private AsyncTask_UploadOfflineAssociationData asyncTask_UploadOfflineAssociationData = null;
    private Dialog uploadAssociationDialog = null;
    /**
     * When true, setUploadOfflineAssociationDataResponse returns false before looking at a
     * response, which ends the upload chain.
     */
    private boolean isCancel = false;

    //scanning timer
    private long startTime = 0L;
    private long updatedTime = 0L;
    /**
     * Shows the elapsed scan time as mm:ss and posts itself again every 300 ms until stopTimer
     * removes it. For 75,400 ms elapsed, secs is first 75, then mins becomes 1 and secs 15, which
     * displays 01:15.
     */
    private Runnable updateTimerThread = new Runnable() {
        @Override
        public void run() {
            try {
                updatedTime = SystemClock.uptimeMillis() - startTime;
                int secs = (int) (updatedTime / 1000);
                int mins = secs / 60;
                secs = secs % 60;
                long milliseconds = updatedTime % 1000;
                sendUpdate("Scanning Timer - " + String.format("%02d", mins) + ":" + String.format("%02d", secs), false);
                mHandler.postDelayed(updateTimerThread, 300);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Reads the MAC, serial numbers and device index from the intent and shows them. It hides the
     * rows of steps that will not run, builds the connection manager and the scanner, and starts
     * scanning. mHandler must be created before scanToConnect, because the scan timer is posted on
     * it.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        language = Language.getInstance();
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_jea_association);
        MyBugfender.Log.w(TAG, "onCreate");
        if (getIntent() != null && getIntent().getExtras() != null) {
            Selected_Device = getIntent().getExtras().getInt("Selected_Device", 0);
            CoolerSN = getIntent().getExtras().getString("CoolerSN", "");
            BTSN = getIntent().getExtras().getString("BTSN", "");
            MACAddress = getIntent().getExtras().getString("MACADDRESS", "");
        }

        setTitle("Globex JEA Association");
        binding.txtCoolerSNLabel.setText(language.get("FrigoCoolerSN", "Cooler SN"));
        binding.txtBTSNLabel.setText(language.get("FrigoBTSN", "BT SN"));
        binding.txtMACAddressLabel.setText(language.get("FrigoMACAddress", "MAC Address") + " :");

        binding.edtCoolerSN.setText(CoolerSN);
        binding.edtBTSN.setText(BTSN);
        binding.txtMacaddress.setText(MACAddress);

        // When isGreaterThan18 is true, nextStepSetCommands skips the cooler SN step, so its row
        // is hidden here.
        if (FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
            binding.saveCoolerSNLayout.setVisibility(View.GONE);
        } else {
            binding.saveCoolerSNLayout.setVisibility(View.VISIBLE);
        }

        // Exactly one of the two advertising rows is shown, for association place 0 or 1. Any
        // other value leaves both rows as the layout defines them.
        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
            binding.setAdvertismentOFFLayout.setVisibility(View.VISIBLE);
            binding.setAdvertismentONLayout.setVisibility(View.GONE);

        } else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
            binding.setAdvertismentOFFLayout.setVisibility(View.GONE);
            binding.setAdvertismentONLayout.setVisibility(View.VISIBLE);
        }

        // The manager reports back through this activity's SmartDeviceCallback methods.
        // setMaxAttempts is given 2.
        connectionManager = new SmartDeviceManager(this, this, true);
        connectionManager.setMaxAttempts(2);

        /**
         * This Scanning is used for Installation process not for dashboard scanning
         * */
        mScanner = new BluetoothLeScanner("FactoryJEAAssociation", this, getApplicationContext(), false, false);
        // The scan is limited to the intent's MAC address, and onDeviceFound still compares the
        // address, ignoring case, before connecting.
        mScanner.setSpecificMacAddressForScanning(MACAddress);

        // Built on the main looper, so every step, timeout and timer runnable runs on the UI
        // thread in the order it was posted.
        mHandler = new Handler(getMainLooper());
        makeCommandList();

        scanToConnect();

    }

    //region Menu Key

    /**
     * Back key is disabled on this screen
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and a toast is shown, so this key cannot leave the screen in the middle
        // of a run. All other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Toast.makeText(getApplicationContext(), language.get("FrigoBackKeyDisabled", "Sorry, Back Key Is Disabled."), Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Localized menu titles
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_home).setTitle(language.get("FrigoMenuHome", "Home"));
        menu.findItem(R.id.action_upload_association_data).setTitle(language.get("FrigoMenuUploadAssociationData", "Upload Association Data"));
        menu.findItem(R.id.action_success_association_info).setTitle(language.get("FrigoMenuSuccessAssociationInfo", "Success Association Info"));
        menu.findItem(R.id.action_failure_association_info).setTitle(language.get("FrigoMenuFailureAssociationInfo", "Failure Association Info"));
        menu.findItem(R.id.action_logout).setTitle(language.get("FrigoMenuLogout", "Logout"));
        menu.findItem(R.id.action_association_overview).setTitle(language.get("FrigoMenuAssociationOverview", "Association Overview"));
        // Menu titles come from Language with English fallbacks. The backup item is hidden only
        // when the inflated menu contains it.
        MenuItem menuItem=menu.findItem(R.id.action_db_backup);
        if(menuItem!=null)
        {
         menuItem.setVisible(false);
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.frigoglass_general, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item hands navigation to FactoryUtils, and the result of super is returned in every
        // case.
        switch (item.getItemId()) {

            case R.id.action_association_overview:
                FactoryUtils.goToAssociationOverview(FactoryJEAAssociation.this);
                break;

            case R.id.action_failure_association_info:
                FactoryUtils.goToFailAssociationInfo(FactoryJEAAssociation.this);
                break;

            case R.id.action_home:
                FactoryUtils.goToHome(FactoryJEAAssociation.this);
                break;

            case R.id.action_logout:
                FactoryUtils.Logout(FactoryJEAAssociation.this, true);
                break;

            case R.id.action_success_association_info:
                FactoryUtils.goToSuccessAssociationInfo(FactoryJEAAssociation.this);

                break;
            case R.id.action_upload_association_data:
                FactoryUtils.goToUploadAssociationData(FactoryJEAAssociation.this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //endregion

    private void scanToConnect() {
        // Does nothing when mScanner is null. It is called at start, after the not-found popup,
        // after a failed run and from the reconnect popup's Yes button, and it restarts the timer
        // and the spinner each time.
        if (mScanner != null) {
            stopTimer();
            // Setting the flag to true while the old scan is stopped means an onScanFinished
            // arriving then shows no popup. Setting it back to false before the new scan lets that
            // scan's end, if no match was found, show the popup.
            IsDeviceFoundInScan = true;
            mScanner.stopScanDevice();

            //Progress
            if (binding.progressBar != null) {
                binding.progressBar.setIndeterminate(true);
            }

            startTimer();
            IsDeviceFoundInScan = false;
            mScanner.startScanDevice(60000, true, ScanType.JEAInstallation);
        }
    }

    @Override
    public void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore mDeviceStore, SmartDevice mSmartDevice, Context context, boolean shouldReconnect, SmartDeviceModel smartDeviceModel) {
        // Runs on the UI thread. When the address matches MACAddress, ignoring case, it stops the
        // scan and timer, stores the device in Utils.smartDeviceForDashboardActivity (which
        // initExecuteForAssociation and FetchData read) and connects. Any other address is only
        // logged.
        MyBugfender.Log.w(TAG, "onDeviceFound");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSmartDevice != null && mDeviceStore != null && !TextUtils.isEmpty(MACAddress)) {

                        String macaddress = mSmartDevice.getAddress();
                        if (MACAddress.equalsIgnoreCase(macaddress)) {
                            MyBugfender.Log.w(TAG, "Device Available MACAddress : " + macaddress);
                            // Set before the scan is stopped, so the onScanFinished that follows
                            // shows no not-found popup.
                            IsDeviceFoundInScan = true;

                            //progress
                            if (binding.progressBar != null) {
                                binding.progressBar.setIndeterminate(false);
                            }

                            if (mScanner != null) {
                                /**
                                 * Stop Scanning if mobile is get device in scanning
                                 * */
                                stopTimer();
                                mScanner.stopScanDevice();
                            }
                            Utils.smartDeviceForDashboardActivity = mSmartDevice;
                            connect(Utils.smartDeviceForDashboardActivity);
                        } else {
                            MyBugfender.Log.w(TAG, "Device MACAddress Not Match : " + macaddress);
                        }
                    }

                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        });

    }

    @Override
    public void onScanFinished(BluetoothLeScanner bluetoothLeScanner, BluetoothLeDeviceStore bluetoothLeDeviceStore, Context context, boolean b) {
        // Stops the timer and the spinner. Unless the device was found or the activity is
        // finishing, it shows a popup whose dismissal starts a new scan, so scanning repeats until
        // the device appears or the user navigates away.
        MyBugfender.Log.w(TAG, "onScanFinished");
        stopTimer();

        //Progress
        if (binding.progressBar != null) {
            binding.progressBar.setIndeterminate(false);
        }


        if (!isFinishing()) {
            if (!IsDeviceFoundInScan) {
                FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 61, "FF0000", true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        scanToConnect();
                    }
                });
            }
        }
    }


    @Override
    public void onScanFailed(int i) {

    }

    @Override
    public void onUpdateRssi(SmartDevice smartDevice, int i, int i1, double v, String s) {

    }

    /**
     * Resets the reconnect flag, the configuration flag and every step icon before connecting, so
     * a reconnect after a failure starts a fresh sequence. The BLE password comes from
     * Utils.getBLEPassword for the device's address.
     */
    private void connect(SmartDevice smartDeviceForDashboardActivity) {
        MyBugfender.Log.w(TAG, "connect");
        try {
            IsConnectedSingleTime = false;
            isConfigurationRunning = false;
            binding.progressBar.setIndeterminate(true);
            makeCommandList();
            IsConnected(false);

            if (smartDeviceForDashboardActivity != null) {
                smartDeviceForDashboardActivity.setPassword(Utils.getBLEPassword(getApplicationContext(), smartDeviceForDashboardActivity.getAddress(), null));
                sendUpdate(language.get("ConnectingTo", "Connecting To") + " : " + smartDeviceForDashboardActivity.getSerialNumber(), true);

                if (connectionManager != null) {
                    connectionManager.connect(smartDeviceForDashboardActivity);
                }
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }


    /**
     * Changes only the status text and the Bluetooth icon. It does not query the connection.
     */
    private void IsConnected(boolean isConnect) {
        if (isConnect) {
            binding.txtDeviceStatus.setText(language.get("FrigoDeviceStatusConnected", "Device Status : CONNECTED"));
            binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.green));
            binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
        } else {
            binding.txtDeviceStatus.setText(language.get("FrigoDeviceStatusDisconnected", "Device Status : DISCONNECTED"));
            binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.coke_red));
            binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
        }
    }

    /**
     * IsConnectedSingleTime is set before the UI work is posted, so a later disconnect does not
     * offer a reconnect. The firmware label and initExecuteForAssociation then run on the UI
     * thread.
     */
    @Override
    public void onConnect(SmartDevice smartDevice) {
        sendUpdate(language.get("Connected", "Connected"), true);
        MyBugfender.Log.w(TAG, "onConnect");
        smartDeviceType = smartDevice.getSmartDeviceType();
        IsConnectedSingleTime = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    IsConnected(true);
                    if (connectionManager != null) {
                        MyBugfender.Log.w(TAG, "Firmware : " + connectionManager.getFirmwareNumber());

                        //set data in ui
                        binding.txtFirmware.setText(language.get("FrigoFirmware", "Firmware") + " : " + connectionManager.getFirmwareNumber());

                        initExecuteForAssociation();
                    }

                } catch (Exception e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
        });

    }

    private void initExecuteForAssociation() {
        // Loads the device type configuration for the connected MAC and starts the step sequence.
        // A missing type config row shows an error and then leaves for the next screen; an empty
        // config or a missing unassigned-device row goes to configurationMissing.
        try {
   /*fetch configuration for current device and execute commands sequentially*/
            SqLiteSmartDeviceTypeConfigModel smartDeviceTypeConfigModel = new SqLiteSmartDeviceTypeConfigModel();
            // The connected device is looked up by its address. Only the first matching row
            // supplies the type id and the Eddystone URL.
            List<SqLiteUnassignedDeviceModel> sqLiteUnassignedDeviceModels = new SqLiteUnassignedDeviceModel().load(getApplicationContext(), " MacAddress = ?", new String[]{Utils.smartDeviceForDashboardActivity.getAddress()});
            if (sqLiteUnassignedDeviceModels.size() > 0) {
                SqLiteUnassignedDeviceModel model = sqLiteUnassignedDeviceModels.get(0);
                List<SqLiteSmartDeviceTypeConfigModel> smartDeviceTypeConfigModels = smartDeviceTypeConfigModel.load(getApplicationContext(), " SmartDeviceTypeId = ?", new String[]{Integer.toString(model.getSmartDeviceTypeId())});
                if (smartDeviceTypeConfigModels.size() > 0) {
                    //parse the device type configuration
                    String config = "";
                    if (!TextUtils.isEmpty(smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig())) {
                        config = smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig();
                        MyBugfender.Log.d(TAG, "SmartDeviceTypeConfig : " + config);
                        JSONObject jsonObject = new JSONObject(config);
                        smartDeviceDefaultConfiguration = new SmartDeviceDefaultConfiguration(jsonObject);

                        //pool data implementation
                        poolDataModel = new SqLitePoolDataModel().getIBeaconPairFromPool(this, "select * from PoolData where IsUsed = 0 LIMIT 1");

                        if (poolDataModel != null) {
                            smartDeviceDefaultConfiguration.UIDNameSpace = poolDataModel.getEddystoneNameSpace();
                            smartDeviceDefaultConfiguration.UIDInstanceId = poolDataModel.getEddystoneUID();
                            smartDeviceDefaultConfiguration.iBeaconUUID = poolDataModel.getIbeaconUUID();
                            smartDeviceDefaultConfiguration.MajorVersion = poolDataModel.getIbeaconMajor();
                            smartDeviceDefaultConfiguration.MinorVersion = poolDataModel.getIbeaconMinor();

                        }

                        // The URL always comes from the unassigned-device row, whether or not a
                        // pool row was found.
                        smartDeviceDefaultConfiguration.URLstring = model.getEddystoneURL();

                        // After 500 ms the connection is checked again. If it dropped in the
                        // meantime, the reconnect popup is shown instead of starting the sequence.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connectionManager != null) {
                                    if (connectionManager.isDisconnected()) {
                                        IsConnectedSingleTime = false; //for connection retry
                                        ConnectionRetry();
                                    } else {
                                        // isConfigurationRunning is set before the first step is
                                        // posted, so from here on a timeout or disconnect fails
                                        // the step rather than offering a reconnect.
                                        isConfigurationRunning = true;
                                        //current execution process
                                        currentStepSetCommand = ProcessStepInstallationCommand.start;
                                        currentStepSetCommandDetail = currentStepSetCommand;
                                        mHandler.post(executeCurrentStepSetCommands);
                                    }
                                }
                            }
                        }, 500);
                    } else {
                        //show message : Configuration not available
                        configurationMissing();
                    }
                } else {
                    //show message : Device configuration not available
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyBugfender.Log.d(TAG, "" + language.get("DeviceConfigurationNotAvailable", "Device Configuration not available."));

                            if (connectionManager != null) {
                                connectionManager.disconnect(false);
                            }
                        }
                    });
                    FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 69, "FF0000", true, new DialogInterface.OnDismissListener() {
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
     * Library status text goes to the message line without a toast.
     */
    @Override
    public void onConnectStateChange(SmartDevice smartDevice, String message, Boolean isError) {
        sendUpdate(message, false);
        MyBugfender.Log.w(TAG, "onConnectStateChange Message : " + message + " Failure : " + isError);
    }

    @Override
    public void onDisconnect(SmartDevice smartDevice) {
        // On the UI thread it drops any pending timeout, fails the awaited step while
        // configuration runs, and shows the reconnect popup only if IsConnectedSingleTime was
        // false. For the disconnect that doAssociation starts, the doAssociation step has no icon,
        // so nothing is marked, and the flag is already true, so no popup appears.
        MyBugfender.Log.w(TAG, "onDisconnect");
        /*device disconnected*/
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mHandler != null) {
                        mHandler.removeCallbacks(cancelCommand);
                    }

                    if (isConfigurationRunning) {
                        //mark the current step as failed
                        updateExecutionCommandStatus(currentStepSetCommandDetail, false);
                    }
                    sendUpdate(language.get("Disconnected", "Disconnected"), true);
                    IsConnected(false);

                    //hide progress
                    if (binding.progressBar != null) {
                        binding.progressBar.setIndeterminate(false);
                    }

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

    @Override
    public void onData(SmartDevice smartDevice, Commands commands, ArrayList<BLETagModel> arrayList, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onData");
    }

    @Override
    public void onDataProgress(SmartDevice smartDevice, int i, int i1) {
        MyBugfender.Log.w(TAG, "onDataProgress");
    }

    @Override
    public void onCommandData(SmartDevice smartDevice, ArrayList<CommandDataModel> arrayList, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onCommandData");
        // Only the first entry's StatusId is checked. A value of 1 passes the step and any other
        // value fails it. Results that arrive while no configuration is running are ignored.
        if (isConfigurationRunning) {
            //mark the current step by the command result
            updateExecutionCommandStatus(currentStepSetCommandDetail, arrayList.get(0).StatusId == 1);
        }
    }

    @Override
    public void onImageDownloadProgress(SmartDevice smartDevice, int i, int i1) {
        MyBugfender.Log.w(TAG, "onImageDownloadProgress");
    }

    @Override
    public void onImageDownloadCompleted(SmartDevice smartDevice, boolean b, ByteArrayOutputStream byteArrayOutputStream) {
        MyBugfender.Log.w(TAG, "onImageDownloadCompleted");
    }

    @Override
    public void onUpdate(SmartDevice smartDevice, String s) {
        MyBugfender.Log.w(TAG, "onUpdate");
        sendUpdate(s, false);

    }

    /**
     * Can be called from library callbacks on other threads, because the view work is posted with
     * runOnUiThread. When showMessage is true, a short toast is added to the message line.
     */
    private void sendUpdate(final String text, final Boolean showMessage) {
        MyBugfender.Log.w(TAG, "sendUpdate : " + text);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (showMessage) {
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
                }
                if (binding.txtMessage != null) {
                    binding.txtMessage.setText("" + text);
                }
            }
        });
    }

    //region Fetch Data & Update Status on UI
    private synchronized void ConnectionRetry() {
        // Shows the Yes/No popup only when a device was found earlier. Yes rescans and No goes
        // home.
        try {
            if (Utils.smartDeviceForDashboardActivity != null) {
                //Show Popup
                showCustomErrorOrAlertMessageWithButtonDialog(this, 64, "FF0000", true);
            }
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Every command builder sends through here. A ready connection sends the command with
     * defaultCommandTimeout after delay ms. A connection that is not ready shows the reconnect
     * popup and arms no timeout, so the step waits on the user's choice. With no device or
     * manager, a popup without a follow-up action is shown.
     */
    private void FetchData(Commands commands, byte[] cmdParams, int delay) {
        if (Utils.smartDeviceForDashboardActivity != null && connectionManager != null) {
            if (connectionManager.isReady()) {
                executeCommand(commands, cmdParams, defaultCommandTimeout, false, delay);
            } else {
                ConnectionRetry();
            }
        } else {
            FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 68, "FF0000", true, null);
        }
    }

    /**
     * After delay ms it records the command, replaces any pending timeout with a new one when
     * timeout is above zero, and then sends. Because the old timeout is removed first, only the
     * newest command can time out. A timeout of 0 arms no timeout at all.
     */
    private synchronized void executeCommand(final Commands command, final byte[] data, final Integer timeout, final boolean showUpdate, int delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCurrentCommand = command;
                mHandler.removeCallbacks(cancelCommand);
                if (timeout > 0)
                    mHandler.postDelayed(cancelCommand, timeout);
                if (showUpdate) {
                    sendUpdate("Executing command:" + command.toString(), showUpdate);
                } else
                    MyBugfender.Log.w(TAG, "Executing command:" + command.toString());

                if (connectionManager != null) {
                    connectionManager.sendCommand(command, data);
                }
            }
        }, delay);
    }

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

        //release connection manager
        try {
            if (connectionManager != null) {
                connectionManager.onDestroy();
                connectionManager = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    //endregion


    //For execute commands update status UI
    private void updateExecutionCommandStatus(final ProcessStepInstallationCommand process, final boolean isSucceed) {
        // Removing the pending timeout first means a late cancelCommand cannot report the same
        // step a second time.
        if (mHandler != null) {
            mHandler.removeCallbacks(cancelCommand);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On success the icon turns green and the next step is posted. On failure it turns
                // red, isConfigurationRunning is cleared and the machine is switched to fail,
                // which disconnects and offers a rescan. A process without an icon in the map
                // changes nothing.
                if (installationCommandImageViewKeyList != null) {
                    ImageView imageView = installationCommandImageViewKeyList.get(process);
                    if (imageView != null) {
                        if (isSucceed) {
                            imageView.setColorFilter(getResources().getColor(R.color.green));
                            imageView.setImageResource(R.drawable.ic_ok_black_24dp);

                            // Go for Next Command
                            mHandler.post(nextStepSetCommands);

                        } else {
                            imageView.setColorFilter(getResources().getColor(R.color.coke_red));
                            imageView.setImageResource(R.drawable.ic_cancel_black_24dp);
                            isConfigurationRunning = false;
                            currentStepSetCommand = ProcessStepInstallationCommand.fail;
                            mHandler.post(nextStepSetCommands);
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets all step icons to pending and rebuilds the step-to-icon map
     */
    private void makeCommandList() {
        binding.imgSetRTC.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetRTC.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgUpdateHeartbeatInteral.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateHeartbeatInteral.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgUpdateAdvertisementFrequency.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateAdvertisementFrequency.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgUpdateGlobalTXPower.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgUpdateGlobalTXPower.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgEnableIBeaconEddystoneFrame.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgEnableIBeaconEddystoneFrame.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureIBeaconUUID.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconUUID.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureIBeaconMajorMinor.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconMajorMinor.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureIBeaconBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureIBeaconBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureEddystoneUID.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneUID.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureEddystoneUIDBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneUIDBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureEddystoneURL.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneURL.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureEddystoneURLBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneURLBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgConfigureEddystoneTLMBroadcast.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgConfigureEddystoneTLMBroadcast.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgBatteryModeTimeout.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgBatteryModeTimeout.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgSaveAssociationStatus.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSaveAssociationStatus.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgSetAdvertismentOFF.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetAdvertismentOFF.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgSetAdvertismentON.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSetAdvertismentON.setImageResource(R.drawable.ic_pending_black_24dp);
        binding.imgSaveCoolerSN.setColorFilter(getResources().getColor(R.color.orange));
        binding.imgSaveCoolerSN.setImageResource(R.drawable.ic_pending_black_24dp);

        // The map is rebuilt on every connect. The cooler SN and advertising entries follow the
        // same conditions that nextStepSetCommands uses to include those steps.
        installationCommandImageViewKeyList.clear();
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setRealTimeClock, binding.imgSetRTC);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateHeartbeatInteral, binding.imgUpdateHeartbeatInteral);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateAdvertisementFrequency, binding.imgUpdateAdvertisementFrequency);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateGlobalTXPower, binding.imgUpdateGlobalTXPower);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneFrameTypeCommand, binding.imgEnableIBeaconEddystoneFrame);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconUUIDCommand, binding.imgConfigureIBeaconUUID);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconMajorMinorCommand, binding.imgConfigureIBeaconMajorMinor);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneIbeaconBroadcastCommand, binding.imgConfigureIBeaconBroadcast);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUidCommand, binding.imgConfigureEddystoneUID);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUidBroadcastCommand, binding.imgConfigureEddystoneUIDBroadcast);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.updateEddystoneUrlCommand, binding.imgConfigureEddystoneURL);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneUrlBroadcastCommand, binding.imgConfigureEddystoneURLBroadcast);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.eddyStoneTlmBroadcastCommand, binding.imgConfigureEddystoneTLMBroadcast);
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setBatteryModeTimeout, binding.imgBatteryModeTimeout);

        /**
         * Skip setting cooler SN in device due to greater than 18 length
         * */
        if (!FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveScannedCoolerSN, binding.imgSaveCoolerSN);
        }
        installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveAssociateStatusWithTime, binding.imgSaveAssociationStatus);
        if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentOFF, binding.imgSetAdvertismentOFF);
        } else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
            installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentON, binding.imgSetAdvertismentON);
        }

    }

    //region Commands
    private void setBatteryModeTimeout() {
        try {
            // Byte 0, then the configured timeout as a 16-bit value. BatteryModeTimeOut is a
            // string, so a non-numeric value makes parseInt throw, and the catch fails the step.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(0);
            BinaryReader.writeUInt16(stream, Integer.parseInt(smartDeviceDefaultConfiguration.BatteryModeTimeOut));
            FetchData(Commands.WRITE_BATTERY_MODE_TIMEOUT, stream.toByteArray(), 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * The payload is built by SmartDeviceUtils for the connected device; nothing is encoded here.
     */
    private void setRealTimeClock() {
        byte[] cmdParams = SmartDeviceUtils.getCurrentTimeUtc(connectionManager.getDevice());
        FetchData(Commands.SET_REAL_TIME_CLOCK, cmdParams, 100);
    }

    /**
     * Two bytes: the health interval, then the environment event interval. The cast keeps only the
     * low 8 bits of each, so 300 (0x12C) would be sent as 0x2C, which is 44.
     */
    private void updateHeartbeatInteral() {
        ByteArrayOutputStream healthDataParameters = new ByteArrayOutputStream();
        healthDataParameters.write((byte) smartDeviceDefaultConfiguration.HealthInterval);
        healthDataParameters.write((byte) smartDeviceDefaultConfiguration.EnvironmentEventInterval);
        byte[] params = healthDataParameters.toByteArray();
        FetchData(Commands.SET_INTERVAL, params, 100);
    }

    /**
     * A two-byte little-endian value, so 1000 becomes E8 03. If writing fails, cancelCommand is
     * posted and the step fails the same way as on a timeout.
     */
    private void updateAdvertisementFrequency() {
        try {
            ByteArrayOutputStream frequencyStream = new ByteArrayOutputStream();
            ByteBuffer frequency = ByteBuffer.allocate(2);
            frequency.order(ByteOrder.LITTLE_ENDIAN);
            frequency.putShort(smartDeviceDefaultConfiguration.AdvertisementFrequency);
            frequencyStream.write(frequency.array());
            byte[] params = frequencyStream.toByteArray();
            FetchData(Commands.SET_ADVERTISING_PERIOD, params, 100);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Three bytes: 01, 01, and the TX power as one signed byte, so -4 is sent as FC. The byte
     * order set on a one-byte buffer has no effect.
     */
    private void updateGlobalTXPower() {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write((byte) 0x01);
            stream.write((byte) 0x01);
            ByteBuffer txPowerBuffer = ByteBuffer.allocate(1);
            txPowerBuffer.order(ByteOrder.LITTLE_ENDIAN);
            txPowerBuffer.put((byte) smartDeviceDefaultConfiguration.GlobalTXPower);
            stream.write(txPowerBuffer.array());
            byte[] params = stream.toByteArray();
            FetchData(Commands.SET_GLOBAL_TX_POWER, params, 100);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Ten bytes: 01 01, then the enable flags for iBeacon, Eddystone UID, URL and TLM, then the
     * energy-saving flags in the same frame order. Each value is cut to one byte.
     */
    private void eddyStoneFrameTypeCommand() {
        ByteArrayOutputStream broadCast = new ByteArrayOutputStream();
        broadCast.write((byte) 0x01);
        broadCast.write((byte) 0x01);
        broadCast.write((byte) smartDeviceDefaultConfiguration.iBeaconframe);    // Enable / Disable IBeacon frame
        broadCast.write((byte) smartDeviceDefaultConfiguration.UIDFrame);        // Enable / Disable Eddystone UID
        broadCast.write((byte) smartDeviceDefaultConfiguration.URLframe);        // Enable / Disable Eddystone URL
        broadCast.write((byte) smartDeviceDefaultConfiguration.TLMFrame);    // Enable / Disable Eddystone TLM frame

        broadCast.write((byte) smartDeviceDefaultConfiguration.iBeaconframeEnergySaving);    // Enable / Disable Energy saving for IBeacon Frame
        broadCast.write((byte) smartDeviceDefaultConfiguration.eddyStoneUIDenergySaving);    // Enable / Disable Energy for Eddystone UID
        broadCast.write((byte) smartDeviceDefaultConfiguration.eddyStoneURLenergySaving);     // Enable / Disable Energy for Eddystone URL
        broadCast.write((byte) smartDeviceDefaultConfiguration.eddyStoneTLMenergySaving);     // Enable / Disable Energy for Eddystone TLM

        byte[] data = broadCast.toByteArray();
        FetchData(Commands.SET_EDDYSTONE, data, 100);
    }

    /**
     * Frame 02, sub-command 01, then the UUID converted by hexToBytes after its dashes are
     * removed. A null UUID is treated as an empty string. Any conversion error posts
     * cancelCommand.
     */
    private void eddyStoneIbeaconUUIDCommand() {
        try {
            ByteArrayOutputStream broadCast = new ByteArrayOutputStream();
            broadCast.write((byte) 0x02);
            broadCast.write((byte) 0x01);
            String deviceUUID = smartDeviceDefaultConfiguration.iBeaconUUID == null ? "" : smartDeviceDefaultConfiguration.iBeaconUUID;
            broadCast.write(Utils.hexToBytes(deviceUUID.replace("-", "")));
            byte[] container = broadCast.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, container, 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Seven bytes: 02 02, the major value low byte then high byte, the minor value the same way,
     * and the 1 m RSSI byte. Major 300 (0x012C) is sent as 2C 01, and any bits above 16 are
     * dropped.
     */
    private void eddyStoneIbeaconMajorMinorCommand() {
        ByteArrayOutputStream broadCast = new ByteArrayOutputStream();
        broadCast.write((byte) 0x02);
        broadCast.write((byte) 0x02);

        int major = smartDeviceDefaultConfiguration.MajorVersion;
        byte[] tMajor = new byte[2];
        tMajor[0] = (byte) (major & 0x000000ff);
        tMajor[1] = (byte) ((major >> 8) & 0x000000ff);
        try {
            broadCast.write(tMajor);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }

        int minor = smartDeviceDefaultConfiguration.MinorVersion;
        byte[] tMinor = new byte[2];
        tMinor[0] = (byte) (minor & 0x000000ff);
        tMinor[1] = (byte) ((minor >> 8) & 0x000000ff);
        try {
            broadCast.write(tMinor);
        } catch (IOException e) {
            MyBugfender.Log.e(TAG, e);
        }

        broadCast.write((byte) smartDeviceDefaultConfiguration.RSSIat1meter);
        byte[] data = broadCast.toByteArray();
        FetchData(Commands.SET_EDDYSTONE, data, 100);
    }

    private void eddyStoneIbeaconBroadcastCommand() {
        updateEddystoneBroadcast(0x02, 0x03);
    }

    //updateframe for broadcast
    private void updateEddystoneBroadcast(int frameType, int secondByte) {
        // Shared by the four broadcast steps. frameType 02 to 05 selects the iBeacon, UID, URL or
        // TLM settings, and any other value sends zeros. The nine bytes are: frameType,
        // secondByte, TX power, interval as 16-bit little-endian, energy-saving TX power, and
        // energy-saving interval the same way. An interval of 40000 casts to a negative short but
        // still encodes as 40 9C.
        try {
            ByteArrayOutputStream broadCast = new ByteArrayOutputStream();
            broadCast.write((byte) frameType);
            broadCast.write((byte) secondByte);
            int txPower = 0;
            int advertisementInterval = 0;
            int txPowerEnergySaving = 0;
            int advertisementIntervalEnergySaving = 0;
            switch (frameType) {
                case 0x02: // IBeacon
                    txPower = smartDeviceDefaultConfiguration.IBeaconTXPower;
                    advertisementInterval = smartDeviceDefaultConfiguration.IBeaconAdvertisementInterval;
                    txPowerEnergySaving = smartDeviceDefaultConfiguration.IBeaconEnergySavingTXPower;
                    advertisementIntervalEnergySaving = smartDeviceDefaultConfiguration.IBeaconEnergySavingAdvertiseInterval;
                    break;
                case 0x03: // EddyStone UID
                    txPower = smartDeviceDefaultConfiguration.EddyStoneUIDTXPower;
                    advertisementInterval = smartDeviceDefaultConfiguration.EddyStoneUIDAdvertisementInterval;
                    txPowerEnergySaving = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingTXPower;
                    advertisementIntervalEnergySaving = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingAdvertiseInterval;
                    break;
                case 0x04: // EddyStone URL
                    txPower = smartDeviceDefaultConfiguration.EddyStoneURLTXPower;
                    advertisementInterval = smartDeviceDefaultConfiguration.EddyStoneURLAdvertisementInterval;
                    txPowerEnergySaving = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingTXPower;
                    advertisementIntervalEnergySaving = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingAdvertiseInterval;
                    break;
                case 0x05: // EddyStone TLM
                    txPower = smartDeviceDefaultConfiguration.EddyStoneTLMTXPower;
                    advertisementInterval = smartDeviceDefaultConfiguration.EddyStoneTLMAdvertisementInterval;
                    txPowerEnergySaving = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingTXPower;
                    advertisementIntervalEnergySaving = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingAdvertiseInterval;
                    break;
            }

            //tx power
            broadCast.write((byte) txPower);    // Tx Power for the frame

            //advertise interval
            ByteBuffer advertise_Interval = ByteBuffer.allocate(2);
            advertise_Interval.order(ByteOrder.LITTLE_ENDIAN);
            advertise_Interval.putShort((short) advertisementInterval);
            broadCast.write(advertise_Interval.array());    // Advertisement Interval for the frame

            //tx power for energy saving
            broadCast.write((byte) txPowerEnergySaving);    // Tx Power for the frame in Energy saving mode

            //advertise interval for energy saving
            ByteBuffer energy_advertise_Interval = ByteBuffer.allocate(2);
            energy_advertise_Interval.order(ByteOrder.LITTLE_ENDIAN);
            energy_advertise_Interval.putShort((short) advertisementIntervalEnergySaving);
            broadCast.write(energy_advertise_Interval.array());    // Advertisement Interval for the frame in Energy saving mode

            byte[] data = broadCast.toByteArray();
            FetchData(Commands.SET_EDDYSTONE, data, 100);
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * 19 bytes: 03 01, a namespace forced to 10 bytes and an instance forced to 6 by
     * Arrays.copyOf, which pads with zeros or truncates. Byte 18 stays zero. If hexToBytes gives 4
     * instance bytes, two zero bytes follow them. A null namespace or id throws, which posts
     * cancelCommand.
     */
    private void eddyStoneUidCommand() {
        try {
            String nameSpace = smartDeviceDefaultConfiguration.UIDNameSpace.replace("-", "");
            String instanceId = smartDeviceDefaultConfiguration.UIDInstanceId.replace("-", "");
            byte[] container = new byte[19];
            container[0] = (byte) 0x03;
            container[1] = (byte) 0x01;
            byte[] namespace = Utils.hexToBytes(nameSpace);
            namespace = Arrays.copyOf(namespace, 10);
            byte[] instance = Utils.hexToBytes(instanceId);
            instance = Arrays.copyOf(instance, 6);

            //concat
            System.arraycopy(namespace, 0, container, 2, namespace.length);
            System.arraycopy(instance, 0, container, 2 + namespace.length, instance.length);
            FetchData(Commands.SET_EDDYSTONE, container, 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }

    }

    private void eddyStoneUidBroadcastCommand() {
        updateEddystoneBroadcast(0x03, 0x03);
    }

    private void updateEddystoneUrlCommand() {
        // Packs the URL into 19 bytes: 04 01, the scheme index at byte 2, the host from byte 3,
        // then a domain code byte and the rest of the path.
        try {
            final byte[] data = new byte[19];
            data[0] = (byte) 0x04;
            data[1] = (byte) 0x01;
            String url = smartDeviceDefaultConfiguration.URLstring;
            String suffix = "";
            byte scheme = 0;
            // Each scheme prefix that matches is removed from the URL. If several match, the last
            // index checked becomes the scheme byte.
            for (int i = 0; i < Utils.urlSchemePrefix.length; i++) {
                if (url.indexOf(Utils.urlSchemePrefix[i]) > -1) {
                    scheme = (byte) i;
                    url = url.replace(Utils.urlSchemePrefix[i], "");
                }
            }

            // Only the first domain code found is used. The text before it becomes the host and
            // the text after it the suffix.
            int domainCode = -1;
            for (int i = 0; i < Utils.urlDomainCode.length; i++) {
                int index = url.indexOf(Utils.urlDomainCode[i]);
                if (index > -1) {
                    domainCode = i;
                    suffix = url.substring(index + Utils.urlDomainCode[i].length(), url.length());
                    url = url.substring(0, index);
                    break;
                }
            }
            data[2] = scheme;// url scheme prefix;
            if (url.indexOf("beacon-link.example") > -1) {
                if (url.indexOf('/') > -1) {
                    String path = url.substring(url.indexOf('/') + 1);
                    if (!path.equalsIgnoreCase(""))
                        url = url.replace(path,
                                String.valueOf(url.substring(url.indexOf('/') + 1).trim()));
                }
            }
            // getBytes uses the platform default charset. The host is cut to 16 bytes, or 15 when
            // a code byte follows.
            byte[] urlBytes = url.getBytes();
            int ByteSize = urlBytes.length;
            int urlLength = data.length - (domainCode > -1 ? 4 : 3);
            ByteSize = ByteSize > urlLength ? urlLength : ByteSize;
            System.arraycopy(urlBytes, 0, data, 3, ByteSize);
            // Example: host abc with domain index 2 and suffix x gives bytes 3 to 5 = abc, byte 6
            // = 2, byte 7 = x, and zeros after that.
            if (domainCode > -1) {
                // Domain index 0 followed by nothing is sent as code 7. With a suffix after it,
                // the code stays 0.
                if ((suffix.isEmpty() || suffix.equalsIgnoreCase("") || suffix.length() == 0)
                        && domainCode == 0) {
                    domainCode = 7;
                }
                data[ByteSize + 3] = (byte) domainCode;
            }
            // The suffix is only set when a domain code matched, so this copy always follows the
            // code byte. It copies the smaller of the suffix length and the space left, so with a
            // 15-byte host the code lands at byte 18 and none of the suffix fits.
            if (!suffix.isEmpty() || !suffix.equalsIgnoreCase("") || suffix.length() > 0) {
                byte[] suffixBytes = (url.indexOf("beacon-link.example") > -1) ? String.valueOf(suffix).getBytes() : suffix.getBytes();
                int suffixLength = suffixBytes.length;
                /*limit the suffix to the remaining space*/
                System.arraycopy(suffixBytes, 0, data, ByteSize + 4, suffixLength + ByteSize + 4 > data.length ? data.length - (ByteSize + 4) : suffixLength);
            }
            // Posted after 100 ms, and FetchData adds its own 100 ms delay, so the command goes
            // out about 200 ms after this step starts.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    FetchData(Commands.SET_EDDYSTONE, data, 100);
                }
            }, 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    private void eddyStoneUrlBroadcastCommand() {
        updateEddystoneBroadcast(0x04, 0x03);
    }

    private void eddyStoneTlmBroadcastCommand() {
        updateEddystoneBroadcast(0x05, 0x03);
    }

    /**
     * The payload is 03 followed by the edit text's serial in the platform default charset. This
     * step is reached only when isGreaterThan18 returned false for the same text.
     */
    private void saveScannedCoolerSN() {
        try {
            ByteArrayOutputStream cmdParams = new ByteArrayOutputStream();
            cmdParams.write(0x03);
            cmdParams.write(binding.edtCoolerSN.getText().toString().getBytes());
            FetchData(Commands.SET_ASSOSIATION_PARAMETERS, cmdParams.toByteArray(), 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * The payload is 01 01 and the current Unix time in seconds as four little-endian bytes. A
     * value of 0x01020304 would be sent as 04 03 02 01.
     */
    private void saveAssociateStatusWithTime() {
        try {
            ByteArrayOutputStream forMaster = new ByteArrayOutputStream();
            forMaster.write(0x01);
            forMaster.write((byte) 0x01);
            int unixTime = (int) (System.currentTimeMillis() / 1000);
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(unixTime);
            forMaster.write(buffer.array());
            FetchData(Commands.SET_ASSOSIATION_PARAMETERS, forMaster.toByteArray(), 100);
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
            mHandler.post(cancelCommand);
        }
    }

    /**
     * Sends SET_DEEP_SLEEP with 00. setAdvertismentON below sends the same command with 01.
     */
    private void setAdvertismentOFF() {
        byte[] cmdParams = new byte[1];
        cmdParams[0] = (byte) 0x00;
        FetchData(Commands.SET_DEEP_SLEEP, cmdParams, 100);
    }

    private void setAdvertismentON() {
        byte[] cmdParams = new byte[1];
        cmdParams[0] = (byte) 0x01;
        FetchData(Commands.SET_DEEP_SLEEP, cmdParams, 100);
    }

    /**
     * Resets the machine to start, disconnects, and shows a popup whose dismissal rescans.
     * isConfigurationRunning is already false here, so the disconnect fails no further step. The
     * flag set in onConnect is still true, so no reconnect popup appears either.
     */
    private void fail() {
        try {
            currentStepSetCommand = ProcessStepInstallationCommand.start;
            if (connectionManager != null) {
                connectionManager.disconnect(false);
            }

            //Show Popup
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 58, "FF0000", true, new DialogInterface.OnDismissListener() {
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
     * The final step, reached after every command succeeded. It disconnects, turns Bluetooth off,
     * and saves the association and whitelist rows. With a network it uploads the stored rows;
     * without one, a popup leads home. saveOfflineAssociation turns Bluetooth back on after one
     * second.
     */
    private void doAssociation() {
        currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
        if (connectionManager != null) {
            connectionManager.disconnect(false);
        }

        try {
            final BluetoothAdapter mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(FactoryJEAAssociation.this, true);
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.disable();
                    Log.e(TAG, "run: " + "onDestroy mBluetoothAdapter.disable");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * Save Offline Association data
         * */

        saveOfflineAssociation();
        /**
         * Upload Offline Association data
         * */

        if (Utils.isNetworkAvailable(FactoryJEAAssociation.this)) {

            //Fetch Offline All Association data
            listAssignedDeviceModel = new SqLiteAssignedDeviceModel().getAssociationData(FactoryJEAAssociation.this, "Select * from AssignedDevice ORDER BY strftime('%Y-%m-%d %H:%M:%S', AssociatedOn) DESC");
            // The inner test repeats the outer one, so the upload starts whenever the table has at
            // least one row. That includes the row saveOfflineAssociation has just written.
            if (listAssignedDeviceModel != null) {
                offline_associated_device_count = listAssignedDeviceModel.size();
                if (offline_associated_device_count > 0) {
                  /*Previous Pending Offline Data find & upload*/
                    if (offline_associated_device_count > 0) {
                        StartUploadOfflineAssociationData();
                    }
                }
            }
        } else {
            MyBugfender.Log.d(TAG, "Internet is not available");
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    FactoryUtils.goToHome(FactoryJEAAssociation.this);
                }
            });
        }
    }

    /**
     * synchronized together with the null check, so a second call while a task exists starts
     * nothing. From Honeycomb on the thread-pool executor is named explicitly; older platforms use
     * execute.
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
     * Builds the progress dialog and keeps its four text views for later updates. The counts shown
     * start from the current totals.
     */
    private void ShowUploadAssociationDialog() {
        uploadAssociationDialog = new Dialog(FactoryJEAAssociation.this);
        View dialogView = View.inflate(FactoryJEAAssociation.this, R.layout.dialog_frigoglass_upload_association, null);
        uploadAssociationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadAssociationDialog.setContentView(dialogView);
        txtFrigoAssociationUploadFailedCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadFailedCount);
        txtFrigoAssociationUploadSuccessCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadSuccessCount);
        txtFrigoUploadAssociationCurrentMessage = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationCurrentMessage);
        txtFrigoUploadAssociationStatus = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationStatus);
        txtFrigoAssociationUploadFailedCount.setText(language.get("FAIL", "Fail") + " " + failed_upload_count);
        txtFrigoAssociationUploadSuccessCount.setText(language.get("Success", "Success") + " " + success_upload_count);
        uploadAssociationDialog.show();
    }

    private void dismissUploadAssociationDialog() {

        if (uploadAssociationDialog != null && uploadAssociationDialog.isShowing()) {
            uploadAssociationDialog.dismiss();
        }
    }

    /**
     * Runs on the AsyncTask's background thread and uploads one record per call. It recurses
     * through setUploadOfflineAssociationDataResponse until the index passes the end. With three
     * records, indexes 0, 1 and 2 are posted and the fourth call returns true. A null or empty
     * list, no network or an exception returns false.
     */
    private synchronized boolean getUploadOfflineAssociationDataResponse() {

        if (Utils.isNetworkAvailable(FactoryJEAAssociation.this)) {
            try {

                if (listAssignedDeviceModel != null) {
                    if (listAssignedDeviceModel.size() > 0) {
                        if (current_uploading_index < listAssignedDeviceModel.size()) {
                            MyBugfender.Log.d(TAG, "current_uploading_index => " + current_uploading_index);
                            updateCurrentUploadingCount(current_uploading_index + 1);

                            // The shared credentials are rebuilt from the stored preferences
                            // before every request.
                            Common.harborCredentials = new HarborCredentials(SPreferences.getUserName(FactoryJEAAssociation.this), SPreferences.getPassword(FactoryJEAAssociation.this), SPreferences.getPrefix_Index(FactoryJEAAssociation.this));

                            // The request runs synchronously on this thread with a connection
                            // timeout of 120000. The form carries the token, the user, and this
                            // record's cooler, MAC, beacon IDs, client id and pool id.
                            HttpTaskSynchronized httpTask = new HttpTaskSynchronized(null);
                            httpTask.setConnectionTimeout(120000);
                            List<NameValuePair> postParams = new ArrayList<>();
                            postParams.add(new BasicNameValuePair("bdToken", SPreferences.getBdToken(FactoryJEAAssociation.this)));
                            postParams.add(new BasicNameValuePair("userName", SPreferences.getUserName(FactoryJEAAssociation.this)));
                            postParams.add(new BasicNameValuePair("CoolerId", listAssignedDeviceModel.get(current_uploading_index).getCoolerId()));
                            String macaddress = listAssignedDeviceModel.get(current_uploading_index).getMacAddress();
                            postParams.add(new BasicNameValuePair("MacAddress", macaddress));
                            updateMessage(language.get("FrigoUploadingDataMacAddress", "Uploading data of MacAddress") + " : " + macaddress);
                            postParams.add(new BasicNameValuePair("associatedOn", listAssignedDeviceModel.get(current_uploading_index).getAssociatedOn()));
                            postParams.add(new BasicNameValuePair("iBeaconMajor", listAssignedDeviceModel.get(current_uploading_index).getIBeaconMajor()));
                            postParams.add(new BasicNameValuePair("iBeaconMinor", listAssignedDeviceModel.get(current_uploading_index).getIBeaconMinor()));
                            postParams.add(new BasicNameValuePair("iBeaconUuid", listAssignedDeviceModel.get(current_uploading_index).getIBeaconUUID()));
                            postParams.add(new BasicNameValuePair("eddystoneUid", listAssignedDeviceModel.get(current_uploading_index).getEddystoneUID()));
                            postParams.add(new BasicNameValuePair("eddystoneNameSpace", listAssignedDeviceModel.get(current_uploading_index).getEddystoneNameSpace()));
                            postParams.add(new BasicNameValuePair("clientId", String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getClientId())));
                            postParams.add(new BasicNameValuePair("clientBeaconConfigDetailIds", String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getPoolId())));
                            updateMessage(language.get("FrigoUploadingDataMacAddress", "Uploading data of MacAddress") + " : " + macaddress);
                            HttpModel httpModel = httpTask.doInBackground(Config.getBaseURL(FactoryJEAAssociation.this, SPreferences.getPrefix_Index(FactoryJEAAssociation.this)) + "Controllers/mobilev2/association/add", postParams, "");

                            // The handler moves the index forward and calls back into this method,
                            // so each record adds one level of recursion.
                            return setUploadOfflineAssociationDataResponse(httpModel, listAssignedDeviceModel.get(current_uploading_index));

                        } else {

                            return true;
                        }

                    }
                }
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, ex);
            }
        } else {
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    gotoNextScreen();
                }
            });
        }
        return false;
    }

    /**
     * Handles one record's reply. A 200 with success true counts a success, copies the record into
     * the success table and deletes it from the offline table. A 200 with success false counts a
     * failure, copies the record into the fail table, sets its pool pair status to 0, deletes it
     * and removes its MAC from the whitelist. Both cases then go on to the next record.
     */
    private synchronized boolean setUploadOfflineAssociationDataResponse(HttpModel httpModel, SqLiteAssignedDeviceModel assignedDevice) {
        if (isCancel) {
            return false;
        }

        try {
            if (httpModel != null) {
                if (httpModel.getStatusCode() == 200) {
                    JSONObject jsonObject = new JSONObject(httpModel.getResponse());
                    if (jsonObject.optBoolean("success")) {
                        //success

                        IncreaseUploaded_Associated_Device_Count();

                        //Insert in Success_AssociationData

                        SqLiteSuccessAssociatedDeviceModel model = new SqLiteSuccessAssociatedDeviceModel();
                        model.setCoolerId(assignedDevice.getCoolerId());
                        model.setMacAddress(assignedDevice.getMacAddress());
                        model.setStoreId(assignedDevice.getStoreId());
                        model.setSmartDeviceId(assignedDevice.getSmartDeviceId());
                        model.setAssociatedOn(assignedDevice.getAssociatedOn());
                        model.setResponse("" + httpModel.getResponse());
                        model.setSuccessDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                        model.save(getApplicationContext());

                        //Delete from Offline Data

                        assignedDevice.delete(getApplicationContext());


                        current_uploading_index++;
                        return getUploadOfflineAssociationDataResponse();
                    } else {
                        //fail
                        IncreaseFailToUpload_Association_Device_Count();
                        MyBugfender.Log.d(TAG, httpModel.getResponse());

                        //Insert in Fail_AssociationData

                        SqLiteFailAssignedDeviceModel model = new SqLiteFailAssignedDeviceModel();
                        model.setCoolerId(assignedDevice.getCoolerId());
                        model.setMacAddress(assignedDevice.getMacAddress());
                        model.setStoreId(assignedDevice.getStoreId());
                        model.setSmartDeviceId(assignedDevice.getSmartDeviceId());
                        model.setAssociatedOn(assignedDevice.getAssociatedOn());
                        model.setResponse("" + httpModel.getResponse());
                        model.setFailDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));
                        model.save(this);

                        SqLitePoolDataModel rowPoolPair = new SqLitePoolDataModel();
                        rowPoolPair.setClientBeaconId(assignedDevice.getPoolId());
                        assignedDevice.updatePoolPairStatus(this, rowPoolPair, 0);

                        //Delete from Offline Data

                        assignedDevice.delete(getApplicationContext());


                        current_uploading_index++;

                        FactoryUtils.deleteFromWhiteListData(FactoryJEAAssociation.this, assignedDevice.getMacAddress());

                        return getUploadOfflineAssociationDataResponse();
                    }
                } else if (httpModel.getStatusCode() == 401) {
                    // A 401 marks the session as expired and logged out, logs out when the popup
                    // is dismissed, and stops the chain.
                    SPreferences.setIsLogout(getApplicationContext(), true);
                    SPreferences.setIsSessionExpired(getApplicationContext(), true);
                    FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 62, "FF0000", true, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            try {
                                FactoryUtils.Logout(FactoryJEAAssociation.this, false);

                            } catch (Exception e) {
                                MyBugfender.Log.e(TAG, e);
                            }
                        }
                    });
                    return false;
                } else {

                    // An exception while offline shows the check-internet text, and an exception
                    // while online shows the server text. A status with no exception also shows
                    // the check-internet text. Every branch leads to the serial-number screen when
                    // dismissed and stops the chain.
                    if (httpModel.getException() != null) {
                        if (!Utils.isNetworkAvailable(this)) {
                            FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gotoNextScreen();
                                }
                            });
                            updateMessage(language.get("CheckInternet", "Please check your internet connection and try again.") + " : " + httpModel.getResponse());
                        } else {
                            FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 65, "FF0000", true, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    gotoNextScreen();
                                }
                            });
                            updateMessage(language.get("ServerConnectivityIssue", "Cannot connect to server, please try again.") + " : " + httpModel.getResponse());
                        }
                    } else {
                        FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                gotoNextScreen();
                            }
                        });
                        updateMessage(language.get("CheckInternet", "Please check your internet connection and try again.") + " : " + httpModel.getResponse());
                    }

                    return false;
                }
            }
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        // No response or an unreadable reply counts as a failed upload. The record stays stored
        // for a later upload and the next one follows.
        IncreaseFailToUpload_Association_Device_Count();
        current_uploading_index++;
        return getUploadOfflineAssociationDataResponse();
    }

    /**
     * Empty or null text clears the line.
     */
    private void updateMessage(final String Message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(Message)) {
                    txtFrigoUploadAssociationCurrentMessage.setText("");
                } else {
                    txtFrigoUploadAssociationCurrentMessage.setText(Message);
                }
            }
        });
    }

    /**
     * Shows, for example, Status 2/5 while the second of five records is uploading.
     */
    private void updateCurrentUploadingCount(final int current_uploading_index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtFrigoUploadAssociationStatus.setText(language.get("FrigoQCStatus", "Status") + " " + String.valueOf(current_uploading_index) + "/" + String.valueOf(offline_associated_device_count));
            }
        });
    }

    /**
     * The counter is changed inside the UI runnable, so it changes when that runnable runs, not
     * when this method is called.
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
     * Writes the offline association for MACAddress and CoolerSN with the chosen pool row. It then
     * copies every unassigned row with that MAC into the whitelist table, with CoolerSN as the
     * CoolerId and a password flag of 0, and deletes each source row after its copy is saved. A
     * main-looper handler turns Bluetooth back on after 1000 ms.
     */
    private void saveOfflineAssociation() {

        /**
         * Insert data in local db for upload offline if network gone
         * */
        FactoryUtils.CreateOfflineAssociation(getApplicationContext(), MACAddress, CoolerSN, poolDataModel);

        /**
         * Get all device respective to same MAC Address & insert into White List Data
         * */
        SqLiteUnassignedDeviceModel sqLiteUnassignedDeviceModel = new SqLiteUnassignedDeviceModel();
        List<SqLiteUnassignedDeviceModel> listOfUnassignedDevice = sqLiteUnassignedDeviceModel.load(getApplicationContext(), " MacAddress = ?", new String[]{MACAddress});

        for (int i = 0; i < listOfUnassignedDevice.size(); i++) {

            SqLiteUnassignedDeviceModel unassignedDevice = listOfUnassignedDevice.get(i);

            SqLiteWhiteListDeviceModel addUnssignedDevice = new SqLiteWhiteListDeviceModel();

            addUnssignedDevice.setSmartDeviceId(unassignedDevice.getSmartDeviceId());
            addUnssignedDevice.setSmartDeviceTypeId(unassignedDevice.getSmartDeviceTypeId());
            addUnssignedDevice.setSerialNumber(unassignedDevice.getSerialNumber());
            addUnssignedDevice.setMacAddress(unassignedDevice.getMacAddress());
            addUnssignedDevice.setIBeaconUuid(unassignedDevice.getIBeaconUuid());
            addUnssignedDevice.setIBeaconMajor(unassignedDevice.getIBeaconMajor());
            addUnssignedDevice.setIBeaconMinor(unassignedDevice.getIBeaconMinor());
            addUnssignedDevice.setEddystoneUid(unassignedDevice.getEddystoneUid());
            addUnssignedDevice.setEddystoneNameSpace(unassignedDevice.getEddystoneNameSpace());


            addUnssignedDevice.setEddystoneURL(unassignedDevice.getEddystoneURL());
            addUnssignedDevice.setPrimarySASToken(unassignedDevice.getPrimarySASToken());
            addUnssignedDevice.setSecondrySASToken(unassignedDevice.getSecondrySASToken());


            /**
             * Password flag defaults to 0
             * */
            addUnssignedDevice.setPasswordFlag(0);


            addUnssignedDevice.setDefaultPassword(unassignedDevice.getDefaultPassword());
            addUnssignedDevice.setPasswordGroup1(unassignedDevice.getPasswordGroup1());
            addUnssignedDevice.setPasswordGroup2(unassignedDevice.getPasswordGroup2());
            addUnssignedDevice.setPasswordGroup3(unassignedDevice.getPasswordGroup3());
            addUnssignedDevice.setPasswordGroup4(unassignedDevice.getPasswordGroup4());
            addUnssignedDevice.setPasswordGroup5(unassignedDevice.getPasswordGroup5());

            addUnssignedDevice.setCoolerId(CoolerSN);


            addUnssignedDevice.save(FactoryJEAAssociation.this);


            unassignedDevice.delete(FactoryJEAAssociation.this);
        }


        /**
         * After finished the Association process need to enable Bluetooth(BT)
         * */
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    final BluetoothAdapter mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(FactoryJEAAssociation.this, true);
                    if (mBluetoothAdapter != null) {
                        mBluetoothAdapter.enable();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Skipped when the activity is already finishing, so several dismissed popups cannot start the
     * next screen twice. Selected_Device is carried over.
     */
    private void gotoNextScreen() {
        if (!isFinishing()) {
            Intent intent = new Intent(this, FactoryAssociationCoolerSN.class);
            intent.putExtra("Selected_Device", Selected_Device);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Logs the missing configuration and leaves for the serial-number screen when the popup is
     * dismissed.
     */
    private void configurationMissing() {
        try {
            MyBugfender.Log.d(TAG, "Fail Configuration file missing for doing Association, Please retry");
            FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 59, "FF0000", true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    gotoNextScreen();
                }
            });
        } catch (Exception e) {
            MyBugfender.Log.e(TAG, e);
        }
    }

    /**
     * Records the start time and posts the timer at once. stopTimer removes only the pending timer
     * posts.
     */
    private void startTimer() {
        startTime = SystemClock.uptimeMillis();
        mHandler.postDelayed(updateTimerThread, 0);
    }

    private void stopTimer() {
        mHandler.removeCallbacks(updateTimerThread);
    }

    //endregion

    /**
     * Shows an error or alert popup with Yes (scan again) and No (go to home) buttons
     */
    public void showCustomErrorOrAlertMessageWithButtonDialog(final Activity activity, final int errorOrAlertCode, final String colorCode, final boolean isErrorMessage) {
        // The dialog cannot be closed by touch or Back, so one of its two buttons must be used.
        // colorCode gets a # prefix, so FF0000 paints the root red. The message comes from the
        // error table when isErrorMessage is true and from the alert table otherwise, and the
        // title adds the code number.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Language language = Language.getInstance();
                    final Dialog dialog = new Dialog(activity);
                    View dialogView = View.inflate(activity, R.layout.dialog_frigoglass_message, null);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(dialogView);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setCancelable(false);
                    ((LinearLayout) dialog.findViewById(R.id.rootDialogLayout)).setBackgroundColor(Color.parseColor("#" + colorCode));
                    TextView txtDialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);
                    TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
                    Button btnDialogYes = (Button) dialog.findViewById(R.id.btnDialogYes);
                    Button btnDialogNo = (Button) dialog.findViewById(R.id.btnDialogNo);
                    if (!isErrorMessage) {
                        txtDialogTitle.setTextColor(Color.BLACK);
                        txtDialogMessage.setTextColor(Color.BLACK);
                        btnDialogYes.setTextColor(Color.BLACK);
                        btnDialogNo.setTextColor(Color.BLACK);
                    }
                    btnDialogYes.setText(language.get("YES", "Yes"));
                    btnDialogNo.setText(language.get("NO", "No"));
                    String message = isErrorMessage ? FactoryUtils.getErrorMessage(errorOrAlertCode) : FactoryUtils.getFrigoglassAlertMessage(activity, errorOrAlertCode);
                    txtDialogTitle.setText((isErrorMessage ? language.get("FrigoQCError", "Error") : language.get("FrigoAlert", "Alert")) + " " + errorOrAlertCode);
                    txtDialogMessage.setText(message);
                    // Yes starts a new scan and then closes the dialog. No stops the spinner and
                    // goes home.
                    btnDialogYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                scanToConnect();
                                dialog.dismiss();
                            } catch (Exception e) {
                                MyBugfender.Log.e(TAG, e);
                            }
                        }
                    });
                    btnDialogNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                if (binding.progressBar != null) {
                                    binding.progressBar.setIndeterminate(false);
                                }
                                dialog.dismiss();
                                FactoryUtils.goToHome(FactoryJEAAssociation.this);
                            } catch (Exception e) {
                                MyBugfender.Log.e(TAG, e);
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Shows the dialog on the UI thread, runs the whole recursive upload in doInBackground, and
     * picks the final popup from the result and the failure count.
     */
    private class AsyncTask_UploadOfflineAssociationData extends AsyncTask<String, Integer, Object> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ShowUploadAssociationDialog();
        }

        @Override
        protected Object doInBackground(String... params) {
            return getUploadOfflineAssociationDataResponse();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            boolean isCompleted = (Boolean) result;
            dismissUploadAssociationDialog();

            // Any failure shows the failure popup, even when the run completed. A false result
            // with no failures only closes the dialog. Both popups lead to the serial-number
            // screen.
            if (failed_upload_count > 0) {
                //show upload fail message
                FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryJEAAssociation.this, 60, "FF0000", true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        gotoNextScreen();
                    }
                });
            } else if (isCompleted) {
                FactoryUtils.showCustomSuccessDialog(FactoryJEAAssociation.this, "00CC00", language.get("FrigoAssociationDataUploaded", "All Association data was uploaded successfully"), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        gotoNextScreen();

                    }
                });
            }

            // Cleared last, so a later StartUploadOfflineAssociationData call can start a new
            // task.
            asyncTask_UploadOfflineAssociationData = null;
        }
    }
}
