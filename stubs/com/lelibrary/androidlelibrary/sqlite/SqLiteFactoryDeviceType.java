// Stand-in for the device library's FactoryDeviceType model: device types per manufacturer sent with the login answer.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;

public class SqLiteFactoryDeviceType {

    private static final String TABLE = "FactoryDeviceType";

    private int deviceId;
    private int manufactureId;
    private String deviceName;

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, null, null);
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("DeviceId", deviceId);
        values.put("ManufacturerId", manufactureId);
        values.put("DeviceName", deviceName);
        SQLiteHelper.getWritableDatabaseInstance(context).insert(TABLE, null, values);
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setManufactureId(int manufactureId) {
        this.manufactureId = manufactureId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
