package com.android.wifidirect.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Collection;

/**
 * a class implement Wi-Fi Direct
 * define abstract outward interface and event for upper layer use
 * 
 */
public abstract class Connectivity {

	protected ConnectivityListener mListener;

	public void setConnectivityListener(ConnectivityListener l) {
		mListener = l;
	}

	protected Context mContext;

	private final IntentFilter mIntentFilter = new IntentFilter();

	/**
	 * Every broadcast matching the filter built in initial() is forwarded to the subclass through
	 * handleEvent.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleEvent(context, intent);
		}
	};
	
	public static final int MODE_LEGACY = 1;
	
	public static final int MODE_P2P = 2;
	

	public interface ConnectivityListener {

		void onP2pStateChanged(int state);

		void onPeersAvailable(Collection<Device> peers);

		void onDeviceConnected(ConnectionInfo info);

		void onP2pThisDeviceChanged(Device self);

		void onDeviceDisconnected();
	}

	public Connectivity(Context context) {
		mContext = context;
	}

	/**
	 * Must run before resumeReceiver, since the filter is only filled here by the subclass.
	 */
	public void initial() {
		initIntentFilter(mIntentFilter);
	}

	/**
	 * Each call here should be paired with pauseReceiver, because Android rejects unregistering a
	 * receiver that was never registered.
	 */
	public void resumeReceiver() {
		mContext.registerReceiver(mReceiver, mIntentFilter);
	}

	/**
	 * Throws IllegalArgumentException if resumeReceiver was not called first.
	 */
	public void pauseReceiver() {
		mContext.unregisterReceiver(mReceiver);
	}


	protected abstract void initIntentFilter(IntentFilter intentFilter);

	protected abstract void handleEvent(Context context, Intent intent);
	
	/**
	 * Returns null unless a subclass overrides it.
	 */
	public String getConnectedWlanName() {
		return null;
	}

	public static final int WIFI_P2P_STATE_DISABLED = 1;

	public static final int WIFI_P2P_STATE_ENABLED = 2;

	public static final int WIFI_P2P_STATE_ENABLING = 3;

	public static final int WIFI_P2P_STATE_DISABLING = 4;

	public static final String WIFI_P2P_STATE_CHANGED_ACTION = "android.net.wifi.p2p.STATE_CHANGED";

	public static final String EXTRA_WIFI_STATE = "wifi_p2p_state";

	/**
	 * enable Wi-Fi p2p
	 * 
	 * @param enable
	 *            true for enable, false for disable
	 */
	public abstract void enableP2p(boolean enable);

	/**
	 * rename P2P group
	 */
	public abstract void rename(String name);

	/**
	 * create P2P group, and this device becomes the group owner
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void createGroup(ActionListener listener, String groupName);

	/**
	 * remove local P2P group
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void removeGroup(ActionListener listener);

	/**
	 * GroupInfo information listener
	 * 
	 * 
	 */
	public interface GroupDetailListener {

		/**
		 * Called to report the P2P group information.
		 * 
		 * @param group
		 *            the group information
		 */
		public void onGroupAvailable(GroupInfo group);

	}

	/**
	 * request P2P group information
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void requestGroupInfo(GroupDetailListener listener);

	/**
	 * 
	 * A callback interface to communicate the result of an action.
	 */
	public interface ActionListener {

		/** The operation succeeded. */
		public void onSuccess();

		/**
		 * The operation failed.
		 * 
		 * @param reason
		 *            The reason for failure
		 */
		public void onFailure(int reason);
	}

	/**
	 * discover P2P peers
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void discoverPeers(ActionListener listener);

	/**
	 * cancel connecting to a P2P device
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void cancelConnectDevice(ActionListener listener);

	/**
	 * connect to a P2P peers
	 * 
	 * @param configuration
	 *            P2p connection configuration
	 * @param listener
	 *            result listener
	 */
	public abstract void connectDevice(Configuration configuration,
			Device device, ActionListener listener);

	/**
	 * disconnect P2P connection
	 * 
	 * @param listener
	 *            result listener
	 */
	public abstract void disconnect(ActionListener listener, boolean full);

	public abstract boolean isP2pMode();

	/**
	 * On 4.0 and 4.0.3 the device must declare the Wi-Fi Direct feature. Above 4.0.3 this returns
	 * true without checking the feature.
	 */
	public static boolean isP2pSupported(Context context) {
		if ((context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_WIFI_DIRECT) && (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
				|| Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return true;
		}
		return false;
	}

	/**
	 * Picks an implementation from the SDK level, from 2.1 upward. It returns null below 2.1, so
	 * callers must check for null.
	 */
	public static Connectivity getConnectivity(Context context) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Android
																				// 2.1
			return new GBLegacyConnectivity(context);
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android
																				// 4.0
			if (isP2pSupported(context)) {
				// Between 4.0 and 4.1 a P2P class is chosen only when isP2pSupported passes,
				// otherwise the legacy hotspot class is used.
				return new ICSP2pConnectivity(context);
			} else {
				return new ICSLegacyConnectivity(context);
			}
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android
																				// 4.1
			if (isP2pSupported(context)) {
				// From 4.1 on, isP2pSupported is always true, so the legacy branch below is never
				// reached here.
				return new JBP2pConnectivity(context);
			} else {
				return new JBLegacyConnectivity(context);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Returns a P2P implementation without checking the device feature, and null on Android 2.x or
	 * older.
	 */
	public static Connectivity getP2pConnectivity(Context context) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Android
																				// 2.1
			return null;
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android
																				// 4.0
			return new ICSP2pConnectivity(context);
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android
																				// 4.1
			return new JBP2pConnectivity(context);
		} else {
			return null;
		}
	}
	
	/**
	 * Only this factory separates 4.1 from 4.2 and above. getConnectivity gives
	 * JBLegacyConnectivity for both.
	 */
	public static Connectivity getLegacyConnectivity(Context context) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1 && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Android
																				// 2.1
			return new GBLegacyConnectivity(context);
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android
																				// 4.0
			return new ICSLegacyConnectivity(context);
		} else if (Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.JELLY_BEAN) { // Android 4.1
			return new JBLegacyConnectivity(context);
		} else if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) { // Android
																				// 4.2
			return new JB2LegacyConnectivity(context);
		} else {
			return null;
		}
	}
	
}
