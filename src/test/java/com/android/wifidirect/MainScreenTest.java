/*
 * Drives the app's main activity under Robolectric through its power button, profile name and
 * avatar, the flip to settings, the WLAN settings links and its exit paths, checking views,
 * started intents, stopped services and dialogs. The static helpers launch the app with
 * preferences preset and send system broadcasts (Wi-Fi, P2P, network state), idling the main
 * looper after each so the activity can react. Each test begins with start, and the @After hook
 * clears the proxy properties and stops services. A test that restarts partway calls stopServices
 * before its next start, so every scenario begins from a fresh launch.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.wifidirect.host.P2pPeersShadow;
import com.android.wifidirect.service.WifiDirectService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The main and settings screens as the app starts them; its helpers serve ModeSwitchTest and TipsTest. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after every test, failed ones included, so the proxy properties and running services
     * never carry over into the next test.
     */
    @After
    public void tearDown() {
        stopServices();
    }

    static void stopServices() {
        // The proxy set by start is a JVM-wide system property, so it stays in force for later
        // tests in the same JVM unless it is cleared here.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        AppStart.stopServices();
    }

    /** The main screen as the app starts it (guide seen), powered off; tipsSeen stores every tip as seen. */
    static WifiDirectActivity start(boolean p2pMode, boolean tipsSeen) {
        // the update check goes to a closed loopback port
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "1");
        Application app = AppStart.app();
        // All preferences are written before serveServices and launch, so the activity and
        // services read them from their very first run.
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        PreferenceSetting.setP2pMode(app, p2pMode);
        if (tipsSeen) {
            PreferenceSetting.setPowerClipped(app, true);
            PreferenceSetting.setCreateGroupClipped(app, true);
            PreferenceSetting.setConnectClipped(app, true);
            PreferenceSetting.setSlideClipped(app, true);
        }
        AppStart.serveServices();
        ReflectionHelpers.setStaticField(ProfileManager.class, "sManager", null); // it holds an earlier test's app
        WifiDirectActivity main = (WifiDirectActivity) AppStart.launch();
        // Lets the work queued by launch run first, so the state broadcasts below reach a fully
        // created screen.
        AppStart.idle(3500);
        // the phone tells its state (a sticky one Robolectric would hand over inside registerReceiver)
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        // Both states are sent because legacy mode follows the Wi-Fi state and P2P mode follows
        // the P2P state, as the power tests show.
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        return main;
    }

    /** The phone's Wi-Fi state broadcast; legacy mode reads the state from WifiManager. */
    static void wifiState(int state) {
        // The shadow's state is set before the broadcast, so code that queries WifiManager rather
        // than the intent extra sees the same value.
        shadowOf((WifiManager) AppStart.app().getSystemService(Context.WIFI_SERVICE)).setWifiState(state);
        AppStart.app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        AppStart.idle(1500);
    }

    /**
     * Unlike wifiState, this touches no manager shadow: the P2P state reaches the app only through
     * the broadcast extra.
     */
    static void p2pState(int state) {
        AppStart.app().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state));
        AppStart.idle(1500);
    }

    /** The phone joins a plain WLAN (no app hotspot) on loopback addresses. */
    static void joinWlan(WifiDirectActivity main, String ssid) {
        WifiManager wifi = (WifiManager) AppStart.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Callers pass the SSID in quotes, as Android reports it; the WLAN test expects the screen
        // to show it without them.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:aa");
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.serverAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connection info and DHCP shadows are filled in before this CONNECTED Wi-Fi
        // broadcast, so the app sees a complete network when it looks it up.
        AppStart.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        // the connection is reported from a worker thread
        waitFor(() -> !main.findViewById(R.id.tv_wlan_settings).isShown());
        // The extra idle lets UI work that follows the hidden settings link finish before the
        // caller asserts.
        AppStart.idle(500);
    }

    /** Runs the main looper until the condition holds, for at most 5 s of real time. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is checked before every round, so a condition that already holds returns
        // at once; otherwise up to 100 rounds of 50 ms sleep give about 5 s of real time.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                // The real sleep lets worker threads make progress; the idle after it runs
                // whatever they posted to the main looper.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of being swallowed and cutting the wait
                // short.
                throw new AssertionError(e);
            }
            AppStart.idle(50);
        }
        // Fails with an AssertionError if the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /** A send is under way: the service's notification center counts it as a send's start report does. */
    static void transferStarts() {
        WifiDirectService service = AppStart.wifiService;
        // The method is called by name through reflection, so renaming onTransferStart breaks this
        // helper only at run time.
        ReflectionHelpers.callInstanceMethod(service.getNotificationManager(), "onTransferStart");
        // Confirms the service now reports a transfer, which makes the power and exit paths show
        // their warning dialog.
        assertTrue(service.isFileTransferOnGoing());
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener is set, so this also asserts that
        // the view is wired.
        assertTrue(activity.findViewById(id).performClick());
    }

    static AlertDialog dialog(int message) {
        // Only the most recently created dialog is checked, so each call must come right after the
        // action that opens it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(AppStart.app().getString(message), shadowOf(dialog).getMessage().toString());
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static void answer(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // The idle lets the button's handler and what it triggers run before the caller checks the
        // result.
        AppStart.idle(1000);
    }

    static int drawable(Activity activity, int id) {
        // getCreatedFromResId yields the resource id the drawable was loaded from, so tests
        // compare R.drawable ids instead of pixels.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Flips to the settings screen and lets the turn end. */
    static void toSettings(WifiDirectActivity main) {
        click(main, R.id.btn_overflow);
        // One second of looper time covers the flip; the overflow test shows both animation covers
        // are gone after it.
        AppStart.idle(1000);
    }

    private static boolean settingsInFront(Activity main) {
        ViewGroup container = main.findViewById(R.id.layout_container);
        // The container's last child is drawn on top, so settings are in front exactly when their
        // layout is the last child.
        return container.getChildAt(container.getChildCount() - 1).getId() == R.id.layout_settings;
    }

    private static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // An explicit intent is named by its short class name, such as ".About", and an implicit
        // one by its action; getNextStartedActivity also removes the intent from the shadow's
        // queue.
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    private static void assertPower(Activity main, boolean on) {
        // Checks the label, both icons, the user list, the placeholder text and the background
        // colour, then checks the button is enabled again, since it stays disabled while a switch
        // is pending.
        assertEquals(on ? "Available" : "Unavailable", text(main, R.id.status_text));
        assertEquals(on ? R.drawable.status_available : R.drawable.status_disable, drawable(main, R.id.status_img));
        assertEquals(on ? R.drawable.btn_power_on : R.drawable.btn_power_off, drawable(main, R.id.btn_power));
        assertEquals(on, main.findViewById(R.id.panel_userlist).isShown());
        assertEquals(!on, main.findViewById(R.id.text_poweron).isShown());
        assertEquals(main.getColor(on ? android.R.color.white : android.R.color.darker_gray),
                ((ColorDrawable) main.findViewById(R.id.content_bg).getBackground()).getColor());
        assertTrue(main.findViewById(R.id.btn_power).isEnabled());
    }

    @Test
    public void powerInLegacyModeFollowsTheWifiStateAndAsksFirstWhileATransferRuns() {
        WifiDirectActivity main = start(false, true);
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        assertPower(main, false);

        // In legacy mode the click turns Wi-Fi on through WifiManager at once and disables the
        // button until a broadcast reports the new state.
        click(main, R.id.btn_power);
        assertFalse(main.findViewById(R.id.btn_power).isEnabled());
        assertTrue(wifi.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        assertEquals(main.getString(R.string.wifi_p2p_opening_device), text(main, R.id.text_poweron));
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertPower(main, true);

        click(main, R.id.btn_power);
        assertFalse(wifi.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        assertEquals(main.getString(R.string.wifi_p2p_closing_device), text(main, R.id.text_poweron));
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertPower(main, false);

        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        // With a send under way, the next click asks first: Wi-Fi stays on until the warning gets
        // a positive answer.
        transferStarts();
        click(main, R.id.btn_power);
        AlertDialog warning = dialog(R.string.warning_filetransfer_ongoing);
        assertTrue(wifi.isWifiEnabled());
        answer(warning, AlertDialog.BUTTON_POSITIVE);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void powerInP2pModeFollowsTheP2pState() {
        WifiDirectActivity main = start(true, true);
        assertPower(main, false);

        click(main, R.id.btn_power);
        // In P2P mode the click leaves WifiManager alone; the screen shows the opening text and
        // waits for P2P broadcasts.
        AppStart.idle(500);
        assertEquals(main.getString(R.string.wifi_p2p_opening_device), text(main, R.id.text_poweron));
        assertFalse(main.findViewById(R.id.btn_power).isEnabled());
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        // After the enabled broadcast, the test also reports this device with status AVAILABLE
        // before it checks the screen as powered on.
        WifiP2pDevice self = new WifiP2pDevice();
        self.deviceAddress = "02:00:00:00:00:01";
        self.status = WifiP2pDevice.AVAILABLE;
        main.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, self));
        AppStart.idle(500);
        assertPower(main, true);

        click(main, R.id.btn_power);
        AppStart.idle(500);
        assertEquals(main.getString(R.string.wifi_p2p_closing_device), text(main, R.id.text_poweron));
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertPower(main, false);
    }

    @Test
    public void nameSavesOnLosingFocusAndRenamesTheDeviceAndTheFaceChooserSetsTheAvatar() {
        WifiDirectActivity main = start(true, true);
        ProfileManager profile = ProfileManager.getProfileManager(main);
        // a new profile draws its portrait once and keeps it
        int portrait = main.getSharedPreferences("userprofile", Context.MODE_PRIVATE).getInt("user_photo", -1);
        assertTrue(portrait >= 0 && portrait < 9);
        assertEquals(portrait, profile.getUserPortrait());
        EditText name = main.findViewById(R.id.user_name);
        assertEquals(profile.getUserName(), name.getText().toString());

        // Focus is gained and then lost because the name is saved only when the field loses focus.
        assertTrue(name.requestFocus());
        name.setText("Alice");
        name.clearFocus();
        AppStart.idle(500);
        assertEquals("Alice", profile.getUserName());
        assertEquals("Alice", P2pPeersShadow.getDeviceName());

        name.requestFocus();
        // A name of spaces is refused: the profile keeps "Alice" and the field is reset to it.
        name.setText("   ");
        name.clearFocus();
        AppStart.idle(500);
        assertEquals("Alice", profile.getUserName());
        assertEquals("Alice", name.getText().toString());

        click(main, R.id.user_photo_background);
        AppStart.idle(500);
        GridView faces = (GridView) shadowOf(AppStart.app()).getLatestPopupWindow().getContentView();
        assertEquals(9, faces.getAdapter().getCount());
        // Position 4 is the fifth face, so the avatar becomes friend_avatar_5 and the stored
        // portrait becomes 4; positions count from 0, drawable names from 1.
        faces.performItemClick(faces.getChildAt(4), 4, 0);
        // the pick is stored from a worker thread
        waitFor(() -> drawable(main, R.id.user_photo) == R.drawable.friend_avatar_5);
        assertEquals(4, profile.getUserPortrait());
        assertFalse(shadowOf(AppStart.app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void overflowFlipsToSettingsWhoseRowsStartTheirScreensAndBackFlipsBack() {
        WifiDirectActivity main = start(false, true);
        click(main, R.id.btn_overflow);
        // Just after the click the flip is still running: the main cover holds a bitmap snapshot
        // and the settings cover is visible.
        assertTrue(main.findViewById(R.id.anim_cover_main).getBackground() instanceof BitmapDrawable);
        assertTrue(main.findViewById(R.id.anim_cover_settings).isShown());
        AppStart.idle(1000);
        assertTrue(settingsInFront(main));
        assertFalse(main.findViewById(R.id.anim_cover_main).isShown());
        assertTrue(main.findViewById(R.id.settings).isShown());

        int[] rows = {R.id.settings_common, R.id.settings_network, R.id.settings_blacklist, R.id.settings_whitelist,
                R.id.settings_userguide, R.id.settings_share, R.id.settings_about};
        String[] screens = {".CommonSettings", ".NetworkSettings", ".BlackWhiteList", ".BlackWhiteList", ".UserGuide",
                ".ShareApp", ".About"};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            // Only the blacklist row (i == 2) carries TYPE 1; every other row, whitelist included,
            // must carry 2 or no extra, since 2 is the default. peek leaves the intent queued for
            // startedActivity.
            assertEquals(i == 2 ? 1 : 2, shadowOf(main).peekNextStartedActivity().getIntExtra(BlackWhiteList.TYPE, 2));
            assertEquals(screens[i], startedActivity(main));
        }

        click(main, R.id.settings_back);
        AppStart.idle(1000);
        assertFalse(settingsInFront(main));
        assertTrue(main.findViewById(R.id.content_view).isShown());

        toSettings(main);
        // Back on the settings screen flips back to the main screen and does not finish the
        // activity.
        main.onBackPressed();
        AppStart.idle(1000);
        assertFalse(settingsInFront(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void wlanSettingsOpenTheSystemWifiSettings() {
        WifiDirectActivity main = start(false, true);
        click(main, R.id.btn_wlan_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).peekNextStartedActivity().getAction());
        // This read removes the first intent, so the next click's intent comes up next in the
        // queue.
        assertTrue((shadowOf(main).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        click(main, R.id.tv_wlan_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity(main));

        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        // Wi-Fi is powered on first; the name then appears without its quotes and opens the same
        // system settings screen.
        joinWlan(main, "\"HomeNet\"");
        assertTrue(main.findViewById(R.id.wlan_name).isShown());
        assertEquals("HomeNet", text(main, R.id.wlan_name));
        click(main, R.id.wlan_name);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity(main));
    }

    /** Whether the activity finished and stopped WifiDirectService since the last call. */
    private static boolean stoppedAndFinished(Activity main) {
        boolean stopped = false;
        // Drains every stopped-service intent since the previous call, and stopped ends up
        // reflecting the last one drained, so each call sees only what the step before it did.
        for (Intent intent; (intent = shadowOf(AppStart.app()).getNextStoppedService()) != null; ) {
            stopped = intent.getComponent().getClassName().equals(WifiDirectService.class.getName());
        }
        return stopped && main.isFinishing();
    }

    @Test
    public void exitRowAndBackStopTheServiceAndFinishButBackWhileConnectedMovesToTheBack() {
        WifiDirectActivity main = start(false, true);
        toSettings(main);
        transferStarts();
        // Exit during a transfer stops nothing until the warning gets a positive answer.
        assertFalse(stoppedAndFinished(main));
        click(main, R.id.settings_exit);
        assertFalse(stoppedAndFinished(main));
        answer(dialog(R.string.warning_filetransfer_ongoing), AlertDialog.BUTTON_POSITIVE);
        assertTrue(stoppedAndFinished(main));

        stopServices();
        main = start(false, true);
        assertFalse(stoppedAndFinished(main));
        // With no WLAN joined, back stops the service and finishes the activity.
        main.onBackPressed();
        assertTrue(stoppedAndFinished(main));

        stopServices();
        main = start(false, true);
        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        joinWlan(main, "\"HomeNet\"");
        assertFalse(stoppedAndFinished(main));
        // With a WLAN joined, back moves the task to the back, and the service keeps running.
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(stoppedAndFinished(main));

        // the settings screen's exit row, and this one once the service has gone, leave too
        stopServices();
        main = start(false, true);
        // An intent carrying SettingsActivity.EXIT set to true, delivered through onNewIntent,
        // ends the app the same way the exit row does.
        main.onNewIntent(new Intent().putExtra(SettingsActivity.EXIT, true));
        assertTrue(stoppedAndFinished(main));
        stopServices();
        main = start(false, true);
        toSettings(main);
        ((ServiceConnection) ReflectionHelpers.getField(main, "mServiceConnection")).onServiceDisconnected(null);
        click(main, R.id.settings_exit);
        assertTrue(stoppedAndFinished(main));
    }
}
