/*
 * Non-P2P connectivity for ICE_CREAM_SANDWICH up to, but not including, JELLY_BEAN. The factory
 * chooses it when Wi-Fi Direct is unsupported, or getLegacyConnectivity returns it directly.
 * Unlike the GB variant, most WifiManager work goes through hidden methods called by reflection.
 * initialInternal hands the context and the inherited mHandler to asyncConnect, and connectNetwork
 * and forgetNetworkInternal call the hidden connectNetwork and forget. Every reflective call
 * prints and swallows its checked exceptions, so failures show up only as fallback return values
 * or as no change.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ICSLegacyConnectivity extends LegacyConnectivity {

	public ICSLegacyConnectivity(Context context) {
		super(context);
	}

	@Override
	protected void initialInternal() {
		// The lookup uses the exact (Context, Handler) types. If it fails, the error is only
		// printed and later calls still go ahead.
		Class<?> clazz = mWifiManager.getClass();
		try {
			Method method = clazz.getMethod("asyncConnect", Context.class,
					Handler.class);
			method.invoke(mWifiManager, mContext,
					mHandler);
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
	protected void connectNetwork(WifiConfiguration wifiConfig) {
		Class<?> clazz = mWifiManager.getClass();
		try {
			// The parameter type comes from the runtime class of wifiConfig. A null argument
			// therefore throws NullPointerException here, which is not one of the caught
			// exceptions, and an instance of a subclass makes the exact-type lookup fail with
			// NoSuchMethodException. No network id is returned or checked, so the caller learns
			// nothing about success.
			Method method = clazz.getMethod("connectNetwork",
					wifiConfig.getClass());
			method.invoke(mWifiManager, wifiConfig);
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
	protected void disconnectInternal() {
		// Disconnecting uses the public API directly and needs no reflection.
		mWifiManager.disconnect();
	}

	@Override
	protected void forgetNetworkInternal(int networkId) {
		Class<?> clazz = mWifiManager.getClass();
		try {
			// forget takes a primitive int, so the lookup uses int.class and invoke autoboxes
			// networkId.
			Method method = clazz.getMethod("forget", int.class);
			method.invoke(mWifiManager, networkId);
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
	protected void enableWifiAp(WifiConfiguration config, boolean enable) {
		Class<?> clazz = mWifiManager.getClass();
		try {
			// The signature must match (WifiConfiguration, boolean) exactly; on any failure the AP
			// state is left untouched.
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
		// Any reflection failure yields false, the same result as an AP that is off.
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
	protected int getWifiApState() {
		// If the hidden getter is missing or throws, WIFI_AP_STATE_FAILED comes back unchanged.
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
	protected WifiConfiguration getWifiApConfigurationInternal() {
		// null is returned when the hidden getter cannot be reached.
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
		// This is queried on ConnectivityManager and defaults to false when the call fails.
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
		// A failed call leaves mobile data unchanged and is only printed.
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
