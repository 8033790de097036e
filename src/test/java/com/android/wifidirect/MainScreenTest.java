package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.wifidirect.service.FileTransferService;
import com.android.wifidirect.service.WifiDirectService;

import com.android.wifidirect.host.P2pPeersShadow;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Plays the system for bindService, each service for its own intent; stopped in stopServices(). */
    static void serveServices() {
        Application app = AppStart.app();
        for (Class<? extends Service> cls : List.of(WifiDirectService.class, FileTransferService.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(cls).create();
            services.add(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls),
                    new ComponentName(app, cls), service.get().onBind(new Intent(app, cls)));
        }
    }

    @After
    public void tearDown() {
        stopServices();
    }

    static void stopServices() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        List<ServiceController<? extends Service>> started = new ArrayList<>(services);
        services.clear();
        for (ServiceController<? extends Service> service : started) {
            service.destroy();
        }
    }

    /** The main screen as the app starts it (guide seen), with the welcome's power-off settled. */
    static WifiDirectActivity start(boolean p2pMode, boolean tipsSeen) {
        // the update check goes to a closed loopback port
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
        Application app = AppStart.app();
        PreferenceSetting.setGuideVersion(app, AppContext.getVersionCode(app));
        PreferenceSetting.setP2pMode(app, p2pMode);
        if (tipsSeen) {
            PreferenceSetting.setPowerClipped(app, true);
            PreferenceSetting.setCreateGroupClipped(app, true);
            PreferenceSetting.setConnectClipped(app, true);
            PreferenceSetting.setSlideClipped(app, true);
        }
        serveServices();
        ReflectionHelpers.setStaticField(ProfileManager.class, "sManager", null); // holds an earlier test's app
        WifiDirectActivity main = (WifiDirectActivity) AppStart.launch();
        AppStart.idle(3500);
        // the phone tells the state it has (Robolectric would hand a sticky one over inside registerReceiver)
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        return main;
    }

    /** The phone's Wi-Fi state broadcast; legacy mode reads the state from WifiManager. */
    static void wifiState(int state) {
        shadowOf((WifiManager) AppStart.app().getSystemService(Context.WIFI_SERVICE)).setWifiState(state);
        Intent intent = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_WIFI_STATE, state);
        AppStart.app().sendBroadcast(intent);
        AppStart.idle(1500);
    }

    static void p2pState(int state) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
        AppStart.app().sendBroadcast(intent);
        AppStart.idle(1500);
    }

    static void thisDevice(int status) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = "02:00:00:00:00:01";
        device.status = status;
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device);
        AppStart.app().sendBroadcast(intent);
        AppStart.idle(500);
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    static AlertDialog dialog(int message) {
        ShadowAlertDialog dialog = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(AppStart.app().getString(message), dialog.getMessage().toString());
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answer(AlertDialog dialog, int which) {
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        AppStart.idle(1000);
    }

    static int drawable(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** The phone joins a plain WLAN (not an app hotspot), on loopback addresses. */
    static void joinWlan(WifiDirectActivity main, String ssid) {
        WifiManager wifi = (WifiManager) AppStart.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:aa");
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.serverAddress = 0x0100007f;
        dhcp.netmask = 0x00ffffff;
        shadowOf(wifi).setDhcpInfo(dhcp);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AppStart.app().sendBroadcast(intent);
        // the connection is reported from a worker thread
        waitFor(() -> !main.findViewById(R.id.tv_wlan_settings).isShown());
        AppStart.idle(500);
    }

    /** Runs the main looper until the condition holds, for at most 5 s of real time. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            AppStart.idle(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A send is under way: the service's notification center counts it as a send's start report does. */
    static void transferStarts() {
        WifiDirectService service = (WifiDirectService) services.get(0).get();
        ReflectionHelpers.callInstanceMethod(service.getNotificationManager(), "onTransferStart");
        assertTrue(service.isFileTransferOnGoing());
    }

    static String startedActivity(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction();
    }

    /** Flips to the settings screen and lets the turn end. */
    static void toSettings(WifiDirectActivity main) {
        click(main, R.id.btn_overflow);
        AppStart.idle(1000);
    }

    static boolean settingsInFront(Activity main) {
        ViewGroup container = main.findViewById(R.id.layout_container);
        return container.getChildAt(container.getChildCount() - 1).getId() == R.id.layout_settings;
    }

    private static void assertPower(Activity main, boolean on) {
        assertEquals(on ? "Available" : "Unavailable", text(main, R.id.status_text));
        assertEquals(on ? R.drawable.status_available : R.drawable.status_disable, drawable(main, R.id.status_img));
        assertEquals(on ? R.drawable.btn_power_on : R.drawable.btn_power_off, drawable(main, R.id.btn_power));
        assertEquals(on, main.findViewById(R.id.panel_userlist).isShown());
        assertEquals(!on, main.findViewById(R.id.text_poweron).isShown());
        assertEquals(AppStart.app().getResources().getColor(on ? android.R.color.white : android.R.color.darker_gray),
                ((ColorDrawable) main.findViewById(R.id.content_bg).getBackground()).getColor());
        assertTrue(main.findViewById(R.id.btn_power).isEnabled());
    }

    @Test
    public void powerInLegacyModeFollowsTheWifiState() {
        WifiDirectActivity main = start(false, true);
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        assertPower(main, false);

        click(main, R.id.btn_power);
        assertFalse(main.findViewById(R.id.btn_power).isEnabled());
        assertTrue(wifi.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_ENABLING);
        assertEquals(AppStart.app().getString(R.string.wifi_p2p_opening_device), text(main, R.id.text_poweron));
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertPower(main, true);

        click(main, R.id.btn_power);
        assertFalse(wifi.isWifiEnabled());
        wifiState(WifiManager.WIFI_STATE_DISABLING);
        assertEquals(AppStart.app().getString(R.string.wifi_p2p_closing_device), text(main, R.id.text_poweron));
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertPower(main, false);
    }

    @Test
    public void powerInP2pModeFollowsTheP2pState() {
        WifiDirectActivity main = start(true, true);
        assertPower(main, false);

        click(main, R.id.btn_power);
        AppStart.idle(500);
        assertEquals(AppStart.app().getString(R.string.wifi_p2p_opening_device), text(main, R.id.text_poweron));
        assertFalse(main.findViewById(R.id.btn_power).isEnabled());
        p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        thisDevice(WifiP2pDevice.AVAILABLE);
        assertPower(main, true);

        click(main, R.id.btn_power);
        AppStart.idle(500);
        assertEquals(AppStart.app().getString(R.string.wifi_p2p_closing_device), text(main, R.id.text_poweron));
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertPower(main, false);
    }

    @Test
    public void aTransferRunningAsksBeforePowerOff() {
        WifiDirectActivity main = start(false, true);
        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        transferStarts();

        click(main, R.id.btn_power);
        WifiManager wifi = (WifiManager) main.getSystemService(Context.WIFI_SERVICE);
        AlertDialog warning = dialog(R.string.warning_filetransfer_ongoing);
        assertTrue(wifi.isWifiEnabled());
        answer(warning, AlertDialog.BUTTON_POSITIVE);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void profileNameSavesOnLosingFocusAndAvatarComesFromTheFaceChooser() {
        WifiDirectActivity main = start(true, true);
        ProfileManager profile = ProfileManager.getProfileManager(main);
        EditText name = main.findViewById(R.id.user_name);
        assertEquals(profile.getUserName(), name.getText().toString());

        assertTrue(name.requestFocus());
        name.setText("Alice");
        main.findViewById(R.id.btn_power).requestFocus();
        name.clearFocus();
        AppStart.idle(500);
        assertEquals("Alice", profile.getUserName());
        assertEquals("Alice", P2pPeersShadow.getDeviceName());

        name.requestFocus();
        name.setText("   ");
        name.clearFocus();
        AppStart.idle(500);
        assertEquals("Alice", profile.getUserName());
        assertEquals("Alice", name.getText().toString());

        click(main, R.id.user_photo_background);
        AppStart.idle(500);
        GridView faces = (GridView) shadowOf(AppStart.app()).getLatestPopupWindow().getContentView();
        assertEquals(9, faces.getAdapter().getCount());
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
        assertTrue(main.findViewById(R.id.anim_cover_main).getBackground() instanceof BitmapDrawable);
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
            Intent intent = shadowOf(main).peekNextStartedActivity();
            assertEquals(screens[i], startedActivity(main));
            if (i == 2 || i == 3) {
                assertEquals(i - 1, intent.getIntExtra(BlackWhiteList.TYPE, 0));
            }
        }

        click(main, R.id.settings_back);
        AppStart.idle(1000);
        assertFalse(settingsInFront(main));
        assertTrue(main.findViewById(R.id.content_view).isShown());

        toSettings(main);
        main.onBackPressed();
        AppStart.idle(1000);
        assertFalse(settingsInFront(main));
        assertFalse(main.isFinishing());
    }

    @Test
    public void wlanSettingsOpenTheSystemWifiSettings() {
        WifiDirectActivity main = start(false, true);
        click(main, R.id.btn_wlan_settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity(main));
        click(main, R.id.tv_wlan_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        joinWlan(main, "\"HomeNet\"");
        assertEquals("HomeNet", text(main, R.id.wlan_name));
        assertTrue(main.findViewById(R.id.wlan_name).isShown());
        click(main, R.id.wlan_name);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, startedActivity(main));
    }

    private static boolean stopsTheServiceAndFinishes(Activity main) {
        Intent stopped;
        boolean serviceStopped = false;
        while ((stopped = shadowOf(AppStart.app()).getNextStoppedService()) != null) {
            serviceStopped = stopped.getComponent().getClassName().equals(WifiDirectService.class.getName());
        }
        return serviceStopped && main.isFinishing();
    }

    @Test
    public void exitRowAndBackStopTheServiceAndFinishButBackWhileConnectedMovesToTheBack() {
        WifiDirectActivity main = start(false, true);
        toSettings(main);
        transferStarts();
        click(main, R.id.settings_exit);
        assertFalse(stopsTheServiceAndFinishes(main));
        answer(dialog(R.string.warning_filetransfer_ongoing), AlertDialog.BUTTON_POSITIVE);
        assertTrue(stopsTheServiceAndFinishes(main));

        stopServices();
        main = start(false, true);
        main.onBackPressed();
        assertTrue(stopsTheServiceAndFinishes(main));

        stopServices();
        main = start(false, true);
        click(main, R.id.btn_power);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        joinWlan(main, "\"HomeNet\"");
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());
    }
}
