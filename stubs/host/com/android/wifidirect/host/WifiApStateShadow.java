package com.android.wifidirect.host;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the phone's hotspot state, which Robolectric's WifiManager shadow does not serve
 * (getWifiApState answers 0): the hotspot cannot come up at SDK 35, so it reports it disabled, as
 * the phone does. Named in robolectric.properties; the rest of Wi-Fi is Robolectric's.
 */
@Implements(WifiManager.class)
public class WifiApStateShadow extends ShadowWifiManager {

    /** WifiManager.WIFI_AP_STATE_DISABLED. */
    private static final int WIFI_AP_STATE_DISABLED = 11;

    @Implementation
    protected int getWifiApState() {
        // Always disabled, unlike WifiManager's live hotspot state.
        return WIFI_AP_STATE_DISABLED;
    }
}
