// Stand-in for the device library's advertisement model of a found device: simulated tag stand-in, handed to onDeviceFound.
package com.lelibrary.androidlelibrary.ble;

public class SmartDeviceModel {
}
