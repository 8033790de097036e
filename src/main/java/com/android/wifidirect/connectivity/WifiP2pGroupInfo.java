/*
 * Adapts a platform WifiP2pGroup to GroupInfo and reads the name, passphrase and clients from the
 * wrapped group on each call. The group must be non-null; requestGroupInfo passes a null group on
 * as null instead of wrapping it.
 */
package com.android.wifidirect.connectivity;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Wifi p2p group info.
 */
public class WifiP2pGroupInfo implements GroupInfo {

    private final WifiP2pGroup mGroup;

    public WifiP2pGroupInfo(WifiP2pGroup group) {
        super();
        this.mGroup = group;
    }

    @Override
    public String getGroupName() {
        return mGroup.getNetworkName();
    }

    @Override
    public String getPassword() {
        return mGroup.getPassphrase();
    }

    /**
     * Copies each client into a new Device, keeping its platform status as it is. It returns null
     * when the platform list is null and an empty list for a group with no clients.
     */
    @Override
    public Collection<Device> getClientList() {
        Collection<WifiP2pDevice> clientList = mGroup.getClientList();
        if(clientList == null){
            return null;
        }
        ArrayList<Device> list = new ArrayList<Device>();
        for(final Iterator<WifiP2pDevice> i = clientList.iterator(); i.hasNext(); ){
            WifiP2pDevice from = i.next();
            Device to = new Device();
            to.deviceAddress = from.deviceAddress;
            to.deviceName = from.deviceName;
            to.status = from.status;
            to.isGroupOwner = from.isGroupOwner();
            list.add(to);
        }
        return list;
    }

    @Override
    public boolean isAp() {
        return false;
    }

}
