// Stand-in for the device library's BLE scanner: simulated tag stand-in that finds the tag scanned for by its MAC.
package com.lelibrary.androidlelibrary.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class BluetoothLeScanner {

    private static final long FOUND_DELAY_MS = 100;

    private final String tag;
    private final ScannerCallback callback;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothLeDeviceStore deviceStore = new BluetoothLeDeviceStore();
    private String macAddress = "";

    public BluetoothLeScanner(String tag, ScannerCallback callback, Context context, boolean option1, boolean option2) {
        this.tag = tag;
        this.callback = callback;
        this.context = context;
    }

    public void setSpecificMacAddressForScanning(String macAddress) {
        this.macAddress = macAddress;
    }

    public void startScanDevice(int scanDuration, boolean option, ScanType scanType) {
        handler.removeCallbacksAndMessages(null);
        Log.d(tag, "startScanDevice " + scanType + " for " + macAddress);
        if (!TextUtils.isEmpty(macAddress)) {
            final SmartDevice device = new SmartDevice(macAddress);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.onDeviceFound(BluetoothLeScanner.this, deviceStore, device, context, false, new SmartDeviceModel());
                }
            }, FOUND_DELAY_MS);
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onScanFinished(BluetoothLeScanner.this, deviceStore, context, true);
            }
        }, scanDuration);
    }

    public void stopScanDevice() {
        handler.removeCallbacksAndMessages(null);
    }
}
