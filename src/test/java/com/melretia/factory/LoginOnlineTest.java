package com.melretia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import org.junit.Test;

public class LoginOnlineTest extends AppTestBase {

    private long rows(String table) {
        return android.database.DatabaseUtils.queryNumEntries(SQLiteHelper.getWritableDatabaseInstance(app), table);
    }

    @Test
    public void rightCredentialsRunTheSyncAndOpenTheClientChoice() {
        Intent next = loginOnline();

        assertEquals(FactoryChooseBottler.class.getName(), next.getComponent().getClassName());
        assertEquals(2, rows("ClientConfig"));
        assertEquals(5, rows("UnassignedDevice"));
        assertEquals(3, rows("SmartDeviceType"));
        assertEquals(3, rows("SmartDeviceTypeConfig"));
    }
}
