// Stand-in for the device library's WhiteListDevice model: tags already associated with a cooler.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class SqLiteWhiteListDeviceModel {

    private static final String TABLE = "WhiteListDevice";

    private int smartDeviceId;
    private int smartDeviceTypeId;
    private String serialNumber;
    private String macAddress;
    private String iBeaconUuid;
    private int iBeaconMajor;
    private int iBeaconMinor;
    private String eddystoneUid;
    private String eddystoneNameSpace;
    private String eddystoneURL;
    private String primarySASToken;
    private String secondrySASToken;
    private int passwordFlag;
    private String defaultPassword;
    private String passwordGroup1;
    private String passwordGroup2;
    private String passwordGroup3;
    private String passwordGroup4;
    private String passwordGroup5;
    private String coolerId;
    private String lastRecordEventTime;
    private String accessToken;

    public List<SqLiteWhiteListDeviceModel> load(Context context, String where, String[] args) {
        List<SqLiteWhiteListDeviceModel> list = new ArrayList<>();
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

    public long count(Context context) {
        return DatabaseUtils.queryNumEntries(SQLiteHelper.getWritableDatabaseInstance(context), TABLE);
    }

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, null, null);
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("SmartDeviceId", smartDeviceId);
        values.put("SmartDeviceTypeId", smartDeviceTypeId);
        values.put("SerialNumber", serialNumber);
        values.put("MacAddress", macAddress);
        values.put("IBeaconUuid", iBeaconUuid);
        values.put("IBeaconMajor", iBeaconMajor);
        values.put("IBeaconMinor", iBeaconMinor);
        values.put("EddystoneUid", eddystoneUid);
        values.put("EddystoneNameSpace", eddystoneNameSpace);
        values.put("EddystoneURL", eddystoneURL);
        values.put("PrimarySASToken", primarySASToken);
        values.put("SecondarySASToken", secondrySASToken);
        values.put("PasswordFlag", passwordFlag);
        values.put("DefaultPassword", defaultPassword);
        values.put("PasswordGroup1", passwordGroup1);
        values.put("PasswordGroup2", passwordGroup2);
        values.put("PasswordGroup3", passwordGroup3);
        values.put("PasswordGroup4", passwordGroup4);
        values.put("PasswordGroup5", passwordGroup5);
        values.put("CoolerId", coolerId);
        values.put("LastRecordEventTime", lastRecordEventTime);
        values.put("AccessToken", accessToken);
        SQLiteHelper.getWritableDatabaseInstance(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveStatement(SQLiteStatement statement) {
        statement.clearBindings();
        statement.bindLong(1, smartDeviceId);
        statement.bindLong(2, smartDeviceTypeId);
        SQLiteHelper.bindText(statement, 3, serialNumber);
        SQLiteHelper.bindText(statement, 4, macAddress);
        SQLiteHelper.bindText(statement, 5, iBeaconUuid);
        statement.bindLong(6, iBeaconMajor);
        statement.bindLong(7, iBeaconMinor);
        SQLiteHelper.bindText(statement, 8, eddystoneUid);
        SQLiteHelper.bindText(statement, 9, eddystoneNameSpace);
        SQLiteHelper.bindText(statement, 10, eddystoneURL);
        SQLiteHelper.bindText(statement, 11, primarySASToken);
        SQLiteHelper.bindText(statement, 12, secondrySASToken);
        statement.bindLong(13, passwordFlag);
        SQLiteHelper.bindText(statement, 14, defaultPassword);
        SQLiteHelper.bindText(statement, 15, passwordGroup1);
        SQLiteHelper.bindText(statement, 16, passwordGroup2);
        SQLiteHelper.bindText(statement, 17, passwordGroup3);
        SQLiteHelper.bindText(statement, 18, passwordGroup4);
        SQLiteHelper.bindText(statement, 19, passwordGroup5);
        SQLiteHelper.bindText(statement, 20, coolerId);
        SQLiteHelper.bindText(statement, 21, lastRecordEventTime);
        statement.bindNull(22);
        SQLiteHelper.bindText(statement, 23, accessToken);
        statement.bindNull(24);
        statement.bindNull(25);
        statement.executeInsert();
    }

    private static SqLiteWhiteListDeviceModel fromCursor(Cursor cursor) {
        SqLiteWhiteListDeviceModel model = new SqLiteWhiteListDeviceModel();
        model.smartDeviceId = SQLiteHelper.getInt(cursor, "SmartDeviceId");
        model.smartDeviceTypeId = SQLiteHelper.getInt(cursor, "SmartDeviceTypeId");
        model.serialNumber = SQLiteHelper.getString(cursor, "SerialNumber");
        model.macAddress = SQLiteHelper.getString(cursor, "MacAddress");
        model.iBeaconUuid = SQLiteHelper.getString(cursor, "IBeaconUuid");
        model.iBeaconMajor = SQLiteHelper.getInt(cursor, "IBeaconMajor");
        model.iBeaconMinor = SQLiteHelper.getInt(cursor, "IBeaconMinor");
        model.eddystoneUid = SQLiteHelper.getString(cursor, "EddystoneUid");
        model.eddystoneNameSpace = SQLiteHelper.getString(cursor, "EddystoneNameSpace");
        model.eddystoneURL = SQLiteHelper.getString(cursor, "EddystoneURL");
        model.primarySASToken = SQLiteHelper.getString(cursor, "PrimarySASToken");
        model.secondrySASToken = SQLiteHelper.getString(cursor, "SecondarySASToken");
        model.passwordFlag = SQLiteHelper.getInt(cursor, "PasswordFlag");
        model.defaultPassword = SQLiteHelper.getString(cursor, "DefaultPassword");
        model.passwordGroup1 = SQLiteHelper.getString(cursor, "PasswordGroup1");
        model.passwordGroup2 = SQLiteHelper.getString(cursor, "PasswordGroup2");
        model.passwordGroup3 = SQLiteHelper.getString(cursor, "PasswordGroup3");
        model.passwordGroup4 = SQLiteHelper.getString(cursor, "PasswordGroup4");
        model.passwordGroup5 = SQLiteHelper.getString(cursor, "PasswordGroup5");
        model.coolerId = SQLiteHelper.getString(cursor, "CoolerId");
        model.lastRecordEventTime = SQLiteHelper.getString(cursor, "LastRecordEventTime");
        model.accessToken = SQLiteHelper.getString(cursor, "AccessToken");
        return model;
    }

    public int getSmartDeviceId() {
        return smartDeviceId;
    }

    public void setSmartDeviceId(int smartDeviceId) {
        this.smartDeviceId = smartDeviceId;
    }

    public void setSmartDeviceTypeId(int smartDeviceTypeId) {
        this.smartDeviceTypeId = smartDeviceTypeId;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setIBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public void setIBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public void setIBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public void setEddystoneNameSpace(String eddystoneNameSpace) {
        this.eddystoneNameSpace = eddystoneNameSpace;
    }

    public void setEddystoneURL(String eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    public void setPrimarySASToken(String primarySASToken) {
        this.primarySASToken = primarySASToken;
    }

    public void setSecondrySASToken(String secondrySASToken) {
        this.secondrySASToken = secondrySASToken;
    }

    public void setPasswordFlag(int passwordFlag) {
        this.passwordFlag = passwordFlag;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public void setPasswordGroup1(String passwordGroup1) {
        this.passwordGroup1 = passwordGroup1;
    }

    public void setPasswordGroup2(String passwordGroup2) {
        this.passwordGroup2 = passwordGroup2;
    }

    public void setPasswordGroup3(String passwordGroup3) {
        this.passwordGroup3 = passwordGroup3;
    }

    public void setPasswordGroup4(String passwordGroup4) {
        this.passwordGroup4 = passwordGroup4;
    }

    public void setPasswordGroup5(String passwordGroup5) {
        this.passwordGroup5 = passwordGroup5;
    }

    public String getCoolerId() {
        return coolerId;
    }

    public void setCoolerId(String coolerId) {
        this.coolerId = coolerId;
    }

    public void setLastRecordEventTime(String lastRecordEventTime) {
        this.lastRecordEventTime = lastRecordEventTime;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
