// Stand-in for the device library's UnassignedDevice model: tags assigned to the user and not yet associated.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class SqLiteUnassignedDeviceModel {

    private static final String TABLE = "UnassignedDevice";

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
    private int userId;
    private String defaultPassword;
    private String passwordGroup1;
    private String passwordGroup2;
    private String passwordGroup3;
    private String passwordGroup4;
    private String passwordGroup5;
    private String staticMac;

    public List<SqLiteUnassignedDeviceModel> load(Context context, String where, String[] args) {
        List<SqLiteUnassignedDeviceModel> list = new ArrayList<>();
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
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, "SmartDeviceId = ?", new String[]{String.valueOf(smartDeviceId)});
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
        statement.bindLong(13, userId);
        SQLiteHelper.bindText(statement, 14, defaultPassword);
        SQLiteHelper.bindText(statement, 15, passwordGroup1);
        SQLiteHelper.bindText(statement, 16, passwordGroup2);
        SQLiteHelper.bindText(statement, 17, passwordGroup3);
        SQLiteHelper.bindText(statement, 18, passwordGroup4);
        SQLiteHelper.bindText(statement, 19, passwordGroup5);
        statement.bindNull(20);
        statement.bindNull(21);
        statement.bindNull(22);
        SQLiteHelper.bindText(statement, 23, staticMac);
        statement.executeInsert();
    }

    private static SqLiteUnassignedDeviceModel fromCursor(Cursor cursor) {
        SqLiteUnassignedDeviceModel model = new SqLiteUnassignedDeviceModel();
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
        model.userId = SQLiteHelper.getInt(cursor, "UserId");
        model.defaultPassword = SQLiteHelper.getString(cursor, "DefaultPassword");
        model.passwordGroup1 = SQLiteHelper.getString(cursor, "PasswordGroup1");
        model.passwordGroup2 = SQLiteHelper.getString(cursor, "PasswordGroup2");
        model.passwordGroup3 = SQLiteHelper.getString(cursor, "PasswordGroup3");
        model.passwordGroup4 = SQLiteHelper.getString(cursor, "PasswordGroup4");
        model.passwordGroup5 = SQLiteHelper.getString(cursor, "PasswordGroup5");
        model.staticMac = SQLiteHelper.getString(cursor, "StaticMac");
        return model;
    }

    public int getSmartDeviceId() {
        return smartDeviceId;
    }

    public void setSmartDeviceId(int smartDeviceId) {
        this.smartDeviceId = smartDeviceId;
    }

    public int getSmartDeviceTypeId() {
        return smartDeviceTypeId;
    }

    public void setSmartDeviceTypeId(int smartDeviceTypeId) {
        this.smartDeviceTypeId = smartDeviceTypeId;
    }

    public String getSerialNumber() {
        return serialNumber;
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

    public String getIBeaconUuid() {
        return iBeaconUuid;
    }

    public void setIBeaconUuid(String iBeaconUuid) {
        this.iBeaconUuid = iBeaconUuid;
    }

    public int getIBeaconMajor() {
        return iBeaconMajor;
    }

    public void setIBeaconMajor(int iBeaconMajor) {
        this.iBeaconMajor = iBeaconMajor;
    }

    public int getIBeaconMinor() {
        return iBeaconMinor;
    }

    public void setIBeaconMinor(int iBeaconMinor) {
        this.iBeaconMinor = iBeaconMinor;
    }

    public String getEddystoneUid() {
        return eddystoneUid;
    }

    public void setEddystoneUid(String eddystoneUid) {
        this.eddystoneUid = eddystoneUid;
    }

    public String getEddystoneNameSpace() {
        return eddystoneNameSpace;
    }

    public void setEddystoneNameSpace(String eddystoneNameSpace) {
        this.eddystoneNameSpace = eddystoneNameSpace;
    }

    public String getEddystoneURL() {
        return eddystoneURL;
    }

    public void setEddystoneURL(String eddystoneURL) {
        this.eddystoneURL = eddystoneURL;
    }

    public String getPrimarySASToken() {
        return primarySASToken;
    }

    public void setPrimarySASToken(String primarySASToken) {
        this.primarySASToken = primarySASToken;
    }

    public String getSecondrySASToken() {
        return secondrySASToken;
    }

    public void setSecondrySASToken(String secondrySASToken) {
        this.secondrySASToken = secondrySASToken;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public String getPasswordGroup1() {
        return passwordGroup1;
    }

    public void setPasswordGroup1(String passwordGroup1) {
        this.passwordGroup1 = passwordGroup1;
    }

    public String getPasswordGroup2() {
        return passwordGroup2;
    }

    public void setPasswordGroup2(String passwordGroup2) {
        this.passwordGroup2 = passwordGroup2;
    }

    public String getPasswordGroup3() {
        return passwordGroup3;
    }

    public void setPasswordGroup3(String passwordGroup3) {
        this.passwordGroup3 = passwordGroup3;
    }

    public String getPasswordGroup4() {
        return passwordGroup4;
    }

    public void setPasswordGroup4(String passwordGroup4) {
        this.passwordGroup4 = passwordGroup4;
    }

    public String getPasswordGroup5() {
        return passwordGroup5;
    }

    public void setPasswordGroup5(String passwordGroup5) {
        this.passwordGroup5 = passwordGroup5;
    }

    public void setStaticMac(String staticMac) {
        this.staticMac = staticMac;
    }
}
