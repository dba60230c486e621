// Stand-in for the device library's scan callback: simulated tag stand-in, called on the main looper by BluetoothLeScanner.
package com.lelibrary.androidlelibrary.ble;

import android.content.Context;

public interface ScannerCallback {

    void onScanFailed(int errorCode);

    void onDeviceFound(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, SmartDevice device, Context context,
                       boolean isDuplicate, SmartDeviceModel smartDeviceModel);

    void onScanFinished(BluetoothLeScanner scanner, BluetoothLeDeviceStore deviceStore, Context context, boolean isSuccess);
}
