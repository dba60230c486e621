package com.melretia.factory;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.lelibrary.androidlelibrary.connectivity.HttpTaskSynchronized;
import com.lelibrary.androidlelibrary.model.HttpModel;
import com.melretia.services.BackgroundService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import factoryserver.FactoryServer;

/**
 * The app's host for the tests: the stand-in factory server, a user who grants what the app asks
 * for, and helpers that drive the screens as that user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String USER = "worker1";
    protected static final String PASSWORD = "pass123";

    protected FactoryServer server;
    protected Application app;
    private HttpServer portal;

    @Before
    public void startServer() {
        server = FactoryServer.start();
        System.setProperty("factory.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @After
    public void stopServer() {
        server.stop();
        if (portal != null) {
            portal.stop(0);
        }
    }

    /**
     * Puts a captive portal between the app and the server: the requests that the rule picks by
     * path and form get 200 and an HTML page, the others pass on to the server.
     */
    protected void htmlPageFor(BiPredicate<String, String> pathAndForm) throws IOException {
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            HttpModel reply = pathAndForm.test(exchange.getRequestURI().getPath().substring(1), form) ? null
                    : new HttpTaskSynchronized(null).doInBackground(server.url() + exchange.getRequestURI().toString().substring(1), null, form);
            byte[] body = (reply == null ? "<html><body>Sign in to this network</body></html>" : reply.getResponse()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 200 : reply.getStatusCode(), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        portal.start();
        String serverHost = server.url().substring("http://".length(), server.url().length() - 1);
        SharedPreferences preferences = app.getSharedPreferences("SPreferences", Context.MODE_PRIVATE);
        preferences.edit().putString("ServerList", preferences.getString("ServerList", "")
                .replace(serverHost, "127.0.0.1:" + portal.getAddress().getPort())).commit();
    }

    /** Runs the main looper, letting background work and delayed posts happen, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("Timed out waiting for " + what);
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T openNext(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return open(expected, intent);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the alert on screen; progress dialogs and alerts without a message don't count. */
    protected static String latestAlertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
            return null;
        }
        return shadowOf(dialog).getMessage().toString();
    }

    /** The phone's network: null turns it off. */
    protected void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** The message of the app's own message dialog (dialog_frigoglass_message), or null. */
    protected static String latestMessageDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.txtDialogMessage) == null) {
            return null;
        }
        return ((TextView) dialog.findViewById(R.id.txtDialogMessage)).getText().toString();
    }

    protected static void pressMessageDialogButton() {
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Login as a new user: picks the first server, types the credentials and taps Login. */
    protected Login typeLogin(String user, String password) {
        Login login = open(Login.class, new Intent(app, Login.class));
        waitFor("the server list", () -> !com.lelibrary.androidlelibrary.config.ServerConfig.getOfflineList(app).isEmpty());
        login.findViewById(R.id.txtServerSelect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) login.findViewById(R.id.edtUserName)).setText(user);
        ((TextView) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        return login;
    }

    /** Runs the sync service that Login started, as the system would, until it stops. */
    protected BackgroundService runStartedSync() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("Login started no sync", intent);
        return Robolectric.buildService(BackgroundService.class, intent).create().startCommand(0, 1).get();
    }

    /** Logs in online and returns the screen that the sync opened. */
    protected Intent loginOnline() {
        Login login = typeLogin(USER, PASSWORD);
        runStartedSync();
        waitFor("the screen after login", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** From the client choice after login: picks the client at that position and a batch of 200. */
    protected FactorySettings chooseClientAndBatch(FactoryChooseBottler bottler, int position) {
        android.widget.ListView clients = bottler.findViewById(R.id.lvClients);
        clients.performItemClick(null, position, position);
        FactoryChooseBatch batch = openNext(bottler, FactoryChooseBatch.class);
        ((android.widget.RadioButton) batch.findViewById(R.id.rb200)).setChecked(true);
        batch.findViewById(R.id.btnChooseBatch).performClick();
        waitFor("the pool download", () -> shadowOf(batch).peekNextStartedActivity() != null);
        return openNext(batch, FactorySettings.class);
    }

    /** Logs in online and downloads a batch of the first client: the home screen. */
    protected FactorySettings reachHome() {
        FactoryChooseBottler bottler = open(FactoryChooseBottler.class, loginOnline());
        return chooseClientAndBatch(bottler, 0);
    }

    /** From the home screen: picks the device (radio id) and the place, then types the two serial numbers. */
    protected Activity startAssociation(FactorySettings home, int deviceRadioId, boolean advertisementOn, String coolerSN, String btSN) {
        ((android.widget.RadioButton) home.findViewById(deviceRadioId)).setChecked(true);
        ((android.widget.RadioButton) home.findViewById(advertisementOn ? R.id.rbAdvertisementON : R.id.rbAdvertisementOFF)).setChecked(true);
        home.findViewById(R.id.btnNext).performClick();
        FactoryAssociationCoolerSN coolerSNScreen = openNext(home, FactoryAssociationCoolerSN.class);
        ((TextView) coolerSNScreen.findViewById(R.id.edtCoolerSN)).setText(coolerSN);
        ((TextView) coolerSNScreen.findViewById(R.id.edtBTSN)).setText(btSN);
        coolerSNScreen.findViewById(R.id.btnNext).performClick();
        Intent intent = shadowOf(coolerSNScreen).getNextStartedActivity();
        assertNotNull("no association screen opened", intent);
        return Robolectric.buildActivity(associationScreen(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> associationScreen(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
