/*
 * Data holder passed to ConnectivityListener.onDeviceConnected, giving role flags, the group-owner
 * and local addresses, and the net mask.
 */
package com.android.wifidirect.connectivity;

import java.net.InetAddress;

/**
 * the result of a connect request
 * 
 */
public class ConnectionInfo {

	public boolean isAp;
	
	public boolean isGroupOwner;

	public boolean groupFormed;

	public InetAddress groupOwnerAddress;

	public InetAddress localAddress;
	
	public String netMask;

}
