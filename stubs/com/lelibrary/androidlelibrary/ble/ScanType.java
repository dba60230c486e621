// Stand-in for the device library's scan modes: simulated tag stand-in, the installation scans of the three association screens.
package com.lelibrary.androidlelibrary.ble;

public enum ScanType {
    FFMBInstallation,
    GBR1Installation,
    JEAInstallation
}
