/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate.devices;

import java.io.Serializable;

/**
 * A radiator thermostat's state as the cube reports it: its settings, its valve position and the
 * temperature it reported (0 when it reported none this time).
 */
public class HeatingThermostatDeviceState implements IHeatingThermostatDeviceState, Serializable {
	private static final long serialVersionUID = 1L;
	public double temperatureOffset;
	public int valveOffset, maxValve = 100;
	public boolean batteryLow, transmitError;
	public int valvePosition;
	public double temperature;

	public double getTemperatureOffset() {
		return temperatureOffset;
	}

	public int getValveOffset() {
		return valveOffset;
	}

	public int getMaxValve() {
		return maxValve;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public boolean isTransmitError() {
		return transmitError;
	}

	public int getValvePosition() {
		return valvePosition;
	}

	public double getTemperature() {
		return temperature;
	}
}
