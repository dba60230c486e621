// Stand-in for the device library's SuccessAssociatedDevice model: associations the server accepted.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;

public class SqLiteSuccessAssociatedDeviceModel {

    private static final String TABLE = "SuccessAssociatedDevice";

    private int id;
    private String coolerId;
    private String macAddress;
    private int storeId;
    private int smartDeviceId;
    private String associatedOn;
    private String response;
    private String successDateTime;

    public void save(Context context) {
        SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
        ContentValues values = new ContentValues();
        values.put("CoolerId", coolerId);
        values.put("MacAddress", macAddress);
        values.put("StoreId", storeId);
        values.put("SmartDeviceId", smartDeviceId);
        values.put("AssociatedOn", associatedOn);
        values.put("Response", response);
        values.put("SuccessDateTime", successDateTime);
        if (id > 0) {
            db.update(TABLE, values, "Id = ?", new String[]{String.valueOf(id)});
        } else {
            id = (int) db.insert(TABLE, null, values);
        }
    }

    public List<String> readFirstColumnList(Context context, String sql) {
        return SQLiteHelper.readFirstColumnList(context, sql);
    }

    public List<HashMap<String, String>> getChildDataList(Context context, String sql, String... args) {
        return SQLiteHelper.readRows(context, sql, args);
    }

    public HashMap<String, String> getTotalSuccessAndFailCount(Context context, String sql) {
        List<HashMap<String, String>> rows = SQLiteHelper.readRows(context, sql);
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    public void setCoolerId(String coolerId) {
        this.coolerId = coolerId;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public void setSmartDeviceId(int smartDeviceId) {
        this.smartDeviceId = smartDeviceId;
    }

    public void setAssociatedOn(String associatedOn) {
        this.associatedOn = associatedOn;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setSuccessDateTime(String successDateTime) {
        this.successDateTime = successDateTime;
    }
}
