/*
 * Checks switching between legacy Wi-Fi mode and P2P mode through the settings switch of
 * WifiDirectActivity, under Robolectric. Each case starts the app through MainScreenTest's
 * helpers, clicks the switch, answers the warning dialogs, then sends the phone's state broadcasts
 * that unlock the switch. assertMode requires three places to agree: the stored preference, the
 * Connectivity held by the activity and the Connectivity held by the running service. tearDown
 * stops the services that each case started.
 */
package com.android.wifidirect;

import static com.android.wifidirect.MainScreenTest.answer;
import static com.android.wifidirect.MainScreenTest.dialog;
import static com.android.wifidirect.MainScreenTest.p2pState;
import static com.android.wifidirect.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.wifidirect.connectivity.Connectivity;
import com.android.wifidirect.service.WifiDirectService;
import com.android.wifidirect.ui.Switch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModeSwitchTest {

    @After
    public void tearDown() {
        MainScreenTest.stopServices();
    }

    /**
     * Reads the private mConnectivity field by reflection, so it works on the activity and on the
     * service alike and depends on that field name in both.
     */
    private static Connectivity connectivity(Object owner) {
        return ReflectionHelpers.getField(owner, "mConnectivity");
    }

    /** The activity's, the service's and the stored mode all say P2P (or all legacy). */
    private static void assertMode(WifiDirectActivity main, boolean p2p) {
        assertEquals(p2p, PreferenceSetting.isP2pMode(main));
        assertEquals(p2p, connectivity(main).isP2pMode());
        // Needs AppStart.wifiService to point at the running service, so it can only be called
        // after start.
        assertEquals(p2p, connectivity(AppStart.wifiService).isP2pMode());
    }

    /**
     * The switch lives on the settings screen, so the activity is moved there before the lookup by
     * id.
     */
    private static Switch toggle(WifiDirectActivity main) {
        MainScreenTest.toSettings(main);
        return main.findViewById(R.id.enable_p2p_switch);
    }

    @Test
    public void withoutP2pTheServiceStopsItselfTheScreenClosesAndBothEndCleanly() {
        // P2P mode is stored as wanted, so a stop seen below comes from the faked platform level,
        // not from the setting.
        PreferenceSetting.setP2pMode(AppStart.app(), true);
        int sdk = Build.VERSION.SDK_INT;
        // Android 2.x, where P2P connectivity is not had
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
        // SDK_INT is a static field, so the finally block puts the real level back; without it,
        // later cases in the same JVM would see level 10.
        try {
            ServiceController<WifiDirectService> service = Robolectric.buildService(WifiDirectService.class).create();
            // True only if the service called stopSelf while it was being created.
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // and the main screen closes at once
            ActivityController<WifiDirectActivity> main = Robolectric.buildActivity(WifiDirectActivity.class).create();
            assertTrue(main.get().isFinishing());
            main.destroy();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void legacyToP2pAsksFirstAndTheToggleUnlocksWhenTheNewStateIsReported() {
        WifiDirectActivity main = start(false, true);
        Switch toggle = toggle(main);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // The switch is disabled by the click itself, before the warning is answered.
        assertFalse(toggle.isEnabled());
        answer(dialog(R.string.warning_p2p_mode), AlertDialog.BUTTON_POSITIVE);
        assertMode(main, true);
        // The mode has changed everywhere, yet the switch stays locked until the phone reports a
        // P2P state; any state unlocks it, here DISABLED.
        assertFalse(toggle.isEnabled());
        p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED);
        assertTrue(toggle.isEnabled());
        assertTrue(toggle.isChecked());

        // back to legacy: no warning while not connected
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        toggle.performClick();
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(warning.isShowing());
        assertMode(main, false);
        assertFalse(toggle.isEnabled());
        // In legacy mode the unlock comes from a Wi-Fi state broadcast instead of a P2P one.
        MainScreenTest.wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertTrue(toggle.isEnabled());
        assertFalse(toggle.isChecked());
    }

    @Test
    public void cancelPutsTheToggleBackWithoutASwitchAndTheLockHoldsASecond() {
        WifiDirectActivity main = start(false, true);
        Switch toggle = toggle(main);
        Connectivity legacy = connectivity(main);

        toggle.performClick();
        AlertDialog warning = dialog(R.string.warning_p2p_mode);
        answer(warning, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        // Cancelling dismisses the warning and raises no other dialog.
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(warning.isShowing());
        // The same legacy Connectivity object stays in place, so no new one was built.
        assertSame(legacy, connectivity(main));
        assertMode(main, false);

        // the new state comes 300 ms after the toggle: it stays locked until 1 s has passed
        toggle.performClick();
        AppStart.idle(300);
        dialog(R.string.warning_p2p_mode).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what is queued now, so the confirmed switch has taken place before the state
        // broadcast is sent.
        AppStart.idle(0);
        main.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // Timeline from the click: state at 300 ms, still locked at 800 ms, unlocked at 1100 ms,
        // so the lock lasts at least 1 s from the click even when the state has already come.
        AppStart.idle(500);
        assertFalse(toggle.isEnabled());
        AppStart.idle(300);
        assertTrue(toggle.isEnabled());
        assertTrue(toggle.isChecked());
        assertMode(main, true);
    }

    @Test
    public void whileConnectedTheDisconnectWarningComesBeforeTheSwitch() {
        WifiDirectActivity main = start(false, true);
        // Powering on and joining a WLAN makes the activity connected, which adds a second warning
        // after the mode warning.
        main.findViewById(R.id.btn_power).performClick();
        MainScreenTest.wifiState(WifiManager.WIFI_STATE_ENABLED);
        MainScreenTest.joinWlan(main, "\"HomeNet\"");
        Switch toggle = toggle(main);

        toggle.performClick();
        answer(dialog(R.string.warning_p2p_mode), AlertDialog.BUTTON_POSITIVE);
        // Declining the disconnect warning undoes the whole switch, even though the mode warning
        // was accepted.
        answer(dialog(R.string.warning_disconnect), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(toggle.isChecked());
        assertTrue(toggle.isEnabled());
        assertMode(main, false);

        toggle.performClick();
        answer(dialog(R.string.warning_p2p_mode), AlertDialog.BUTTON_POSITIVE);
        answer(dialog(R.string.warning_disconnect), AlertDialog.BUTTON_POSITIVE);
        assertMode(main, true);
        // Accepting both warnings drops the connection: the private mConnected flag is cleared.
        assertFalse((Boolean) ReflectionHelpers.getField(main, "mConnected"));
    }
}
