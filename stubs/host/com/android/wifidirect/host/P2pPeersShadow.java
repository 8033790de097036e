package com.android.wifidirect.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the phone's Wi-Fi Direct peer discovery, which Robolectric's WifiP2pManager shadow does not
 * serve: discoverPeers reports success and requestPeers hands back the peers that the run set; and its
 * rename, setDeviceName, which it records and reports done.
 * Its state is kept by the test's own WifiP2pManager, so each test starts with none.
 * Named in robolectric.properties; the rest of Wi-Fi Direct is Robolectric's.
 */
@Implements(WifiP2pManager.class)
public class P2pPeersShadow extends ShadowWifiP2pManager {

    private final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

    private String deviceName;

    private static P2pPeersShadow current() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WifiP2pManager.class));
    }

    /** The peers that the next requestPeers reports. */
    public static void setPeers(WifiP2pDevice... devices) {
        ArrayList<WifiP2pDevice> peers = current().peers;
        peers.clear();
        peers.addAll(Arrays.asList(devices));
    }

    /**
     * Always reports success, unlike a device, where discovery can fail through onFailure.
     */
    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    /** The name that the last setDeviceName gave this device. */
    public static String getDeviceName() {
        return current().deviceName;
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel channel, String name, final WifiP2pManager.ActionListener listener) {
        deviceName = name;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
