// Stand-in for the device library's device helpers: simulated tag stand-in, builds the real-time-clock payload.
package com.lelibrary.androidlelibrary.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SmartDeviceUtils {

    public static byte[] getCurrentTimeUtc(SmartDevice device) {
        int seconds = (int) (System.currentTimeMillis() / 1000L);
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(seconds).array();
    }
}
