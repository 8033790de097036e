/*
 * Non-P2P connectivity that the Connectivity factories choose for API levels from ECLAIR_MR1 up
 * to, but not including, ICE_CREAM_SANDWICH. Joining, disconnecting and forgetting networks use
 * public WifiManager calls. Hotspot and mobile-data operations reach hidden methods by reflection
 * on the inherited mWifiManager and mConnectivityManager. Every reflective call catches and prints
 * its four checked exceptions, so callers never see an exception and get a fallback value instead:
 * WIFI_AP_STATE_FAILED, false or null.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GBLegacyConnectivity extends LegacyConnectivity {

	public GBLegacyConnectivity(Context context) {
		super(context);
	}

	/**
	 * Left empty because this API range needs no setup step, unlike the ICS variant, which calls
	 * asyncConnect here.
	 */
	@Override
	protected void initialInternal() {
	}

	@Override
	protected int getWifiApState() {
		// This value is returned whenever the method lookup or the call fails, so callers get a
		// failure state instead of an exception.
		int state = WIFI_AP_STATE_FAILED;
		Class<?> clazz = mWifiManager.getClass();
		try {
			Method method = clazz.getMethod("getWifiApState");
			state = (Integer) method.invoke(mWifiManager);
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
		}
		return state;
	}

	@Override
	protected void connectNetwork(WifiConfiguration wifiConfig) {
		// addNetwork returns -1 when the configuration is rejected; nothing is then enabled and
		// the caller is not told. Otherwise enableNetwork with true disables the other saved
		// networks so the device attaches to this one, and reconnect starts the association.
		int id = mWifiManager.addNetwork(wifiConfig);
		if (id != -1) {
			mWifiManager.enableNetwork(id, true);
			mWifiManager.reconnect();
		}
	}

	@Override
	protected void disconnectInternal() {
		mWifiManager.disconnect();
	}

	@Override
	protected void forgetNetworkInternal(int networkId) {
		// The boolean result of removeNetwork is ignored.
		mWifiManager.removeNetwork(networkId);
	}

	@Override
	protected void enableWifiAp(WifiConfiguration config, boolean enable) {
		Class<?> clazz = mWifiManager.getClass();
		try {
			// The lookup needs the exact (WifiConfiguration, boolean) signature; if it is missing,
			// the caught NoSuchMethodException means the AP state is simply left unchanged.
			Method method = clazz.getMethod("setWifiApEnabled",
					WifiConfiguration.class, boolean.class);
			method.invoke(mWifiManager, config, enable);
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
		// A failed reflective call returns false, which callers cannot tell apart from an AP that
		// is really off.
		boolean isEnable = false;
		Class<?> clazz = mWifiManager.getClass();
		try {
			Method method = clazz.getMethod("isWifiApEnabled");
			isEnable = (Boolean) method.invoke(mWifiManager);
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
		}
		return isEnable;
	}

	@Override
	protected WifiConfiguration getWifiApConfigurationInternal() {
		// null means the configuration could not be read.
		WifiConfiguration wifiConfiguration = null;
		Class<?> clazz = mWifiManager.getClass();
		try {
			Method method = clazz.getMethod("getWifiApConfiguration");
			wifiConfiguration = (WifiConfiguration) method
					.invoke(mWifiManager);
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
		}
		return wifiConfiguration;
	}

	@Override
	protected boolean isMobileDataEnabled() {
		// This is read through ConnectivityManager rather than WifiManager and falls back to false
		// on any failure.
		boolean isEnabled = false;
		Class<?> clazz = mConnectivityManager.getClass();
		try {
			Method method = clazz.getMethod("getMobileDataEnabled");
			isEnabled = (Boolean) method
					.invoke(mConnectivityManager);
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
		}
		return isEnabled;
	}

	@Override
	protected void setMobileDataEnabled(boolean enable) {
		// If the call fails, mobile data stays as it was and the error is only printed.
		Class<?> clazz = mConnectivityManager.getClass();
		try {
			Method method = clazz.getMethod("setMobileDataEnabled",
					boolean.class);
			method.invoke(mConnectivityManager, enable);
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
