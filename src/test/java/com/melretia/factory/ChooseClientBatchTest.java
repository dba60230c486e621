/*
 * Tests the client choice and the batch download that follow login: each test logs in against the
 * factory server, taps a client, picks a batch size and checks the PoolData table, the saved
 * client id, the alerts and the screens that open. The private helpers chain these steps, so a
 * download is batchScreen then a size and a tap, and a repeat download goes back through
 * backToClients first. Pool contents are read straight from the app's SQLite database.
 */
package com.melretia.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class ChooseClientBatchTest extends AppTestBase {
    /**
     * Positions in the client list, in the order the server returns them: Acme Bottlers first,
     * Blue Drinks second.
     */
    private static final int ACME = 0;
    private static final int BLUE_DRINKS = 1;

    @Test
    public void clientsOfTheLoginShowAndOneOpensItsBatchChoice() {
        FactoryChooseBottler bottler = open(FactoryChooseBottler.class, loginOnline());
        ListAdapter clients = ((ListView) bottler.findViewById(R.id.lvClients)).getAdapter();
        assertEquals(2, clients.getCount());
        assertEquals("Acme Bottlers", clients.getItem(ACME));
        assertEquals("Blue Drinks", clients.getItem(BLUE_DRINKS));

        FactoryChooseBatch batch = batchScreen(bottler, BLUE_DRINKS);
        Intent started = batch.getIntent();
        // The batch screen gets the client's id and name as extras; Blue Drinks is client 102.
        assertEquals(102, started.getIntExtra("key_client_id", 0));
        assertEquals("Blue Drinks", started.getStringExtra("key_client_name"));
        assertEquals("Client: Blue Drinks", text(batch, R.id.txtSelectedClient));

        // Back on the batch screen starts the client choice again, which openNext asserts.
        batch.onBackPressed();
        openNext(batch, FactoryChooseBottler.class);
    }

    @Test
    public void batchOf200FillsPoolDataAndOpensSettings() {
        FactoryChooseBottler bottler = open(FactoryChooseBottler.class, loginOnline());
        chooseClientAndBatch(bottler, ACME);

        assertEquals(200, poolRows());
        // The first 200 rows of Acme's pool are consecutive beacon ids 500001 to 500200, none yet
        // marked used.
        assertEquals(500001, poolLong("MIN(ClientBeaconId)"));
        assertEquals(500200, poolLong("MAX(ClientBeaconId)"));
        assertEquals(0, poolLong("SUM(IsUsed)"));
        assertEquals("5A4BCFCE-174E-4BAC-A814-092E77F6B7E5",
                DatabaseUtils.stringForQuery(db(), "SELECT IBeaconUUID FROM PoolData WHERE ClientBeaconId = 500001", null));
        // Acme's client id, 101, is saved as the factory client once the batch is taken.
        assertEquals(101, SPreferences.getFactoryClientId(app));
    }

    @Test
    public void nextBatchBringsOtherRows() {
        FactoryChooseBatch first = download(open(FactoryChooseBottler.class, loginOnline()), ACME, R.id.rb200);

        FactoryChooseBatch again = download(backToClients(first), ACME, R.id.rb200);
        openNext(again, FactorySettings.class);
        // Still 200 rows, not 400: the second batch replaces the first, and its ids, 500201 to
        // 500400, follow on from the first batch.
        assertEquals(200, poolRows());
        assertEquals(500201, poolLong("MIN(ClientBeaconId)"));
        assertEquals(500400, poolLong("MAX(ClientBeaconId)"));
    }

    @Test
    public void noSizeCheckedSendsNothing() {
        FactoryChooseBatch batch = batchScreen(open(FactoryChooseBottler.class, loginOnline()), ACME);
        // Kept so that assertSame can prove the tap creates no new alert or progress dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        batch.findViewById(R.id.btnChooseBatch).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame("a progress or alert dialog showed", before, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(batch).getNextStartedActivity());
        assertEquals(0, poolRows());

        // Nothing was taken from the server's pool: the next request starts at its first row.
        ((RadioButton) batch.findViewById(R.id.rb400)).setChecked(true);
        batch.findViewById(R.id.btnChooseBatch).performClick();
        waitFor("the pool download", () -> shadowOf(batch).peekNextStartedActivity() != null);
        assertEquals(400, poolRows());
        assertEquals(500001, poolLong("MIN(ClientBeaconId)"));
    }

    @Test
    public void usedUpPoolShowsNoData() {
        FactoryChooseBatch first = download(open(FactoryChooseBottler.class, loginOnline()), BLUE_DRINKS, R.id.rb200);
        // Blue Drinks' pool holds fewer rows than asked for: a 200 request gets only 3, ending at
        // 600003.
        assertEquals(3, poolRows());
        assertEquals(600003, poolLong("MAX(ClientBeaconId)"));

        FactoryChooseBatch again = download(backToClients(first), BLUE_DRINKS, R.id.rb200);
        // The second request finds the pool used up: the app shows the server's alert and opens no
        // next screen.
        assertEquals("No data available for requested config pool.", latestAlertMessage());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void badTokenShowsTheCredentialsAlertAndATapWithTheRightOneDownloads() {
        FactoryChooseBottler bottler = open(FactoryChooseBottler.class, loginOnline());
        SharedPreferences preferences = app.getSharedPreferences("SPreferences", Context.MODE_PRIVATE);
        String token = preferences.getString("BdToken", "");
        // A wrong session token makes the server refuse the download; the real token is kept so it
        // can be restored.
        preferences.edit().putString("BdToken", "not-a-token").commit();

        FactoryChooseBatch batch = download(bottler, ACME, R.id.rb200);
        assertEquals("Username and password does not exist", latestAlertMessage());
        assertNull(shadowOf(batch).getNextStartedActivity());
        assertEquals(0, poolRows());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        preferences.edit().putString("BdToken", token).commit();
        // The same batch screen retries without being reopened; the radio choice from the first
        // tap still holds.
        batch.findViewById(R.id.btnChooseBatch).performClick();
        waitFor("the second download", () -> shadowOf(batch).peekNextStartedActivity() != null);
        assertEquals(200, poolRows());
    }

    @Test
    public void menuBacksUpTheDatabaseAndLogsOutToLogin() {
        FactoryChooseBatch batch = batchScreen(open(FactoryChooseBottler.class, loginOnline()), ACME);

        // The backup toast carries the copied file's path, which must point to a non-empty file.
        shadowOf(batch).clickMenuItem(R.id.action_db_backup);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Database copied to "));
        assertTrue(new File(toast.substring("Database copied to ".length())).length() > 0);

        shadowOf(batch).clickMenuItem(R.id.action_logout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to logout?", latestAlertMessage());
        // Confirming logout finishes the batch screen and starts Login, which keeps the user name
        // but waits for the user instead of logging in again.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(batch.isFinishing());
        Login login = openNext(batch, Login.class);
        assertFalse("Login went on without the user", login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(USER, text(login, R.id.edtUserName));
    }

    /** Taps the client at that position and opens the batch choice it starts. */
    private static FactoryChooseBatch batchScreen(FactoryChooseBottler bottler, int position) {
        ((ListView) bottler.findViewById(R.id.lvClients)).performItemClick(null, position, position);
        return openNext(bottler, FactoryChooseBatch.class);
    }

    /** Picks the client and a size, taps Choose Batch and waits for the answer: the next screen or an alert. */
    private static FactoryChooseBatch download(FactoryChooseBottler bottler, int position, int sizeRadioId) {
        FactoryChooseBatch batch = batchScreen(bottler, position);
        ((RadioButton) batch.findViewById(sizeRadioId)).setChecked(true);
        batch.findViewById(R.id.btnChooseBatch).performClick();
        // Ends on either answer, a started screen or an alert, so the callers check which one
        // came.
        waitFor("the pool answer", () -> shadowOf(batch).peekNextStartedActivity() != null || latestAlertMessage() != null);
        return batch;
    }

    /** The way to another download: back from the home screen that the download opened, then the batch screen's back key. */
    private static FactoryChooseBottler backToClients(FactoryChooseBatch batch) {
        // The download leaves the batch screen under FactorySettings; backing out of that screen
        // and then out of the batch screen starts the client choice again.
        openNext(batch, FactorySettings.class).onBackPressed();
        batch.onBackPressed();
        return openNext(batch, FactoryChooseBottler.class);
    }

    /** The message of the alert now showing, other than the download's progress dialog, or null. */
    private SQLiteDatabase db() {
        // The app's shared writable database through the library helper, read by the pool queries
        // below.
        return SQLiteHelper.getWritableDatabaseInstance(app);
    }

    private long poolRows() {
        // Row count of PoolData, 0 when no batch has been stored.
        return DatabaseUtils.queryNumEntries(db(), "PoolData");
    }

    private long poolLong(String expression) {
        // Runs one aggregate over all of PoolData and returns it as a long, e.g.
        // MIN(ClientBeaconId) gives 500001 after the first Acme batch.
        return DatabaseUtils.longForQuery(db(), "SELECT " + expression + " FROM PoolData", null);
    }
}
