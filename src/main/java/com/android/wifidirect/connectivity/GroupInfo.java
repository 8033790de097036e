package com.android.wifidirect.connectivity;

import java.util.Collection;

/**
 * P2P group information
 * 
 */
public interface GroupInfo {

	/**
	 * @return The Wi-Fi SSID of the P2P group.
	 */
	public String getGroupName();

	/**
	 * @return the password of the P2P group
	 */
	public String getPassword();
	
	/**
	 * get whether is the group owner of the P2P group
	 * 
	 * @return {@code true} if this is group owner, {@code false} otherwise
	 */
	public boolean isAp();

	/**
	 * get connected devices
	 * 
	 * @return {@code collection} of the connected devices
	 */
	public Collection<Device> getClientList();


}
