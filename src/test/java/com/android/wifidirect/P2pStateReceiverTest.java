/*
 * Sends the phone's P2P and Wi-Fi state broadcasts to the application and checks, through
 * Robolectric's record of started and stopped services, that the receiver registered in the
 * manifest starts WifiDirectService when P2P turns on and stops it when P2P turns off. Wi-Fi state
 * on its own must neither start nor stop the service.
 */
package com.android.wifidirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.android.wifidirect.service.WifiDirectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WifiP2pEnableReceiver as the manifest registers it, hearing the phone's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class P2pStateReceiverTest {

    private final Application mApp = AppStart.app();
    private final ComponentName mService = new ComponentName(mApp, WifiDirectService.class);

    @Test
    public void p2pOnStartsTheServiceAndP2pOffStopsIt() {
        mApp.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        // The broadcast is delivered through the main looper, so the looper runs for 100 ms before
        // the record is read.
        AppStart.idle(100);
        assertEquals(mService, shadowOf(mApp).getNextStartedService().getComponent());

        mApp.sendBroadcast(p2pState(WifiP2pManager.WIFI_P2P_STATE_DISABLED));
        AppStart.idle(100);
        assertEquals(mService, shadowOf(mApp).getNextStoppedService().getComponent());
    }

    @Test
    public void wifiStateAloneLeavesTheServiceWhereP2pIsSupported() {
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        AppStart.idle(100);
        // Both are null: neither Wi-Fi on nor Wi-Fi off caused a start or a stop.
        assertNull(shadowOf(mApp).getNextStartedService());
        assertNull(shadowOf(mApp).getNextStoppedService());
    }

    /**
     * Has the same shape as the platform's broadcast: the action plus the state in
     * EXTRA_WIFI_STATE.
     */
    private static Intent p2pState(int state) {
        return new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, state);
    }
}
