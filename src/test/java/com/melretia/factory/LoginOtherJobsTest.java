/*
 * Tests Login paths other than the online sync: offline login against the stored credentials and
 * the day of the last login, skipping Login when already logged in, forgot password, the database
 * backup, the hidden hub MAC with the release history, and the update checks. Most tests reach a
 * logged-out Login through loginOnline and logOut from LoginOnlineTest. They then change the
 * network or shared preferences before tapping login.
 */
package com.melretia.factory;

import static com.melretia.factory.LoginOnlineTest.alertShown;
import static com.melretia.factory.LoginOnlineTest.logOut;
import static com.melretia.factory.LoginOnlineTest.openWithServerList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Calendar;

public class LoginOtherJobsTest extends AppTestBase {

    private void tapLogin(Login login, String password) {
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // Idling runs the click's posted work before the test checks what it led to.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineLoginWithTheStoredCredentialsOnTheDayOfTheLastLogin() {
        Login login = logOut(loginOnline());
        // With no active network, the login is checked against what the online login stored.
        setNetwork(null);

        tapLogin(login, PASSWORD);

        openNext(login, FactoryChooseBottler.class);
        // The offline login opens the client choice without starting the sync service, and it
        // clears the logout flag.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(SPreferences.getIsLogout(app));
    }

    @Test
    public void offlineLoginRefusesOtherCredentialsAndAnotherDay() {
        Login login = logOut(loginOnline());
        setNetwork(null);

        // A wrong password while offline is refused with the connection message.
        tapLogin(login, "other");
        assertTrue(alertShown("Please check your internet connection and try again."));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // Moves LastLogin in the SPreferences file back one day, so the right password is now
        // refused as an expired session and the logout flag is set.
        app.getSharedPreferences("SPreferences", Context.MODE_PRIVATE).edit().putLong("LastLogin", yesterday.getTimeInMillis()).commit();
        tapLogin(login, PASSWORD);
        assertTrue(alertShown("Session expired, please check your internet connection and login again"));
        assertTrue(SPreferences.getIsLogout(app));

        // Neither refused attempt opened a screen or started the sync.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void storedCredentialsOpenTheNextScreenStraightAway() {
        loginOnline();

        Login again = open(Login.class, new Intent(app, Login.class));
        // With a login stored, a new Login finishes at once and opens the client choice.
        assertTrue(again.isFinishing());
        FactoryChooseBottler bottler = openNext(again, FactoryChooseBottler.class);

        // Once a client and batch are chosen, a new Login opens the home screen instead.
        chooseClientAndBatch(bottler, 0);
        openNext(open(Login.class, new Intent(app, Login.class)), FactorySettings.class);
    }

    private ForgotPassword openForgotPassword(Login login) {
        login.findViewById(R.id.txtServerSelect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        login.findViewById(R.id.txtForgotPassword).performClick();
        ForgotPassword screen = openNext(login, ForgotPassword.class);
        // Choosing list item 0 must send extra_Server_Index 1, one above the list position. The
        // default of 0 makes a missing extra fail.
        assertEquals(1, screen.getIntent().getIntExtra("extra_Server_Index", 0));
        return screen;
    }

    private static void submit(ForgotPassword screen, String userName) {
        ((TextView) screen.findViewById(R.id.edtUserName)).setText(userName);
        // Submits the name, then idles the main looper so the click's posted work runs.
        screen.findViewById(R.id.btnSubmit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        ForgotPassword screen = openForgotPassword(openWithServerList(app));

        submit(screen, USER);

        waitFor("the server's message", () -> alertShown("Password reset instructions were sent to worker1@melretia-factory.example"));
    }

    @Test
    public void forgotPasswordNeedsAServerAndAKnownName() throws InterruptedException {
        Login login = openWithServerList(app);
        login.findViewById(R.id.txtForgotPassword).performClick();
        // With no server chosen, Forgot Password only shows the alert and opens nothing.
        assertTrue(alertShown("Please select server first."));
        assertNull(shadowOf(login).getNextStartedActivity());

        ForgotPassword screen = openForgotPassword(login);
        // The dialog count before submitting, so the check below can show that exactly two dialogs
        // were added.
        int dialogs = ShadowDialog.getShownDialogs().size();
        submit(screen, "");
        assertTrue(alertShown("Please enter the username."));
        submit(screen, "nobody");
        waitFor("the server's answer", () -> alertShown("User not found"));
        // Ten rounds of 100 ms of looper time plus short real sleeps give a late reply to any
        // extra request time to show its dialog before the count is taken.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // the empty name was not sent: one alert for it and one answer for "nobody"
        assertEquals(dialogs + 2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backupCopiesTheDatabaseUnderSmartCooler() {
        Login login = logOut(loginOnline());

        login.findViewById(R.id.txtBackupDB).performClick();

        // The backup is written to SmartCooler/SmartCooler.db under external storage and opened
        // read-only. It must hold the synced rows: 2 client configs and 5 unassigned devices.
        File copy = new File(Environment.getExternalStorageDirectory(), "SmartCooler/SmartCooler.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(2, DatabaseUtils.queryNumEntries(db, "ClientConfig"));
            assertEquals(5, DatabaseUtils.queryNumEntries(db, "UnassignedDevice"));
        } finally {
            db.close();
        }
    }

    @Test
    public void longPressOnTheVersionShowsTheHubMacAndTheReleaseHistory() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // Sets the Wi-Fi MAC that the long press is expected to reveal.
        shadowOf(wifiInfo).setMacAddress("3C:71:BF:0A:12:34");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Login login = open(Login.class, new Intent(app, Login.class));

        // The long press reveals the hub MAC line and an alert holding the release history raw
        // resource, read as text.
        login.findViewById(R.id.txtAppVersion).performLongClick();

        assertEquals(View.VISIBLE, login.findViewById(R.id.txtGatewayHubMacAddress).getVisibility());
        assertEquals("Hub MAC : 3C:71:BF:0A:12:34", text(login, R.id.txtGatewayHubMacAddress));
        try (InputStream history = app.getResources().openRawResource(R.raw.release_history_frigoglass_zxing)) {
            assertTrue(alertShown(Utils.readStringFromStream(history)));
        }
    }

    @Test
    public void mustUpdateAlertSendsTheUserToTheStore() {
        Login login = open(Login.class, new Intent(app, Login.class));

        // The alert is called directly, and its positive button must open a market URI for the
        // app's package.
        login.showMustUpdateAlert();
        assertTrue(alertShown("You must need to upgrade the app."));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("market://details?id=com.melretia.factory", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void updateIsNeededOnlyForANewerVersionCodeWithTheFlag() {
        Login login = open(Login.class, new Intent(app, Login.class));

        // Only a newer version code with the flag set asks for an update. 2 with true does, while
        // 2 without the flag, or 1 or 0 with it, do not, so the installed code is 1.
        assertTrue(login.checkUpdateApp(2, true));
        assertFalse(login.checkUpdateApp(2, false));
        assertFalse(login.checkUpdateApp(1, true));
        assertFalse(login.checkUpdateApp(0, true));
    }
}
