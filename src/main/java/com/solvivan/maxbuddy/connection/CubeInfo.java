/*
 * Holds a cube's serial, host, port and firmware; only host and port have getters, while toString
 * joins all four in one line.
 */
package com.solvivan.maxbuddy.connection;

/**
 * A cube to connect to.
 */
public class CubeInfo {
	private final String _serial;
	private final String _host;
	private final int _port;
	private final int _firmware;

	public CubeInfo(String serial, String host, int port, int firmware) {
		_serial = serial;
		_host = host;
		_port = port;
		_firmware = firmware;
	}

	public String getHost() {
		return _host;
	}

	public int getPort() {
		return _port;
	}

	@Override
	public String toString() {
		// For example, serial S, host h, port 80 and firmware 7 give "S@h:80 (7)".
		return _serial + "@" + _host + ":" + _port + " (" + _firmware + ")";
	}
}
