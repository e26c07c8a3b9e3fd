/*
 * Stand-in for the heating system maker's client library (de.eq3.max.al), which no registry serves:
 * a small working replacement with only the members this program and its cube stand-in call.
 */
package de.eq3.max.al.core.cubestate.devices;

public interface IHeatingThermostatDeviceState extends IDeviceState {
	double getTemperatureOffset();

	int getValveOffset();

	int getMaxValve();

	boolean isBatteryLow();

	boolean isTransmitError();
}
