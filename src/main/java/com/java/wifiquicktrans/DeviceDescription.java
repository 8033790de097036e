/*
 * Describes a peer device by MAC address, name, IP address, netmask, owner and AP flags, and a
 * photo value. update merges another description and reports whether anything changed, while
 * copyValue and the copy constructor overwrite fields with new string copies. writeObject and
 * readObject define a custom format and must stay in step: three length-prefixed strings, then two
 * booleans, then an int.
 */
package com.java.wifiquicktrans;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class DeviceDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	public String macAddress = new String("");
	public String name = new String("");
	public String ipAddress = new String("");
	public String netMask = new String("");
	public boolean isOwner;
	public boolean isAp;
	/**
	 * -1 is the value when no photo has been set.
	 */
	public int photo = -1;

	public DeviceDescription() {
	}

	public DeviceDescription(DeviceDescription deviceDescription) {
		copyValue(deviceDescription);
	}

	/**
	 * Returns true if any of macAddress, name, ipAddress, isOwner, isAp or photo differed and was
	 * taken over; netMask is neither compared nor copied. A null argument returns false and
	 * changes nothing. Strings are assigned by reference here, unlike in copyValue.
	 */
	public boolean update(DeviceDescription deviceDescription) {
		boolean result = false;
		if (deviceDescription == null) {
			return false;
		}
		// equals is called on this object's own field, so a null incoming value is simply
		// assigned.
		if (!macAddress.equals(deviceDescription.macAddress)) {
			macAddress = deviceDescription.macAddress;
			result = true;
		}

		if (!name.equals(deviceDescription.name)) {
			name = deviceDescription.name;
			result = true;
		}

		if (!ipAddress.equals(deviceDescription.ipAddress)) {
			ipAddress = deviceDescription.ipAddress;
			result = true;
		}

		if (isOwner != deviceDescription.isOwner) {
			isOwner = deviceDescription.isOwner;
			result = true;
		}

		if (isAp != deviceDescription.isAp) {

			isAp = deviceDescription.isAp;
			result = true;
		}

		if (photo != deviceDescription.photo) {
			photo = deviceDescription.photo;
			result = true;
		}

		return result;
	}

	/**
	 * Null string fields in the source are skipped and keep their current value, while the boolean
	 * and int fields are always copied.
	 */
	public void copyValue(DeviceDescription deviceDescription) {
		if (deviceDescription == null)
			return;
		if (deviceDescription.macAddress != null) {
			macAddress = new String(deviceDescription.macAddress);
		}
		if (deviceDescription.name != null) {
			name = new String(deviceDescription.name);
		}
		if (deviceDescription.ipAddress != null) {
			ipAddress = new String(deviceDescription.ipAddress);
		}
		if (deviceDescription.netMask != null) {
			netMask = new String(deviceDescription.netMask);
		}
		this.isOwner = deviceDescription.isOwner;
		this.isAp = deviceDescription.isAp;
		this.photo = deviceDescription.photo;
	}

	// netMask is not part of the serialized form
	private void readObject(ObjectInputStream in) throws IOException {

		macAddress = readString(in);
		name = readString(in);
		ipAddress = readString(in);

		try {
			// The read order must match writeObject exactly, or every later field is read from the
			// wrong bytes.
			isOwner = in.readBoolean();
			isAp = in.readBoolean();
			photo = in.readInt();
		} catch (IOException e) {
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees the failure.
			e.printStackTrace();
			throw e;
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {

		writeString(macAddress, out);
		writeString(name, out);
		writeString(ipAddress, out);

		try {
			out.writeBoolean(isOwner);
			out.writeBoolean(isAp);
			out.writeInt(photo);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	// Strings are stored as a length followed by that many chars
	private String readString(ObjectInputStream in) throws IOException {

		int len = 0;

		char[] data = null;
		try {
			len = in.readInt();
			// A negative length from a corrupt stream is rejected before any char is read; a
			// length of 0 gives an empty string.
			if (len < 0) {
				throw new StreamCorruptedException("Invalid string length: " + len);
			}
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < len; i++) {
				builder.append(in.readChar());
			}
			data = builder.toString().toCharArray();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

		return String.valueOf(data);

	}

	private void writeString(String value, ObjectOutputStream out) throws IOException {

		// value must not be null, since toCharArray is called on it directly; for example, "ab" is
		// written as the int 2 followed by the chars 'a' and 'b'.
		char data[] = value.toCharArray();
		int len = data.length;
		try {
			out.writeInt(len);
			for (int i = 0; i < len; i++) {
				out.writeChar(data[i]);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}

	}
}
