// Stand-in for the device library's smart device types: simulated tag stand-in, the simulated tag is a SmartTagV2R1.
package com.lelibrary.androidlelibrary.ble;

public enum SmartDeviceType {
    SmartTagV2R1
}
