// Stand-in for the device library's store of found BLE devices: simulated tag stand-in, handed to scan callbacks.
package com.lelibrary.androidlelibrary.ble;

public class BluetoothLeDeviceStore {
}
