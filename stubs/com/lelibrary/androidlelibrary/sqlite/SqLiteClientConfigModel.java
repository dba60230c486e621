// Stand-in for the device library's ClientConfig model: the clients (bottlers) the logged-in user may serve.
package com.lelibrary.androidlelibrary.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SqLiteClientConfigModel {

    private static final String TABLE = "ClientConfig";

    private int id;
    private int clientId;
    private String clientName;

    public List<SqLiteClientConfigModel> list(Context context) {
        List<SqLiteClientConfigModel> list = new ArrayList<>();
        Cursor cursor = SQLiteHelper.getWritableDatabaseInstance(context).query(TABLE, null, null, null, null, null, "ClientName");
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void delete(Context context) {
        SQLiteHelper.getWritableDatabaseInstance(context).delete(TABLE, null, null);
    }

    public void save(Context context) {
        SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(context);
        ContentValues values = new ContentValues();
        values.put("ClientId", clientId);
        values.put("ClientName", clientName);
        if (id > 0) {
            db.update(TABLE, values, "Id = ?", new String[]{String.valueOf(id)});
        } else {
            id = (int) db.insert(TABLE, null, values);
        }
    }

    private static SqLiteClientConfigModel fromCursor(Cursor cursor) {
        SqLiteClientConfigModel model = new SqLiteClientConfigModel();
        model.id = SQLiteHelper.getInt(cursor, "Id");
        model.clientId = SQLiteHelper.getInt(cursor, "ClientId");
        model.clientName = SQLiteHelper.getString(cursor, "ClientName");
        return model;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }
}
