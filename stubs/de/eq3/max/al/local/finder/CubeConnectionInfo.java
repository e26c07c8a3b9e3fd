/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.local.finder;

import java.net.InetAddress;

/** A cube that answered the search. */
public class CubeConnectionInfo {
	private final String _serialNumber;
	private final int _firmwareVersion;
	private final InetAddress _address;

	public CubeConnectionInfo(String serialNumber, int firmwareVersion, InetAddress address) {
		_serialNumber = serialNumber;
		_firmwareVersion = firmwareVersion;
		_address = address;
	}

	public String getSerialNumber() {
		return _serialNumber;
	}

	public int getFirmwareVersion() {
		return _firmwareVersion;
	}

	public InetAddress getAddress() {
		return _address;
	}
}
