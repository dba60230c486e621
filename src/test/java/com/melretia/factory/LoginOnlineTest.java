/*
 * Tests the login screen while a network is present: server choice, permission gating, field
 * checks, the sync that fills the local tables, failing sync replies, server messages and the
 * language change. The helpers alertShown, logOut and openWithServerList are static so
 * LoginOtherJobsTest can reuse them. They read Robolectric's record of shown dialogs and started
 * activities. Tests that need a logged-in state call loginOnline from the base class and then
 * logOut to get back to a fresh Login.
 */
package com.melretia.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lelibrary.androidlelibrary.config.ServerConfig;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;
import com.melretia.factory.utils.FactoryUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class LoginOnlineTest extends AppTestBase {

    private long rows(String table) {
        // Counts every row of the table in the app's database, with no filter.
        return DatabaseUtils.queryNumEntries(SQLiteHelper.getWritableDatabaseInstance(app), table);
    }

    /** Whether an alert (not the sync's progress dialog) with this message is showing. */
    static boolean alertShown(String message) {
        // Every dialog shown so far is scanned, not only the latest, so an alert can still be
        // found after another dialog opens above it. The message goes through String.valueOf, so a
        // null message compares as "null".
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ProgressDialog is itself an AlertDialog, so it has to be excluded explicitly.
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    /** From the screen the login opened: to the batch choice, logs out from its menu; returns the Login that opens. */
    static Login logOut(Intent afterLogin) {
        FactoryChooseBottler bottler = open(FactoryChooseBottler.class, afterLogin);
        ((ListView) bottler.findViewById(R.id.lvClients)).performItemClick(null, 0, 0);
        FactoryChooseBatch batch = openNext(bottler, FactoryChooseBatch.class);
        shadowOf(batch).clickMenuItem(R.id.action_logout);
        // Confirms the logout dialog; idling lets the click's posted work start Login before it is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return openNext(batch, Login.class);
    }

    /** Login as a new user sees it, once the stand-in's server list has arrived. */
    static Login openWithServerList(Context app) {
        Login login = open(Login.class, new Intent(app, Login.class));
        // Polls until ServerConfig's offline list is non-empty, so a server dialog opened after
        // this returns has items.
        waitFor("the server list", () -> !ServerConfig.getOfflineList(app).isEmpty());
        return login;
    }

    @Test
    public void serverDialogListsTheServersAndShowsTheChosenOne() {
        Login login = openWithServerList(app);

        login.findViewById(R.id.txtServerSelect).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The server dialog lists QA then Production, so item 1 picks Production.
        assertArrayEquals(new CharSequence[]{"QA", "Production"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Production", text(login, R.id.txtServerSelect));
    }

    @Test
    public void loginButtonShowsOnceThePermissionsAreGranted() {
        // Denying CAMERA leaves one permission missing, so Login opens with its button hidden.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Login login = open(Login.class, new Intent(app, Login.class));
        assertEquals(View.GONE, login.findViewById(R.id.loginBtn).getVisibility());

        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The new int array is all zeros, which is PackageManager.PERMISSION_GRANTED for every
        // requested permission.
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        assertEquals(View.VISIBLE, login.findViewById(R.id.loginBtn).getVisibility());
    }

    @Test
    public void rightCredentialsRunTheSyncAndOpenTheClientChoice() throws Exception {
        Intent next = loginOnline();

        assertEquals(FactoryChooseBottler.class.getName(), next.getComponent().getClassName());
        // Two client configs must be stored, along with every device page and the three device
        // types with their configs.
        assertEquals(2, rows("ClientConfig"));
        // worker1's 5 devices come in 3 pages of 2: every page is stored
        assertEquals(5, rows("UnassignedDevice"));
        assertEquals(3, rows("SmartDeviceType"));
        assertEquals(3, rows("SmartDeviceTypeConfig"));
        String config = DatabaseUtils.stringForQuery(SQLiteHelper.getWritableDatabaseInstance(app),
                "SELECT SmartDeviceTypeConfig FROM SmartDeviceTypeConfig WHERE SmartDeviceTypeId = 2", null);
        // Type 2's config is stored as JSON text, and its HealthInterval must read 30.
        assertEquals(30, new JSONObject(config).getInt("HealthInterval"));
    }

    @Test
    public void unreadableSyncRepliesStopTheirStepAndKeepTheStoredAssociation() throws Exception {
        // An association is stored offline before login, so the test can check that a failed sync
        // leaves it in AssignedDevice.
        FactoryUtils.CreateOfflineAssociation(app, "E4:A1:10:10:00:01", "CL-STORED", null);
        Login login = typeLogin(USER, PASSWORD);
        // The addV5 upload and page 2 of the unassigned devices answer with an HTML page. Because
        // && binds tighter than ||, the page 2 test applies only to the unassignedDevices path.
        htmlPageFor((path, form) -> path.endsWith("association/addV5") || path.endsWith("unassignedDevices") && form.contains("PageNumber=2"));
        runStartedSync();

        // The unreadable page stops the unassigned devices step with its alert, and the login
        // never moves to another screen.
        waitFor("the unassigned devices alert", () -> alertShown("Issue occur while getting Unassigned Devices."));
        assertEquals(1, rows("AssignedDevice"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsThatTheCredentialsDoNotExist() {
        Login login = typeLogin(USER, "wrong");
        runStartedSync();

        // A wrong password gets the same message as an unknown user.
        waitFor("the 401 alert", () -> alertShown("Username and password does not exist"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowTheirAlertAndStartNoSync() {
        Login login = openWithServerList(app);
        EditText user = login.findViewById(R.id.edtUserName);
        EditText password = login.findViewById(R.id.edtPassword);
        View loginBtn = login.findViewById(R.id.loginBtn);
        user.setText(USER);
        password.setText(PASSWORD);

        loginBtn.performClick();
        // With both fields filled but no server chosen, the server check is the one that fires.
        assertEquals("Please select server first.", shownAlertAndDismiss());

        login.findViewById(R.id.txtServerSelect).performClick();
        // Chooses the first server (QA) so the next taps reach the field checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        password.setText("");
        loginBtn.performClick();
        // An empty password, and then an empty user name, give the same alert as unknown
        // credentials.
        assertEquals("Username and password does not exist", shownAlertAndDismiss());

        user.setText("");
        password.setText(PASSWORD);
        loginBtn.performClick();
        assertEquals("Username and password does not exist", shownAlertAndDismiss());

        // None of the three refused taps started the sync service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static String shownAlertAndDismiss() {
        // Runs posted work first so a just-made alert is the latest one. The result is null if
        // that alert is no longer showing, and dismissing it keeps it from matching a later check.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert", dialog);
        String message = dialog.isShowing() ? String.valueOf(shadowOf(dialog).getMessage()) : null;
        dialog.dismiss();
        return message;
    }

    @Test
    public void disabledUserSeesTheServersMessage() {
        // The server answers worker2 with its own disabled-account text, which the app shows as it
        // is.
        Login login = typeLogin("worker2", "pass456");
        runStartedSync();

        waitFor("the server's message", () -> alertShown("Account disabled, contact your supervisor"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void chosenLanguageChangesTheTextsToTheServersTranslation() {
        // Logging in and out first gives Login the synced data before the language dialog is
        // opened.
        Login login = logOut(loginOnline());

        login.findViewById(R.id.changeLanguageLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Español is looked up by its label, so its position in the list does not matter.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("Español"));

        assertEquals("Español", text(login, R.id.txtCurrentLanguage));
        // The hints and the button label must all switch to the chosen language's texts.
        assertEquals("Usuario", ((EditText) login.findViewById(R.id.edtUserName)).getHint().toString());
        assertEquals("Contraseña", ((EditText) login.findViewById(R.id.edtPassword)).getHint().toString());
        assertEquals("Iniciar sesión", text(login, R.id.loginBtn));
    }
}
