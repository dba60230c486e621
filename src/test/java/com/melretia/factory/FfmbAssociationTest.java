/*
 * Drives the FFMB tag association end to end: each test reaches the home screen through login and
 * a batch download, types a cooler SN and a BT SN, then runs the association screen's command
 * steps and checks the bytes the tag got, the step icons, the local tables and the server's white
 * list. The steps follow one another on the main looper, so the helpers idle it in short slices
 * and read each command's last payload as soon as its icon turns ok. Failures come back as the
 * app's message dialog, whose title carries the error number.
 */
package com.melretia.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.ble.SmartDeviceManager;
import com.lelibrary.androidlelibrary.config.Commands;
import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.config.Utils;
import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import factoryserver.FactoryServer;

public class FfmbAssociationTest extends AppTestBase {
    /**
     * Text of the message dialog that ends a successful association, after the upload to the
     * server.
     */
    static final String UPLOADED = "All Association data was uploaded successfully";
    /**
     * Address of the tag that BT SN FFMB23001001 selects; the local and server rows are looked up
     * by it.
     */
    static final String MAC1 = "E4:A1:10:10:00:01";
    /** The step icons every run turns to ok, whatever the cooler SN and the association place. */
    static final int[] COMMON_STEPS = {R.id.imgSetRTC, R.id.imgUpdateHeartbeatInteral, R.id.imgUpdateAdvertisementFrequency,
            R.id.imgUpdateGlobalTXPower, R.id.imgEnableIBeaconEddystoneFrame, R.id.imgConfigureIBeaconUUID,
            R.id.imgConfigureIBeaconMajorMinor, R.id.imgConfigureIBeaconBroadcast, R.id.imgConfigureEddystoneUID,
            R.id.imgConfigureEddystoneUIDBroadcast, R.id.imgConfigureEddystoneURL, R.id.imgConfigureEddystoneURLBroadcast,
            R.id.imgConfigureEddystoneTLMBroadcast, R.id.imgSaveAssociationStatus};

    @Test
    public void coolerAndTagAreAssociated() throws Exception {
        Activity screen = startAssociation(reachHome(), R.id.rbFFMB, false, "CL-000001", "FFMB23001001");

        // Client 101's first pool row: beacon id 500001 (UID 00000007A121), major 101, minor 1.
        assertArrayEquals(concat(bytes(2, 1), hex("5A4BCFCE174E4BACA814092E77F6B7E5")),
                payloadWhenOk(screen, R.id.imgConfigureIBeaconUUID, Commands.SET_EDDYSTONE));
        // Major 101 and minor 1 follow the two leading bytes as two bytes each, low byte first.
        assertArrayEquals(bytes(2, 2, 101, 0, 1, 0, -59), payloadWhenOk(screen, R.id.imgConfigureIBeaconMajorMinor, Commands.SET_EDDYSTONE));
        assertArrayEquals(concat(bytes(3, 1), hex("4D454C5245544941006500000007A121"), bytes(0)),
                payloadWhenOk(screen, R.id.imgConfigureEddystoneUID, Commands.SET_EDDYSTONE));
        // The URL frame is zero-padded to 19 bytes with Arrays.copyOf after its three leading
        // bytes and the URL text.
        assertArrayEquals(Arrays.copyOf(concat(bytes(4, 1, 3), "mlr.io/1001".getBytes()), 19),
                payloadWhenOk(screen, R.id.imgConfigureEddystoneURL, Commands.SET_EDDYSTONE));
        // A cooler SN short enough for its step goes as a leading 3 followed by the SN's bytes.
        assertArrayEquals(concat(bytes(3), "CL-000001".getBytes()), payloadWhenOk(screen, R.id.imgSaveCoolerSN, Commands.SET_ASSOSIATION_PARAMETERS));
        waitFor("the upload result", () -> UPLOADED.equals(latestMessageDialogText()));

        assertStepsOk(screen, COMMON_STEPS);
        assertStepsOk(screen, R.id.imgSaveCoolerSN, R.id.imgSetAdvertismentOFF);
        assertArrayEquals(bytes(15, 5), lastPayload(Commands.SET_INTERVAL));
        // The advertising period arrives as E8 03, which read low byte first is 1000.
        assertArrayEquals(bytes(0xE8, 0x03), lastPayload(Commands.SET_ADVERTISING_PERIOD));
        assertArrayEquals(bytes(1, 1, 4), lastPayload(Commands.SET_GLOBAL_TX_POWER));
        // Advertisement off sends deep sleep 0; the second test shows that on sends 1.
        assertArrayEquals(bytes(0), lastPayload(Commands.SET_DEEP_SLEEP));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setAdvertismentOFFLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.setAdvertismentONLayout).getVisibility());
        // The pool row used for the tag is marked used, the tag is no longer in UnassignedDevice,
        // and it appears in the white list and SuccessAssociatedDevice.
        assertEquals("1", query(app, "select IsUsed from PoolData where ClientBeaconId = ?", "500001"));
        assertEquals("CL-000001", query(app, "select CoolerId from WhiteListDevice where MacAddress = ?", MAC1));
        assertEquals("0", query(app, "select count(*) from UnassignedDevice where MacAddress = ?", MAC1));
        assertEquals("CL-000001", query(app, "select CoolerId from SuccessAssociatedDevice where MacAddress = ?", MAC1));
        assertEquals("0", query(app, "select count(*) from AssignedDevice"));

        // Closing the success dialog starts the cooler SN screen again for the next tag.
        pressMessageDialogButton();
        Activity second = associateNext(openNext(screen, FactoryAssociationCoolerSN.class), "CL-000002", "FFMB23001002");
        // The second tag takes the next pool row, so the minor becomes 2 and beacon 500002 is
        // marked used.
        assertArrayEquals(bytes(2, 2, 101, 0, 2, 0, -59), payloadWhenOk(second, R.id.imgConfigureIBeaconMajorMinor, Commands.SET_EDDYSTONE));
        waitFor("the second upload", () -> UPLOADED.equals(latestMessageDialogText()));
        assertEquals("1", query(app, "select IsUsed from PoolData where ClientBeaconId = ?", "500002"));

        // The server's row keeps the cooler SN in column 18 for each tag.
        JSONArray first = serverWhitelistRow(server, app, MAC1);
        assertEquals("CL-000001", first.getString(18));
        assertEquals(1, first.getInt(6));
        assertEquals("CL-000002", serverWhitelistRow(server, app, "E4:A1:10:10:00:02").getString(18));
    }

    @Test
    public void longCoolerSNSkipsItsStepAndAdvertisementOnSetsDeepSleepOne() throws Exception {
        // Nineteen characters, too long for the cooler SN step, which the screen hides and never
        // sends.
        String longSN = "CL-0000000000000019";
        Activity screen = startAssociation(reachHome(), R.id.rbFFMB, true, longSN, "FFMB23001001");
        assertEquals(View.GONE, screen.findViewById(R.id.saveCoolerSNLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.setAdvertismentOFFLayout).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.setAdvertismentONLayout).getVisibility());

        payloadWhenOk(screen, R.id.imgConfigureEddystoneTLMBroadcast, Commands.SET_EDDYSTONE);
        // The last Eddystone step is done and no association parameter has gone yet, so the next
        // one must be the status.
        assertNull(lastPayload(Commands.SET_ASSOSIATION_PARAMETERS));
        idleUntil("an association parameter", () -> lastPayload(Commands.SET_ASSOSIATION_PARAMETERS) != null);
        assertEquals("the first association parameter is the status, not the SN", 1, lastPayload(Commands.SET_ASSOSIATION_PARAMETERS)[0]);
        waitFor("the upload result", () -> UPLOADED.equals(latestMessageDialogText()));

        assertStepsOk(screen, COMMON_STEPS);
        assertStepsOk(screen, R.id.imgSetAdvertismentON);
        assertArrayEquals(bytes(1), lastPayload(Commands.SET_DEEP_SLEEP));
        // The server still records the full 19-character SN even though the tag never got it.
        assertEquals(longSN, serverWhitelistRow(server, app, MAC1).getString(18));
    }

    @Test
    public void aStepThatFailsShowsError58AndRescans() throws Exception {
        Activity screen = startAssociation(reachHome(), R.id.rbFFMB, false, "CL-000001", "FFMB23001001");
        payloadWhenOk(screen, R.id.imgConfigureIBeaconUUID, Commands.SET_EDDYSTONE);

        // The tag drops the link while the major/minor step waits for its answer.
        Field manager = FactoryFFMBAssociation.class.getDeclaredField("connectionManager");
        manager.setAccessible(true);
        ((SmartDeviceManager) manager.get(screen)).disconnect(false);
        waitFor("error 58", () -> "Error 58".equals(latestMessageDialogTitle()));
        // The step in progress turns to the cancel icon.
        assertEquals(R.drawable.ic_cancel_black_24dp, iconOf(screen, R.id.imgConfigureIBeaconMajorMinor));

        // Closing the error dialog makes the screen scan again and run the whole association
        // through to the upload.
        pressMessageDialogButton();
        waitFor("the upload after the rescan", () -> UPLOADED.equals(latestMessageDialogText()));
        assertStepsOk(screen, COMMON_STEPS);
        assertEquals("CL-000001", query(app, "select CoolerId from WhiteListDevice where MacAddress = ?", MAC1));
    }

    @Test
    public void aDeviceTheServerRefusesLandsInFailAssignedDevice() throws Exception {
        FactorySettings home = reachHome();
        // Another phone of the same worker associates the tag first, so it is no longer unassigned on the server.
        String otherPhoneToken = new JSONObject(post(server, "Controllers/mobileV2/login", "bdId", USER, "password", PASSWORD)).getString("bdToken");
        post(server, "Controllers/mobilev2/association/add", "bdToken", otherPhoneToken, "userName", USER, "MacAddress", MAC1, "CoolerId", "CL-OTHER");

        Activity screen = startAssociation(home, R.id.rbFFMB, false, "CL-000001", "FFMB23001001");
        // The server refuses the association, and the app shows Error 60.
        waitFor("error 60", () -> "Error 60".equals(latestMessageDialogTitle()));

        // The refusal is kept locally with the server's response, and none of the success records
        // are written: the pool row stays unused.
        assertTrue(query(app, "select Response from FailAssignedDevice where CoolerId = ? and MacAddress = ?", "CL-000001", MAC1)
                .contains("Device is not available for association"));
        assertEquals("0", query(app, "select IsUsed from PoolData where ClientBeaconId = ?", "500001"));
        assertEquals("0", query(app, "select count(*) from WhiteListDevice where MacAddress = ?", MAC1));
        assertEquals("0", query(app, "select count(*) from SuccessAssociatedDevice"));
        assertEquals("0", query(app, "select count(*) from AssignedDevice"));
        // The server keeps the other session's cooler id.
        assertEquals("CL-OTHER", serverWhitelistRow(server, app, MAC1).getString(18));
        pressMessageDialogButton();
        openNext(screen, FactoryAssociationCoolerSN.class);
    }

    @Test
    public void unknownBTSNAndMissingConfigurationStopTheAssociation() {
        FactorySettings home = reachHome();
        // Next is tapped without choosing a device or a place on the home screen.
        home.findViewById(R.id.btnNext).performClick();
        FactoryAssociationCoolerSN coolerSN = openNext(home, FactoryAssociationCoolerSN.class);
        ((TextView) coolerSN.findViewById(R.id.edtCoolerSN)).setText("CL-000001");
        ((TextView) coolerSN.findViewById(R.id.edtBTSN)).setText("FFMB99999999");
        coolerSN.findViewById(R.id.btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An unknown BT SN is refused on the cooler SN screen with an alert, and no screen opens.
        assertEquals("This BT SN is not available for association.", latestAlertMessage());
        assertNull(shadowOf(coolerSN).getNextStartedActivity());

        // Removing the configuration of device type 1 leaves the tag found but not configured:
        // Error 69, no clock command and no pool row used.
        SQLiteHelper.getWritableDatabaseInstance(app).delete("SmartDeviceTypeConfig", "SmartDeviceTypeId = ?", new String[]{"1"});
        Activity screen = associateNext(coolerSN, "CL-000001", "FFMB23001001");
        waitFor("error 69", () -> "Error 69".equals(latestMessageDialogTitle()));
        assertEquals(MAC1, Utils.smartDeviceForDashboardActivity.getAddress());
        assertNull(lastPayload(Commands.SET_REAL_TIME_CLOCK));
        assertEquals("0", query(app, "select count(*) from PoolData where IsUsed = 1"));
        pressMessageDialogButton();
        openNext(screen, FactoryAssociationCoolerSN.class);
    }

    /** On the cooler SN screen: types the two serial numbers, taps Next and opens the association screen. */
    static Activity associateNext(FactoryAssociationCoolerSN coolerSNScreen, String coolerSN, String btSN) {
        ((TextView) coolerSNScreen.findViewById(R.id.edtCoolerSN)).setText(coolerSN);
        ((TextView) coolerSNScreen.findViewById(R.id.edtBTSN)).setText(btSN);
        coolerSNScreen.findViewById(R.id.btnNext).performClick();
        return openNext(coolerSNScreen, FactoryFFMBAssociation.class);
    }

    /** Runs the main looper in 10 ms slices, shorter than any gap between two tag commands, until the condition holds. */
    static void idleUntil(String what, BooleanSupplier condition) {
        // Up to 3000 slices of 10 ms, 30 seconds of looper time; the final assert fails the test
        // if the condition never held.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue("never saw " + what, condition.getAsBoolean());
    }

    /** Waits for the step's icon to turn ok, then gives what the tag last got for that command, before the next step sends. */
    static byte[] payloadWhenOk(Activity screen, int iconId, Commands command) {
        // Reading right after the icon turns ok, before the next step sends, means lastPayload
        // still holds this step's bytes; SET_EDDYSTONE serves several steps and would otherwise
        // show a later one.
        idleUntil(screen.getResources().getResourceEntryName(iconId) + " ok", () -> iconOf(screen, iconId) == R.drawable.ic_ok_black_24dp);
        return lastPayload(command);
    }

    static byte[] lastPayload(Commands command) {
        // Null when the tag has not yet received that command.
        return Utils.smartDeviceForDashboardActivity.getLastPayload(command);
    }

    static int iconOf(Activity screen, int iconId) {
        ImageView icon = screen.findViewById(iconId);
        // 0 when the icon has no drawable, otherwise the resource id the drawable was created
        // from, compared with the ok and cancel icons.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    static void assertStepsOk(Activity screen, int... iconIds) {
        for (int id : iconIds) {
            // The resource entry name labels the failing step in the assertion message.
            assertEquals(screen.getResources().getResourceEntryName(id), R.drawable.ic_ok_black_24dp, iconOf(screen, id));
        }
    }

    static String latestMessageDialogTitle() {
        TextView title = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogTitle);
        // Null when no dialog was shown, the dialog has no title view or it is closed.
        return title == null || !ShadowDialog.getLatestDialog().isShowing() ? null : title.getText().toString();
    }

    static String query(Context app, String sql, String... args) {
        // Returns the first column of the first row, with args bound to the ? placeholders.
        return DatabaseUtils.stringForQuery(SQLiteHelper.getWritableDatabaseInstance(app), sql, args);
    }

    static String post(FactoryServer server, String path, String... fields) {
        List<NameValuePair> params = new ArrayList<>();
        // Fields come as name and value pairs; an odd count reads past the array and throws.
        for (int i = 0; i < fields.length; i += 2) {
            params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
        }
        // Posts through the app's own HTTP helper and returns the raw response body.
        return new HttpTaskSynchronized(null).doInBackground(server.url() + path, params, "").getResponse();
    }

    /** The server's white list row of that MAC, asked with the app's session: the association the server recorded. */
    static JSONArray serverWhitelistRow(FactoryServer server, Context app, String mac) throws Exception {
        JSONArray rows = new JSONObject(post(server, "Controllers/mobileV2/info/whitelist", "bdToken", SPreferences.getBdToken(app),
                "userName", USER, "PageNumber", "1")).getJSONArray("whitelist");
        // Row 0 is skipped; column 3 of each other row holds the MAC address matched here.
        for (int i = 1; i < rows.length(); i++) {
            if (mac.equals(rows.getJSONArray(i).getString(3))) {
                return rows.getJSONArray(i);
            }
        }
        throw new AssertionError("the server has no association of " + mac);
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xE8 becomes -24 and -59 stays as it is.
            result[i] = (byte) values[i];
        }
        return result;
    }

    static byte[] hex(String text) {
        // Two hex digits per byte, e.g. "A1" gives (byte) 161, which is -95; an odd trailing digit
        // is ignored.
        byte[] result = new byte[text.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    static byte[] concat(byte[]... parts) {
        // Joins the arrays in order into one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
