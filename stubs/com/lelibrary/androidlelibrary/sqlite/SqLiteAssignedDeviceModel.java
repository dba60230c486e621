// Stand-in for the device library's AssignedDevice model: offline associations waiting for upload.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SqLiteAssignedDeviceModel {

    private static final String TABLE = "AssignedDevice";

    private int id;
    private String coolerId;
    private String macAddress;
    private String associatedOn;
    private String iBeaconMajor;
    private String iBeaconMinor;
    private String iBeaconUUID;
    private String eddystoneUID;
    private String eddystoneNameSpace;
    private int clientId;
    private int poolId;
    private int storeId;
    private int smartDeviceId;

    public List<SqLiteAssignedDeviceModel> list(Context context) {
        return query(context, "SELECT * FROM " + TABLE + " ORDER BY Id ASC", null);
    }

    public List<SqLiteAssignedDeviceModel> list(Context context, int limit) {
        return query(context, "SELECT * FROM " + TABLE + " ORDER BY Id ASC LIMIT ?", new String[]{String.valueOf(limit)});
    }

    public List<SqLiteAssignedDeviceModel> getAssociationData(Context context, String sql) {
        return query(context, sql, null);
    }

    public void save(Context context) {
        SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
        ContentValues values = new ContentValues();
        values.put("CoolerId", coolerId);
        values.put("MacAddress", macAddress);
        values.put("AssociatedOn", associatedOn);
        values.put("IBeaconMajor", iBeaconMajor);
        values.put("IBeaconMinor", iBeaconMinor);
        values.put("IBeaconUUID", iBeaconUUID);
        values.put("EddystoneUID", eddystoneUID);
        values.put("EddystoneNameSpace", eddystoneNameSpace);
        values.put("ClientId", clientId);
        values.put("PoolId", poolId);
        values.put("StoreId", storeId);
        values.put("SmartDeviceId", smartDeviceId);
        if (id > 0) {
            db.update(TABLE, values, "Id = ?", new String[]{String.valueOf(id)});
        } else {
            id = (int) db.insert(TABLE, null, values);
        }
    }

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, "Id = ?", new String[]{String.valueOf(id)});
    }

    public void updatePoolPairStatus(Context context, SqLitePoolDataModel pool, int isUsed) {
        SQLiteHelper.getWritableDatabaseInstance(context).execSQL("UPDATE PoolData SET IsUsed = ? WHERE ClientBeaconId = ?",
                new Object[]{isUsed, pool.getClientBeaconId()});
    }

    private static List<SqLiteAssignedDeviceModel> query(Context context, String sql, String[] args) {
        List<SqLiteAssignedDeviceModel> list = new ArrayList<>();
        Cursor cursor = SQLiteHelper.getWritableDatabaseInstance(context).rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static SqLiteAssignedDeviceModel fromCursor(Cursor cursor) {
        SqLiteAssignedDeviceModel model = new SqLiteAssignedDeviceModel();
        model.id = SQLiteHelper.getInt(cursor, "Id");
        model.coolerId = SQLiteHelper.getString(cursor, "CoolerId");
        model.macAddress = SQLiteHelper.getString(cursor, "MacAddress");
        model.associatedOn = SQLiteHelper.getString(cursor, "AssociatedOn");
        model.iBeaconMajor = SQLiteHelper.getString(cursor, "IBeaconMajor");
        model.iBeaconMinor = SQLiteHelper.getString(cursor, "IBeaconMinor");
        model.iBeaconUUID = SQLiteHelper.getString(cursor, "IBeaconUUID");
        model.eddystoneUID = SQLiteHelper.getString(cursor, "EddystoneUID");
        model.eddystoneNameSpace = SQLiteHelper.getString(cursor, "EddystoneNameSpace");
        model.clientId = SQLiteHelper.getInt(cursor, "ClientId");
        model.poolId = SQLiteHelper.getInt(cursor, "PoolId");
        model.storeId = SQLiteHelper.getInt(cursor, "StoreId");
        model.smartDeviceId = SQLiteHelper.getInt(cursor, "SmartDeviceId");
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

    public String getAssociatedOn() {
        return associatedOn;
    }

    public void setAssociatedOn(String associatedOn) {
        this.associatedOn = associatedOn;
    }

    public String getIBeaconMajor() {
        return iBeaconMajor;
    }

    public void setIBeaconMajor(String iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public String getIBeaconMinor() {
        return iBeaconMinor;
    }

    public void setIBeaconMinor(String iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getIBeaconUUID() {
        return iBeaconUUID;
    }

    public void setIBeaconUUID(String iBeaconUUID) {
        this.iBeaconUUID = iBeaconUUID;
    }

    public String getEddystoneUID() {
        return eddystoneUID;
    }

    public void setEddystoneUID(String eddystoneUID) {
        this.eddystoneUID = eddystoneUID;
    }

    public String getEddystoneNameSpace() {
        return eddystoneNameSpace;
    }

    public void setEddystoneNameSpace(String eddystoneNameSpace) {
        this.eddystoneNameSpace = eddystoneNameSpace;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getPoolId() {
        return poolId;
    }

    public void setPoolId(int poolId) {
        this.poolId = poolId;
    }

    public int getStoreId() {
        return storeId;
    }

    public void setStoreId(int storeId) {
        this.storeId = storeId;
    }

    public int getSmartDeviceId() {
        return smartDeviceId;
    }

    public void setSmartDeviceId(int smartDeviceId) {
        this.smartDeviceId = smartDeviceId;
    }
}
