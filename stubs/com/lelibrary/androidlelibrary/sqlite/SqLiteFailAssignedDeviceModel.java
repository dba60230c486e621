// Stand-in for the device library's FailAssignedDevice model: associations the server refused.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqLiteFailAssignedDeviceModel {

    private static final String TABLE = "FailAssignedDevice";

    private int id;
    private String coolerId;
    private String macAddress;
    private int storeId;
    private int smartDeviceId;
    private String associatedOn;
    private String response;
    private String failDateTime;

    public void save(Context context) {
        SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
        ContentValues values = new ContentValues();
        values.put("CoolerId", coolerId);
        values.put("MacAddress", macAddress);
        values.put("StoreId", storeId);
        values.put("SmartDeviceId", smartDeviceId);
        values.put("AssociatedOn", associatedOn);
        values.put("Response", response);
        values.put("FailDateTime", failDateTime);
        if (id > 0) {
            db.update(TABLE, values, "Id = ?", new String[]{String.valueOf(id)});
        } else {
            id = (int) db.insert(TABLE, null, values);
        }
    }

    public List<String> readFirstColumnList(Context context, String sql) {
        return SQLiteHelper.readFirstColumnList(context, sql);
    }

    public List<HashMap<String, String>> getChildDataList(Context context, String sql) {
        return SQLiteHelper.readRows(context, sql);
    }

    public List<SqLiteFailAssignedDeviceModel> listOrderBy(Context context, int limit, String orderBy) {
        List<SqLiteFailAssignedDeviceModel> list = new ArrayList<>();
        Cursor cursor = SQLiteHelper.getWritableDatabaseInstance(context).query(TABLE, null, null, null, null, null, orderBy,
                limit > 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static SqLiteFailAssignedDeviceModel fromCursor(Cursor cursor) {
        SqLiteFailAssignedDeviceModel model = new SqLiteFailAssignedDeviceModel();
        model.id = SQLiteHelper.getInt(cursor, "Id");
        model.coolerId = SQLiteHelper.getString(cursor, "CoolerId");
        model.macAddress = SQLiteHelper.getString(cursor, "MacAddress");
        model.storeId = SQLiteHelper.getInt(cursor, "StoreId");
        model.smartDeviceId = SQLiteHelper.getInt(cursor, "SmartDeviceId");
        model.associatedOn = SQLiteHelper.getString(cursor, "AssociatedOn");
        model.response = SQLiteHelper.getString(cursor, "Response");
        model.failDateTime = SQLiteHelper.getString(cursor, "FailDateTime");
        return model;
    }

    public String getCoolerId() {
        return coolerId;
    }

    public void setCoolerId(String coolerId) {
        this.coolerId = coolerId;
    }

    public String getMacAddress() {
        return macAddress;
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

    public String getAssociatedOn() {
        return associatedOn;
    }

    public void setAssociatedOn(String associatedOn) {
        this.associatedOn = associatedOn;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getFailDateTime() {
        return failDateTime;
    }

    public void setFailDateTime(String failDateTime) {
        this.failDateTime = failDateTime;
    }
}
