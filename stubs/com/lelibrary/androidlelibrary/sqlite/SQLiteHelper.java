// Stand-in for the device library's SQLite helper: one SQLiteOpenHelper on the application context over SmartCooler.db.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "SmartCooler.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
            "CREATE TABLE PoolData (Id INTEGER PRIMARY KEY AUTOINCREMENT, BatchId INTEGER, ClientBeaconId INTEGER UNIQUE, "
                    + "IBeaconMajor INTEGER, IBeaconMinor INTEGER, IBeaconUUID TEXT, EddystoneUID TEXT, EddystoneNameSpace TEXT, IsUsed INTEGER DEFAULT 0)",
            "CREATE TABLE WhiteListDevice (Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceId INTEGER UNIQUE, SmartDeviceTypeId INTEGER, "
                    + "SerialNumber TEXT, MacAddress TEXT, IBeaconUuid TEXT, IBeaconMajor INTEGER, IBeaconMinor INTEGER, EddystoneUid TEXT, "
                    + "EddystoneNameSpace TEXT, EddystoneURL TEXT, PrimarySASToken TEXT, SecondarySASToken TEXT, PasswordFlag INTEGER, "
                    + "DefaultPassword TEXT, PasswordGroup1 TEXT, PasswordGroup2 TEXT, PasswordGroup3 TEXT, PasswordGroup4 TEXT, PasswordGroup5 TEXT, "
                    + "CoolerId TEXT, LastRecordEventTime TEXT, ShippingId INTEGER, AccessToken TEXT, StaticMac TEXT, DoubleDoorStatus INTEGER)",
            "CREATE TABLE UnassignedDevice (Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceId INTEGER UNIQUE, SmartDeviceTypeId INTEGER, "
                    + "SerialNumber TEXT, MacAddress TEXT, IBeaconUuid TEXT, IBeaconMajor INTEGER, IBeaconMinor INTEGER, EddystoneUid TEXT, "
                    + "EddystoneNameSpace TEXT, EddystoneURL TEXT, PrimarySASToken TEXT, SecondarySASToken TEXT, UserId INTEGER, "
                    + "DefaultPassword TEXT, PasswordGroup1 TEXT, PasswordGroup2 TEXT, PasswordGroup3 TEXT, PasswordGroup4 TEXT, PasswordGroup5 TEXT, "
                    + "LastRecordEventTime TEXT, ShippingId INTEGER, AccessToken TEXT, StaticMac TEXT)",
            "CREATE TABLE AssignedDevice (Id INTEGER PRIMARY KEY AUTOINCREMENT, CoolerId TEXT, MacAddress TEXT, AssociatedOn TEXT, "
                    + "IBeaconMajor TEXT, IBeaconMinor TEXT, IBeaconUUID TEXT, EddystoneUID TEXT, EddystoneNameSpace TEXT, "
                    + "ClientId INTEGER, PoolId INTEGER, StoreId INTEGER, SmartDeviceId INTEGER)",
            "CREATE TABLE SuccessAssociatedDevice (Id INTEGER PRIMARY KEY AUTOINCREMENT, CoolerId TEXT, MacAddress TEXT, StoreId INTEGER, "
                    + "SmartDeviceId INTEGER, AssociatedOn TEXT, Response TEXT, SuccessDateTime TEXT)",
            "CREATE TABLE FailAssignedDevice (Id INTEGER PRIMARY KEY AUTOINCREMENT, CoolerId TEXT, MacAddress TEXT, StoreId INTEGER, "
                    + "SmartDeviceId INTEGER, AssociatedOn TEXT, Response TEXT, FailDateTime TEXT)",
            "CREATE TABLE SmartDeviceType (Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceTypeId INTEGER UNIQUE, Name TEXT, "
                    + "HasCabinetHealth INTEGER, HasPowerSensor INTEGER, HasGPS INTEGER, HasVision INTEGER, Reference TEXT, SerialNumberPrefix TEXT, "
                    + "HwMajor INTEGER, HwMinor INTEGER, LatestFirmware REAL, CreatedOn TEXT, ModifiedOn TEXT, FileName TEXT, "
                    + "LatestSTMFirmware REAL, STMFileName TEXT, MacAddressFrom TEXT, MacAddressTo TEXT, ZIPFileName TEXT, BINFileName TEXT)",
            "CREATE TABLE SmartDeviceTypeConfig (Id INTEGER PRIMARY KEY AUTOINCREMENT, SmartDeviceTypeId INTEGER UNIQUE, SmartDeviceTypeConfig TEXT)",
            "CREATE TABLE ClientConfig (Id INTEGER PRIMARY KEY AUTOINCREMENT, ClientId INTEGER, ClientName TEXT)",
            "CREATE TABLE DeviceManufacturer (Id INTEGER PRIMARY KEY AUTOINCREMENT, ManufacturerId INTEGER, ManufacturerName TEXT)",
            "CREATE TABLE FactoryDeviceType (Id INTEGER PRIMARY KEY AUTOINCREMENT, DeviceId INTEGER, ManufacturerId INTEGER, DeviceName TEXT)",
            "CREATE TABLE Location (Id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE Coolers (Id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE DeviceCommand (Id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE FactoryAonCheckLog (Id INTEGER PRIMARY KEY AUTOINCREMENT)"
    };

    private static final String[] TABLE_NAMES = {
            "PoolData", "WhiteListDevice", "UnassignedDevice", "AssignedDevice", "SuccessAssociatedDevice", "FailAssignedDevice",
            "SmartDeviceType", "SmartDeviceTypeConfig", "ClientConfig", "DeviceManufacturer", "FactoryDeviceType",
            "Location", "Coolers", "DeviceCommand", "FactoryAonCheckLog"
    };

    private static SQLiteHelper instance;

    private final Context appContext;

    private SQLiteHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    public static synchronized SQLiteDatabase getWritableDatabaseInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                instance.close();
            }
            instance = new SQLiteHelper(appContext);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLE_NAMES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    static int getInt(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    static void bindText(SQLiteStatement statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    static List<String> readFirstColumnList(Context context, String sql) {
        List<String> list = new ArrayList<>();
        Cursor cursor = getWritableDatabaseInstance(context).rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    static List<HashMap<String, String>> readRows(Context context, String sql, String... args) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        Cursor cursor = getWritableDatabaseInstance(context).rawQuery(sql, args);
        try {
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i], cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
