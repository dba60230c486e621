// Stand-in for the device library's SmartDeviceType model: device type records from the server (also a Gson target).
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SqLiteSmartDeviceTypeModel {

    private static final String TABLE = "SmartDeviceType";

    private int Id;
    private int SmartDeviceTypeId;
    private String Name;
    private boolean HasCabinetHealth;
    private boolean HasPowerSensor;
    private boolean HasGPS;
    private boolean HasVision;
    private String Reference;
    private String SerialNumberPrefix;
    private int HwMajor;
    private int HwMinor;
    private double LatestFirmware;
    private String CreatedOn;
    private String ModifiedOn;
    private String FileName;
    private float LatestSTMFirmware;
    private String STMFileName;
    private String MacAddressFrom;
    private String MacAddressTo;
    private String ZIPFileName;
    private String BINFileName;
    private String SmartDeviceTypeConfig;

    public List<SqLiteSmartDeviceTypeModel> load(Context context, String where, String[] args) {
        List<SqLiteSmartDeviceTypeModel> list = new ArrayList<>();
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
        if (Id > 0) {
            values.put("Id", Id);
        }
        values.put("SmartDeviceTypeId", SmartDeviceTypeId);
        values.put("Name", Name);
        values.put("HasCabinetHealth", HasCabinetHealth ? 1 : 0);
        values.put("HasPowerSensor", HasPowerSensor ? 1 : 0);
        values.put("HasGPS", HasGPS ? 1 : 0);
        values.put("HasVision", HasVision ? 1 : 0);
        values.put("Reference", Reference);
        values.put("SerialNumberPrefix", SerialNumberPrefix);
        values.put("HwMajor", HwMajor);
        values.put("HwMinor", HwMinor);
        values.put("LatestFirmware", LatestFirmware);
        values.put("CreatedOn", CreatedOn);
        values.put("ModifiedOn", ModifiedOn);
        values.put("FileName", FileName);
        values.put("LatestSTMFirmware", LatestSTMFirmware);
        values.put("STMFileName", STMFileName);
        values.put("MacAddressFrom", MacAddressFrom);
        values.put("MacAddressTo", MacAddressTo);
        values.put("ZIPFileName", ZIPFileName);
        values.put("BINFileName", BINFileName);
        Id = (int) SQLiteHelper.getWritableDatabaseInstance(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static SqLiteSmartDeviceTypeModel fromCursor(Cursor cursor) {
        SqLiteSmartDeviceTypeModel model = new SqLiteSmartDeviceTypeModel();
        model.Id = SQLiteHelper.getInt(cursor, "Id");
        model.SmartDeviceTypeId = SQLiteHelper.getInt(cursor, "SmartDeviceTypeId");
        model.Name = SQLiteHelper.getString(cursor, "Name");
        model.HasCabinetHealth = SQLiteHelper.getInt(cursor, "HasCabinetHealth") == 1;
        model.HasPowerSensor = SQLiteHelper.getInt(cursor, "HasPowerSensor") == 1;
        model.HasGPS = SQLiteHelper.getInt(cursor, "HasGPS") == 1;
        model.HasVision = SQLiteHelper.getInt(cursor, "HasVision") == 1;
        model.Reference = SQLiteHelper.getString(cursor, "Reference");
        model.SerialNumberPrefix = SQLiteHelper.getString(cursor, "SerialNumberPrefix");
        model.HwMajor = SQLiteHelper.getInt(cursor, "HwMajor");
        model.HwMinor = SQLiteHelper.getInt(cursor, "HwMinor");
        model.LatestFirmware = SQLiteHelper.getDouble(cursor, "LatestFirmware");
        model.CreatedOn = SQLiteHelper.getString(cursor, "CreatedOn");
        model.ModifiedOn = SQLiteHelper.getString(cursor, "ModifiedOn");
        model.FileName = SQLiteHelper.getString(cursor, "FileName");
        model.LatestSTMFirmware = (float) SQLiteHelper.getDouble(cursor, "LatestSTMFirmware");
        model.STMFileName = SQLiteHelper.getString(cursor, "STMFileName");
        model.MacAddressFrom = SQLiteHelper.getString(cursor, "MacAddressFrom");
        model.MacAddressTo = SQLiteHelper.getString(cursor, "MacAddressTo");
        model.ZIPFileName = SQLiteHelper.getString(cursor, "ZIPFileName");
        model.BINFileName = SQLiteHelper.getString(cursor, "BINFileName");
        return model;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public int getSmartDeviceTypeId() {
        return SmartDeviceTypeId;
    }

    public void setSmartDeviceTypeId(int smartDeviceTypeId) {
        this.SmartDeviceTypeId = smartDeviceTypeId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public boolean getHasCabinetHealth() {
        return HasCabinetHealth;
    }

    public void setHasCabinetHealth(boolean hasCabinetHealth) {
        this.HasCabinetHealth = hasCabinetHealth;
    }

    public boolean getHasPowerSensor() {
        return HasPowerSensor;
    }

    public void setHasPowerSensor(boolean hasPowerSensor) {
        this.HasPowerSensor = hasPowerSensor;
    }

    public boolean getHasGPS() {
        return HasGPS;
    }

    public void setHasGPS(boolean hasGPS) {
        this.HasGPS = hasGPS;
    }

    public boolean getHasVision() {
        return HasVision;
    }

    public void setHasVision(boolean hasVision) {
        this.HasVision = hasVision;
    }

    public String getReference() {
        return Reference;
    }

    public void setReference(String reference) {
        this.Reference = reference;
    }

    public String getSerialNumberPrefix() {
        return SerialNumberPrefix;
    }

    public void setSerialNumberPrefix(String serialNumberPrefix) {
        this.SerialNumberPrefix = serialNumberPrefix;
    }

    public int getHwMajor() {
        return HwMajor;
    }

    public void setHwMajor(int hwMajor) {
        this.HwMajor = hwMajor;
    }

    public int getHwMinor() {
        return HwMinor;
    }

    public void setHwMinor(int hwMinor) {
        this.HwMinor = hwMinor;
    }

    public double getLatestFirmware() {
        return LatestFirmware;
    }

    public void setLatestFirmware(double latestFirmware) {
        this.LatestFirmware = latestFirmware;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        this.CreatedOn = createdOn;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        this.ModifiedOn = modifiedOn;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        this.FileName = fileName;
    }

    public float getLatestSTMFirmware() {
        return LatestSTMFirmware;
    }

    public void setLatestSTMFirmware(float latestSTMFirmware) {
        this.LatestSTMFirmware = latestSTMFirmware;
    }

    public String getSTMFileName() {
        return STMFileName;
    }

    public void setSTMFileName(String stmFileName) {
        this.STMFileName = stmFileName;
    }

    public String getMacAddressFrom() {
        return MacAddressFrom;
    }

    public void setMacAddressFrom(String macAddressFrom) {
        this.MacAddressFrom = macAddressFrom;
    }

    public String getMacAddressTo() {
        return MacAddressTo;
    }

    public void setMacAddressTo(String macAddressTo) {
        this.MacAddressTo = macAddressTo;
    }

    public String getZIPFileName() {
        return ZIPFileName;
    }

    public void setZIPFileName(String zipFileName) {
        this.ZIPFileName = zipFileName;
    }

    public void setBINFileName(String binFileName) {
        this.BINFileName = binFileName;
    }

    public String getSmartDeviceTypeConfig() {
        return SmartDeviceTypeConfig;
    }
}
