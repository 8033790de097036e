/*
 * Connection parameters for connectDevice; groupOwnerIntent starts at -1 until set.
 */
package com.android.wifidirect.connectivity;

public class Configuration {

	public Device device;

	public String deviceAddress;

	public String pin;

	public int groupOwnerIntent = -1;

}
