/*
 * Wi-Fi Direct support for ICE_CREAM_SANDWICH up to, but not including, JELLY_BEAN. It turns P2P
 * on and off by calling the hidden enableP2p and disableP2p methods on the inherited mManager by
 * reflection, passing the inherited mChannel. initial must run before enableP2pInternal, because
 * it obtains the WifiManager that enabling uses.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.java.wifiquicktrans.System;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ICSP2pConnectivity extends P2pConnectivity {
	
	private static final String TAG = "P2pConnectivity";
	
	private WifiManager mWifiManager;

	public ICSP2pConnectivity(Context context) {
		super(context);
	}
	
	private static final String METHOD_ENABLE = "enableP2p";
	
	private static final String METHOD_DISABLE = "disableP2p";
	
	@Override
	public void initial() {
		// This field must be set before enableP2pInternal runs, because that method dereferences
		// it.
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		super.initial();
	}
	
	@Override
	public boolean enableP2pInternal() {
		// Station Wi-Fi is switched off before P2P is enabled. This happens even if the reflective
		// call below then fails.
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
		boolean result = true;
		Class<?> clazz = mManager.getClass();
		try {
			// The parameter type is the channel's runtime class. Any caught failure turns the
			// result to false.
			Method method = clazz.getMethod(METHOD_ENABLE, mChannel.getClass());
			method.invoke(mManager, mChannel);
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
			result = false;
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
			result = false;
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
			result = false;
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
			result = false;
		}
		return result;
	}

	@Override
	public boolean disableP2pInternal() {
		// This mirrors enabling but leaves station Wi-Fi alone; it returns false on any caught
		// failure.
		boolean result = true;
		Class<?> clazz = mManager.getClass();
		try {
			Method method = clazz.getMethod(METHOD_DISABLE, mChannel.getClass());
			method.invoke(mManager, mChannel);
		} catch (IllegalArgumentException e) {
			System.printStackTrace(e);
			result = false;
		} catch (IllegalAccessException e) {
			System.printStackTrace(e);
			result = false;
		} catch (InvocationTargetException e) {
			System.printStackTrace(e);
			result = false;
		} catch (NoSuchMethodException e) {
			System.printStackTrace(e);
			result = false;
		}
		return result;
	}

	@Override
	protected boolean isP2pEnabledInternal() {
		// Always false, whatever the real P2P state.
		return false;
	}

	@Override
	public void renameInternal(String name) {
	}

}
