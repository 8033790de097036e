/*
 * Switches P2P on and off by toggling Wi-Fi through WifiManager, and renames the P2P device
 * through a reflective setDeviceName call on the inherited mManager. initial obtains the
 * WifiManager before the parent's initial runs. Enabling first checks isWifiApEnabled by
 * reflection; if the hotspot is on, it turns it off with setWifiApEnabled(null, false) before
 * enabling Wi-Fi. The P2P state is reported as the Wi-Fi enabled state.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 点对点连接模块
 */
public class JBP2pConnectivity extends P2pConnectivity {

    private static final String TAG = "P2pConnectivity";

    /**
     * Assigned only in initial(); enableP2pInternal, disableP2pInternal and isP2pEnabledInternal
     * dereference it, so initial() must run before them.
     */
    private WifiManager mWifiManager;

    public JBP2pConnectivity(Context context) {
        super(context);
    }

    @Override
    public void initial() {
        // Assigned before super.initial() runs, so the field is already set for whatever that call
        // triggers.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        super.initial();
    }

    @Override
    public boolean enableP2pInternal() {
        // Stays false if the reflective check fails; in that case the hotspot is left alone and
        // Wi-Fi is still switched on.
        boolean apEnabled = false;
        // 如果开启了热点，则关闭热点
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_isWifiApEnabled = cl_WifiManager.getMethod("isWifiApEnabled");
            apEnabled = ((Boolean) m_isWifiApEnabled.invoke(mWifiManager)).booleanValue();
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }

        if (apEnabled) {
            // 关闭
            Class cl_WifiConfiguration = WifiConfiguration.class;
            cl_WifiManager = mWifiManager.getClass();

            try {

                Method m_setWifiApEnabled = cl_WifiManager.getMethod("setWifiApEnabled",
                        cl_WifiConfiguration,
                        boolean.class);
                // Passes a null configuration with enabled set to false to switch the hotspot off.
                m_setWifiApEnabled.invoke(mWifiManager, null, false);
            } catch (NoSuchMethodException e) {
                System.printStackTrace(e);
            } catch (IllegalArgumentException e) {
                System.printStackTrace(e);
            } catch (IllegalAccessException e) {
                System.printStackTrace(e);
            } catch (InvocationTargetException e) {
                System.printStackTrace(e);
            }
        }

        // 通过开启WIFI来开启P2P
        mWifiManager.setWifiEnabled(true);

        // Returns true unconditionally, whether or not the hotspot check, the hotspot shutdown or
        // setWifiEnabled succeeded.
        return true;
    }

    @Override
    public boolean disableP2pInternal() {
        // 通过关闭WIFI来关闭P2P
        mWifiManager.setWifiEnabled(false);
        // Returns true regardless of the result of setWifiEnabled(false).
        return true;
    }

    @Override
    protected boolean isP2pEnabledInternal() {
        // P2P counts as enabled exactly when Wi-Fi is enabled, matching how the enable and disable
        // methods toggle it.
        return mWifiManager.isWifiEnabled();
    }

    @Override
    public void renameInternal(String newName) {
        // 通过反射调用WifiP2pManager#setDeviceName(Channel c, String devName, ActionListener listener)
        Class cl_P2pManager = mManager.getClass();

        try {
            // The listener class is referenced directly, so no ClassNotFoundException can arise
            // here.
            Class cl_ActionListener = WifiP2pManager.ActionListener.class;
            // The channel parameter type comes from mChannel's runtime class, so mChannel must be
            // non-null, and its class must equal the declared parameter type for getMethod to
            // match.
            Method m_setDeviceName = cl_P2pManager.getMethod("setDeviceName",
                    mChannel.getClass(),
                    String.class,
                    cl_ActionListener);
            // The rename is sent with a null ActionListener, so success or failure is not
            // observed; reflection failures are printed and swallowed.
            m_setDeviceName.invoke(mManager, mChannel, newName, null);
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }
    }

}
