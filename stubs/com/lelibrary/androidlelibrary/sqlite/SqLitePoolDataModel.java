// Stand-in for the device library's PoolData model: beacon identities handed out by the server's pool.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class SqLitePoolDataModel {

    private static final String TABLE = "PoolData";

    private int batchId;
    private int clientBeaconId;
    private int ibeaconMajor;
    private int ibeaconMinor;
    private String ibeaconUUID;
    private String eddystoneUID;
    private String eddystoneNameSpace;
    private int isUsed;

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, null, null);
    }

    public void saveStatement(SQLiteStatement statement) {
        statement.clearBindings();
        statement.bindLong(1, batchId);
        statement.bindLong(2, clientBeaconId);
        statement.bindLong(3, ibeaconMajor);
        statement.bindLong(4, ibeaconMinor);
        SQLiteHelper.bindText(statement, 5, ibeaconUUID);
        SQLiteHelper.bindText(statement, 6, eddystoneUID);
        SQLiteHelper.bindText(statement, 7, eddystoneNameSpace);
        statement.bindLong(8, isUsed);
        statement.executeInsert();
    }

    public SqLitePoolDataModel getIBeaconPairFromPool(Context context, String sql) {
        Cursor cursor = SQLiteHelper.getWritableDatabaseInstance(context).rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static SqLitePoolDataModel fromCursor(Cursor cursor) {
        SqLitePoolDataModel model = new SqLitePoolDataModel();
        model.batchId = SQLiteHelper.getInt(cursor, "BatchId");
        model.clientBeaconId = SQLiteHelper.getInt(cursor, "ClientBeaconId");
        model.ibeaconMajor = SQLiteHelper.getInt(cursor, "IBeaconMajor");
        model.ibeaconMinor = SQLiteHelper.getInt(cursor, "IBeaconMinor");
        model.ibeaconUUID = SQLiteHelper.getString(cursor, "IBeaconUUID");
        model.eddystoneUID = SQLiteHelper.getString(cursor, "EddystoneUID");
        model.eddystoneNameSpace = SQLiteHelper.getString(cursor, "EddystoneNameSpace");
        model.isUsed = SQLiteHelper.getInt(cursor, "IsUsed");
        return model;
    }

    public int getBatchId() {
        return batchId;
    }

    public void setBatchId(int batchId) {
        this.batchId = batchId;
    }

    public int getClientBeaconId() {
        return clientBeaconId;
    }

    public void setClientBeaconId(int clientBeaconId) {
        this.clientBeaconId = clientBeaconId;
    }

    public int getIbeaconMajor() {
        return ibeaconMajor;
    }

    public void setIbeaconMajor(int ibeaconMajor) {
        this.ibeaconMajor = ibeaconMajor;
    }

    public int getIbeaconMinor() {
        return ibeaconMinor;
    }

    public void setIbeaconMinor(int ibeaconMinor) {
        this.ibeaconMinor = ibeaconMinor;
    }

    public String getIbeaconUUID() {
        return ibeaconUUID;
    }

    public void setIbeaconUUID(String ibeaconUUID) {
        this.ibeaconUUID = ibeaconUUID;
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

    public void setIsUsed(int isUsed) {
        this.isUsed = isUsed;
    }
}
