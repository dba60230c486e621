// Stand-in for the device library's SmartDeviceTypeConfig model: the default tag configuration JSON per device type.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SqLiteSmartDeviceTypeConfigModel {

    private static final String TABLE = "SmartDeviceTypeConfig";

    private int smartDeviceTypeId;
    private String smartDeviceTypeConfig;

    public List<SqLiteSmartDeviceTypeConfigModel> load(Context context, String where, String[] args) {
        List<SqLiteSmartDeviceTypeConfigModel> list = new ArrayList<>();
        Cursor cursor = SQLiteHelper.getWritableDatabaseInstance(context).query(TABLE, null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("SmartDeviceTypeId", smartDeviceTypeId);
        values.put("SmartDeviceTypeConfig", smartDeviceTypeConfig);
        SQLiteHelper.getWritableDatabaseInstance(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static SqLiteSmartDeviceTypeConfigModel fromCursor(Cursor cursor) {
        SqLiteSmartDeviceTypeConfigModel model = new SqLiteSmartDeviceTypeConfigModel();
        model.smartDeviceTypeId = SQLiteHelper.getInt(cursor, "SmartDeviceTypeId");
        model.smartDeviceTypeConfig = SQLiteHelper.getString(cursor, "SmartDeviceTypeConfig");
        return model;
    }

    public void setSmartDeviceTypeId(int smartDeviceTypeId) {
        this.smartDeviceTypeId = smartDeviceTypeId;
    }

    public String getSmartDeviceTypeConfig() {
        return smartDeviceTypeConfig;
    }

    public void setSmartDeviceTypeConfig(String smartDeviceTypeConfig) {
        this.smartDeviceTypeConfig = smartDeviceTypeConfig;
    }
}
