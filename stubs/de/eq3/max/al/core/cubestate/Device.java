/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate;

import de.eq3.max.al.core.cubestate.devices.IDeviceState;

import java.io.Serializable;

public class Device implements IDevice, Serializable {
	private static final long serialVersionUID = 1L;
	public int radioAddress;
	public String name;
	public String serialNumber;
	public int firmwareVersion;
	public DeviceType deviceType;
	public RadioState radioState = RadioState.Ok;
	public IDeviceState state;

	public int getRadioAddress() {
		return radioAddress;
	}

	public String getName() {
		return name;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public int getFirmwareVersion() {
		return firmwareVersion;
	}

	public DeviceType getDeviceType() {
		return deviceType;
	}

	public RadioState getRadioState() {
		return radioState;
	}

	public IDeviceState getState() {
		return state;
	}

	@Override
	public String toString() {
		return deviceType + " " + serialNumber + " (" + name + ")";
	}
}
