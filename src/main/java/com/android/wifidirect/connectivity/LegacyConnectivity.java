/*
 * Adapts plain Wi-Fi and the soft access point to the Connectivity peer model: nearby hotspots
 * whose SSID passes WifiDirectActivity.validate become Device peers, joining one stands in for
 * connecting, and hosting a hotspot stands in for creating a group. Broadcasts registered through
 * initIntentFilter are routed by handleEvent, which reports device status, peer lists and
 * connection details to mListener. The last NetworkInfo, mConnectingDevice and the hotspot flags
 * mGroupRemoved and mDueToGroupCreated are shared between broadcast handling and the background
 * threads that build ConnectionInfo. Subclasses supply the hotspot, mobile-data and
 * network-configuration primitives, and initial must run before the Wi-Fi methods because they all
 * dereference mWifiManager.
 */
package com.android.wifidirect.connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.wifidirect.LogUtil;
import com.android.wifidirect.PreferenceSetting;
import com.android.wifidirect.WifiDirectActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public abstract class LegacyConnectivity extends Connectivity {
	private static final int PHOTO_NUM = 9;
	private static final String WIFI_AP_STATE_CHANGED_ACTION = "android.net.wifi.WIFI_AP_STATE_CHANGED";
	/**
	 * Hotspot state codes compared with getWifiApState(); the constructor replaces them with 1, 3
	 * and 4 before Honeycomb, and being static the change applies to every instance.
	 */
	protected static int WIFI_AP_STATE_DISABLED = 11;
	protected static int WIFI_AP_STATE_ENABLED = 13;
	protected static int WIFI_AP_STATE_FAILED = 14;
	private static final String TAG = "LegacyConnectivity";

	protected WifiManager mWifiManager;
	protected ConnectivityManager mConnectivityManager;
	/**
	 * BSSID of the access point being joined, set by connectDevice and refreshed from the current
	 * connection in sendOnPeersAvailable; the matching scan row gets a live status and is marked
	 * group owner.
	 */
	private String mConnectingDevice;
	/**
	 * Set when the hotspot turns off and cleared when a validated hotspot comes up; the delayed
	 * hotspot thread checks it so a hotspot that stopped during its one-second wait is not
	 * reported as connected.
	 */
	private boolean mGroupRemoved;
	/**
	 * True only after the hotspot thread reported onDeviceConnected, so an AP-disabled broadcast
	 * sends onDeviceDisconnected once; station connects and disconnects clear it.
	 */
	private boolean mDueToGroupCreated;
	/**
	 * Records that createGroup switched mobile data off, so removeGroup knows to turn it back on.
	 */
	private boolean mEnableDataOnRemove;
	/**
	 * Last NetworkInfo from a network-state broadcast; a Wi-Fi state broadcast clears it after
	 * handleStateChanged runs, so later state handling sees not-connected until a new network
	 * broadcast arrives.
	 */
	private NetworkInfo mInfo;

	private static final int MSG_WIFI_ENABLE_P2P = 1001;

	/**
	 * Bound to the looper of the constructing thread; it delivers the delayed result posted by
	 * enableP2p.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_WIFI_ENABLE_P2P:
				if (mListener != null) {
					mListener.onP2pStateChanged(msg.arg1 == 1 ? WIFI_P2P_STATE_ENABLED : WIFI_P2P_STATE_DISABLED);
				}
				break;
			default:
				break;
			}
		};
	};

	public LegacyConnectivity(Context context) {
		super(context);
		boolean hasApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		if (!hasApi) {
			WIFI_AP_STATE_DISABLED = 1;
			WIFI_AP_STATE_ENABLED = 3;
			WIFI_AP_STATE_FAILED = 4;
		}
	}

	@Override
	public void initial() {
		super.initial();
		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		// initialInternal runs after mWifiManager is set but before mConnectivityManager, so that
		// field is still null during subclass setup.
		initialInternal();
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected void initIntentFilter(IntentFilter filter) {
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		// The hotspot action is a literal string rather than a WifiManager constant.
		filter.addAction(WIFI_AP_STATE_CHANGED_ACTION);
	}

	/**
	 * Every branch reports device status through sendThisDeviceChanged: AVAILABLE when not
	 * connected, CONNECTED_WIFI when connected to a network that fails validate, CONNECTED_DEVICE
	 * when connected to one that passes, UNAVAILABLE when both Wi-Fi and AP are off, and
	 * GROUP_CREATED while hosting a validated hotspot.
	 */
	protected void handleEvent(Context context, Intent intent) {
		String action = intent.getAction();
		if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
			handleStateChanged(intent);
			mInfo = null;
			// The broadcast has reported the real radio state, so the pending delayed result from
			// enableP2p is dropped.
			mHandler.removeMessages(MSG_WIFI_ENABLE_P2P);
		} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
			LogUtil.i(TAG, "scan result available.");
			sendOnPeersAvailable();
		} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
			LogUtil.i(TAG, "network state changed.");
			NetworkInfo info = (NetworkInfo) intent
					.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

			boolean validated = false;
			WifiInfo winfo = mWifiManager.getConnectionInfo();
			if (winfo == null)
				validated = false;
			else
				validated = WifiDirectActivity.validate(winfo
						.getSSID());
			mInfo = info;

			// Connecting but not yet connected still reports AVAILABLE; only the branch below
			// separates that case.
			boolean connected = info.isConnected();
			boolean connecting = info.isConnectedOrConnecting();
			sendThisDeviceChanged(connected ? (validated ? Device.CONNECTED_DEVICE : Device.CONNECTED_WIFI)
					: Device.AVAILABLE);

			sendOnPeersAvailable();

			if (connected) {
				if (mListener != null) {
					// resolve the addresses off the main thread
					new Thread(new Runnable() {
						public void run() {
							ConnectionInfo p2pInfo = new ConnectionInfo();
							p2pInfo.groupFormed = true;
							String ownerIp = null;
							String localIp = null;
							String netMask = null;
							// DhcpInfo holds IPv4 addresses as ints; the DHCP server address
							// becomes groupOwnerAddress and this phone's address localAddress.
							DhcpInfo dInfo = mWifiManager.getDhcpInfo();
							if (dInfo != null) {
								ownerIp = intToIp(dInfo.serverAddress);
								localIp = intToIp(dInfo.ipAddress);
								netMask = intToIp(dInfo.netmask);
							}
							// With no DhcpInfo the strings stay null, and
							// InetAddress.getByName(null) yields the loopback address.
							try {
								p2pInfo.groupOwnerAddress = InetAddress
										.getByName(ownerIp);
								p2pInfo.localAddress = InetAddress
										.getByName(localIp);
								p2pInfo.netMask = netMask;
							} catch (UnknownHostException e) {
								com.java.wifiquicktrans.System.printStackTrace(e);
							}

							mListener.onDeviceConnected(p2pInfo);
							mDueToGroupCreated = false;
						};
					}).start();
				}
			} else if (connecting) {
				// do nothing
			} else {
				// Fully disconnected: the listener hears of it only while the hotspot is not
				// enabled, so a station drop while hosting does not end the hosted session.
				int apState = getWifiApState();
				if (apState != WIFI_AP_STATE_ENABLED) {
					if (mListener != null) {
						mListener.onDeviceDisconnected();
						mDueToGroupCreated = false;
					}
				}
			}
		} else if (WIFI_AP_STATE_CHANGED_ACTION.equals(action)) {
			handleStateChanged(intent);
		}
	}

	/**
	 * Used for both Wi-Fi and hotspot broadcasts; it rereads both states from the system rather
	 * than the intent, so either broadcast gives the same outcome. Enabled when either radio is
	 * up, disabled only when both are off, and the hotspot checks below run regardless of which
	 * branch matched.
	 */
	private void handleStateChanged(Intent intent) {
		if (mListener != null) {
			int wifiState = mWifiManager.getWifiState();
			int apState = getWifiApState();
			if (wifiState == WifiManager.WIFI_STATE_ENABLED
					|| apState == WIFI_AP_STATE_ENABLED) {
				mListener.onP2pStateChanged(WIFI_P2P_STATE_ENABLED);
				boolean connected = false;
				if (mInfo != null)
					connected = mInfo.isConnected();
				boolean validated = false;
				WifiInfo winfo = mWifiManager.getConnectionInfo();
				if (winfo == null)
					validated = false;
				else
					validated = WifiDirectActivity
							.validate(winfo.getSSID());
				sendThisDeviceChanged(connected ? (validated ? Device.CONNECTED_DEVICE : Device.CONNECTED_WIFI)
						: Device.AVAILABLE);
			} else if (wifiState == WifiManager.WIFI_STATE_DISABLED
					&& apState == WIFI_AP_STATE_DISABLED) {
				mListener.onP2pStateChanged(WIFI_P2P_STATE_DISABLED);
				sendThisDeviceChanged(Device.UNAVAILABLE);
			} else if (wifiState == WifiManager.WIFI_STATE_ENABLING) {
				mListener.onP2pStateChanged(WIFI_P2P_STATE_ENABLING);
			} else if (wifiState == WifiManager.WIFI_STATE_DISABLING) {
				mListener.onP2pStateChanged(WIFI_P2P_STATE_DISABLING);
			}
			// Sends a fresh peer list built from getScanResults whenever Wi-Fi is fully off.
			if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
				sendOnPeersAvailable();
			}
			// deal with ap in other way
			if (apState == WIFI_AP_STATE_ENABLED) {
				WifiConfiguration config = getWifiApConfiguration();
				if (config != null
						&& WifiDirectActivity.validate(config.SSID)) {
					mGroupRemoved = false;
					sendThisDeviceChanged(Device.GROUP_CREATED);
					if (mListener != null) {
						new Thread(new Runnable() {
							public void run() {
								try {
									// The one-second wait comes before DhcpInfo is read;
									// mGroupRemoved is checked after it so a hotspot stopped in
									// the meantime yields no connection.
									Thread.sleep(1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								ConnectionInfo p2pInfo = new ConnectionInfo();
								p2pInfo.groupFormed = true;
								p2pInfo.isGroupOwner = true;
								p2pInfo.isAp = true;
								String ownerIp = null;
								String localIp = null;
								String netMask = null;
								DhcpInfo dInfo = mWifiManager.getDhcpInfo();
								if (dInfo != null) {
									if (dInfo.serverAddress != 0) {
										ownerIp = intToIp(dInfo.serverAddress);
									}
									if (dInfo.netmask != 0xFFFFFFFF) {
										localIp = intToIp(dInfo.netmask);
									}
									ownerIp = "192.168.43.1";
									localIp = "192.168.43.1";
									netMask = "255.255.255.0";
								}
								try {
									p2pInfo.groupOwnerAddress = InetAddress
											.getByName(ownerIp);
									p2pInfo.localAddress = InetAddress
											.getByName(localIp);
									p2pInfo.netMask = netMask;
								} catch (UnknownHostException e) {
									com.java.wifiquicktrans.System.printStackTrace(e);
								}

								if (!mGroupRemoved) {
									mListener.onDeviceConnected(p2pInfo);
									mDueToGroupCreated = true;
								}
							}
						}).start();
					}
				}
			} else if (apState == WIFI_AP_STATE_DISABLED) {
				if (mDueToGroupCreated) {
					mDueToGroupCreated = false;
					if (mListener != null) {
						mListener.onDeviceDisconnected();
					}
				}
				mGroupRemoved = true;
			}
		}
	}

	/**
	 * Takes the low byte first: 0x0101A8C0 gives 192.168.1.1. The shift sign-extends, but the 0xFF
	 * mask keeps each octet in 0..255.
	 */
	private String intToIp(int ip) {
		return new StringBuilder().append(ip & 0xFF).append(".")
				.append((ip >> 8) & 0xFF).append(".")
				.append((ip >> 16) & 0xFF).append(".")
				.append((ip >> 24) & 0xFF).toString();
	}

	/**
	 * Builds a Device describing this phone with the current Wi-Fi MAC; the name stays null and
	 * photo is -1, so the listener gets only status and address.
	 */
	private void sendThisDeviceChanged(int status) {
		Device device = new Device();
		device.status = status;
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info != null)
			device.deviceAddress = info.getMacAddress();
		device.deviceName = null;
		device.photo = -1;
		if (mListener != null) {
			mListener.onP2pThisDeviceChanged(device);
		}
	}

	/**
	 * Rebuilds the whole peer list from the latest scan; when results are null an empty list is
	 * still delivered, so listeners drop stale peers.
	 */
	private void sendOnPeersAvailable() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info != null)
			mConnectingDevice = info.getBSSID();
		String myMac = info != null ? info.getMacAddress() : null;
		List<ScanResult> results = mWifiManager.getScanResults();
		ArrayList<Device> devices = new ArrayList<Device>();
		if (results != null) {
			// Each device name is listed once, so one SSID seen on several BSSIDs gives one row; the
			// first scan result wins. IBSS networks, networks that fail validate, and our own MAC
			// address are skipped.
			for (ScanResult result : results) {
				if (result.SSID == null || result.SSID.length() == 0
						|| result.capabilities.contains("[IBSS]")) {
					continue;
				}

				boolean found = false;
				for (Device device : devices) {
					// Duplicates are compared by mapped device name, so two different SSIDs that
					// map to one name also collapse into one row.
					if (device.deviceName != null
							&& device.deviceName.equals(WifiDirectActivity
									.getDeviceNameForSsid(result.SSID))) {
						found = true;
						break;
					}
				}

				if (found) {
					continue;
				}

				if (!WifiDirectActivity.validate(result.SSID)) {
					continue;
				}

				// A BSSID equal to this phone's MAC is this phone's own hotspot.
				if (myMac != null && myMac.equals(result.BSSID)) {
					continue;
				}

				Device device = new Device();
				device.deviceAddress = result.BSSID;
				device.deviceName = WifiDirectActivity
						.getDeviceNameForSsid(result.SSID);
				device.photo = WifiDirectActivity
						.getDevicePhotoForSsid(result.SSID);
				device.secure = isSecured(result);

				// For the network being joined, mInfo decides the status: connected gives
				// CONNECTED, connecting gives INVITED; with mInfo null the status is left unset.
				if (mConnectingDevice != null
						&& device.deviceAddress.equals(mConnectingDevice)) {
					if (mInfo != null) {
						if (mInfo.isConnected()) {
							device.status = WifiP2pDevice.CONNECTED;
						} else if (mInfo.isConnectedOrConnecting()) {
							device.status = WifiP2pDevice.INVITED;
						} else if (mInfo.isAvailable()) {
							device.status = WifiP2pDevice.AVAILABLE;
						} else {
							device.status = WifiP2pDevice.UNAVAILABLE;
						}
					}
					device.isGroupOwner = true;
				} else {
					device.status = WifiP2pDevice.AVAILABLE;
				}

				devices.add(device);
			}

			if (mListener != null)
				mListener.onPeersAvailable(devices);
		}else if (mListener != null) {
			mListener.onPeersAvailable(devices);
		}
	}

	private boolean isSecured(ScanResult result) {
		// Substring tests on the capabilities text; PSK also matches WPA-PSK and WPA2-PSK entries,
		// and any matching entry marks the peer secure.
		return result.capabilities.contains("WAPI-PSK")
				|| result.capabilities.contains("WAPI-CERT")
				|| result.capabilities.contains("WEP")
				|| result.capabilities.contains("PSK")
				|| result.capabilities.contains("EAP");
	}

	/**
	 * The enable or disable result reaches the listener 3 seconds later as WIFI_P2P_STATE_ENABLED or
	 * WIFI_P2P_STATE_DISABLED. Any Wi-Fi state broadcast that arrives first cancels this message.
	 */
	public void enableP2p(boolean enable) {
		mWifiManager.setWifiEnabled(enable);
		if (!enable) {
			// Turning off also stops the hotspot, since handleStateChanged reports disabled only
			// when both radios are off.
			enableWifiAp(null, false);
		}

		Message msg = mHandler.obtainMessage(MSG_WIFI_ENABLE_P2P);
		msg.arg1 = enable ? 1 : 0;
		mHandler.sendMessageDelayed(msg, 3000);
	};

	public void discoverPeers(ActionListener listener) {
		// Results arrive later as a SCAN_RESULTS_AVAILABLE_ACTION broadcast and reach mListener
		// through sendOnPeersAvailable; the passed listener is never called.
		mWifiManager.startScan();
	}

	public void connectDevice(Configuration configuration, Device device,
			ActionListener listener) {
		// Stored before connecting so the next peer list shows this row with live status.
		mConnectingDevice = configuration.deviceAddress;

		WifiConfiguration _conf = new WifiConfiguration();
		_conf.SSID = WifiDirectActivity.getSsidForDevice(device);
		if (configuration.pin != null) {
			// WifiConfiguration expects a passphrase wrapped in double quotes; a null pin means an
			// open network.
			_conf.preSharedKey = '"' + configuration.pin + '"';
			_conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		} else {
			_conf.allowedKeyManagement.set(KeyMgmt.NONE);
		}
		connectNetwork(_conf);
	};

	public void cancelConnectDevice(ActionListener listener) {

	};

	public void disconnect(ActionListener listener, boolean forget) {
		disconnectInternal();
		if (forget) {
			// get current network id and forget it
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info != null) {
				forgetNetworkInternal(info.getNetworkId());
			}
		}
	}

	public void createGroup(ActionListener listener, String networkName) {
		WifiConfiguration _conf = new WifiConfiguration();
		_conf.SSID = networkName;
		String password = getPassword();
		if (password == null || TextUtils.isEmpty(password)) {
			_conf.allowedKeyManagement.set(KeyMgmt.NONE);
		} else {
			_conf.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
			_conf.preSharedKey = password;
		}

		// Wi-Fi is switched off first if it is on or turning on; the hotspot is started without
		// waiting for that to finish.
		int wifiState = mWifiManager.getWifiState();
		if ((wifiState == WifiManager.WIFI_STATE_ENABLING)
				|| (wifiState == WifiManager.WIFI_STATE_ENABLED)) {
			mWifiManager.setWifiEnabled(false);
		}

		enableWifiAp(_conf, true);

		mEnableDataOnRemove = false;
		// Mobile data is switched off only when the preference asks for it and data is on, and the
		// flag records that for removeGroup.
		if (PreferenceSetting.checkCloseData(mContext)
				&& isMobileDataEnabled()) {
			setMobileDataEnabled(false);
			mEnableDataOnRemove = true;
		}

		if (listener != null) {
			// onSuccess only means the requests were issued; the actual hotspot state comes later
			// through broadcasts.
			listener.onSuccess();
		}
	}

	private String getPassword() {
		if (PreferenceSetting.checkUsePassword(mContext)) {
			return PreferenceSetting.getPassword(mContext);
		}
		return null;
	}

	public void removeGroup(ActionListener listener) {
		// Wi-Fi is turned back on whether or not it was on before createGroup; data is restored
		// only if createGroup disabled it and it is still off.
		enableWifiAp(null, false);
		mWifiManager.setWifiEnabled(true);

		if (mEnableDataOnRemove) {
			if (!isMobileDataEnabled()) {
				setMobileDataEnabled(true);
			}
			mEnableDataOnRemove = false;
		}

		if (listener != null)
			listener.onSuccess();
	}

	private WifiConfiguration getWifiApConfiguration() {
		// Null while the hotspot is off, which callers treat as no group.
		if (!isWifiApEnabled()) {
			return null;
		} else {
			return getWifiApConfigurationInternal();
		}
	}

	public void requestGroupInfo(GroupDetailListener listener) {
		WifiConfiguration config = getWifiApConfiguration();
		// The listener is given null when no hotspot is up or its SSID fails validate.
		if (config == null || !WifiDirectActivity.validate(config.SSID)) {
			listener.onGroupAvailable(null);
		} else {
			listener.onGroupAvailable(new WifiApGroupInfo(mWifiManager,
					getWifiApConfiguration()));
		}
	}

	public void setConnectivityListener(ConnectivityListener listener) {
		mListener = listener;
	}

	@Override
	public boolean isP2pMode() {
		// false marks this backend as plain Wi-Fi plus hotspot rather than Wi-Fi P2P.
		return false;
	}

	/**
	 * Platform hooks supplied by subclasses; enableWifiAp receives null as the configuration when
	 * only stopping the hotspot.
	 */
	protected abstract boolean isMobileDataEnabled();

	protected abstract void setMobileDataEnabled(boolean enabled);

	protected abstract void initialInternal();

	protected abstract void disconnectInternal();

	protected abstract void forgetNetworkInternal(int networkId);

	protected abstract void connectNetwork(WifiConfiguration conf);

	protected abstract WifiConfiguration getWifiApConfigurationInternal();

	protected abstract boolean isWifiApEnabled();

	protected abstract void enableWifiAp(WifiConfiguration conf, boolean enabled);

	protected abstract int getWifiApState();

	@Override
	public void rename(String newName) {
		// ignore
	}

	@Override
	public String getConnectedWlanName() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info != null) {
			// Returns the SSID as WifiInfo reports it, which newer releases wrap in double quotes;
			// without connection info it defers to the superclass.
			return info.getSSID();
		}
		return super.getConnectedWlanName();
	}
}
