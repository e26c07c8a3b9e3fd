/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate.devices;

import java.io.Serializable;

public class ShutterContactDeviceState implements IShutterContactDeviceState, Serializable {
	private static final long serialVersionUID = 1L;
	public boolean windowOpen;
	public boolean batteryLow, transmitError;

	public boolean isWindowOpen() {
		return windowOpen;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public boolean isTransmitError() {
		return transmitError;
	}
}
