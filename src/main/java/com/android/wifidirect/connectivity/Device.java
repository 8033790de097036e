/*
 * Peer or local device record that listeners receive in peer lists and in self-change events. Its
 * status field takes one of the int constants below.
 */
package com.android.wifidirect.connectivity;

/**
 * P2P device
 * 
 */
public class Device {

	public String deviceName;

	public String deviceAddress;

	public int status;

	public int photo = -1;

	public boolean isGroupOwner;
	
	public boolean secure;
	
	/**
	 * Status of a P2P device. Refer to {@link android.net.wifi.p2p.WifiP2pDevice}.
	 */
	public static final int CONNECTED = 0;

	public static final int INVITED = 1;

	public static final int FAILED = 2;

	public static final int AVAILABLE = 3;

	public static final int UNAVAILABLE = 4;
	
	/**
	 * Values 5 to 7 fall outside the platform's 0 to 4 device status codes, so only this code
	 * assigns them meaning.
	 */
	public static final int CONNECTED_WIFI = 5;
	
	public static final int CONNECTED_DEVICE = 6;
	
	public static final int GROUP_CREATED = 7;
}
