/*
 * Holds a wall thermostat's state together with the temperature read with it; getTemperature
 * returns that stored value, and the other getters forward to the wrapped state.
 */
package com.solvivan.maxbuddy.connection;

import de.eq3.max.al.core.cubestate.devices.IWallMountedThermostatDeviceState;

/**
 * A wall thermostat's own state and the temperature it measures.
 */
public class AdvancedWallThermostatDeviceState implements IWallMountedThermostatDeviceState {

	private final IWallMountedThermostatDeviceState _state;
	private final double _temperature;

	/**
	 * LiveCubeConnection.update builds one from each read, passing the wrapped state's own
	 * getTemperature().
	 */
	AdvancedWallThermostatDeviceState(IWallMountedThermostatDeviceState state, double temperature) {
		_state = state;
		_temperature = temperature;
	}

	public double getTemperature() {
		return _temperature;
	}

	public boolean isDisplayActualTemperature() {
		return _state.isDisplayActualTemperature();
	}

	public boolean isBatteryLow() {
		return _state.isBatteryLow();
	}

	public boolean isTransmitError() {
		return _state.isTransmitError();
	}
}
