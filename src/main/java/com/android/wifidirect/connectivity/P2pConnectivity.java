/*
 * Bridges the platform Wi-Fi P2P service to the Connectivity listener model. initial obtains the
 * WifiP2pManager and a channel, initIntentFilter registers four P2P broadcasts, and handleEvent
 * turns each broadcast into listener callbacks, converting platform devices and connection info
 * into Device and ConnectionInfo. Commands such as discovery, connect and group changes go
 * straight to the manager on the shared channel, and their results come back through
 * ListenerAdapter. mHandler smooths state reports: disabled broadcasts are delayed briefly, and
 * enableP2p posts a fallback report that any state broadcast cancels. Subclasses supply the actual
 * enable, disable and rename steps.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Message;

import com.android.wifidirect.LogUtil;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * P2p Connectivity.
 */
public abstract class P2pConnectivity extends Connectivity {

    private static final String TAG = "P2pConnectivity";

    /**
     * Grace period before a DISABLED broadcast is reported. An ENABLED broadcast within this
     * window cancels the report, so a brief off/on flip never reaches the listener as
     * WIFI_P2P_STATE_DISABLED.
     */
    private static final long DELAY_DISABLE = 1000L;
    /**
     * These are the handler message codes. The delayed DISABLED report and the enableP2p fallback
     * each have their own value, so removeMessages can cancel one without touching the other.
     */
    private static final int MSG_WIFI_P2P_STATE_DISABLED = 1000;
    private static final int MSG_WIFI_ENABLE_P2P = 1001;

    /**
     * Both stay null until initial succeeds. A failed channel setup also leaves mManager null,
     * which makes handleEvent skip its peer and connection requests.
     */
    protected WifiP2pManager mManager;
    protected WifiP2pManager.Channel mChannel;

    public P2pConnectivity(Context context) {
        super(context);
    }

    /**
     * Dispatches on the broadcast action. Peer and connection results arrive later through
     * asynchronous manager callbacks, so the listener is notified after this method has returned.
     */
    @Override
    protected void handleEvent(Context context, Intent intent) {
        final String action = intent.getAction();
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // The default of -1 matches neither branch below, so no state is reported when the
            // extra is missing.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            LogUtil.i(TAG, "p2p state changed : "
                    + (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED ? "enabled"
                            : "disabled"));
            if (null != mListener){
                // ENABLED is reported at once and drops any pending DISABLED report, while
                // DISABLED is deferred. Example: DISABLED at t=0 followed by ENABLED at t=400 ms
                // gives the listener only ENABLED. A lone DISABLED reaches the listener at t=1000
                // ms.
                if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                    mListener.onP2pStateChanged(WIFI_P2P_STATE_ENABLED);
                    mHandler.removeMessages(MSG_WIFI_P2P_STATE_DISABLED);
                } else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                    mHandler.sendEmptyMessageDelayed(MSG_WIFI_P2P_STATE_DISABLED,
                            DELAY_DISABLE);
                }
            }
            // Any P2P state broadcast cancels the enableP2p fallback, whatever its value and even
            // when there is no listener, because the real state has now been seen.
            mHandler.removeMessages(MSG_WIFI_ENABLE_P2P);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            LogUtil.i(TAG, "p2p peers changed.");
            if (mManager != null) {
                // Peers are fetched asynchronously. The callback converts them and may hand null
                // to the listener when the platform list is missing.
                mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        if (mListener != null) {
                            mListener.onPeersAvailable(convertToDeviceList(peers));
                        }
                    }
                });
            }
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            LogUtil.i(TAG, "p2p connection changed.");
            if (mManager != null) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                // On connect, the group details are fetched asynchronously before
                // onDeviceConnected fires. A disconnect is reported straight away with no details.
                if (networkInfo.isConnected()) {
                    mManager.requestConnectionInfo(mChannel,
                            new WifiP2pManager.ConnectionInfoListener() {
                                @Override
                                public void onConnectionInfoAvailable(
                                        android.net.wifi.p2p.WifiP2pInfo p2pInfo) {
                                    if (mListener != null) {
                                        mListener
                                                .onDeviceConnected(convertToConnectionInfo(p2pInfo));
                                    }
                                }
                            });
                } else if (mListener != null) {
                    mListener.onDeviceDisconnected();
                }
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            WifiP2pDevice p2pDevice = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            LogUtil.i(TAG, "p2p this device changed. status = "+p2pDevice.status);
            if (mListener != null) {
                mListener.onP2pThisDeviceChanged(convertToDevice(p2pDevice));
            }
        }
    }

    /**
     * This must run before any command method, because those methods use mManager and mChannel
     * directly. The channel is bound to the main looper, so manager callbacks run on the main
     * thread.
     */
    @Override
    public void initial() {
        super.initial();
        mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mManager != null) {
            mChannel = mManager.initialize(mContext, mContext.getMainLooper(), null);
            if (mChannel == null) {
                // Failure to set up connection
                LogUtil.e(TAG,
                        "Failed to set up connection with wifi p2p service");
                // Clearing the manager makes the later null checks in handleEvent treat P2P as
                // unavailable.
                mManager = null;
            }
        } else {
            LogUtil.e(TAG, "mWifiP2pManager is null !");
        }
    }

    @Override
    protected void initIntentFilter(IntentFilter filter) {
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    }

    /**
     * Reports ENABLING or DISABLING only when the subclass step returns true. It then posts a
     * fallback that reports the requested end state after 3000 ms, unless a state broadcast
     * arrives first. Example: with enableP2p(true) and no broadcast by t=3000 ms, the handler
     * reports ENABLED; a broadcast at t=500 ms removes the fallback instead. The fallback is
     * posted whether or not the subclass step returned true.
     */
    @Override
    public void enableP2p(boolean enable) {
        if (enable) {
            if (enableP2pInternal() && mListener != null) {
                mListener.onP2pStateChanged(WIFI_P2P_STATE_ENABLING);
            }
        } else {
            if (disableP2pInternal() && mListener != null) {
                mListener.onP2pStateChanged(WIFI_P2P_STATE_DISABLING);
            }
        }
        // Cancels any pending disabled report and an earlier request's fallback so that neither
        // overrides this new request.
        mHandler.removeMessages(MSG_WIFI_P2P_STATE_DISABLED);
        mHandler.removeMessages(MSG_WIFI_ENABLE_P2P);
        Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLE_P2P);
        // arg1 carries the request as 1 for enable or 0 for disable, and the handler reads it
        // back.
        msg.arg1 = enable ? 1 : 0;
        mHandler.sendMessageDelayed(msg, 3000l);
    }

    @Override
    public void discoverPeers(final ActionListener listener) {
        // Starts discovery and then, without waiting for a PEERS_CHANGED broadcast, asks for the
        // current peer list so the listener gets the known peers at once.
        mManager.discoverPeers(mChannel, listener == null ? null
                : new ListenerAdapter(listener));
        mManager.requestPeers(mChannel,
                new WifiP2pManager.PeerListListener() {
                    @Override
                    public void onPeersAvailable(WifiP2pDeviceList peers) {
                        if (mListener != null) {
                            mListener.onPeersAvailable(convertToDeviceList(peers));
                        }
                    }
                });
    }

    @Override
    public void connectDevice(Configuration configuration, final Device device, final ActionListener listener) {
        // Builds a push-button WPS config from the address and group owner intent in
        // configuration. The outcome of the request comes back through the adapter, while the
        // connection itself is reported later by the CONNECTION_CHANGED broadcast.
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = configuration.deviceAddress;
        config.groupOwnerIntent = configuration.groupOwnerIntent;
        WpsInfo wpsInfo = new WpsInfo();
        wpsInfo.setup = WpsInfo.PBC;
        config.wps = wpsInfo;
        mManager.connect(mChannel, config, listener == null ? null
                : new ListenerAdapter(listener));
    }

    @Override
    public void disconnect(ActionListener listener, boolean isManual) {
        // Disconnects by removing the current P2P group, which is the same call removeGroup makes.
        mManager.removeGroup(mChannel, listener == null ? null
                : new ListenerAdapter(listener));
    }

    @Override
    public void cancelConnectDevice(final ActionListener listener) {
        mManager.cancelConnect(mChannel, listener == null ? null : new ListenerAdapter(listener));
    }

    @Override
    public void createGroup(ActionListener listener, String groupName) {
        mManager.createGroup(mChannel, listener == null ? null : new ListenerAdapter(listener));
    }

    @Override
    public void removeGroup(ActionListener listener) {
        mManager.removeGroup(mChannel, listener == null ? null : new ListenerAdapter(listener));
    }

    @Override
    public void requestGroupInfo(final GroupDetailListener listener) {
        // A null group is passed to the listener as null; otherwise the group is wrapped in
        // WifiP2pGroupInfo. listener must be non-null.
        mManager.requestGroupInfo(mChannel, new WifiP2pManager.GroupInfoListener() {
            @Override
            public void onGroupInfoAvailable(WifiP2pGroup group) {
                if (group == null) {
                    listener.onGroupAvailable(null);
                } else {
                    listener.onGroupAvailable(new WifiP2pGroupInfo(group));
                }
            }
        });
    }

    @Override
    public void setConnectivityListener(ConnectivityListener l) {
        mListener = l;
    }

    @Override
    public void rename(String newName) {
        renameInternal(newName);
    }

    /**
     * Renaming is done entirely by the subclass.
     */
    protected abstract void renameInternal(String newName);

    @Override
    public boolean isP2pMode() {
        return true;
    }

    /**
     * These are the subclass hooks. The boolean returned by the enable and disable hooks decides
     * whether enableP2p reports ENABLING or DISABLING.
     */
    protected abstract boolean isP2pEnabledInternal();
    protected abstract boolean enableP2pInternal();
    protected abstract boolean disableP2pInternal();

    /**
     * Copies each platform peer into a Device. It returns null rather than an empty list when the
     * list or its contents are missing. Here status keeps the platform value instead of going
     * through getDeviceStatus.
     */
    private Collection<Device> convertToDeviceList(WifiP2pDeviceList deviceList){
        if(deviceList == null || deviceList.getDeviceList() == null){
            return null;
        }
        ArrayList<Device> devices = new ArrayList<Device>();
        WifiP2pDevice from;
        Device to;
        for(final Iterator<WifiP2pDevice> i = deviceList.getDeviceList().iterator(); i.hasNext(); ){
            from = i.next();
            to = new Device();
            to.deviceAddress = from.deviceAddress;
            to.deviceName = from.deviceName;
            to.status = from.status;
            to.isGroupOwner = from.isGroupOwner();
            devices.add(to);
        }
        return devices;
    }

    private ConnectionInfo convertToConnectionInfo(WifiP2pInfo info){
        if(info == null){
            return null;
        }
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.groupFormed = info.groupFormed;
        connectionInfo.groupOwnerAddress = info.groupOwnerAddress;
        // Defaults to the owner address. That is correct when this device is the group owner; for
        // a client it is replaced below.
        connectionInfo.localAddress = connectionInfo.groupOwnerAddress;
        connectionInfo.isGroupOwner = info.isGroupOwner;
        // Setting isAp to false marks the connection as a P2P group rather than an access point.
        connectionInfo.isAp = false;
        // DhcpInfo comes from the Wi-Fi manager, not the P2P group, so the netmask reflects
        // whatever that service reports.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if(dhcpInfo != null){
            try {
                // A client's address in the group is the one its route to the owner leaves from;
                // with no owner address known, the DHCP address stands in. A failure leaves
                // localAddress at the group owner address.
                if (!connectionInfo.isGroupOwner && connectionInfo.groupOwnerAddress != null) {
                    DatagramSocket route = new DatagramSocket();
                    // Connecting a UDP socket sends nothing. It only makes the system choose the
                    // route, and with it the local address, toward the owner. The port is needed
                    // only for the connect call.
                    route.connect(connectionInfo.groupOwnerAddress, 9);
                    connectionInfo.localAddress = route.getLocalAddress();
                    route.close();
                } else if (!connectionInfo.isGroupOwner) {
                    connectionInfo.localAddress = InetAddress
                            .getByName(intToIp(dhcpInfo.ipAddress));
                }
            } catch (IOException e) {
                com.java.wifiquicktrans.System.printStackTrace(e);
            }
            connectionInfo.netMask = intToIp(dhcpInfo.netmask);
        }else{
            // With no DhcpInfo, the netmask is an empty string and localAddress stays at the owner
            // address.
            connectionInfo.netMask = "";
        }
        return connectionInfo;
    }

    /**
     * Reads the int's bytes from lowest to highest as the four dotted octets. Example: 0x0101A8C0
     * gives 192.168.1.1.
     */
    private String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * Unlike the list conversion, this maps status through getDeviceStatus. A null input gives
     * null.
     */
    private Device convertToDevice(WifiP2pDevice p2pDevice) {
        if(p2pDevice == null){
            return null;
        }
        Device device = new Device();
        device.deviceAddress = p2pDevice.deviceAddress;
        device.deviceName = p2pDevice.deviceName;
        device.status = getDeviceStatus(p2pDevice.status);
        device.isGroupOwner = p2pDevice.isGroupOwner();
        return device;
    }

    /**
     * Translates platform status codes into Device constants. CONNECTED becomes CONNECTED_DEVICE,
     * and any unknown code falls to UNAVAILABLE.
     */
    private int getDeviceStatus(int status){
        int deviceStatus;
        switch (status) {
            case WifiP2pDevice.AVAILABLE:
                deviceStatus = Device.AVAILABLE;
                break;
            case WifiP2pDevice.CONNECTED:
                deviceStatus = Device.CONNECTED_DEVICE;
                break;
            case WifiP2pDevice.FAILED:
                deviceStatus = Device.FAILED;
                break;
            case WifiP2pDevice.INVITED:
                deviceStatus = Device.INVITED;
                break;
            case WifiP2pDevice.UNAVAILABLE:
                deviceStatus = Device.UNAVAILABLE;
                break;
            default:
                deviceStatus = Device.UNAVAILABLE;
                break;
        }
        return deviceStatus;
    }

    /**
     * Forwards platform success and failure callbacks to this package's ActionListener and passes
     * the failure reason unchanged. The wrapped listener must be non-null.
     */
    private static class ListenerAdapter implements WifiP2pManager.ActionListener{

        private com.android.wifidirect.connectivity.Connectivity.ActionListener mListener;

        public ListenerAdapter(
                com.android.wifidirect.connectivity.Connectivity.ActionListener listener) {
            mListener = listener;
        }

        @Override
        public void onFailure(int reason) {
            mListener.onFailure(reason);
        }

        @Override
        public void onSuccess() {
            mListener.onSuccess();
        }
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs this object. MSG_WIFI_P2P_STATE_DISABLED delivers the deferred DISABLED report,
     * and MSG_WIFI_ENABLE_P2P reports the end state requested in arg1. Both check mListener at
     * delivery time, so a listener that has been replaced by null in the meantime hears nothing.
     */
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_WIFI_P2P_STATE_DISABLED:
                    if (mListener != null) {
                        mListener.onP2pStateChanged(WIFI_P2P_STATE_DISABLED);
                    }
                    break;
                case MSG_WIFI_ENABLE_P2P:
                    if (mListener != null) {
                        boolean enableRequested = msg.arg1 == 1;
                        mListener.onP2pStateChanged(enableRequested ? WIFI_P2P_STATE_ENABLED
                                : WIFI_P2P_STATE_DISABLED);
                    }
                    break;
            }
        }
    };
}
