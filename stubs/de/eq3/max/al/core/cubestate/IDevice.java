/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.devices.IDeviceState;

public interface IDevice {
	int getRadioAddress();

	String getName();

	String getSerialNumber();

	int getFirmwareVersion();

	DeviceType getDeviceType();

	RadioState getRadioState();

	IDeviceState getState();
}
