/*
 * Drives the GBR1 and JEA association screens end to end from the home screen under Robolectric.
 * It reuses the FFMB association test's helpers for step checks, tag payloads, database queries
 * and the server's whitelist record. Each device test goes through associateEndToEnd: it starts an
 * association, waits for the upload dialog, checks the tag commands, local tables and server row,
 * then follows the screen back to the cooler SN choice. The other tests cover an upload reply the
 * app cannot read, a JEA tag whose unassigned row is gone, and the feedback menu.
 */
package com.melretia.factory;

import static com.melretia.factory.FfmbAssociationTest.COMMON_STEPS;
import static com.melretia.factory.FfmbAssociationTest.UPLOADED;
import static com.melretia.factory.FfmbAssociationTest.assertStepsOk;
import static com.melretia.factory.FfmbAssociationTest.bytes;
import static com.melretia.factory.FfmbAssociationTest.lastPayload;
import static com.melretia.factory.FfmbAssociationTest.latestMessageDialogTitle;
import static com.melretia.factory.FfmbAssociationTest.query;
import static com.melretia.factory.FfmbAssociationTest.serverWhitelistRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class Gbr1JeaAssociationTest extends AppTestBase {

    @Test
    public void gbr1TagIsAssociated() throws Exception {
        // The last two arguments are the battery mode timeout in seconds and the Selected_Device
        // extra expected on the way back; GBR1 uses 60 and 1.
        associateEndToEnd(R.id.rbGBR1, FactoryGBR1Association.class, "CL-200001", "GBR123002001", "E4:A1:10:20:00:01", 60, 1);
    }

    @Test
    public void jeaTagIsAssociated() throws Exception {
        // JEA expects a 30 second battery mode timeout and Selected_Device 2.
        associateEndToEnd(R.id.rbJEA, FactoryJEAAssociation.class, "CL-300001", "JEA23003001", "E4:A1:10:30:00:01", 30, 2);
    }

    @Test
    public void anUnreadableUploadReplyKeepsTheAssociationsStoredOnEachScreen() throws Exception {
        FactorySettings home = reachHome();
        // Only the association add path answers with an HTML page instead of its normal reply, so
        // each upload ends on the Error 60 dialog.
        htmlPageFor((path, form) -> path.equals("Controllers/mobilev2/association/add"));
        int[] devices = {R.id.rbFFMB, R.id.rbGBR1, R.id.rbJEA};
        String[] btSNs = {"FFMB23001001", "GBR123002001", "JEA23003001"};
        // The three screens run in turn with cooler SNs CL-000000, CL-000001 and CL-000002. After
        // run i, AssignedDevice must hold i + 1 rows, so each failed upload keeps its own row and
        // drops none of the earlier ones.
        for (int i = 0; i < devices.length; i++) {
            startAssociation(home, devices[i], false, "CL-00000" + i, btSNs[i]);
            waitFor("error 60", () -> "Error 60".equals(latestMessageDialogTitle()));
            assertEquals(String.valueOf(i + 1), query(app, "select count(*) from AssignedDevice"));
            pressMessageDialogButton();
        }
        // A reply the app cannot read is not counted as a refusal, so nothing reaches
        // FailAssignedDevice.
        assertEquals("0", query(app, "select count(*) from FailAssignedDevice"));
    }

    @Test
    public void aJeaTagWithoutItsUnassignedRowStopsWithError59() {
        Activity screen = startAssociation(reachHome(), R.id.rbJEA, false, "CL-300001", "JEA23003001");
        // The row goes before the tag is connected, as when another phone's association reached this one.
        SQLiteHelper.getWritableDatabaseInstance(app).delete("UnassignedDevice", "MacAddress = ?", new String[]{"E4:A1:10:30:00:01"});

        // Error 59 appears before the clock step, so no SET_REAL_TIME_CLOCK payload is ever
        // written to the tag.
        waitFor("error 59", () -> "Error 59".equals(latestMessageDialogTitle()));
        assertNull(lastPayload(Commands.SET_REAL_TIME_CLOCK));
        pressMessageDialogButton();
        // Pressing the error dialog's button leads back to the cooler SN screen.
        assertEquals(FactoryAssociationCoolerSN.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userFeedbackOnTheGbr1ScreenTakesAText() {
        Activity screen = startAssociation(reachHome(), R.id.rbGBR1, false, "CL-200001", "GBR123002001");

        shadowOf(screen).clickMenuItem(R.id.action_user_feedback);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(feedback.isShowing());
        ((EditText) shadowOf(feedback).getView()).setText("Tag LED stays off after association");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's posted work before the dialog state and the log
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(feedback.isShowing());
        // The typed text must appear as a message logged under the UserFeedback tag.
        assertTrue(ShadowLog.getLogsForTag("UserFeedback").stream().anyMatch(log -> "Tag LED stays off after association".equals(log.msg)));
    }

    /**
     * From the home screen with that device: the run configures the tag (battery mode timeout included, sent as a 0 byte
     * then the configured seconds in two bytes, low byte first), saves the rows, uploads, and returns to the cooler SN screen.
     */
    private void associateEndToEnd(int deviceRadio, Class<? extends Activity> expectedScreen, String coolerSN, String btSN, String mac,
                                   int batteryModeTimeOut, int selectedDevice) throws Exception {
        Activity screen = startAssociation(reachHome(), deviceRadio, false, coolerSN, btSN);
        // The radio id decides which activity opens; a wrong id would open another class and fail
        // here.
        assertEquals(expectedScreen, screen.getClass());
        // The UPLOADED dialog marks the end of the whole run, so every check below reads its final
        // state.
        waitFor("the upload result", () -> UPLOADED.equals(latestMessageDialogText()));

        assertStepsOk(screen, COMMON_STEPS);
        // Besides the common steps, these screens must also mark battery mode timeout, cooler SN
        // save and advertisement off as done.
        assertStepsOk(screen, R.id.imgBatteryModeTimeout, R.id.imgSaveCoolerSN, R.id.imgSetAdvertismentOFF);
        assertEquals(mac, Utils.smartDeviceForDashboardActivity.getAddress());
        // Worked example: 60 seconds gives bytes(0, 60, 0), a leading 0 then 60 as low byte and 0
        // as high byte; 30 gives 0, 30, 0.
        assertArrayEquals(bytes(0, batteryModeTimeOut, 0), lastPayload(Commands.WRITE_BATTERY_MODE_TIMEOUT));
        // Deep sleep is sent as a single 0 byte.
        assertArrayEquals(bytes(0), lastPayload(Commands.SET_DEEP_SLEEP));
        // Pool row 500001 must be marked used once the tag is associated.
        assertEquals("1", query(app, "select IsUsed from PoolData where ClientBeaconId = ?", "500001"));
        assertEquals(coolerSN, query(app, "select CoolerId from WhiteListDevice where MacAddress = ?", mac));
        // The tag leaves UnassignedDevice, while WhiteListDevice and SuccessAssociatedDevice both
        // record it with the cooler SN.
        assertEquals("0", query(app, "select count(*) from UnassignedDevice where MacAddress = ?", mac));
        assertEquals(coolerSN, query(app, "select CoolerId from SuccessAssociatedDevice where MacAddress = ?", mac));
        // The server's whitelist row is read by position: index 18 must hold the cooler SN, and
        // indices 5 and 6 must be 101 and 1.
        JSONArray recorded = serverWhitelistRow(server, app, mac);
        assertEquals(coolerSN, recorded.getString(18));
        assertEquals(101, recorded.getInt(5));
        assertEquals(1, recorded.getInt(6));

        pressMessageDialogButton();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(FactoryAssociationCoolerSN.class.getName(), next.getComponent().getClassName());
        // The default of -1 makes a missing extra fail against the expected 1 or 2.
        assertEquals(selectedDevice, next.getIntExtra("Selected_Device", -1));
    }
}
