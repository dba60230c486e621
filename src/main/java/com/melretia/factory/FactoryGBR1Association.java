/*
 * Runs one factory association of a BLE tag, picked by the MAC address in the intent extras, from
 * scanning through upload. onCreate starts a scan limited to that MAC. onDeviceFound connects, and
 * onConnect loads the device-type configuration and a free pool pair from SQLite. A Handler-driven
 * state machine then writes each setting: nextStepSetCommands picks the next
 * ProcessStepInstallationCommand and executeCurrentStepSetCommands sends it, moving on only when
 * onCommandData reports success. Each command arms the cancelCommand timeout, and a failed reply,
 * a timeout or a disconnect during configuration sends the machine to fail, which disconnects and
 * offers a rescan. After the last step, doAssociation stores the association locally, moves the
 * device to the white list and, when online, uploads every stored association on an AsyncTask
 * before opening the next screen.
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
import android.view.LayoutInflater;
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
import com.bugfender.sdk.UserFeedback;
import com.melretia.factory.databinding.ActivityFactoryGbr1AssociationBinding;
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
 * The suppressed lint checks cover String.format without a Locale in the scan timer and the
 * setText calls built by string concatenation.
 */
@SuppressLint({ "DefaultLocale", "SetTextI18n" })
public class FactoryGBR1Association extends Activity implements ScannerCallback, SmartDeviceCallback {

	// Generated binding for the layout; every view update in this class goes through it, so
	// onCreate must set it before the scan starts any callback.
	ActivityFactoryGbr1AssociationBinding binding;

	private static final String TAG = "FrigoglassGBR1";
	// Selected_Device is only forwarded to the next screen by gotoNextScreen. The three strings
	// come from intent extras and default to empty; MACAddress filters the scan, is matched in
	// onDeviceFound and keys the database lookups.
	private int Selected_Device = 0;
	private String CoolerSN = "", BTSN = "", MACAddress = "";
	private SmartDeviceManager connectionManager = null;
	private BluetoothLeScanner mScanner;
	// Main-looper handler that carries the step machine, the command timeouts and the scan timer,
	// so all of them run on the UI thread one at a time.
	private Handler mHandler = null;
	// Guard for the retry dialog in onDisconnect: while false, the next disconnect shows it once
	// and sets it true. onConnect sets it; connect and a non-configuration timeout clear it.
	private boolean IsConnectedSingleTime = false;
	private SmartDeviceType smartDeviceType = SmartDeviceType.SmartTagV2R1;
	private int fetchDataTimeout = 30000;
	// Milliseconds that executeCommand waits for a reply before cancelCommand fires; every command
	// sent through FetchData uses this value.
	private int defaultCommandTimeout = 5000;
	// Last command handed to the manager; cancelCommand uses it only to name the command in its
	// timeout message.
	private Commands mCurrentCommand = null;
	// Built from the type-config JSON in initExecuteForAssociation, then patched with pool and row
	// values. Every step builder reads it, so no step may run before that method has set it.
	private SmartDeviceDefaultConfiguration smartDeviceDefaultConfiguration;
	// True from the start of the step machine until a step fails or connect resets it. While true,
	// replies, timeouts and disconnects are reported as step results instead of as plain
	// connection events.
	private boolean isConfigurationRunning = false;
	// Maps each step that reports a result to its status icon. makeCommandList fills it, and
	// updateExecutionCommandStatus ignores any step that has no entry.
	private HashMap<ProcessStepInstallationCommand, ImageView> installationCommandImageViewKeyList = new HashMap<>();
	// Tells onScanFinished whether the target was seen. scanToConnect and onDestroy set it true
	// around stopScanDevice, so a finish reported by stopping the scan does not raise the
	// not-found dialog.
	private boolean IsDeviceFoundInScan = false;



	private Language language = null;

	// First unused pool pair chosen in initExecuteForAssociation, or null when none is free.
	// saveOfflineAssociation hands it to FactoryUtils.CreateOfflineAssociation.
	private SqLitePoolDataModel poolDataModel = null;

	// Reads the target from the intent extras and shows the layout rows that match the cooler SN
	// and the stored association place. It then builds the connection manager (limited to two
	// attempts), a scanner restricted to MACAddress and a main-looper Handler. makeCommandList has
	// to run before scanToConnect because it fills the step-to-icon map and resets every icon.
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		language = Language.getInstance();
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		binding = DataBindingUtil.setContentView(this, R.layout.activity_factory_gbr1_association);
		MyBugfender.Log.w(TAG, "onCreate");

		if (getIntent() != null && getIntent().getExtras() != null) {
			Selected_Device = getIntent().getExtras().getInt("Selected_Device", 0);
			CoolerSN = getIntent().getExtras().getString("CoolerSN", "");
			BTSN = getIntent().getExtras().getString("BTSN", "");
			MACAddress = getIntent().getExtras().getString("MACADDRESS", "");
		}


		setTitle("Sollatek GBR1 Association");

		binding.txtCoolerSNLabel.setText(language.get("FrigoCoolerSN","Cooler SN"));
		binding.txtBTSNLabel.setText(language.get("FrigoBTSN","BT SN"));
		binding.txtMACAddressLabel.setText(language.get("FrigoMACAddress","MAC Address")+" :");

		binding.edtCoolerSN.setText(CoolerSN);
		binding.edtBTSN.setText(BTSN);
		binding.txtMacaddress.setText(MACAddress);


		// When isGreaterThan18 holds for the cooler SN, the save-SN row is hidden.
		// nextStepSetCommands and makeCommandList make the same check, so that step is also
		// skipped and gets no icon entry.
		if (FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString()))
			binding.saveCoolerSNLayout.setVisibility(View.GONE);
		else
			binding.saveCoolerSNLayout.setVisibility(View.VISIBLE);

		// Association place 0 shows only the advertisement-off row and 1 only the on row. The same
		// stored value later picks setAdvertismentOFF or setAdvertismentON. Any other value leaves
		// both rows as the layout declares them.
		if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
			binding.setAdvertismentOFFLayout.setVisibility(View.VISIBLE);
			binding.setAdvertismentONLayout.setVisibility(View.GONE);
		} else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
			binding.setAdvertismentOFFLayout.setVisibility(View.GONE);
			binding.setAdvertismentONLayout.setVisibility(View.VISIBLE);
		}

		// This activity is both callbacks: the manager reports to its SmartDeviceCallback methods
		// and the scanner to its ScannerCallback methods.
		connectionManager = new SmartDeviceManager(this, this, true);
		connectionManager.setMaxAttempts(2);
		mScanner = new BluetoothLeScanner("FactoryGBR1Association", this, getApplicationContext(), false, false);
		mScanner.setSpecificMacAddressForScanning(MACAddress);
		mHandler = new Handler(getMainLooper());
		makeCommandList();

		scanToConnect();
	}

	// Back is consumed with a toast and by returning true, so the user cannot leave
	// mid-association with the back key; the menu and the dialogs lead elsewhere instead.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(getApplicationContext(), language.get("FrigoBackKeyDisabled", "Sorry, Back Key Is Disabled."), Toast.LENGTH_SHORT).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// Runs each time the menu is shown, so the titles follow the current Language. The backup item
	// is hidden only if the inflated menu has it; the other findItem results are used without a
	// null check, so the menu resource must define them.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_home).setTitle(language.get("FrigoMenuHome", "Home"));
		menu.findItem(R.id.action_upload_association_data).setTitle(language.get("FrigoMenuUploadAssociationData", "Upload Association Data"));
		menu.findItem(R.id.action_success_association_info).setTitle(language.get("FrigoMenuSuccessAssociationInfo", "Success Association Info"));
		menu.findItem(R.id.action_failure_association_info).setTitle(language.get("FrigoMenuFailureAssociationInfo", "Failure Association Info"));
		menu.findItem(R.id.action_user_feedback).setTitle(language.get("FrigoMenuUserFeedback", "User Feedback"));
		menu.findItem(R.id.action_logout).setTitle(language.get("FrigoMenuLogout", "Logout"));
		menu.findItem(R.id.action_association_overview).setTitle(language.get("FrigoMenuAssociationOverview", "Association Overview"));
		MenuItem item = menu.findItem(R.id.action_db_backup);
		if (item != null)
			item.setVisible(false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.frigoglass_general, menu);
		return true;
	}

	// Each handled item delegates to FactoryUtils navigation; the result of super is still
	// returned for every item, handled or not.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_home:
				FactoryUtils.goToHome(this);
				break;
			case R.id.action_logout:
				FactoryUtils.Logout(this, true);
				break;
			case R.id.action_user_feedback:
				UserFeedback.sendFeedback(this);
				break;
			case R.id.action_association_overview:
				FactoryUtils.goToAssociationOverview(this);
				break;
			case R.id.action_upload_association_data:
				FactoryUtils.goToUploadAssociationData(this);
				break;
			case R.id.action_success_association_info:
				FactoryUtils.goToSuccessAssociationInfo(this);
				break;
			case R.id.action_failure_association_info:
				FactoryUtils.goToFailAssociationInfo(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Only request code 2222 is handled. RESULT_OK shows the sent toast, and any other result code
	// shows the cancelled toast.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 2222) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, language.get("FrigoFeedbackSent","Feedback sent"),
						Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(this, language.get("FrigoFeedbackCancelled","Feedback cancelled"),
						Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	// Restarts the 60-second scan for the target. The timer is stopped and restarted so the
	// elapsed time counts from this scan. The flag is set true before stopScanDevice and false
	// only afterwards, so a finish reported by the stop is not taken as a failed search. The
	// not-found, retry and fail dialogs all come back here.
	private void scanToConnect() {
		if (mScanner != null) {
			stopTimer();
			IsDeviceFoundInScan = true;
			mScanner.stopScanDevice();

			if (binding.progressBar != null)
				binding.progressBar.setIndeterminate(true);
			startTimer();
			IsDeviceFoundInScan = false;
			mScanner.startScanDevice(60000, true, ScanType.GBR1Installation);
		}
	}


	// The work is posted to the UI thread because it touches views and starts a connection. A
	// result counts only when its address equals MACAddress ignoring case; other addresses are
	// logged and dropped. On a match the flag is set before the scan stops, so onScanFinished
	// stays silent. The device goes into the static Utils.smartDeviceForDashboardActivity, which
	// initExecuteForAssociation, FetchData and ConnectionRetry read later.
	@Override
	public void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore mDeviceStore, final SmartDevice smartDevice, Context context, boolean isInstallationScanningStarted, SmartDeviceModel smartDeviceModel) {
		MyBugfender.Log.w(TAG, "onDeviceFound");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// An empty MACAddress makes every result fail this test, so the scan runs out
					// and ends in the not-found dialog.
					if (smartDevice != null && mDeviceStore != null && !TextUtils.isEmpty(MACAddress)) {
						String mMacAddess = smartDevice.getAddress();
						if (MACAddress.equalsIgnoreCase(mMacAddess)) {
							MyBugfender.Log.w(TAG, "Device Available MACAddress : " + mMacAddess);
							IsDeviceFoundInScan = true;

							if (binding.progressBar != null)
								binding.progressBar.setIndeterminate(false);


							if (mScanner != null) {
								stopTimer();
								mScanner.stopScanDevice();
							}
							Utils.smartDeviceForDashboardActivity = smartDevice;
							connect(Utils.smartDeviceForDashboardActivity);
						} else {
							MyBugfender.Log.w(TAG, "Device MACAddress Not Match : " + mMacAddess);
						}
					}
				} catch (Exception e) {
					MyBugfender.Log.e(TAG, e);
				}
			}
		});


	}

	// When the scan ends without a match, dismissing the error dialog starts a new scan. Searching
	// therefore repeats until the tag is found or the user leaves through the menu. isFinishing
	// keeps the dialog off a closing activity.
	@Override
	public void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, Context context, boolean isInstallationScanningStarted) {
		MyBugfender.Log.w(TAG, "onScanFinished");
		stopTimer();
		if (binding.progressBar != null)
			binding.progressBar.setIndeterminate(false);

		if (!isFinishing() && !IsDeviceFoundInScan) {
			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 61, "FF0000", true, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					scanToConnect();
				}
			});
		}
	}

	// Resets the per-connection state before connecting. Both flags are cleared, so a disconnect
	// before onConnect offers a retry. All step icons go back to pending and the status shows
	// disconnected. The BLE password is looked up by address and set on the device before
	// connectionManager.connect, whose outcome arrives in onConnect or onDisconnect.
	private void connect(SmartDevice smartDevice) {
		MyBugfender.Log.w(TAG, "connect");


		try {
			IsConnectedSingleTime = false;
			isConfigurationRunning = false;
			binding.progressBar.setIndeterminate(true);
			makeCommandList();
			IsConnected(false);
			if (smartDevice != null) {

				String password = Utils.getBLEPassword(getApplicationContext(), smartDevice.getAddress(), null);
				smartDevice.setPassword(password);

				sendUpdate(language.get("ConnectingTo","Connecting To")+" : " + smartDevice.getSerialNumber(), true);
				if (connectionManager != null) {
					connectionManager.connect(smartDevice);
				}
			}
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
		}
	}

	// Only updates the status text and the Bluetooth icon; it keeps no state, so the flags have to
	// be set separately.
	private void IsConnected(boolean isConnect) {
		if (isConnect) {
			binding.txtDeviceStatus.setText(language.get("FrigoDeviceStatusConnected","Device Status : CONNECTED"));
			binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.green));
			binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_connected_black_24dp);
		} else {
			binding.txtDeviceStatus.setText(language.get("FrigoDeviceStatusDisconnected","Device Status : DISCONNECTED"));
			binding.imgBleStatus.setColorFilter(getResources().getColor(R.color.coke_red));
			binding.imgBleStatus.setImageResource(R.drawable.ic_bluetooth_disabled_black_24dp);
		}
	}

	// The flag is set here, so a later disconnect skips the retry dialog. The UI part shows the
	// firmware number and starts initExecuteForAssociation, which relies on
	// Utils.smartDeviceForDashboardActivity having been set by onDeviceFound.
	@Override
	public void onConnect(SmartDevice smartDevice) {
		sendUpdate(language.get("Connected","Connected"), true);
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
						binding.txtFirmware.setText(language.get("FrigoFirmware","Firmware") + " : " + connectionManager.getFirmwareNumber());
						initExecuteForAssociation();
					}
				} catch (Exception e) {
					MyBugfender.Log.e(TAG, e);
				}
			}
		});

	}

	// Resolves the configuration through a chain of lookups. It finds the unassigned-device row by
	// MAC, then the type-config row by SmartDeviceTypeId, then parses the JSON from that row. An
	// empty config shows configurationMissing. A missing type-config row disconnects and leaves
	// for the next screen. A missing unassigned-device row shows configurationMissing too.
	private void initExecuteForAssociation() {
		try {
			SqLiteSmartDeviceTypeConfigModel objSqLiteSmartDeviceTypeConfigModel = new SqLiteSmartDeviceTypeConfigModel();
			List<SqLiteSmartDeviceTypeConfigModel> smartDeviceTypeConfigModels;

			// The lookup uses the connected device's address, not MACAddress. The two match up to
			// letter case, because onDeviceFound connects only on a case-insensitive match.
			List<SqLiteUnassignedDeviceModel> list = new SqLiteUnassignedDeviceModel().load(getApplicationContext(), " MacAddress = ?", new String[]{Utils.smartDeviceForDashboardActivity.getAddress()});
			if (list.size() > 0) {
				SqLiteUnassignedDeviceModel sqLiteUnassignedDeviceModel = list.get(0);
				// Only the first row of each query is used; further rows with the same key are
				// ignored.
				smartDeviceTypeConfigModels = objSqLiteSmartDeviceTypeConfigModel.load(getApplicationContext(), " SmartDeviceTypeId = ?", new String[]{Integer.toString(sqLiteUnassignedDeviceModel.getSmartDeviceTypeId())});
				if (smartDeviceTypeConfigModels.size() > 0) {
					if (TextUtils.isEmpty(smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig())) {
						configurationMissing();
					} else {
						String SmartDeviceTypeConfig = smartDeviceTypeConfigModels.get(0).getSmartDeviceTypeConfig();
						MyBugfender.Log.d(TAG, "SmartDeviceTypeConfig : " + SmartDeviceTypeConfig);

						// A malformed JSON string throws here. The catch only logs it, so no
						// dialog appears and the step machine does not start.
						JSONObject json = new JSONObject(SmartDeviceTypeConfig);

						smartDeviceDefaultConfiguration = new SmartDeviceDefaultConfiguration(json);

						// Allocate UID Namespace and Instance Id
						poolDataModel = new SqLitePoolDataModel().getIBeaconPairFromPool(this, "select * from PoolData where IsUsed = 0 LIMIT 1");
						if (poolDataModel != null) {
							smartDeviceDefaultConfiguration.UIDNameSpace = poolDataModel.getEddystoneNameSpace();
							smartDeviceDefaultConfiguration.UIDInstanceId = poolDataModel.getEddystoneUID();
							smartDeviceDefaultConfiguration.iBeaconUUID = poolDataModel.getIbeaconUUID();
							smartDeviceDefaultConfiguration.MajorVersion = poolDataModel.getIbeaconMajor();
							smartDeviceDefaultConfiguration.MinorVersion = poolDataModel.getIbeaconMinor();
						}
						// The Eddystone URL always comes from the unassigned-device row, whatever
						// the JSON holds; updateEddystoneUrlCommand encodes it.
						smartDeviceDefaultConfiguration.URLstring = sqLiteUnassignedDeviceModel.getEddystoneURL();

						// After 500 ms the connection is checked again. If it dropped, the flag is
						// cleared and the retry dialog appears. Otherwise configuration is marked
						// running and the machine starts at start, which advances straight to
						// setRealTimeClock.
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (connectionManager != null) {
									if (connectionManager.isDisconnected()) {
										IsConnectedSingleTime = false;
										ConnectionRetry();
									} else {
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
					// With no type-config row, the device is disconnected on the UI thread, and
					// dismissing the dialog opens the next screen instead of retrying.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyBugfender.Log.d(TAG, "" + language.get("DeviceConfigurationNotAvailable", "Device Configuration not available."));
							if (connectionManager != null) {
								connectionManager.disconnect(false);
							}
						}
					});
					FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 69, "FF0000", true, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							gotoNextScreen();
						}
					});
				}
			} else {
				configurationMissing();
			}
		}
		catch (Exception e){
			MyBugfender.Log.e(TAG, e);
		}
	}

	// Manager state messages go only to the message line, without a toast; isError is only logged.
	@Override
	public void onConnectStateChange(SmartDevice smartDevice, String value, Boolean isError) {
		sendUpdate(value, false);
		MyBugfender.Log.w(TAG, "onConnectStateChange Message : " + value + " Failure : " + isError);
	}

	// Removes any pending timeout so it cannot fire against a later connection. During
	// configuration the current step is marked failed, which leads to fail(). doAssociation has no
	// icon, so the disconnect that doAssociation itself causes changes nothing here. The retry
	// dialog appears only when IsConnectedSingleTime is still false: no onConnect since connect,
	// or a timeout outside configuration.
	@Override
	public void onDisconnect(SmartDevice device) {
		MyBugfender.Log.w(TAG, "onDisconnect");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {

					if (mHandler != null)
						mHandler.removeCallbacks(cancelCommand);

					if (isConfigurationRunning)
						updateExecutionCommandStatus(currentStepSetCommandDetail, false);

					sendUpdate(language.get("Disconnected","Disconnected"), true);
					IsConnected(false);
					if (binding.progressBar != null)
						binding.progressBar.setIndeterminate(false);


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

	// This screen acts only on command replies, so the bulk-data, progress and image callbacks are
	// logged and otherwise ignored.
	@Override
	public void onData(SmartDevice smartDevice, Commands command, ArrayList<BLETagModel> bleTagModels, ByteArrayOutputStream byteArrayOutputStream) {
		MyBugfender.Log.w(TAG, "onData");
	}

	@Override
	public void onDataProgress(SmartDevice smartDevice, int progress, int totalProgress) {
		MyBugfender.Log.w(TAG, "onDataProgress");
	}

	// Replies count only while the step machine runs. Only the first model's StatusId decides: 1
	// marks currentStepSetCommandDetail as succeeded and moves on, and any other value fails it
	// and sends the machine to fail.
	@Override
	public void onCommandData(SmartDevice smartDevice, ArrayList<CommandDataModel> commandDataModels, ByteArrayOutputStream byteArrayOutputStream) {
		MyBugfender.Log.w(TAG, "onCommandData");
		if (isConfigurationRunning) {
			boolean status = commandDataModels.get(0).StatusId == 1;
			updateExecutionCommandStatus(currentStepSetCommandDetail, status);
		}
	}

	@Override
	public void onImageDownloadProgress(SmartDevice smartDevice, int percentage, int totalSize) {
		MyBugfender.Log.w(TAG, "onImageDownloadProgress");
	}

	@Override
	public void onImageDownloadCompleted(SmartDevice smartDevice, boolean flag, ByteArrayOutputStream byteArrayOutputStream) {
		MyBugfender.Log.w(TAG, "onImageDownloadCompleted");
	}

	// Manager progress text goes to the message line the same way as onConnectStateChange, without
	// a toast.
	@Override
	public void onUpdate(SmartDevice smartDevice, String message) {
		MyBugfender.Log.w(TAG, "onUpdate");
		sendUpdate(message, false);
	}

	@Override
	public void onUpdateRssi(SmartDevice device, int rssi, int battery_level, double distance, String macAddress) {

	}

	// Posts to the UI thread, so callers on other threads may use it. The message line is always
	// replaced, and a toast is added only when IsToast is true.
	private void sendUpdate(final String value, final Boolean IsToast) {
		MyBugfender.Log.w(TAG, "sendUpdate : " + value);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (IsToast) {
					Toast.makeText(getApplicationContext(), value, Toast.LENGTH_SHORT).show();
				}
				if (binding.txtMessage != null) {
					binding.txtMessage.setText("" + value);
				}
			}
		});
	}


	// Shows the Yes/No dialog: Yes rescans through scanToConnect, and No returns home. Nothing is
	// shown while no device has been found.
	private synchronized void ConnectionRetry() {
		try {
			if (Utils.smartDeviceForDashboardActivity != null) {
				showCustomErrorOrAlertMessageWithButtonDialog(this, 64, "FF0000", true);
			}
		} catch (Exception e1) {
			MyBugfender.Log.e(TAG, e1);
		}
	}


	// Gate in front of every step command. If the manager is not ready, the retry dialog is shown
	// and no timeout is armed, so the step is neither sent nor failed until the user chooses. With
	// no device or no manager, an error dialog appears instead. Otherwise the command goes out
	// after Delay ms with the 5000 ms reply timeout.
	private void FetchData(Commands command, byte[] buffer, int Delay) {
		MyBugfender.Log.d(TAG, "FetchData command => " + command.name() + " value => " + Utils.bytesToHex(buffer));

		if (Utils.smartDeviceForDashboardActivity != null && connectionManager != null) {
			if (!connectionManager.isReady()) {
				ConnectionRetry();
			} else {
				executeCommand(command, buffer, defaultCommandTimeout, false, Delay);
			}
		} else {
			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 68, "FF0000", true, null);
		}
	}



	// All the work happens in the runnable posted Delay ms later on the main looper. The previous
	// timeout is removed and a new one armed before sending, so at most one cancelCommand is
	// pending. A non-positive delayedMilliseconds sends with no timeout. FetchData, its only
	// caller, always passes false for isBackground, so the command name is logged rather than
	// shown.
	private synchronized void executeCommand(final Commands command, final byte[] buffer, final Integer delayedMilliseconds, final boolean isBackground, int Delay) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mCurrentCommand = command;
				mHandler.removeCallbacks(cancelCommand);

				if (delayedMilliseconds > 0) {
					mHandler.postDelayed(cancelCommand, delayedMilliseconds);
				}
				if (isBackground) {
					sendUpdate("Executing command:" + command.toString(), isBackground);
				} else {
					MyBugfender.Log.w(TAG, "Executing command:" + command.toString());
				}
				if (connectionManager != null)
					connectionManager.sendCommand(command, buffer);
			}
		}, Delay);
	}

	// Fires when no reply arrived in time. Step builders whose payload could not be built also
	// post it directly. During configuration it fails the current step; otherwise it clears
	// IsConnectedSingleTime before disconnecting, so onDisconnect offers the retry dialog. For a
	// builder failure, mCurrentCommand still names the previous step's command.
	private final Runnable cancelCommand = new Runnable() {
		@Override
		public void run() {
			try {
				MyBugfender.Log.w(TAG, "cancelCommand");
				sendUpdate(mCurrentCommand.toString() + ": Timed out", false);
				if (binding.progressBar != null)
					binding.progressBar.setIndeterminate(false);


				if (isConfigurationRunning)
					updateExecutionCommandStatus(currentStepSetCommandDetail, false);
				else {
					IsConnectedSingleTime = false;
					if (connectionManager != null)
						connectionManager.disconnect(false);
				}
			} catch (Exception e) {
				MyBugfender.Log.e(TAG, e);
			}
		}
	};


	// Stops the scan with the flag set so no not-found dialog appears, drops the timer and any
	// pending timeout, and releases the manager. Setting it to null makes the null checks
	// elsewhere skip calls that arrive afterwards.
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
				connectionManager.onDestroy();
				connectionManager = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}


	// currentStepSetCommand is the step the machine is on; currentStepSetCommandDetail is the step
	// whose icon a reply, timeout or disconnect marks. The two are equal after each advance. On
	// failure only the first moves to fail, so the failed step's icon is the one that was marked.
	private ProcessStepInstallationCommand currentStepSetCommand = ProcessStepInstallationCommand.start;
	private ProcessStepInstallationCommand currentStepSetCommandDetail = ProcessStepInstallationCommand.start;

	// Declaration order does not drive execution; nextStepSetCommands alone sets the sequence,
	// including the optional cooler SN step and the choice between the two advertisement steps.
	// start, fail and doAssociation carry no icon.
	private enum ProcessStepInstallationCommand {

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
		setBatteryModeTimeout,
		saveScannedCoolerSN,
		saveAssociateStatusWithTime,
		setAdvertismentOFF,
		setAdvertismentON,
		fail,
		doAssociation
	}

	// Removes the timeout first so it cannot report the same step again. On success the icon turns
	// green and nextStepSetCommands advances. On failure it turns red, configuration stops and the
	// machine is pointed at fail. A step with no icon entry is otherwise ignored, so the machine
	// neither advances nor fails for it.
	private void updateExecutionCommandStatus(final ProcessStepInstallationCommand command, final boolean IsExecutionCommandSuccess) {

		if (mHandler != null)
			mHandler.removeCallbacks(cancelCommand);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (installationCommandImageViewKeyList != null) {
					ImageView imgView = installationCommandImageViewKeyList.get(command);
					if (imgView != null) {
						if (IsExecutionCommandSuccess) {
							imgView.setColorFilter(getResources().getColor(R.color.green));
							imgView.setImageResource(R.drawable.ic_ok_black_24dp);
							mHandler.post(nextStepSetCommands);
						} else {
							imgView.setColorFilter(getResources().getColor(R.color.coke_red));
							imgView.setImageResource(R.drawable.ic_cancel_black_24dp);

							isConfigurationRunning = false;
							currentStepSetCommand = ProcessStepInstallationCommand.fail;
							mHandler.post(nextStepSetCommands);
						}
					}
				}
			}
		});
	}

	// Only advances currentStepSetCommand and posts executeCurrentStepSetCommands; it sends
	// nothing itself. The order is clock, heartbeat, advertising period, TX power, frame types,
	// iBeacon UUID, major/minor, iBeacon broadcast, UID, UID broadcast, URL, URL broadcast, TLM
	// broadcast, battery timeout, optional cooler SN, association status, one advertisement step
	// and then doAssociation. doAssociation and fail map to themselves.
	private Runnable nextStepSetCommands = new Runnable() {
		@Override
		public void run() {
			try {
				MyBugfender.Log.w(TAG, "nextStepSetCommands currentStepSetCommand => " + currentStepSetCommand.name());
				InstallationCommandDataModel installationCommandDataModel = new InstallationCommandDataModel();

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
					case eddyStoneTlmBroadcastCommand:
						currentStepSetCommand = ProcessStepInstallationCommand.setBatteryModeTimeout;
						break;
					case setBatteryModeTimeout:
						// Same isGreaterThan18 test as in makeCommandList, so a skipped SN step
						// also has no icon entry.
						if (FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString())) {
							MyBugfender.Log.w(TAG, "Skip setting cooler SN in device due to greater than 18 length");
							currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
						}
						else
							currentStepSetCommand = ProcessStepInstallationCommand.saveScannedCoolerSN;
						break;
					case saveScannedCoolerSN:
						currentStepSetCommand = ProcessStepInstallationCommand.saveAssociateStatusWithTime;
						break;
					case saveAssociateStatusWithTime:
						// Place 0 selects the OFF step and 1 the ON step, matching the icon entry
						// that makeCommandList registered.
						if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
							currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentOFF;
						} else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
							currentStepSetCommand = ProcessStepInstallationCommand.setAdvertismentON;
						}
						break;
					case setAdvertismentOFF:
						currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
						break;
					case setAdvertismentON:
						currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
						break;
					case doAssociation:
						currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;
						break;
					case fail:
						currentStepSetCommand = ProcessStepInstallationCommand.fail;
						break;

				}

				// Detail follows every advance, so the next reply marks the step just chosen.
				currentStepSetCommandDetail = currentStepSetCommand;
				mHandler.post(executeCurrentStepSetCommands);

			} catch (Exception e) {
				MyBugfender.Log.e(TAG, e);
			}
		}
	};

	// Dispatches the current step to its builder. start sends nothing and only posts the advance,
	// which is why initExecuteForAssociation can begin there. Each other step builds a payload and
	// calls FetchData, and the machine then waits for onCommandData, the timeout or a disconnect.
	private Runnable executeCurrentStepSetCommands = new Runnable() {
		@Override
		public void run() {

			MyBugfender.Log.w(TAG, "executeCurrentStepSetCommands currentStepSetCommand => " + currentStepSetCommand.name());

			switch (currentStepSetCommand) {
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
				case setBatteryModeTimeout:
					setBatteryModeTimeout();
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
				case doAssociation:
					doAssociation();
					break;
				case fail:
					fail();
					break;

			}
		}
	};


	// Resets every step icon to the orange pending state and rebuilds the map, so it must run
	// before each connection; connect calls it for that reason. Only steps that will run get an
	// entry: the cooler SN step only when isGreaterThan18 is false, and only the advertisement
	// step that matches the stored place.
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

		binding.imgSaveAssociationStatus.setColorFilter(getResources().getColor(R.color.orange));
		binding.imgSaveAssociationStatus.setImageResource(R.drawable.ic_pending_black_24dp);

		binding.imgSetAdvertismentOFF.setColorFilter(getResources().getColor(R.color.orange));
		binding.imgSetAdvertismentOFF.setImageResource(R.drawable.ic_pending_black_24dp);

		binding.imgSetAdvertismentON.setColorFilter(getResources().getColor(R.color.orange));
		binding.imgSetAdvertismentON.setImageResource(R.drawable.ic_pending_black_24dp);

		binding.imgBatteryModeTimeout.setColorFilter(getResources().getColor(R.color.orange));
		binding.imgBatteryModeTimeout.setImageResource(R.drawable.ic_pending_black_24dp);

		binding.imgSaveCoolerSN.setColorFilter(getResources().getColor(R.color.orange));
		binding.imgSaveCoolerSN.setImageResource(R.drawable.ic_pending_black_24dp);


		// Cleared first so an entry left from an earlier SN or place setting does not linger.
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

		if (!FactoryUtils.isGreaterThan18(binding.edtCoolerSN.getText().toString()))
			installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveScannedCoolerSN, binding.imgSaveCoolerSN);

		installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.saveAssociateStatusWithTime, binding.imgSaveAssociationStatus);

		if (SPreferences.getAssociationPlace(getApplicationContext()) == 0) {
			installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentOFF, binding.imgSetAdvertismentOFF);
		} else if (SPreferences.getAssociationPlace(getApplicationContext()) == 1) {
			installationCommandImageViewKeyList.put(ProcessStepInstallationCommand.setAdvertismentON, binding.imgSetAdvertismentON);
		}



	}

	// The payload comes entirely from SmartDeviceUtils.getCurrentTimeUtc for the connected device.
	private void setRealTimeClock() {
		byte[] buffer = SmartDeviceUtils.getCurrentTimeUtc(connectionManager.getDevice());
		FetchData(Commands.SET_REAL_TIME_CLOCK, buffer, 100);
	}

	// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so HealthInterval goes out as
	// one byte; 60 is sent as 0x3C.
	private void updateHeartbeatInteral() {

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(smartDeviceDefaultConfiguration.HealthInterval);
		byte[] buffer = os.toByteArray();

		FetchData(Commands.SET_INTERVAL, buffer, 100);
	}


	// AdvertisementFrequency is sent as two little-endian bytes, so 1000 becomes 0xE8, 0x03. An
	// IOException fails the step through cancelCommand.
	private void updateAdvertisementFrequency() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ByteBuffer buffer = ByteBuffer.allocate(2);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putShort(smartDeviceDefaultConfiguration.AdvertisementFrequency);
			os.write(buffer.array());

			byte[] data = os.toByteArray();

			FetchData(Commands.SET_ADVERTISING_PERIOD, data, 100);
		} catch (IOException e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}
	}

	// Payload is three bytes: 1, 1, then GlobalTXPower narrowed to a byte, so -4 is sent as 0xFC.
	private void updateGlobalTXPower() {

		try {

			int option1 = 1;
			int option2 = 1;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(option1);
			os.write(option2);
			ByteBuffer txPowerBuffer = ByteBuffer.allocate(1);
			txPowerBuffer.order(ByteOrder.LITTLE_ENDIAN);
			txPowerBuffer.put((byte) smartDeviceDefaultConfiguration.GlobalTXPower);
			os.write(txPowerBuffer.array());
			byte[] buffer = os.toByteArray();
			FetchData(Commands.SET_GLOBAL_TX_POWER, buffer, 100);
		} catch (IOException e) {
			MyBugfender.Log.e(TAG, e);
		}
	}

	// Ten bytes: 1, 1, then the enable flags for the iBeacon, UID, URL and TLM frames, then their
	// energy-saving flags in the same order, each written as its low byte.
	private void eddyStoneFrameTypeCommand() {

		int op1 = 1;
		int op2 = 1;
		int IBeaconEnable = smartDeviceDefaultConfiguration.iBeaconframe;
		int UIDEnable = smartDeviceDefaultConfiguration.UIDFrame;
		int URLEnable = smartDeviceDefaultConfiguration.URLframe;
		int TLMEnable = smartDeviceDefaultConfiguration.TLMFrame;
		int IBeaconEnergySaving = smartDeviceDefaultConfiguration.iBeaconframeEnergySaving;
		int UIDEnergySaving = smartDeviceDefaultConfiguration.eddyStoneUIDenergySaving;
		int URLEnergySaving = smartDeviceDefaultConfiguration.eddyStoneURLenergySaving;
		int TLMEnergySaving = smartDeviceDefaultConfiguration.eddyStoneTLMenergySaving;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(op1);
		os.write(op2);
		os.write(IBeaconEnable);
		os.write(UIDEnable);
		os.write(URLEnable);
		os.write(TLMEnable);
		os.write(IBeaconEnergySaving);
		os.write(UIDEnergySaving);
		os.write(URLEnergySaving);
		os.write(TLMEnergySaving);
		byte[] buffer = os.toByteArray();
		FetchData(Commands.SET_EDDYSTONE, buffer, 100);
	}

	// Payload is 2, 1 and the UUID bytes with dashes removed. A standard 36-character UUID leaves
	// 32 hex digits, giving 16 bytes and an 18-byte payload. A null UUID becomes empty, and any
	// exception while building fails the step through cancelCommand.
	private void eddyStoneIbeaconUUIDCommand() {
		try {
			int SupportedFrameType = 2;
			int Option = 1;
			String iBeaconUUID = (smartDeviceDefaultConfiguration.iBeaconUUID == null ? "" : smartDeviceDefaultConfiguration.iBeaconUUID).replace("-", "");

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(SupportedFrameType);
			os.write(Option);
			os.write(Utils.hexToBytes(iBeaconUUID));
			byte[] buffer = os.toByteArray();

			FetchData(Commands.SET_EDDYSTONE, buffer, 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}
	}

	// Seven bytes: 2, 2, the major and then the minor, each as low byte then high byte, then
	// RSSIat1meter as one byte. For a major of 258 (0x0102) the pair is 0x02, 0x01. The shift
	// binds tighter than the mask, so the high byte is (value >> 8) & 0xFF.
	private void eddyStoneIbeaconMajorMinorCommand() {

		int SupportedFrameType = 2;
		int Option = 2;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(SupportedFrameType);
		os.write(Option);
		byte[] MajorVersion = new byte[2];
		MajorVersion[0] = (byte) (smartDeviceDefaultConfiguration.MajorVersion & 0xFF);
		MajorVersion[1] = (byte) (smartDeviceDefaultConfiguration.MajorVersion >> 8 & 0xFF);
		try {
			os.write(MajorVersion);
		} catch (IOException e) {
			MyBugfender.Log.e(TAG, e);
		}
		byte[] MinorVersion = new byte[2];
		MinorVersion[0] = (byte) (smartDeviceDefaultConfiguration.MinorVersion & 0xFF);
		MinorVersion[1] = (byte) (smartDeviceDefaultConfiguration.MinorVersion >> 8 & 0xFF);
		try {
			os.write(MinorVersion);
		} catch (IOException e) {
			MyBugfender.Log.e(TAG, e);
		}
		os.write((byte) smartDeviceDefaultConfiguration.RSSIat1meter);
		byte[] buffer = os.toByteArray();
		FetchData(Commands.SET_EDDYSTONE, buffer, 100);
	}

	private void eddyStoneIbeaconBroadcastCommand() {
		updateEddystoneBroadcast(2, 3);
	}


	// Shared by the four broadcast steps. SupportedFrameType 2, 3, 4 or 5 picks the iBeacon, UID,
	// URL or TLM set of TX powers and intervals; any other value leaves them all zero. The eight
	// bytes are type, option, TX power, interval as a little-endian short, energy-saving TX power
	// and its interval the same way; an interval of 1000 gives 0xE8, 0x03.
	private void updateEddystoneBroadcast(int SupportedFrameType, int option) {

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(SupportedFrameType);
			os.write(option);
			int txPower = 0;
			int advertiseInterval = 0;
			int energySavingTXPower = 0;
			int energySavingAdvertiseInterval = 0;
			switch (SupportedFrameType) {
				case 2:
					txPower = smartDeviceDefaultConfiguration.IBeaconTXPower;
					advertiseInterval = smartDeviceDefaultConfiguration.IBeaconAdvertisementInterval;
					energySavingTXPower = smartDeviceDefaultConfiguration.IBeaconEnergySavingTXPower;
					energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.IBeaconEnergySavingAdvertiseInterval;
					break;
				case 3:
					txPower = smartDeviceDefaultConfiguration.EddyStoneUIDTXPower;
					advertiseInterval = smartDeviceDefaultConfiguration.EddyStoneUIDAdvertisementInterval;
					energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingTXPower;
					energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneUIDEnergySavingAdvertiseInterval;
					break;
				case 4:
					txPower = smartDeviceDefaultConfiguration.EddyStoneURLTXPower;
					advertiseInterval = smartDeviceDefaultConfiguration.EddyStoneURLAdvertisementInterval;
					energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingTXPower;
					energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneURLEnergySavingAdvertiseInterval;
					break;
				case 5:
					txPower = smartDeviceDefaultConfiguration.EddyStoneTLMTXPower;
					advertiseInterval = smartDeviceDefaultConfiguration.EddyStoneTLMAdvertisementInterval;
					energySavingTXPower = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingTXPower;
					energySavingAdvertiseInterval = smartDeviceDefaultConfiguration.EddyStoneTLMEnergySavingAdvertiseInterval;
					break;
			}
			os.write((byte) txPower);

			ByteBuffer intervalBuffer = ByteBuffer.allocate(2);
			intervalBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// The int is cast to short, so only its low 16 bits are sent.
			intervalBuffer.putShort((short) advertiseInterval);
			os.write(intervalBuffer.array());

			os.write((byte) energySavingTXPower);

			intervalBuffer = ByteBuffer.allocate(2);
			intervalBuffer.order(ByteOrder.LITTLE_ENDIAN);
			intervalBuffer.putShort((short) energySavingAdvertiseInterval);
			os.write(intervalBuffer.array());

			byte[] buffer = os.toByteArray();
			FetchData(Commands.SET_EDDYSTONE, buffer, 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}

	}

	// Builds a fixed 19-byte frame: 3, 1, the namespace at bytes 2 to 11 and the instance ID at
	// bytes 12 to 17, leaving the last byte 0. Arrays.copyOf pads shorter input with zeros and
	// cuts longer input, so both parts always fit. A null namespace or instance ID throws and
	// fails the step through cancelCommand.
	private void eddyStoneUidCommand() {
		try {
			String UIDNameSpace, UIDInstanceId;
			int SupportedFrameType = 3, Option = 1;
			UIDNameSpace = smartDeviceDefaultConfiguration.UIDNameSpace.replace("-", "");
			UIDInstanceId = smartDeviceDefaultConfiguration.UIDInstanceId.replace("-", "");

			byte[] UDI = new byte[19];
			UDI[0] = (byte) SupportedFrameType;
			UDI[1] = (byte) Option;
			byte[] UIDNameSpaceArray = Arrays.copyOf(Utils.hexToBytes(UIDNameSpace), 10);// It should be 10 byte in length
			byte[] UIDInstanceIdArray = Arrays.copyOf(Utils.hexToBytes(UIDInstanceId), 6);// It should be 6 byte in length

			System.arraycopy(UIDNameSpaceArray, 0, UDI, 2, UIDNameSpaceArray.length);
			System.arraycopy(UIDInstanceIdArray, 0, UDI, 2 + UIDNameSpaceArray.length, UIDInstanceIdArray.length);

			FetchData(Commands.SET_EDDYSTONE, UDI, 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}

	}

	private void eddyStoneUidBroadcastCommand() {
		updateEddystoneBroadcast(3, 3);
	}

	// Packs URLstring into a 19-byte frame: 4, 1, a scheme index, the host bytes, an optional
	// domain-code byte and the remaining path. Both lookup tables come from Utils, and only
	// positions in them are sent. A null URLstring throws and fails the step through
	// cancelCommand. The send waits 100 ms here and another 100 ms in executeCommand.
	private void updateEddystoneUrlCommand() {

		try {
			byte[] data = new byte[19];
			data[0] = (byte) 4;
			data[1] = (byte) 1;

			String url = smartDeviceDefaultConfiguration.URLstring;
			byte schemePrefix = 0;
			// Every prefix found anywhere in the URL is removed. When several match, the last
			// index wins as the scheme byte; with no match it stays 0.
			for (int i = 0; i < Utils.urlSchemePrefix.length; i++) {
				if (url.indexOf(Utils.urlSchemePrefix[i]) > -1) {
					schemePrefix = (byte) i;
					url = url.replace(Utils.urlSchemePrefix[i], "");
				}
			}
			int domainCode = -1;
			String parameterValue = "";
			// Only the first matching domain entry counts: the text before it becomes the host and
			// everything after it becomes parameterValue. Without a match, domainCode stays -1 and
			// no path is sent.
			for (int i = 0; i < Utils.urlDomainCode.length; i++) {
				int domainIndex = url.indexOf(Utils.urlDomainCode[i]);
				if (domainIndex > -1) {
					domainCode = i;
					parameterValue = url.substring(domainIndex + Utils.urlDomainCode[i].length(), url.length());
					url = url.substring(0, domainIndex);
					break;
				}
			}

			data[2] = schemePrefix;

			if (url.indexOf("eiot.co") > -1 && url.indexOf('/') > -1) {
				String urlSuffix = url.substring(url.indexOf('/') + 1);
				if (!urlSuffix.equalsIgnoreCase(""))
					url = url.replace(urlSuffix, String.valueOf(url.substring(url.indexOf('/') + 1).trim()));
			}

			byte[] urlBytes = url.getBytes();
			int dataLength = urlBytes.length;
			// The host is capped at 16 bytes (19 - 3), or 15 when a domain-code byte follows, so
			// that the copy and that byte stay inside data.
			int hostRoom = data.length - (domainCode > -1 ? 4 : 3);
			if (dataLength > hostRoom)
				dataLength = hostRoom;

			// Host bytes start at index 3. With a domain code and a 5-byte host, the host fills
			// bytes 3 to 7, the code goes at 8 and the path starts at 9.
			System.arraycopy(urlBytes, 0, data, 3, dataLength);

			if (domainCode > -1) {
				// Domain code byte; code 0 with no path after it is sent as 7
				if ((!parameterValue.isEmpty()
						&& !parameterValue.equalsIgnoreCase("")
						&& parameterValue.length() != 0)
						|| domainCode != 0) {
					data[dataLength + 3] = (byte) domainCode;
				} else {
					data[dataLength + 3] = (byte) 7;
				}
			}

			if (!parameterValue.isEmpty() || !parameterValue.equalsIgnoreCase("") || parameterValue.length() > 0) {
				String parameterUrl = parameterValue;
				if (url.indexOf("eiot.co") > -1) {
					parameterUrl = String.valueOf(parameterValue);
				}
				urlBytes = parameterUrl.getBytes();
				byte[] parameterBytes = new byte[urlBytes.length];
				for (int i = 0; i < urlBytes.length; ++i) {
					parameterBytes[i] = urlBytes[i];
				}
				int parameterLength = parameterBytes.length;
				// The path fills what is left of the 19 bytes; with a 5-byte host that is 19 - (5
				// + 4) = 10 bytes, and a longer path is cut.
				if ((parameterLength + dataLength + 4) > data.length)
					parameterLength = data.length - (dataLength + 4);
				System.arraycopy(parameterBytes, 0, data, dataLength + 4, parameterLength);
			}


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
		updateEddystoneBroadcast(4, 3);
	}

	private void eddyStoneTlmBroadcastCommand() {
		updateEddystoneBroadcast(5, 3);
	}

	private void setBatteryModeTimeout() {
		try {
			ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
			objByteArrayOutputStream.write(0);
			// A leading 0 is followed by the timeout as an unsigned 16-bit value. Integer.parseInt
			// throws on a null or non-numeric BatteryModeTimeOut, and that exception fails the
			// step.
			BinaryReader.writeUInt16(objByteArrayOutputStream, Integer.parseInt(smartDeviceDefaultConfiguration.BatteryModeTimeOut));
			byte[] data = objByteArrayOutputStream.toByteArray();

			FetchData(Commands.WRITE_BATTERY_MODE_TIMEOUT, data, 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}
	}

	// Sends 3 followed by the edit field's current text in the platform default charset. The step
	// is reached only when the SN passed the isGreaterThan18 check in nextStepSetCommands.
	private void saveScannedCoolerSN() {
		try {
			byte[] output = binding.edtCoolerSN.getText().toString().getBytes();
			ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
			objByteArrayOutputStream.write((byte) 3);
			objByteArrayOutputStream.write(output);
			FetchData(Commands.SET_ASSOSIATION_PARAMETERS, objByteArrayOutputStream.toByteArray(), 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}

	}

	// Six bytes: 1, 1, then the current time in whole seconds since the epoch as a little-endian
	// int; 16909060 (0x01020304) would go out as 04 03 02 01.
	private void saveAssociateStatusWithTime() {
		try {
			ByteArrayOutputStream objByteArrayOutputStream = new ByteArrayOutputStream();
			objByteArrayOutputStream.write(1);
			objByteArrayOutputStream.write(1);
			int curTimeStamp = (int) (System.currentTimeMillis() / 1000);
			ByteBuffer buffer = ByteBuffer.allocate(4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(curTimeStamp);
			objByteArrayOutputStream.write(buffer.array());

			FetchData(Commands.SET_ASSOSIATION_PARAMETERS, objByteArrayOutputStream.toByteArray(), 100);
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
			mHandler.post(cancelCommand);
		}

	}

	// Both advertisement steps send SET_DEEP_SLEEP with one byte, 0 here and 1 in
	// setAdvertismentON; the stored association place decides which one runs.
	private void setAdvertismentOFF() {
		byte[] Data = new byte[]{(byte) 00};
		FetchData(Commands.SET_DEEP_SLEEP, Data, 100);
	}

	private void setAdvertismentON() {

		byte[] Data = new byte[]{(byte) 01};
		FetchData(Commands.SET_DEEP_SLEEP, Data, 100);
	}

	// Resets the machine to start and disconnects. Configuration is already stopped and the flag
	// set by onConnect is still true, so onDisconnect neither marks a step nor adds the retry
	// dialog. Dismissing this dialog rescans, and the next connect clears the icons.
	private void fail() {
		try {
			currentStepSetCommand = ProcessStepInstallationCommand.start;
			if (connectionManager != null)
				connectionManager.disconnect(false);

			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 58, "FF0000", true, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					scanToConnect();
				}
			});
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
		}
	}

	// Last step: disconnects, turns Bluetooth off, stores the association locally, then uploads
	// every stored association when online. With no network, a dialog leads home. If the query
	// returns no rows, no upload starts and no dialog follows.
	private void doAssociation() {

		currentStepSetCommand = ProcessStepInstallationCommand.doAssociation;

		if (connectionManager != null)
			connectionManager.disconnect(false);

		try {
			// The adapter is disabled only if it is on; saveOfflineAssociation switches it back on
			// after 1000 ms.
			BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(this, true);
			if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.disable();
				Log.e(TAG, "run: onDestroy mBluetoothAdapter.disable");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		saveOfflineAssociation();


		if (Utils.isNetworkAvailable(this)) {

			// All stored rows are loaded, newest AssociatedOn first, not just this one, so earlier
			// offline associations upload in the same run.
			listAssignedDeviceModel = new SqLiteAssignedDeviceModel().getAssociationData(this, "Select * from AssignedDevice ORDER BY strftime('%Y-%m-%d %H:%M:%S', AssociatedOn) DESC");
			if (listAssignedDeviceModel != null) {
				offline_associated_device_count = listAssignedDeviceModel.size();
				if (offline_associated_device_count > 0) {
					if (offline_associated_device_count > 0) {
						StartUploadOfflineAssociationData();
					}
				}
			}
		} else {
			MyBugfender.Log.d(TAG, "Internet is not available");
			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					FactoryUtils.goToHome(FactoryGBR1Association.this);
				}
			});
		}
	}

	// Non-null while an upload runs. StartUploadOfflineAssociationData starts nothing while it is
	// set, and onPostExecute clears it.
	private AsyncTask_UploadOfflineAssociationData asyncTask_UploadOfflineAssociationData = null;

	// Runs the whole upload chain off the UI thread. The dialog opens in onPreExecute,
	// getUploadOfflineAssociationDataResponse handles every row in doInBackground, and
	// onPostExecute closes the dialog and picks the follow-up.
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

		/**
		 * Any failed row shows the failure dialog. Otherwise a true result shows the success
		 * dialog, and both dismissals open the next screen. A false result with no failures shows
		 * nothing here; the 401 and error-status paths raise their own dialogs before returning
		 * false.
		 */
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			boolean IsSuccess = (boolean) result;
			dismissUploadAssociationDialog();
			if (failed_upload_count > 0) {
				FactoryUtils.showCustomErrorOrAlertMessageDialog(FactoryGBR1Association.this, 60, "FF0000", true, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						gotoNextScreen();
					}
				});
			} else {
				if (IsSuccess) {
					FactoryUtils.showCustomSuccessDialog(FactoryGBR1Association.this, "00CC00", language.get("FrigoAssociationDataUploaded", "All Association data was uploaded successfully"), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							gotoNextScreen();
						}
					});
				}
			}
			asyncTask_UploadOfflineAssociationData = null;
		}
	}

	// Uses the thread-pool executor on API 11 and later, so the upload does not queue behind other
	// AsyncTasks on the serial executor.
	private synchronized void StartUploadOfflineAssociationData() {
		if (asyncTask_UploadOfflineAssociationData == null) {
			asyncTask_UploadOfflineAssociationData = new AsyncTask_UploadOfflineAssociationData();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				asyncTask_UploadOfflineAssociationData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "UploadOfflineAssociationData");
			else
				asyncTask_UploadOfflineAssociationData.execute("UploadOfflineAssociationData");
		}
	}

	// The counters start at zero for each activity instance and are only incremented.
	// current_uploading_index is the position in listAssignedDeviceModel that the next upload call
	// handles.
	private int failed_upload_count = 0, success_upload_count = 0, current_uploading_index = 0;
	private int offline_associated_device_count = 0;
	private List<SqLiteAssignedDeviceModel> listAssignedDeviceModel = null;
	private Dialog uploadAssociationDialog = null;
	private boolean isCancel = false;
	private TextView
			txtFrigoAssociationUploadFailedCount,
			txtFrigoAssociationUploadSuccessCount,
			txtFrigoUploadAssociationCurrentMessage,
			txtFrigoUploadAssociationStatus;

	// Creates a new dialog each time and caches its four text views in fields. updateMessage and
	// updateCurrentUploadingCount use those fields without null checks, so this must run before
	// any upload call.
	private void ShowUploadAssociationDialog() {

		uploadAssociationDialog = new Dialog(this);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View promptView = layoutInflater.inflate(R.layout.dialog_frigoglass_upload_association, null);
		uploadAssociationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		uploadAssociationDialog.setContentView(promptView);

		txtFrigoAssociationUploadFailedCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadFailedCount);
		txtFrigoAssociationUploadSuccessCount = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoAssociationUploadSuccessCount);
		txtFrigoUploadAssociationCurrentMessage = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationCurrentMessage);
		txtFrigoUploadAssociationStatus = (TextView) uploadAssociationDialog.findViewById(R.id.txtFrigoUploadAssociationStatus);

		txtFrigoAssociationUploadFailedCount.setText(language.get("FAIL","Fail")+" " + failed_upload_count);
		txtFrigoAssociationUploadSuccessCount.setText(language.get("Success","Success")+" " + success_upload_count);

		uploadAssociationDialog.show();

	}

	private void dismissUploadAssociationDialog() {
		if (uploadAssociationDialog != null && uploadAssociationDialog.isShowing()) {
			uploadAssociationDialog.dismiss();
		}
	}

	// Uploads the row at current_uploading_index and returns the result of handling it, which
	// calls back here for the next row, so one call from doInBackground walks the whole list by
	// recursion. With three rows the calls handle indices 0, 1 and 2, and the call at index 3
	// returns true. It returns false for a null or empty list, an exception or no network.
	private synchronized boolean getUploadOfflineAssociationDataResponse() {
		if (Utils.isNetworkAvailable(this)) {
			try {
				if (listAssignedDeviceModel != null && listAssignedDeviceModel.size() > 0) {
					if (current_uploading_index < listAssignedDeviceModel.size()) {
						MyBugfender.Log.d(TAG, "current_uploading_index => " + current_uploading_index);
						updateCurrentUploadingCount(current_uploading_index + 1);

						Common.harborCredentials = new HarborCredentials(SPreferences.getUserName(this),
								SPreferences.getPassword(this),
								SPreferences.getPrefix_Index(this));

						HttpTaskSynchronized hts = new HttpTaskSynchronized(null);
						// Each request may take up to 120000 ms before it times out.
						hts.setConnectionTimeout(1000 * 120);

						// The form fields copy the stored row, and the row's pool ID is sent as
						// clientBeaconConfigDetailIds.
						List<NameValuePair> params = new ArrayList<>();
						params.add(new BasicNameValuePair("bdToken", SPreferences.getBdToken(this)));
						params.add(new BasicNameValuePair("userName", SPreferences.getUserName(this)));
						params.add(new BasicNameValuePair("CoolerId", listAssignedDeviceModel.get(current_uploading_index).getCoolerId()));
						String MACAddress = listAssignedDeviceModel.get(current_uploading_index).getMacAddress();
						params.add(new BasicNameValuePair("MacAddress", MACAddress));
						updateMessage(language.get("FrigoUploadingDataMacAddress","Uploading data of MacAddress") + " : " + MACAddress);
						params.add(new BasicNameValuePair("associatedOn", listAssignedDeviceModel.get(current_uploading_index).getAssociatedOn()));
						params.add(new BasicNameValuePair("iBeaconMajor", listAssignedDeviceModel.get(current_uploading_index).getIBeaconMajor()));
						params.add(new BasicNameValuePair("iBeaconMinor", listAssignedDeviceModel.get(current_uploading_index).getIBeaconMinor()));
						params.add(new BasicNameValuePair("iBeaconUuid", listAssignedDeviceModel.get(current_uploading_index).getIBeaconUUID()));
						params.add(new BasicNameValuePair("eddystoneUid", listAssignedDeviceModel.get(current_uploading_index).getEddystoneUID()));
						params.add(new BasicNameValuePair("eddystoneNameSpace", listAssignedDeviceModel.get(current_uploading_index).getEddystoneNameSpace()));
						params.add(new BasicNameValuePair("clientId", String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getClientId())));
						params.add(new BasicNameValuePair("clientBeaconConfigDetailIds", String.valueOf(listAssignedDeviceModel.get(current_uploading_index).getPoolId())));

						updateMessage(language.get("FrigoUploadingDataMacAddress","Uploading data of MacAddress") + " : " + MACAddress);
						return setUploadOfflineAssociationDataResponse(hts.doInBackground(Config.getBaseURL(this, SPreferences.getPrefix_Index(this)) + "Controllers/mobilev2/association/add", params, ""), listAssignedDeviceModel.get(current_uploading_index));
					} else {
						return true;
					}
				}
			} catch (Exception e) {
				MyBugfender.Log.e(TAG, e);
			}
		} else {
			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					gotoNextScreen();
				}
			});
		}
		return false;
	}

	// An accepted row moves to the success table. A rejected row moves to the fail table, has its
	// pool pair set to status 0 and is removed from the white list. Either way the row is deleted
	// and the index advances. A 401 response flags logout and session expiry. Any other status
	// stops the run with an error dialog. No response or an unreadable reply counts as a failed
	// upload: the row stays stored and the index advances.
	private synchronized boolean setUploadOfflineAssociationDataResponse(HttpModel httpModel, SqLiteAssignedDeviceModel sqLiteAssignedDeviceModel) {
		if (isCancel)
			return false;
		if (httpModel != null) {
			try {
				// Only a 200 response is parsed. Its success flag, read with optBoolean and
				// therefore false when missing, picks the branch.
				if (httpModel.getStatusCode() == 200) {
					JSONObject JObjMain = new JSONObject(httpModel.getResponse());
					boolean isSuccess = JObjMain.optBoolean("success");
					if (isSuccess) {
						IncreaseUploaded_Associated_Device_Count();

						SqLiteSuccessAssociatedDeviceModel objSqLiteSuccessAssociatedDeviceModel;
						objSqLiteSuccessAssociatedDeviceModel = new SqLiteSuccessAssociatedDeviceModel();

						objSqLiteSuccessAssociatedDeviceModel.setCoolerId(sqLiteAssignedDeviceModel.getCoolerId());
						objSqLiteSuccessAssociatedDeviceModel.setMacAddress(sqLiteAssignedDeviceModel.getMacAddress());
						objSqLiteSuccessAssociatedDeviceModel.setStoreId(sqLiteAssignedDeviceModel.getStoreId());
						objSqLiteSuccessAssociatedDeviceModel.setSmartDeviceId(sqLiteAssignedDeviceModel.getSmartDeviceId());
						objSqLiteSuccessAssociatedDeviceModel.setAssociatedOn(sqLiteAssignedDeviceModel.getAssociatedOn());
						objSqLiteSuccessAssociatedDeviceModel.setResponse("" + httpModel.getResponse());
						objSqLiteSuccessAssociatedDeviceModel.setSuccessDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));

						// Saved before the assigned row is deleted, so if saving throws, the row
						// stays stored and the catch counts it as failed.
						objSqLiteSuccessAssociatedDeviceModel.save(getApplicationContext());
						sqLiteAssignedDeviceModel.delete(getApplicationContext());
						current_uploading_index++;
						return getUploadOfflineAssociationDataResponse();
					} else {

						IncreaseFailToUpload_Association_Device_Count();

						MyBugfender.Log.d(TAG,""+httpModel.getResponse());

						SqLiteFailAssignedDeviceModel objSqLiteFailAssignedDeviceModel;
						objSqLiteFailAssignedDeviceModel = new SqLiteFailAssignedDeviceModel();

						objSqLiteFailAssignedDeviceModel.setCoolerId(sqLiteAssignedDeviceModel.getCoolerId());
						objSqLiteFailAssignedDeviceModel.setMacAddress(sqLiteAssignedDeviceModel.getMacAddress());
						objSqLiteFailAssignedDeviceModel.setStoreId(sqLiteAssignedDeviceModel.getStoreId());
						objSqLiteFailAssignedDeviceModel.setSmartDeviceId(sqLiteAssignedDeviceModel.getSmartDeviceId());
						objSqLiteFailAssignedDeviceModel.setAssociatedOn(sqLiteAssignedDeviceModel.getAssociatedOn());

						objSqLiteFailAssignedDeviceModel.setResponse("" + httpModel.getResponse());
						objSqLiteFailAssignedDeviceModel.setFailDateTime(DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", new Date()));

						objSqLiteFailAssignedDeviceModel.save(this);
						// Status 0 on the row's own pool pair matches the IsUsed = 0 filter that
						// initExecuteForAssociation uses to pick a free pool pair.
						SqLitePoolDataModel rowPoolPair = new SqLitePoolDataModel();
						rowPoolPair.setClientBeaconId(sqLiteAssignedDeviceModel.getPoolId());
						sqLiteAssignedDeviceModel.updatePoolPairStatus(this, rowPoolPair, 0);
						sqLiteAssignedDeviceModel.delete(getApplicationContext());
						current_uploading_index++;
						FactoryUtils.deleteFromWhiteListData(this, sqLiteAssignedDeviceModel.getMacAddress());
						return getUploadOfflineAssociationDataResponse();
					}

				} else if (httpModel.getStatusCode() == 401) {
					// Both flags are stored before the dialog, so the logout state is kept whether
					// or not the dialog is dismissed. The run stops here and returns false.
					SPreferences.setIsLogout(getApplicationContext(), true);
					SPreferences.setIsSessionExpired(getApplicationContext(), true);

					FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 62, "FF0000", true, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							try {
								FactoryUtils.Logout(FactoryGBR1Association.this, false);
							} catch (Exception e1) {
								MyBugfender.Log.e(TAG, e1);
							}
						}
					});
					return false;

				} else {
					// A request exception with the network gone and a response with no exception
					// both show the check-internet dialog; an exception with the network up shows
					// the server dialog. Every branch ends the run with false and opens the next
					// screen on dismissal.
					if (httpModel.getException() != null) {
						if (!Utils.isNetworkAvailable(this)) {
							FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									gotoNextScreen();
								}
							});
							updateMessage(language.get("CheckInternet","Please check your internet connection and try again.") + " : " + httpModel.getResponse());
						} else {
							FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 65, "FF0000", true, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									gotoNextScreen();
								}
							});
							updateMessage(language.get("ServerConnectivityIssue","Cannot connect to server, please try again.") + " : " + httpModel.getResponse());
						}
					} else {
						FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 63, "FF0000", true, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								gotoNextScreen();
							}
						});
						updateMessage(language.get("CheckInternet","Please check your internet connection and try again.") + " : " + httpModel.getResponse());
					}
					return false;
				}
			} catch (Exception e) {
				MyBugfender.Log.e(TAG, e);
			}
		}

		// Reached when httpModel is null or handling threw: the row stays in the table, counts as
		// failed and the next index is tried.
		IncreaseFailToUpload_Association_Device_Count();
		current_uploading_index++;
		return getUploadOfflineAssociationDataResponse();
	}

	// Posts to the UI thread and relies on ShowUploadAssociationDialog having set the text view.
	private void updateMessage(final String Message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (TextUtils.isEmpty(Message))
					txtFrigoUploadAssociationCurrentMessage.setText("");
				else
					txtFrigoUploadAssociationCurrentMessage.setText(Message);
			}
		});
	}

	// Shows the one-based position over the total, e.g. Status 2/5 while the second of five rows
	// uploads.
	private void updateCurrentUploadingCount(final int CurrentUploadingCount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				txtFrigoUploadAssociationStatus.setText(language.get("FrigoQCStatus","Status")+" " + String.valueOf(CurrentUploadingCount) + "/" + String.valueOf(offline_associated_device_count));
			}
		});
	}

	// This counter and the failure counter are changed on the UI thread through runOnUiThread,
	// although their callers run on the upload thread.
	private void IncreaseUploaded_Associated_Device_Count() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				success_upload_count++;
				if (txtFrigoAssociationUploadSuccessCount != null)
					txtFrigoAssociationUploadSuccessCount.setText(language.get("Success","Success")+" " + success_upload_count);
			}
		});
	}

	private void IncreaseFailToUpload_Association_Device_Count() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				failed_upload_count++;
				if (txtFrigoAssociationUploadFailedCount != null)
					txtFrigoAssociationUploadFailedCount.setText(language.get("FAIL","Fail")+" " + failed_upload_count);
			}
		});
	}

	// Hands MACAddress, CoolerSN and the pool pair to FactoryUtils.CreateOfflineAssociation. It
	// then copies every unassigned-device row for this MAC into the white list with PasswordFlag 0
	// and the CoolerSN read from the intent extras, and deletes each unassigned row. Once a row is
	// gone, a later configuration lookup for this MAC finds nothing and reports a missing
	// configuration.
	private void saveOfflineAssociation() {
		FactoryUtils.CreateOfflineAssociation(getApplicationContext(), MACAddress, CoolerSN, poolDataModel);

		List<SqLiteUnassignedDeviceModel> listUnassignedDeviceObjSelected = new SqLiteUnassignedDeviceModel().load(getApplicationContext(), " MacAddress = ?", new String[]{MACAddress});

		for (SqLiteUnassignedDeviceModel sqLiteUnassignedDeviceModel : listUnassignedDeviceObjSelected) {
			SqLiteWhiteListDeviceModel objSqLiteWhiteListDeviceModel = new SqLiteWhiteListDeviceModel();
			objSqLiteWhiteListDeviceModel.setSmartDeviceId(sqLiteUnassignedDeviceModel.getSmartDeviceId());
			objSqLiteWhiteListDeviceModel.setSmartDeviceTypeId(sqLiteUnassignedDeviceModel.getSmartDeviceTypeId());
			objSqLiteWhiteListDeviceModel.setSerialNumber(sqLiteUnassignedDeviceModel.getSerialNumber());
			objSqLiteWhiteListDeviceModel.setMacAddress(sqLiteUnassignedDeviceModel.getMacAddress());
			objSqLiteWhiteListDeviceModel.setIBeaconUuid(sqLiteUnassignedDeviceModel.getIBeaconUuid());
			objSqLiteWhiteListDeviceModel.setIBeaconMajor(sqLiteUnassignedDeviceModel.getIBeaconMajor());
			objSqLiteWhiteListDeviceModel.setIBeaconMinor(sqLiteUnassignedDeviceModel.getIBeaconMinor());

			objSqLiteWhiteListDeviceModel.setEddystoneUid(sqLiteUnassignedDeviceModel.getEddystoneUid());
			objSqLiteWhiteListDeviceModel.setEddystoneNameSpace(sqLiteUnassignedDeviceModel.getEddystoneNameSpace());
			objSqLiteWhiteListDeviceModel.setEddystoneURL(sqLiteUnassignedDeviceModel.getEddystoneURL());
			objSqLiteWhiteListDeviceModel.setPrimarySASToken(sqLiteUnassignedDeviceModel.getPrimarySASToken());
			objSqLiteWhiteListDeviceModel.setSecondrySASToken(sqLiteUnassignedDeviceModel.getSecondrySASToken());
			objSqLiteWhiteListDeviceModel.setPasswordFlag(0);
			objSqLiteWhiteListDeviceModel.setDefaultPassword(sqLiteUnassignedDeviceModel.getDefaultPassword());
			objSqLiteWhiteListDeviceModel.setPasswordGroup1(sqLiteUnassignedDeviceModel.getPasswordGroup1());
			objSqLiteWhiteListDeviceModel.setPasswordGroup2(sqLiteUnassignedDeviceModel.getPasswordGroup2());
			objSqLiteWhiteListDeviceModel.setPasswordGroup3(sqLiteUnassignedDeviceModel.getPasswordGroup3());
			objSqLiteWhiteListDeviceModel.setPasswordGroup4(sqLiteUnassignedDeviceModel.getPasswordGroup4());
			objSqLiteWhiteListDeviceModel.setPasswordGroup5(sqLiteUnassignedDeviceModel.getPasswordGroup5());

			objSqLiteWhiteListDeviceModel.setCoolerId(CoolerSN);
			objSqLiteWhiteListDeviceModel.save(this);
			sqLiteUnassignedDeviceModel.delete(this);
		}

		// Re-enable Bluetooth shortly after the association is saved
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(FactoryGBR1Association.this, true);
					if (bluetoothAdapter != null)
						bluetoothAdapter.enable();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1000);
	}

	// Opens the cooler-SN screen with Selected_Device and finishes this one. The isFinishing check
	// stops a second dialog dismissal from opening it twice.
	private void gotoNextScreen() {
		if (!isFinishing()) {
			Intent i = new Intent(FactoryGBR1Association.this, FactoryAssociationCoolerSN.class);
			i.putExtra("Selected_Device", Selected_Device);
			startActivity(i);
			finish();
		}
	}

	// Shows the missing-configuration error and opens the next screen on dismissal. Unlike the
	// missing type-config case, it does not disconnect first.
	private void configurationMissing() {
		try {
			String ErrorMessage = "Fail Configuration file missing for doing Association, Please retry";
			MyBugfender.Log.d(TAG, ErrorMessage);
			FactoryUtils.showCustomErrorOrAlertMessageDialog(this, 59, "FF0000", true, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					gotoNextScreen();
				}
			});
		} catch (Exception e) {
			MyBugfender.Log.e(TAG, e);
		}
	}


	@Override
	public void onScanFailed(int error) {

	}

	// startTime is an uptimeMillis reading, so wall-clock changes do not affect the elapsed time.
	private long startTime = 0, updatedTime = 0;

	// Reposts itself every 300 ms until stopTimer removes it, writing the elapsed scan time as
	// mm:ss. 75400 ms gives 75 seconds, then 1 minute and 15 seconds, shown as 01:15.
	private Runnable updateTimerThread = new Runnable() {
		public void run() {
			try {
				updatedTime = SystemClock.uptimeMillis() - startTime;
				int secs = (int) (updatedTime / 1000);
				int mins = secs / 60;
				secs = secs % 60;
				int milliseconds = (int) (updatedTime % 1000);
				sendUpdate("Scanning Timer - " + String.format("%02d", mins) + ":" + String.format("%02d", secs), false);
				mHandler.postDelayed(this, 300);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// Posting with delay 0 shows 00:00 at once. scanToConnect calls stopTimer first, so only one
	// copy keeps reposting.
	private void startTimer() {
		startTime = SystemClock.uptimeMillis();
		mHandler.postDelayed(updateTimerThread, 0);
	}

	private void stopTimer() {
		mHandler.removeCallbacks(updateTimerThread);
	}


	// Builds a Yes/No dialog on the UI thread, skipped when the activity is null or finishing.
	// bgColorCode is a hex colour without the leading #. IsError selects the error text and keeps
	// the layout's text colours; otherwise it shows alert text in black. The title reads Error or
	// Alert plus the code. Yes rescans, and No stops the progress bar and goes home.
	public void showCustomErrorOrAlertMessageWithButtonDialog(Activity mActivity, final int ErrorOrAlertCode, final String bgColorCode, final boolean IsError) {
		if (mActivity != null && !mActivity.isFinishing()) {
			final Activity activity = mActivity;
			activity.runOnUiThread(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public void run() {

					Language language = Language.getInstance();
					final Dialog dialog = new Dialog(activity);
					LayoutInflater layoutInflater = LayoutInflater.from(activity);
					final View promptView = layoutInflater.inflate(R.layout.dialog_frigoglass_message, null);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(promptView);
					// Neither outside touches nor back close it, so one of the two buttons must be
					// pressed.
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);


					LinearLayout rootDialogLayout = (LinearLayout) dialog.findViewById(R.id.rootDialogLayout);
					rootDialogLayout.setBackgroundColor(Color.parseColor("#" + bgColorCode));


					TextView txtDialogTitle = (TextView) dialog.findViewById(R.id.txtDialogTitle);
					TextView txtDialogMessage = (TextView) dialog.findViewById(R.id.txtDialogMessage);
					Button btnDialogYes = (Button) dialog.findViewById(R.id.btnDialogYes);
					Button btnDialogNo = (Button) dialog.findViewById(R.id.btnDialogNo);


					if (!IsError) {
						txtDialogTitle.setTextColor(Color.BLACK);
						txtDialogMessage.setTextColor(Color.BLACK);
						btnDialogYes.setTextColor(Color.BLACK);
						btnDialogNo.setTextColor(Color.BLACK);
					}

					btnDialogYes.setText(language.get("YES", "Yes"));
					btnDialogNo.setText(language.get("NO", "No"));

					String Message = "";
					if (IsError)
						Message = FactoryUtils.getErrorMessage(ErrorOrAlertCode);
					else
						Message = FactoryUtils.getFrigoglassAlertMessage(activity, ErrorOrAlertCode);

					txtDialogTitle.setText((IsError ? language.get("FrigoQCError","Error") : language.get("FrigoAlert","Alert")) + " " + ErrorOrAlertCode);
					txtDialogMessage.setText(Message);

					btnDialogYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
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
						public void onClick(View view) {
							try {

								if (binding.progressBar != null)
									binding.progressBar.setIndeterminate(false);

								dialog.dismiss();
								FactoryUtils.goToHome(FactoryGBR1Association.this);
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

}
