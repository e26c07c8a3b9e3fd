/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate.devices;

import java.io.Serializable;

public class WallMountedThermostatDeviceState implements IWallMountedThermostatDeviceState, Serializable {
	private static final long serialVersionUID = 1L;
	public boolean displayActualTemperature;
	public boolean batteryLow, transmitError;
	public double temperature;

	public boolean isDisplayActualTemperature() {
		return displayActualTemperature;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public boolean isTransmitError() {
		return transmitError;
	}

	public double getTemperature() {
		return temperature;
	}
}
