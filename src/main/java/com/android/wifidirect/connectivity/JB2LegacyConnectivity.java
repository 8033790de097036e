/*
 * Overrides the connectivity steps of LegacyConnectivity by calling WifiManager and
 * ConnectivityManager methods through reflection. It targets the overloads that take no channel
 * argument: connect(WifiConfiguration, ActionListener) and forget(int, ActionListener). Each
 * reflective method looks up its target by name on the runtime class of the inherited manager and
 * invokes it. On any caught reflection failure it hands the exception to System.printStackTrace
 * and returns a fallback (WIFI_AP_STATE_FAILED, false or null) instead of throwing. The class
 * keeps no state of its own, so initialInternal has nothing to prepare and the other methods can
 * be called in any order.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 传统连接模块
 */
public class JB2LegacyConnectivity extends LegacyConnectivity {

    public JB2LegacyConnectivity(Context context) {
        super(context);
    }

    /**
     * Nothing to prepare, because the connect and forget overloads used here take no channel
     * object, unlike those in JBLegacyConnectivity.
     */
    @Override
    protected void initialInternal() {
        // do nothing
    }

    /**
     * Issues the connect request with a null ActionListener, so no success or failure callback
     * reaches this code.
     */
    @Override
    protected void connectNetwork(WifiConfiguration wifiConfig) {
        Class cl_WifiManager = mWifiManager.getClass();

        try {
            // The listener interface is resolved by its binary name (Outer$Inner) at runtime; if
            // it is absent, ClassNotFoundException lands in the last catch and no connect is
            // issued.
            Class cl_ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");

            // getMethod only finds public methods whose parameter types match exactly, here the
            // runtime class of wifiConfig followed by the listener interface.
            Method m_connect = cl_WifiManager.getMethod("connect", wifiConfig.getClass(),
                    cl_ActionListener);
            m_connect.invoke(mWifiManager, wifiConfig, null);
        } catch (NoSuchMethodException e) {
            // Every caught failure is printed and swallowed, so the caller gets no signal that the
            // connect was not issued.
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        } catch (ClassNotFoundException e) {
            System.printStackTrace(e);
        }
    }

    @Override
    protected void disconnectInternal() {
        // disconnect is called directly without reflection, and its boolean result is discarded.
        mWifiManager.disconnect();
    }

    @Override
    protected void forgetNetworkInternal(int networkId) {
        Class cl_WifiManager = mWifiManager.getClass();

        try {
            Class cl_ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");

            // int.class matches the primitive parameter; networkId is autoboxed for invoke and
            // unboxed again by reflection.
            Method m_forget = cl_WifiManager.getMethod("forget", int.class, cl_ActionListener);
            m_forget.invoke(mWifiManager, networkId, null);
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        } catch (ClassNotFoundException e) {
            System.printStackTrace(e);
        }
    }

    @Override
    protected int getWifiApState() {
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_getWifiApState = cl_WifiManager.getMethod("getWifiApState");
            // The boxed Integer returned by invoke is auto-unboxed into the int return value.
            return ((Integer) m_getWifiApState.invoke(mWifiManager));
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }

        // Reached only after a caught exception; for example, if getWifiApState does not exist,
        // NoSuchMethodException is printed and this constant is returned.
        return WIFI_AP_STATE_FAILED;
    }

    @Override
    protected void enableWifiAp(WifiConfiguration config, boolean enabled) {
        // Using the class literal instead of config.getClass() keeps the lookup working even when
        // config is null.
        Class cl_WifiConfiguration = WifiConfiguration.class;
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_setWifiApEnabled = cl_WifiManager.getMethod("setWifiApEnabled",
                    cl_WifiConfiguration, boolean.class);
            // config and enabled are forwarded unchanged to setWifiApEnabled.
            m_setWifiApEnabled.invoke(mWifiManager, config, enabled);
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

    @Override
    protected boolean isWifiApEnabled() {
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_isWifiApEnabled = cl_WifiManager.getMethod("isWifiApEnabled");
            return ((Boolean) m_isWifiApEnabled.invoke(mWifiManager)).booleanValue();
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }
        // A false result can mean either that the hotspot is off or that the lookup or invoke
        // failed.
        return false;
    }

    @Override
    protected WifiConfiguration getWifiApConfigurationInternal() {
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_getWifiApConfiguration = cl_WifiManager.getMethod("getWifiApConfiguration");
            // Returns whatever configuration object the manager yields, cast to WifiConfiguration.
            return (WifiConfiguration) m_getWifiApConfiguration.invoke(mWifiManager);
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }

        // Null here means only that a reflection step failed.
        return null;
    }

    @Override
    protected boolean isMobileDataEnabled() {
        Class cl_ConnectivityManager = mConnectivityManager.getClass();

        try {

            Method m_getMobileDataEnabled = cl_ConnectivityManager
                    .getMethod("getMobileDataEnabled");
            // The boxed Boolean from getMobileDataEnabled is unwrapped; false is returned below
            // after any caught failure.
            return ((Boolean) m_getMobileDataEnabled.invoke(mConnectivityManager)).booleanValue();
        } catch (NoSuchMethodException e) {
            System.printStackTrace(e);
        } catch (IllegalArgumentException e) {
            System.printStackTrace(e);
        } catch (IllegalAccessException e) {
            System.printStackTrace(e);
        } catch (InvocationTargetException e) {
            System.printStackTrace(e);
        }
        return false;
    }

    @Override
    protected void setMobileDataEnabled(boolean enabled) {
        Class cl_ConnectivityManager = mConnectivityManager.getClass();

        try {

            Method m_setMobileDataEnabled = cl_ConnectivityManager.getMethod("setMobileDataEnabled",
                    boolean.class);
            // enabled is autoboxed for invoke and unboxed to the boolean parameter of
            // setMobileDataEnabled.
            m_setMobileDataEnabled.invoke(mConnectivityManager, enabled);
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
