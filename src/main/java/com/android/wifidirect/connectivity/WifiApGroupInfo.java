/*
 * Exposes a soft access point's settings through GroupInfo. The group name and password are the
 * SSID and pre-shared key of the given WifiConfiguration, or null when no configuration was given.
 * getClientList returns a new empty list on every call, and isAp reports true.
 */
package com.android.wifidirect.connectivity;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * AP group info.
 */
public class WifiApGroupInfo implements GroupInfo{

    private WifiConfiguration mConfig;
    private WifiManager mWifiManager;

    public WifiApGroupInfo(WifiManager wifiManager, WifiConfiguration configuration) {
        super();
        mWifiManager = wifiManager;
        mConfig = configuration;
    }

    @Override
    public String getGroupName() {
        return mConfig == null ? null : mConfig.SSID;
    }

    @Override
    public String getPassword() {
        return mConfig == null ? null : mConfig.preSharedKey;
    }

    @Override
    public Collection<Device> getClientList() {
        mWifiManager.getConfiguredNetworks();
        ArrayList<Device> clients = new ArrayList<Device>();
        return clients;
    }

    @Override
    public boolean isAp() {
        return true;
    }
}
