/*
 * Runs the EGH account features against a local HTTP server. Each test starts an EghServer on a
 * free port with one account and points the app's EGHServer preference at it. It then drives
 * EGHActivity, MainActivity or the Log tab and checks both the preferences and the days the server
 * stores. The post helper plays a second device on the same account, writing or reading days
 * directly. Server amounts are 100 times the local cup value, so 3 local cups appear as 300.
 */
package com.oblanex.justdrinkwater;

import static com.oblanex.justdrinkwater.AppDriver.day;
import static com.oblanex.justdrinkwater.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import egh.EghServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EGHSyncTest {
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // every URL.
        server = EghServer.start(0, "alice:1234:" + day(-40) + ":900");
        // Stored before any activity opens, so every request the app makes goes to this server.
        prefs("Prefs").edit().putString("EGHServer", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** What another device of the account sends, or asks for, on its own. */
    private String post(String path, String trackData) throws IOException {
        // Sends a form-encoded POST carrying the account's username and password and the
        // URL-encoded trackData, then returns the whole response body.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + path).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("username=alice&password=1234&trackData=" + URLEncoder.encode(trackData, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject serverDays() throws Exception {
        // Empty trackData asks for the account's days, returned as a JSON object keyed by
        // yyyy-MM-dd date.
        return new JSONObject(post("/itrack/water/requestcups/", ""));
    }

    private static ActivityController<EGHActivity> open() {
        return AppDriver.open(EGHActivity.class, null);
    }

    private static void connect(EGHActivity egh, String username, String pin) {
        egh.usernameText.setText(username);
        egh.mobilePinText.setText(pin);
        // The click only starts the work; idle runs the posted task so its result is in place
        // before any assertion.
        egh.buttonLogin.performClick();
        AppDriver.idle();
    }

    private static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    private static void storeAccount(String pin) {
        // Writes a connected account straight into Prefs, skipping the login screen.
        prefs("Prefs").edit().putString("EGHUsername", "alice").putString("EGHMobilePin", pin).putBoolean("EGHConnected", true).commit();
    }

    @Test
    public void connectSendsNothingWithoutCredentialsOrNetwork() {
        ActivityController<EGHActivity> controller = open();
        EGHActivity egh = controller.get();
        // An empty username is rejected before any request: a dialog names the missing fields and
        // no progress dialog is created.
        connect(egh, "", "1234");
        assertEquals("Enter Credentials: Please fill in Username and Mobile Pin", latestDialog());
        assertNull(egh.pd);

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the second attempt stops at a toast and the account stays
        // unconnected.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        controller.pause().resume();
        connect(egh, "alice", "1234");
        assertEquals("The internet is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(egh.pd);
        assertFalse(prefs("Prefs").getBoolean("EGHConnected", false));
    }

    @Test
    public void connectStoresTheAccountTakesTheGoalAndMergesBothWays() throws Exception {
        // Before connecting, the server holds 300 and 100 for days -1 and -2, while the device
        // holds 2 and 4 for those days and, far back, 5 on day -40.
        post("/itrack/water/cups/", "{" + day(-1) + ":300," + day(-2) + ":100}");
        prefs("LogData").edit().putFloat(day(-1), 2f).putFloat(day(-2), 4f).putFloat(day(-40), 5f).commit();
        EGHActivity egh = open().get();
        connect(egh, "alice", "1234");

        assertEquals("alice", prefs("Prefs").getString("EGHUsername", ""));
        assertEquals("1234", prefs("Prefs").getString("EGHMobilePin", ""));
        assertTrue(prefs("Prefs").getBoolean("EGHConnected", false));
        assertEquals("Disconnect", egh.buttonLogin.getText().toString());
        assertTrue(egh.buttonSync.isEnabled());
        assertEquals(View.GONE, egh.loginLayout.getVisibility());
        // The goal is taken from the server's account, not from the device.
        assertEquals(9f, prefs("Prefs").getFloat("goal", 0), 0);
        // The merge keeps the larger amount for each day: day -1 becomes max(2, 3) = 3 cups, and
        // day -2 stays max(4, 1) = 4, which is sent back as 400.
        assertEquals(3f, prefs("LogData").getFloat(day(-1), 0), 0);
        assertEquals(4f, prefs("LogData").getFloat(day(-2), 0), 0);
        JSONObject days = serverDays();
        // Only a 30-day window, from today back to day -29, is sent, with unlogged days as 0, so
        // the day -40 entry never reaches the server.
        assertEquals(30, days.length());
        assertEquals(400, days.getInt(day(-2)));
        assertEquals(0, days.getInt(day(-29)));
        assertFalse(days.has(day(-40)));
        assertEquals("EGH Connected: Data Sent & Received", latestDialog());
        assertEquals("Challenge Completed!", egh.weekLabel.getText().toString());
        assertEquals("Sync Complete", ShadowToast.getTextOfLatestToast());
        assertEquals(day(-40), prefs("Prefs").getString("systemLastDate", ""));
    }

    @Test
    public void wrongPinDoesNotConnect() {
        EGHActivity egh = open().get();
        connect(egh, "alice", "4321");
        // A refused PIN leaves no trace: the username key is never written, unlike disconnect,
        // which writes an empty one.
        assertEquals("EGHConnect: Could not connect.", latestDialog());
        assertFalse(prefs("Prefs").getBoolean("EGHConnected", false));
        assertNull(prefs("Prefs").getString("EGHUsername", null));
        assertEquals("Connect", egh.buttonLogin.getText().toString());
    }

    @Test
    public void syncButtonRetrievesThenSends() throws Exception {
        storeAccount("1234");
        EGHActivity egh = open().get();
        // The server gains day -3 only after the activity has opened, so the click itself must
        // fetch it before sending today's single cup as 100.
        post("/itrack/water/cups/", "{" + day(-3) + ":500}");
        prefs("LogData").edit().putFloat(day(0), 1f).commit();
        egh.buttonSync.performClick();
        AppDriver.idle();
        assertEquals(5f, prefs("LogData").getFloat(day(-3), 0), 0);
        JSONObject days = serverDays();
        assertEquals(100, days.getInt(day(0)));
        assertEquals(500, days.getInt(day(-3)));
        assertEquals("EGH Connected: Data Sent & Received", latestDialog());
    }

    @Test
    public void disconnectClearsTheAccountAndShowsTheLogin() {
        storeAccount("1234");
        EGHActivity egh = open().get();
        assertEquals("Disconnect", egh.buttonLogin.getText().toString());
        egh.buttonLogin.performClick();
        // Disconnect stores an empty username rather than removing the key, and the screen returns
        // to the login layout with sync disabled.
        assertEquals("", prefs("Prefs").getString("EGHUsername", null));
        assertFalse(prefs("Prefs").getBoolean("EGHConnected", true));
        assertEquals(View.VISIBLE, egh.loginLayout.getVisibility());
        assertEquals("Connect", egh.buttonLogin.getText().toString());
        assertFalse(egh.buttonSync.isEnabled());
    }

    @Test
    public void averagesGraphDrawsFromLoggedDays() {
        prefs("LogData").edit().putFloat(day(0), 2.5f).putFloat(day(-1), 3f).commit();
        EGHActivity egh = open().get();
        assertSame(egh.theFrameLayout, egh.drawView.getParent());
        // The view is laid out by hand to a fixed size so that draw runs its full path; the test
        // only requires drawing not to throw.
        egh.drawView.layout(0, 0, 480, 300);
        egh.drawView.draw(new Canvas(Bitmap.createBitmap(480, 300, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void logButtonSendsTheNewAmount() throws Exception {
        storeAccount("1234");
        LogTab log = AppDriver.showTab(AppDriver.start().get(), 1);
        // Position 5 is 2.5 cups, which reaches the server as 250.
        AppDriver.select(log.spinner, 5);
        log.buttonPushCups.performClick();
        AppDriver.idle();
        assertEquals(250, serverDays().getInt(day(0)));
    }

    @Test
    public void mainActivitySyncsOnResumeAndDropsARefusedAccount() throws Exception {
        storeAccount("1234");
        post("/itrack/water/cups/", "{" + day(-1) + ":600}");
        prefs("LogData").edit().putFloat(day(0), 2f).commit();
        // Starting MainActivity with a stored account syncs both ways on resume: day -1 comes back
        // as 6 cups, and today's 2 cups go up as 200.
        AppDriver.start();
        assertEquals(6f, prefs("LogData").getFloat(day(-1), 0), 0);
        assertEquals(200, serverDays().getInt(day(0)));
        assertTrue(prefs("Prefs").getBoolean("EGHConnected", false));
        assertTrue(prefs("Prefs").getBoolean("achievement0", false));

        // Storing the account again with a PIN the server refuses makes the next start drop it,
        // removing the username outright.
        storeAccount("9999");
        AppDriver.start();
        assertFalse(prefs("Prefs").getBoolean("EGHConnected", true));
        assertNull(prefs("Prefs").getString("EGHUsername", null));
    }

    @Test
    public void anUnreachableServerKeepsTheAccount() {
        storeAccount("1234");
        prefs("LogData").edit().putFloat(day(0), 2f).commit();
        // With the server stopped, the request fails rather than being refused. The account stays
        // connected, and achievements are still awarded from local data.
        server.stop(0);
        AppDriver.start();
        assertTrue(prefs("Prefs").getBoolean("achievement0", false));
        EGHActivity egh = open().get();
        assertEquals("EGHConnect: Could not connect.", latestDialog());
        assertEquals("Disconnect", egh.buttonLogin.getText().toString());
        assertEquals("alice", prefs("Prefs").getString("EGHUsername", null));
        assertTrue(prefs("Prefs").getBoolean("EGHConnected", false));
    }
}
