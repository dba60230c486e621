/*
 * Tests the screens that show and upload stored association records, the association screen's
 * menu, and the manufacturer choice. Rows come either from a real FFMB association run through
 * associate, or are written straight to the database by failOn, successOn and
 * FactoryUtils.CreateOfflineAssociation. The list screens are read back through shown, which
 * renders every group and child of an ExpandableListView. The failure screen's CSV backup is read
 * back through backupCsv. The list checks rely on days being ordered newest first and on each
 * stored date-time being grouped under its day.
 */
package com.melretia.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.config.SPreferences;
import com.lelibrary.androidlelibrary.sqlite.SQLiteHelper;
import com.lelibrary.androidlelibrary.sqlite.SqLiteFailAssignedDeviceModel;
import com.lelibrary.androidlelibrary.sqlite.SqLitePoolDataModel;
import com.lelibrary.androidlelibrary.sqlite.SqLiteSuccessAssociatedDeviceModel;
import com.melretia.factory.utils.FactoryUtils;
import com.opencsv.CSVReader;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordsAndMenusTest extends AppTestBase {
    /**
     * The dialog text when every stored association uploads.
     */
    private static final String UPLOADED = "All Association data was uploaded successfully";
    /**
     * The dialog text when a run also sends a REFUSED_MAC row that the server turns down.
     */
    private static final String SOME_NOT_UPLOADED = "Some associations could not be uploaded.";
    /** A tag of worker2: the server refuses it for worker1. */
    private static final String REFUSED_MAC = "E4:A1:10:10:00:03";

    private static String today() {
        // Uses Locale.US so the date matches the yyyy-MM-dd day label the list screens show for
        // rows made today.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private Activity associate(FactorySettings home, String coolerSN, String btSN, String expectedDialog) {
        // Always runs the FFMB screen, and the wait ends only on this exact dialog text.
        Activity screen = startAssociation(home, R.id.rbFFMB, false, coolerSN, btSN);
        waitFor("the dialog: " + expectedDialog, () -> expectedDialog.equals(latestMessageDialogText()));
        return screen;
    }

    private static <T extends Activity> T fromMenu(Activity screen, int itemId, Class<T> expected) {
        // Clicks the menu item, then returns the activity it started after checking it is of the
        // expected class.
        shadowOf(screen).clickMenuItem(itemId);
        return openNext(screen, expected);
    }

    private void failOn(String dateTime, String coolerId, String mac, String response) {
        // Uses one date-time both as the association time and as the failure time, so the row
        // lands in that day's group.
        SqLiteFailAssignedDeviceModel row = new SqLiteFailAssignedDeviceModel();
        row.setCoolerId(coolerId);
        row.setMacAddress(mac);
        row.setAssociatedOn(dateTime);
        row.setResponse(response);
        row.setFailDateTime(dateTime);
        row.save(app);
    }

    private void successOn(String dateTime, String coolerId, String mac) {
        // Like failOn, one date-time serves as both the association time and the success time.
        SqLiteSuccessAssociatedDeviceModel row = new SqLiteSuccessAssociatedDeviceModel();
        row.setCoolerId(coolerId);
        row.setMacAddress(mac);
        row.setAssociatedOn(dateTime);
        row.setSuccessDateTime(dateTime);
        row.save(app);
    }

    /** What the expanded list shows: each day, then its rows as "text1 / text2". */
    private static List<String> shown(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> lines = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Every group must already be expanded. Groups are rendered as expanded, and children
            // as not the last child.
            assertTrue(list.isGroupExpanded(g));
            View group = adapter.getGroupView(g, true, null, list);
            lines.add(((TextView) group.findViewById(android.R.id.text1)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View child = adapter.getChildView(g, c, false, null, list);
                // Each child line joins text1 and text2 with " / ", e.g. "CL-OLD / E4A110100009".
                lines.add(((TextView) child.findViewById(android.R.id.text1)).getText() + " / "
                        + ((TextView) child.findViewById(android.R.id.text2)).getText());
            }
        }
        return lines;
    }

    private List<String[]> backupCsv(FactoryFailAssociationInfo info) throws Exception {
        // The click must show the CSV Generated alert and write SmartCooler/TEST1.csv under
        // external storage. The file's first line must be the six-column header, which is checked
        // and then dropped from the result.
        info.findViewById(R.id.btn_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CSV Generated", latestAlertMessage());
        try (CSVReader reader = new CSVReader(new FileReader(new File(Environment.getExternalStorageDirectory(), "SmartCooler/TEST1.csv")))) {
            List<String[]> rows = reader.readAll();
            assertArrayEquals(new String[]{"Cooler SN", "BT SN", "BT MacAddress", "Associated On", "Failure DateTime", "Reason"}, rows.get(0));
            return rows.subList(1, rows.size());
        }
    }

    @Test
    public void associationMenuOpensRecordScreensHomeAndLogout() {
        Activity screen = associate(reachHome(), "CL-000001", "FFMB23001001", UPLOADED);

        // All clicks happen on the same association screen, and each must open its own record
        // screen or home.
        fromMenu(screen, R.id.action_upload_association_data, FactoryUploadAssociationData.class);
        fromMenu(screen, R.id.action_success_association_info, FactorySuccessAssociationInfo.class);
        fromMenu(screen, R.id.action_failure_association_info, FactoryFailAssociationInfo.class);
        fromMenu(screen, R.id.action_association_overview, FactoryAssociationOverview.class);
        fromMenu(screen, R.id.action_home, FactorySettings.class);

        // Logging out from this menu, once confirmed, goes to Login and sets the logout flag.
        shadowOf(screen).clickMenuItem(R.id.action_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SPreferences.getIsLogout(app));
    }

    @Test
    public void failureInfoShowsFailuresPerDayAndBacksThemUpToCsv() throws Exception {
        FactorySettings home = reachHome();
        // An old failure on 2024-03-01 gives a second day group below today's.
        failOn("2024-03-01 09:15:00.000", "CL-OLD", "E4:A1:10:10:00:09", "Device is not available for association");
        // The refused tag is stored offline with pool row 500200, so the association run below
        // uploads it too and the server refuses it.
        FactoryUtils.CreateOfflineAssociation(app, REFUSED_MAC, "CL-REFUSED",
                new SqLitePoolDataModel().getIBeaconPairFromPool(app, "SELECT * FROM PoolData WHERE ClientBeaconId = 500200"));
        Activity screen = associate(home, "CL-000001", "FFMB23001001", SOME_NOT_UPLOADED);

        android.database.sqlite.SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(app);
        // The refusal frees only its own pool row: 500200 goes back to 0, while 500001, taken by
        // the new association, stays at 1.
        assertEquals("the refused row frees no other association's pool row", 1,
                DatabaseUtils.longForQuery(db, "SELECT IsUsed FROM PoolData WHERE ClientBeaconId = 500001", null));
        assertEquals("the refused row frees its own pool row", 0,
                DatabaseUtils.longForQuery(db, "SELECT IsUsed FROM PoolData WHERE ClientBeaconId = 500200", null));
        FactoryFailAssociationInfo info = fromMenu(screen, R.id.action_failure_association_info, FactoryFailAssociationInfo.class);

        assertEquals("Failure Association Info", info.getTitle().toString());
        // Today's group comes first. The second text of each child is the same value the CSV
        // writes in its BT SN column.
        assertEquals(Arrays.asList(today(), "CL-REFUSED / E4A110100003", "2024-03-01", "CL-OLD / E4A110100009"),
                shown(info.findViewById(R.id.listviewData)));
        List<String[]> rows = backupCsv(info);
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("CL-REFUSED", "E4A110100003", REFUSED_MAC), Arrays.asList(rows.get(0)).subList(0, 3));
        // Only the first three columns and the reason of the refused row are checked; the reason
        // just has to contain the server's text.
        assertTrue(rows.get(0)[5].contains("Device is not available for association"));
        assertArrayEquals(new String[]{"CL-OLD", "E4A110100009", "E4:A1:10:10:00:09", "2024-03-01 09:15:00.000",
                "2024-03-01 09:15:00.000", "Device is not available for association"}, rows.get(1));
    }

    @Test
    public void failureInfoWithoutFailuresSaysSoAndGoesHome() {
        // With no failure rows stored, the screen shows this message, and pressing its button
        // opens home and finishes the screen.
        FactoryFailAssociationInfo info = open(FactoryFailAssociationInfo.class, new Intent(app, FactoryFailAssociationInfo.class));

        assertEquals("There are no Failed Associations", latestMessageDialogText());
        pressMessageDialogButton();
        assertEquals(FactorySettings.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void csvWritesEmptyFieldsAsEmptyAndKeepsSixColumns() throws Exception {
        // A row with only its failure time set leaves the other fields unset, and the CSV must
        // still write them as empty strings.
        SqLiteFailAssignedDeviceModel nulls = new SqLiteFailAssignedDeviceModel();
        nulls.setFailDateTime("2024-03-02 08:00:00.000");
        nulls.save(app);
        failOn("2024-03-02 08:30:00.000", "", "", "");
        FactoryFailAssociationInfo info = open(FactoryFailAssociationInfo.class, new Intent(app, FactoryFailAssociationInfo.class));

        List<String[]> rows = backupCsv(info);

        assertEquals(2, rows.size());
        // Rows come out newest failure first, so the 08:30 row comes before the 08:00 row.
        assertArrayEquals(new String[]{"", "", "", "2024-03-02 08:30:00.000", "2024-03-02 08:30:00.000", ""}, rows.get(0));
        assertArrayEquals(new String[]{"", "", "", "", "2024-03-02 08:00:00.000", ""}, rows.get(1));
    }

    @Test
    public void associationOverviewShowsTheDayWithItsCounts() {
        FactorySettings home = reachHome();
        // One refused offline row plus the new association gives one success and one failure on
        // today.
        FactoryUtils.CreateOfflineAssociation(app, REFUSED_MAC, "CL-REFUSED", null);
        Activity screen = associate(home, "CL-000001", "FFMB23001001", SOME_NOT_UPLOADED);

        FactoryAssociationOverview overview = fromMenu(screen, R.id.action_association_overview, FactoryAssociationOverview.class);

        assertEquals(Arrays.asList(today(), "Success : 1 / Fail : 1"), shown(overview.findViewById(R.id.factoryAssociationOverViewList)));
    }

    @Test
    public void overviewGroupsRowsOfEachDayOnceWithItsOwnCounts() {
        // The times sit at the edges of the days: 23:59:59 stays on 2024-03-01, and 00:00:01 goes
        // to 2024-03-02.
        successOn("2024-03-01 08:00:00.000", "CL-A", "E4:A1:10:10:00:11");
        successOn("2024-03-01 23:59:59.000", "CL-B", "E4:A1:10:10:00:12");
        failOn("2024-03-01 12:00:00.000", "CL-C", "E4:A1:10:10:00:13", "refused");
        failOn("2024-03-02 00:00:01.000", "CL-D", "E4:A1:10:10:00:14", "refused");
        failOn("2024-03-02 17:45:00.000", "CL-E", "E4:A1:10:10:00:15", "refused");

        FactoryAssociationOverview overview = open(FactoryAssociationOverview.class, new Intent(app, FactoryAssociationOverview.class));

        // Each day appears once, newest first: 2024-03-02 has 0 successes and 2 failures, and
        // 2024-03-01 has 2 and 1.
        assertEquals(Arrays.asList("2024-03-02", "Success : 0 / Fail : 2", "2024-03-01", "Success : 2 / Fail : 1"),
                shown(overview.findViewById(R.id.factoryAssociationOverViewList)));
    }

    @Test
    public void successInfoShowsTheSuccessesPerDay() {
        FactorySettings home = reachHome();
        successOn("2024-03-01 10:00:00.000", "CL-OLD", "E4:A1:10:10:00:09");
        Activity screen = associate(home, "CL-000001", "FFMB23001001", UPLOADED);

        FactorySuccessAssociationInfo info = fromMenu(screen, R.id.action_success_association_info, FactorySuccessAssociationInfo.class);

        assertEquals(Arrays.asList(today(), "CL-000001 / E4A110100001", "2024-03-01", "CL-OLD / E4A110100009"),
                shown(info.findViewById(R.id.listviewData)));
    }

    @Test
    public void uploadAssociationDataUploadsStoredRowsAndShowsTheCounts() {
        FactorySettings home = reachHome();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network so it can be put back after the offline association.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        setNetwork(null);
        // With no network, the association stays stored and shows the connection message. The
        // refused tag is then added offline next to it.
        Activity screen = associate(home, "CL-000001", "FFMB23001001", "Please check your internet connection and try again.");
        FactoryUtils.CreateOfflineAssociation(app, REFUSED_MAC, "CL-REFUSED", null);
        setNetwork(online);

        FactoryUploadAssociationData upload = fromMenu(screen, R.id.action_upload_association_data, FactoryUploadAssociationData.class);

        // Opening the upload screen is enough to start the upload; the test waits for its finished
        // status, then checks one success and one failure.
        waitFor("the upload to end", () -> "Upload completed".equals(text(upload, R.id.txtFrigoUploadAssociationStatus)));
        assertEquals("Success 1", text(upload, R.id.txtFrigoAssociationUploadSuccessCount));
        assertEquals("Fail 1", text(upload, R.id.txtFrigoAssociationUploadFailedCount));
        android.database.sqlite.SQLiteDatabase db = SQLiteHelper.getWritableDatabaseInstance(app);
        // After the upload, AssignedDevice is empty. The accepted row moves to
        // SuccessAssociatedDevice with the server's "Association saved" response, and the refused
        // one moves to FailAssignedDevice.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "AssignedDevice"));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "SuccessAssociatedDevice", "CoolerId = ? AND Response LIKE ?",
                new String[]{"CL-000001", "%Association saved%"}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "FailAssignedDevice", "CoolerId = ?", new String[]{"CL-REFUSED"}));
    }

    @Test
    public void manufacturerSelectionStoresTheCheckedManufacturerAndOpensHome() {
        ManufacturerSelectionActivity selection = open(ManufacturerSelectionActivity.class, new Intent(app, ManufacturerSelectionActivity.class));

        ((RadioButton) selection.findViewById(R.id.rbUBC)).setChecked(true);
        selection.findViewById(R.id.btnNext).performClick();

        // Checking the UBC radio must store manufacturer 2. The default of -1 makes a missing
        // value fail.
        assertEquals(2, SPreferences.getFactoryManufacturer(app, -1));
        assertEquals(FactorySettings.class.getName(), shadowOf(selection).getNextStartedActivity().getComponent().getClassName());
        assertTrue(selection.isFinishing());
    }
}
