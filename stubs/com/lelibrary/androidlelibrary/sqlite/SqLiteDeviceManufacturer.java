// Stand-in for the device library's DeviceManufacturer model: manufacturers sent with the login answer.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;

public class SqLiteDeviceManufacturer {

    private static final String TABLE = "DeviceManufacturer";

    private int manufactureId;
    private String manufacturerName;

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, null, null);
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("ManufacturerId", manufactureId);
        values.put("ManufacturerName", manufacturerName);
        SQLiteHelper.getWritableDatabaseInstance(context).insert(TABLE, null, values);
    }

    public void setManufactureId(int manufactureId) {
        this.manufactureId = manufactureId;
    }

    public void setManufacturerName(String manufacturerName) {
        this.manufacturerName = manufacturerName;
    }
}
