/*
 * Bridges the same WifiManager and ConnectivityManager calls as JB2LegacyConnectivity, but targets
 * the overloads whose connect and forget take a WifiManager$Channel as their first parameter.
 * initialInternal obtains that channel once by reflectively calling initialize(Context, Looper,
 * ChannelListener) and stores it in mChannel. connectNetwork and forgetNetworkInternal then pass
 * the stored object, so initialInternal has to run before them. The hotspot and mobile-data
 * methods share no state. Like the rest, they print reflection failures through
 * System.printStackTrace and fall back to WIFI_AP_STATE_FAILED, false or null.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 传统连接模块
 */
public class JBLegacyConnectivity extends LegacyConnectivity {
    
    /**
     * WifiManager#initialize方法返回的Channel对象
     */
    private Object mChannel;
    
    public JBLegacyConnectivity(Context context) {
        super(context);
    }

    @Override
    protected void initialInternal() {
        // Builds the channel object that the channel-taking connect and forget overloads require.
        Class cl_WifiManager = mWifiManager.getClass();

        try {
            Class cl_ChannelListener = Class.forName("android.net.wifi.WifiManager$ChannelListener");

            // The lookup matches Context, Looper and the ChannelListener interface exactly.
            Method m_initialize = cl_WifiManager.getMethod("initialize", Context.class, Looper.class, cl_ChannelListener);
            // The channel is bound to the inherited handler's looper with a null ChannelListener.
            // If any step throws, mChannel keeps its earlier value (null if never set), and later
            // connect and forget calls pass that value as the channel.
            mChannel = m_initialize.invoke(mWifiManager, mContext, mHandler.getLooper(), null);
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
    protected void connectNetwork(WifiConfiguration wifiConfig) {
        // Sends the connect request over the stored channel with a null ActionListener, so no
        // result callback comes back.
        Class cl_WifiManager = mWifiManager.getClass();

        try {
            // Both nested classes are resolved by binary name; if either is missing,
            // ClassNotFoundException aborts before getMethod.
            Class cl_Channel = Class.forName("android.net.wifi.WifiManager$Channel");
            Class cl_ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");

            // The three parameter types must match exactly: channel class, the runtime class of
            // wifiConfig, and the listener interface.
            Method m_connect = cl_WifiManager.getMethod("connect", cl_Channel, wifiConfig.getClass(), cl_ActionListener);
            m_connect.invoke(mWifiManager, mChannel, wifiConfig, null);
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
    protected void disconnectInternal() {
        // disconnect needs no channel and is called directly; its boolean result is discarded.
        mWifiManager.disconnect();
    }

    @Override
    protected void forgetNetworkInternal(int networkId) {
        Class cl_WifiManager = mWifiManager.getClass();

        try {
            Class cl_Channel = Class.forName("android.net.wifi.WifiManager$Channel");
            Class cl_ActionListener = Class.forName("android.net.wifi.WifiManager$ActionListener");

            // int.class matches the primitive id parameter placed between the channel and the
            // listener.
            Method m_forget = cl_WifiManager.getMethod("forget", cl_Channel, int.class, cl_ActionListener);
            // mChannel comes from initialInternal; networkId is autoboxed for invoke.
            m_forget.invoke(mWifiManager, mChannel, networkId, null);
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
            // The boxed Integer from invoke is auto-unboxed into the int return value.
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

        // Returned only after a caught reflection exception, for example NoSuchMethodException
        // when getWifiApState is absent.
        return WIFI_AP_STATE_FAILED;
    }

    @Override
    protected void enableWifiAp(WifiConfiguration config, boolean enabled) {
        // The class literal is used rather than config.getClass(), so a null config does not break
        // the lookup.
        Class cl_WifiConfiguration = WifiConfiguration.class;
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_setWifiApEnabled = cl_WifiManager.getMethod("setWifiApEnabled", cl_WifiConfiguration,
                    boolean.class);
            // config and enabled are forwarded unchanged.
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
        // false covers both a disabled hotspot and a failed lookup or invoke.
        return false;
    }

    @Override
    protected WifiConfiguration getWifiApConfigurationInternal() {
        Class cl_WifiManager = mWifiManager.getClass();

        try {

            Method m_getWifiApConfiguration = cl_WifiManager.getMethod("getWifiApConfiguration");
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

        // Null is returned only when a reflection step failed.
        return null;
    }

    @Override
    protected boolean isMobileDataEnabled() {
        Class cl_ConnectivityManager = mConnectivityManager.getClass();

        try {

            Method m_getMobileDataEnabled = cl_ConnectivityManager.getMethod("getMobileDataEnabled");
            // Unwraps the boxed Boolean; any caught failure falls through to false.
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

            Method m_setMobileDataEnabled = cl_ConnectivityManager.getMethod(
                    "setMobileDataEnabled", boolean.class);
            // enabled is autoboxed for invoke and unboxed to the boolean parameter.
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
