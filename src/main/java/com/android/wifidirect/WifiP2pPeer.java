package com.android.wifidirect;

import android.content.Context;

import com.android.wifidirect.connectivity.Device;

/**
 * An item of the peer list.
 */
public class WifiP2pPeer {

    /**
     * The Device is held by reference, so changes made to it show through this peer.
     */
    public Device device;

    public WifiP2pPeer(Context context, Device device) {
        this.device = device;
    }
}
